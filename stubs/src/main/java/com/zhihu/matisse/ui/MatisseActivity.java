// Stand-in for Matisse (com.zhihu.matisse): a grid of the device's images (MediaStore) drawn by the app's
// ImageEngine; tapping picks up to the max count, "确定" returns the picked content Uris.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.Collections;

public class MatisseActivity extends Activity {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    public static final String EXTRA_COUNTABLE = "extra_countable";
    public static final String EXTRA_MAX = "extra_max";
    public static final String EXTRA_THEME = "extra_theme";
    public static ImageEngine sImageEngine;

    private final ArrayList<Uri> mUris = new ArrayList<>();
    private final ArrayList<String> mTypes = new ArrayList<>();
    private final ArrayList<Uri> mSelected = new ArrayList<>();
    private int mMax;
    private boolean mCountable;
    private int mCellSize;
    private TextView mDone;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Matisse, this picker lists every matching image in one grid, with no album
        // switcher, preview or camera entry.
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setTitle("图片");
        mMax = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));
        mCountable = getIntent().getBooleanExtra(EXTRA_COUNTABLE, false);
        mCellSize = getResources().getDisplayMetrics().widthPixels / 4;
        loadImages(getIntent().getStringArrayListExtra(EXTRA_MIME_TYPES));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        content.addView(grid);
        content.addView(empty);
        grid.setEmptyView(empty);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        mDone = new TextView(this);
        mDone.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        int pad = mCellSize / 6;
        mDone.setPadding(pad, pad, pad, pad);
        mDone.setBackgroundColor(0xFF263238);
        root.addView(mDone);
        setContentView(root);

        mAdapter = new BaseAdapter() {
            @Override public int getCount() { return mUris.size(); }
            @Override public Object getItem(int position) { return mUris.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return bindCell(position, (FrameLayout) convertView);
            }
        };
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mUris.get(position));
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelected.isEmpty()) return;
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, mSelected));
                finish();
            }
        });
        updateDone();
    }

    private void loadImages(ArrayList<String> types) {
        String selection = null;
        String[] args = null;
        if (types != null && !types.isEmpty()) {
            selection = MediaStore.MediaColumns.MIME_TYPE + " IN ("
                    + TextUtils.join(",", Collections.nCopies(types.size(), "?")) + ")";
            args = types.toArray(new String[0]);
        }
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor c = getContentResolver().query(base, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE}, selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (c == null) return;
        while (c.moveToNext()) {
            mUris.add(ContentUris.withAppendedId(base, c.getLong(0)));
            mTypes.add(c.getString(1));
        }
        c.close();
    }

    private View bindCell(int position, FrameLayout cell) {
        if (cell == null) {
            cell = new FrameLayout(this);
            cell.setLayoutParams(new AbsListView.LayoutParams(-1, mCellSize));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = new TextView(this);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(Color.WHITE);
            cell.addView(badge, new FrameLayout.LayoutParams(mCellSize / 4, mCellSize / 4, Gravity.TOP | Gravity.END));
        }
        ImageView image = (ImageView) cell.getChildAt(0);
        TextView badge = (TextView) cell.getChildAt(1);
        Uri uri = mUris.get(position);
        ColorDrawable placeholder = new ColorDrawable(0xFF37474F);
        if ("image/gif".equals(mTypes.get(position))) {
            sImageEngine.loadGifThumbnail(this, mCellSize, placeholder, image, uri);
        } else {
            sImageEngine.loadThumbnail(this, mCellSize, placeholder, image, uri);
        }
        int index = mSelected.indexOf(uri);
        badge.setBackgroundColor(index >= 0 ? 0xFF1E8AE8 : 0x80000000);
        badge.setText(index < 0 ? "" : mCountable ? String.valueOf(index + 1) : "✓");
        image.setAlpha(index >= 0 ? 0.6f : 1f);
        return cell;
    }

    private void toggle(Uri uri) {
        if (!mSelected.remove(uri)) {
            if (mSelected.size() >= mMax && mMax == 1) {
                mSelected.clear();
            } else if (mSelected.size() >= mMax) {
                Toast.makeText(this, "最多只能选择" + mMax + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            mSelected.add(uri);
        }
        mAdapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        mDone.setText("确定(" + mSelected.size() + "/" + mMax + ")");
        mDone.setTextColor(mSelected.isEmpty() ? Color.GRAY : Color.WHITE);
    }
}
