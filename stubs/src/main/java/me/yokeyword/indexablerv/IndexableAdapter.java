// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): the letter-grouped list's rows and item clicks.
package me.yokeyword.indexablerv;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class IndexableAdapter<T extends IndexableEntity> {
    public interface OnItemContentClickListener<T> {
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }

    List<T> mDatas;
    private OnItemContentClickListener<T> mListener;
    IndexableLayout mLayout;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /**
     * Rows are rebuilt at once on the calling thread, while the library's setDatas does its pinyin
     * sorting on a background thread and updates the list afterwards.
     */
    public void setDatas(List<T> datas) {
        mDatas = datas;
        if (mLayout != null) mLayout.rebuild();
    }

    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    void bindContent(RecyclerView.ViewHolder holder, Object entity) {
        onBindContentViewHolder(holder, (T) entity);
    }

    @SuppressWarnings("unchecked")
    void click(View v, int originalPosition, int currentPosition, Object entity) {
        if (mListener != null) mListener.onItemClick(v, originalPosition, currentPosition, (T) entity);
    }
}
