// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): a RecyclerView of header sections, then
// entities grouped and sorted by the pinyin initial of their index field (TinyPinyin), a title row per letter,
// and an index bar on the right that jumps to a section.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Title rows here scroll away with the list, while the library's IndexableLayout by default also
 * pins the current letter's title at the top as a sticky header.
 */
public class IndexableLayout extends FrameLayout {
    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;

    private static class Row {
        final int type, original;
        final Object data;
        final IndexableHeaderAdapter<?> header;

        Row(int type, Object data, IndexableHeaderAdapter<?> header, int original) {
            this.type = type;
            this.data = data;
            this.header = header;
            this.original = original;
        }
    }

    private final RecyclerView mRecycler;
    private final IndexBar mBar;
    private IndexableAdapter<?> mAdapter;
    private final List<IndexableHeaderAdapter<?>> mHeaders = new ArrayList<>();
    private final List<Row> mRows = new ArrayList<>();
    private final List<String> mIndexes = new ArrayList<>();
    private final List<Integer> mIndexRows = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mRowAdapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) return mAdapter.onCreateTitleViewHolder(parent);
            if (viewType != TYPE_CONTENT) {
                for (IndexableHeaderAdapter<?> h : mHeaders) {
                    if (h.getItemViewType() == viewType) return h.onCreateContentViewHolder(parent);
                }
            }
            final RecyclerView.ViewHolder holder = mAdapter.onCreateContentViewHolder(parent);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position < 0) return;
                    Row row = mRows.get(position);
                    mAdapter.click(v, row.original, position, row.data);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = mRows.get(position);
            if (row.type == TYPE_TITLE) {
                mAdapter.onBindTitleViewHolder(holder, (String) row.data);
            } else if (row.header != null) {
                row.header.bindContent(holder, row.data);
            } else {
                mAdapter.bindContent(holder, row.data);
            }
        }
    };

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecycler = new RecyclerView(context);
        addView(mRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBar = new IndexBar(context);
        addView(mBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecycler.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        mAdapter = adapter;
        adapter.mLayout = this;
        mRecycler.setAdapter(mRowAdapter);
        rebuild();
    }

    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> adapter) {
        mHeaders.add(adapter);
        rebuild();
    }

    void rebuild() {
        mRows.clear();
        mIndexes.clear();
        mIndexRows.clear();
        for (IndexableHeaderAdapter<?> h : mHeaders) {
            mIndexes.add(h.mIndex);
            mIndexRows.add(mRows.size());
            if (h.mIndexTitle != null && mAdapter != null) mRows.add(new Row(TYPE_TITLE, h.mIndexTitle, null, -1));
            for (Object data : h.mDatas) mRows.add(new Row(h.getItemViewType(), data, h, -1));
        }
        if (mAdapter != null && mAdapter.mDatas != null) {
            final List<? extends IndexableEntity> datas = mAdapter.mDatas;
            final String[] keys = new String[datas.size()];
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                String field = datas.get(i).getFieldIndexBy();
                String pinyin = Pinyin.toPinyin(field == null ? "" : field, "");
                datas.get(i).setFieldPinyinIndexBy(pinyin);
                String upper = pinyin.toUpperCase();
                char first = upper.isEmpty() ? '#' : upper.charAt(0);
                // '{' sorts after 'Z', so the "#" group comes last
                keys[i] = (first >= 'A' && first <= 'Z' ? "" : "{") + upper;
                order.add(i);
            }
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return keys[a].compareTo(keys[b]);
                }
            });
            String letter = null;
            for (int i : order) {
                String l = keys[i].startsWith("{") ? "#" : keys[i].substring(0, 1);
                if (!l.equals(letter)) {
                    letter = l;
                    mIndexes.add(l);
                    mIndexRows.add(mRows.size());
                    mRows.add(new Row(TYPE_TITLE, l, null, -1));
                }
                mRows.add(new Row(TYPE_CONTENT, datas.get(i), null, i));
            }
        }
        mRowAdapter.notifyDataSetChanged();
        mBar.requestLayout();
        mBar.invalidate();
    }

    private void scrollToIndex(int index) {
        int position = mIndexRows.get(index);
        RecyclerView.LayoutManager lm = mRecycler.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            mRecycler.scrollToPosition(position);
        }
    }

    private class IndexBar extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        IndexBar(Context context) {
            super(context);
            mDensity = getResources().getDisplayMetrics().density;
            mPaint.setTextSize(11 * mDensity);
            mPaint.setColor(0xFF666666);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        private float itemHeight() {
            return mIndexes.isEmpty() ? 1 : Math.min(16 * mDensity, (float) getHeight() / mIndexes.size());
        }

        private float top() {
            return (getHeight() - itemHeight() * mIndexes.size()) / 2;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            float width = 0;
            for (String index : mIndexes) width = Math.max(width, mPaint.measureText(index));
            setMeasuredDimension((int) (width + 12 * mDensity), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = itemHeight();
            mPaint.setTextSize(Math.min(11 * mDensity, h * 0.8f));
            for (int i = 0; i < mIndexes.size(); i++) {
                canvas.drawText(mIndexes.get(i), getWidth() / 2f, top() + h * (i + 0.75f), mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mIndexes.isEmpty()) return false;
            int i = (int) ((event.getY() - top()) / itemHeight());
            scrollToIndex(Math.max(0, Math.min(mIndexes.size() - 1, i)));
            return true;
        }
    }
}
