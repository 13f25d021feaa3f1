/*
 * Rebuilds its children on each newTags call: the old views are removed and one bordered
 * single-line label is added per tag. The highlighted and normal tags differ only in text and
 * stroke colour.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of tag labels, one per non-null string; the tag at pos (-1 for none) is highlighted.
 */
public class TagsLayout extends LinearLayout {
    protected Context context;

    public TagsLayout(Context context) {
        super(context);
        this.context = context;
    }

    public TagsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void newTags(List<String> tags, int pos) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tags.size(); i++) {
            // Null entries are skipped but still count toward the index, so pos is the position in
            // the list with nulls included.
            if (tags.get(i) == null) continue;
            int color = i == pos ? 0xFF00C4F8 : 0xFF888888;
            TextView tag = new TextView(context);
            tag.setText(tags.get(i));
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tag.setTextColor(color);
            tag.setSingleLine();
            tag.setPadding((int) (4 * density), (int) density, (int) (4 * density), (int) density);
            GradientDrawable frame = new GradientDrawable();
            // The stroke is at least 1 px, since a density below 1 would truncate to 0.
            frame.setStroke(Math.max(1, (int) density), color);
            frame.setCornerRadius(2 * density);
            tag.setBackground(frame);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The margin is added only from the second label on, so the row starts flush.
            if (getChildCount() > 0) lp.setMarginStart((int) (5 * density));
            addView(tag, lp);
        }
    }
}
