// Stand-in for Matisse (com.zhihu.matisse): collects the picker settings and starts MatisseActivity.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {
    private final Matisse mMatisse;
    private final Intent mIntent;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mIntent = new Intent(matisse.mActivity, MatisseActivity.class);
        ArrayList<String> names = new ArrayList<>();
        for (MimeType type : mimeTypes) names.add(type.mMimeTypeName);
        mIntent.putStringArrayListExtra(MatisseActivity.EXTRA_MIME_TYPES, names);
    }

    public SelectionCreator showSingleMediaType(boolean single) {
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        mIntent.putExtra(MatisseActivity.EXTRA_COUNTABLE, countable);
        return this;
    }

    public SelectionCreator maxSelectable(int max) {
        mIntent.putExtra(MatisseActivity.EXTRA_MAX, max);
        return this;
    }

    /**
     * Ignored here; in Matisse, capture(true) adds a camera entry to the grid.
     */
    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        mIntent.putExtra(MatisseActivity.EXTRA_THEME, themeId);
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine engine) {
        MatisseActivity.sImageEngine = engine;
        return this;
    }

    public void forResult(int requestCode) {
        mMatisse.mActivity.startActivityForResult(mIntent, requestCode);
    }
}
