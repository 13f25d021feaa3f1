/*
 * TagsLayout variant whose tags are FilterButton views inflated from item_comment_tags. Each tag
 * reports a selection change to a single OnChangeListener along with its text. newTags replaces
 * all children, while addTags appends after the existing ones.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrefen.chargingpile.R;

import java.util.List;

public class SelectableTagsLayout extends TagsLayout {
    public SelectableTagsLayout(Context context) {
        super(context);
    }

    public SelectableTagsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void newTags(List<String> tags, int pos) {
        removeAllViews();
        addTags(tags, pos);
    }

    public void addTags(List<String> tags, int pos) {
        LinearLayout.LayoutParams lp;
        for (int i = 0; i < tags.size(); i++) {
            FilterButton tag = (FilterButton) LayoutInflater.from(context).inflate(R.layout.item_comment_tags, this, false);
            tag.setText(tags.get(i));
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin depends on the index within this call, so the first tag of a later
            // addTags call gets no start margin even when tags already exist.
            if (i > 0)
                lp.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.dp_5));
            // Only onChange is forwarded; onClick and onSync do nothing.
            tag.setOnSelectChange(new FilterButton.OnSelectChange() {
                @Override
                public void onClick(View v) {

                }

                @Override
                public void onChange(View v, boolean selected) {
                    FilterButton tag = (FilterButton) v;
                    // The listener is read at change time, so setOnChangeListener works before or
                    // after tags are added. With no listener set, changes are dropped.
                    if (onChangeListener != null)
                        onChangeListener.onChange(v, tag.getText(), selected);
                }

                @Override
                public void onSync(View v, boolean sync) {

                }
            });
            addView(tag, lp);
        }
    }

    private OnChangeListener onChangeListener;

    public void setOnChangeListener(OnChangeListener l) {
        onChangeListener = l;
    }

    public interface OnChangeListener {
        void onChange(View v, CharSequence tagName, boolean selected);
    }
}
