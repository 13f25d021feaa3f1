/*
 * A horizontal LinearLayout that turns an array of labels into clickable TextViews and tracks one
 * selected index. Styling comes from XML attributes read once in init. addButtons builds the views
 * from those attributes, and setCurrent repaints every button for a given index. onClick works out
 * the new index and reports it to a single OnSelectChange listener. Each button's tag holds its
 * index, which is how clicks and repaints map back to positions.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;

public class ButtonGroup extends LinearLayout implements View.OnClickListener {
    final private static String TAG = "ButtonGroup";
    private ArrayList<TextView> mItems = new ArrayList<>();
    /**
     * -1 means nothing is selected; any other value is compared against the button tags.
     */
    private int mSelectedItem = -1;
    private boolean mIsRadioMode;
    private float mTextSize;
    private int mGap; // <= 0 evenly packed
    private int mTextButtonWidth;
    private int mTextButtonHeight;
    /**
     * -1 when the attribute is absent; only values of 0 or more are applied as a layout weight.
     */
    private float mTextButtonWeight;
    private int mBackgroundResourceID;
    private int mSelectedBackgroundResourceID;
    private int mTextColor;
    private int mSelectedTextColor;
    private Context mContext;

    private OnSelectChange mOnSelectChange = null;

    public ButtonGroup(Context context) {
        super(context);
        init(context,null, 0);
    }

    public ButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ButtonGroup, defStyle, 0);

        // The default text size is 11 px, and the default gap of -1 means spacers are used.
        mTextSize = a.getDimension(R.styleable.ButtonGroup_bg_textSize, 11.0F);
        mGap = a.getDimensionPixelSize(R.styleable.ButtonGroup_bg_gap, -1);
        mTextButtonWidth = a.getDimensionPixelSize(R.styleable.ButtonGroup_bg_width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextButtonHeight = a.getDimensionPixelSize(R.styleable.ButtonGroup_bg_height,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextButtonWeight = a.getFloat(R.styleable.ButtonGroup_bg_weight, -1);
        // 0 means no background: addButtons then sets none, and setCurrent clears it.
        mBackgroundResourceID = a.getResourceId(R.styleable.ButtonGroup_bg_background, 0);
        mSelectedBackgroundResourceID = a.getResourceId(R.styleable.ButtonGroup_bg_selectedBackground, 0);
        mTextColor = a.getColor(R.styleable.ButtonGroup_bg_textColor, Color.parseColor("#000000"));
        mSelectedTextColor = a.getColor(R.styleable.ButtonGroup_bg_selectedTextColor, Color.parseColor("#ffffff"));

        // Returns the TypedArray to the framework; it must not be read after this line.
        a.recycle();
    }

    public void addButtons(String[] items) {
        addButtons(items, false);
    }

    /**
     * Each call appends to the existing buttons and numbers the new ones from 0 again.
     * mIsRadioMode takes the flag from the latest call.
     */
    public void addButtons(String[] items, boolean mustSelectOne) {
        // 构造Button
        for (int i = 0; i < items.length; ++i) {
            TextView btn = new TextView(mContext);
            btn.setText(items[i]);
            // getDimension has already converted the attribute to pixels, so the size is applied
            // in raw px units.
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            btn.setTextColor(mTextColor);
            btn.setGravity(Gravity.CENTER);
            // A resource id of 0 means no background, so the positive check skips
            // setBackgroundResource for it.
            if (mBackgroundResourceID > 0) {
                btn.setBackgroundResource(mBackgroundResourceID);
            }
            // The boxed index stored here is what setCurrent and onClick read back with a cast to
            // int.
            btn.setTag(i);

            // 添加到Layout
            LayoutParams lp = new LayoutParams(mTextButtonWidth, mTextButtonHeight);
            if (mTextButtonWeight >= 0) {
                lp.weight = mTextButtonWeight;
            }
            // With no positive gap, three labels give button, spacer, button, spacer, button. Each
            // spacer is 0 wide with weight 1, so the leftover width is shared equally between the
            // gaps.
            if (i > 0) {
                if (mGap > 0) {
                    lp.setMarginStart(mGap);
                } else {
                    View v = new View(mContext);
                    LayoutParams lpv = new LayoutParams(0, 1);
                    lpv.weight = 1;
                    addView(v, lpv);
                }
            }
            btn.setOnClickListener(this);
            addView(btn, lp);
            mItems.add(btn);
        }
        mIsRadioMode = mustSelectOne;
    }

    /**
     * Stores any value and repaints every button: the one whose tag equals selected gets the
     * selected colours and background. Passing -1 or an unknown index paints all buttons as
     * unselected. A resource id of 0 clears the background. The listener is not called.
     */
    public void setCurrent(int selected) {
        try {
            mSelectedItem = selected;
            for (TextView item : mItems) {
                if ((int)item.getTag() == selected) {
                    item.setTextColor(mSelectedTextColor);
                    item.setBackgroundResource(mSelectedBackgroundResourceID);
                } else {
                    item.setTextColor(mTextColor);
                    item.setBackgroundResource(mBackgroundResourceID);
                }
            }
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    public int getCurrent() {
        return mSelectedItem;
    }

    /**
     * Uses the stored index directly as a position in mItems, so it expects an index that
     * setCurrent received from a real button.
     */
    public CharSequence getCurrentTitle() {
        if (mSelectedItem >= 0) {
            return mItems.get(mSelectedItem).getText();
        }
        return null;
    }

    public interface OnSelectChange {
        void onChange(int current);
    }

    /**
     * Example outside radio mode: with 2 selected, tapping 2 gives -1 and tapping 1 gives 1. In
     * radio mode, tapping 2 again reports 2 again. The listener fires on every tap, even when the
     * selection does not change.
     */
    @Override
    public void onClick(View v) {
        try {
            int selected = (Integer) v.getTag();
            int target = selected;
            if (!mIsRadioMode && mSelectedItem == selected) {
                target = -1;
            }
            setCurrent(target);
            mSelectedItem = target;
            if (null != mOnSelectChange) mOnSelectChange.onChange(target);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    public void setOnSelectChange(OnSelectChange onSelectChange) {
        this.mOnSelectChange = onSelectChange;
    }
}
