/*
 * Builds a compound filter button from a label and an optional image, styled through the
 * FilterButton XML attributes. The constructor inflates the layout and reads the title, colours,
 * text size, image sources, image size and margins, and the auto-select flag. It then registers
 * itself as its own click listener. With auto-select on, a click flips the selected state;
 * setSelected recolours the label and swaps the image. OnSelectChange is told of the change first
 * and of the click second. setNeverSelect freezes the look while the framework's selected state
 * still updates. Radio mode only changes how one result tag is stored.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrefen.chargingpile.R;

/**
 * Text plus optional image button that toggles a selected look.
 */
public class FilterButton extends LinearLayout implements View.OnClickListener {
    /**
     * onChange fires only for auto-select clicks, after the state has flipped. onClick fires for
     * every click. onSync fires only through sync(), and its flag is the fromDrawer argument, not
     * the selection.
     */
    public interface OnSelectChange {
        public void onChange(View view, boolean selected);
        public void onSync(View view, boolean selected);
        public void onClick(View view);
    }

    private TextView mTvName;
    private ImageView mIvDropDown;
    /**
     * Tracks the selection for the toggle and the look; while mNeverSelect is set it is not
     * updated, so it can differ from View.isSelected().
     */
    private boolean mIsSelected;
    private boolean mWithImg;
    private boolean mNeverSelect;
    private boolean mIsRadioMode;
    private boolean mAutoSelect;
    private int mSelectedTextColor;
    private int mTextColor;
    private String mNormalTitle;
    private int mSelectedImgSrc;
    /**
     * Both image resource ids stay at -1 when the attribute is absent; the checks for values above
     * zero then skip the image swap.
     */
    private int mImgSrc;

    private OnSelectChange mOnSelectChange = null;

    public FilterButton(Context context) {
        this(context, null);
    }

    public FilterButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FilterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mIsSelected = false;

        inflate(context, R.layout.widget_filter_button, this);

        mTvName = (TextView) findViewById(R.id.tv_filter_button_text);
        mIvDropDown = (ImageView) findViewById(R.id.tv_filter_button_img);

        mNeverSelect = false;
        mIsRadioMode = false;

        // Every attribute is read before the array is recycled at the end of the constructor; a
        // read placed after recycle() would fail.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilterButton);

        // The title is shown again when the content description is set to null.
        mNormalTitle = a.getString(R.styleable.FilterButton_fb_title);

        // Missing colour attributes fall back to a fixed grey for normal text and to the app's
        // accent colour for selected text.
        mTextColor = a.getColor(R.styleable.FilterButton_fb_textColor, Color.parseColor("#a0a0a0"));
        mSelectedTextColor = a.getColor(R.styleable.FilterButton_fb_selectedTextColor,
                                        context.getResources().getColor(R.color.colorAccent));

        // getDimension returns pixels, which is why the size is set in COMPLEX_UNIT_PX; the 9f
        // fallback therefore means 9 px, not 9 sp.
        float ts = a.getDimension(R.styleable.FilterButton_fb_textSize, 9f);
        mTvName.setTextColor(mTextColor);
        mTvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
        mTvName.setText(mNormalTitle);
        mTvName.setSingleLine(true);
        mTvName.setEllipsize(TextUtils.TruncateAt.END);

        mWithImg = a.getBoolean(R.styleable.FilterButton_fb_withImg, false);

        if(mWithImg) {
            mIvDropDown.setVisibility(View.VISIBLE);
            mImgSrc = a.getResourceId(R.styleable.FilterButton_fb_imgSrc, -1);
            mSelectedImgSrc = a.getResourceId(R.styleable.FilterButton_fb_imgSelectedSrc, -1);

            if(mImgSrc > 0) {
                mIvDropDown.setImageResource(mImgSrc);
            }

            int w = a.getDimensionPixelSize(R.styleable.FilterButton_fb_imgWidth, LayoutParams.WRAP_CONTENT);
            int h = a.getDimensionPixelSize(R.styleable.FilterButton_fb_imgHeight, LayoutParams.WRAP_CONTENT);

            int top = a.getDimensionPixelSize(R.styleable.FilterButton_fb_imgMarginTop, 0);
            int start = a.getDimensionPixelSize(R.styleable.FilterButton_fb_imgMarginStart, 0);

            // The cast needs the image's parent to use LinearLayout.LayoutParams; width and height
            // fall back to WRAP_CONTENT and margins to 0.
            LayoutParams lp = (LayoutParams) mIvDropDown.getLayoutParams();
            lp.width = w;
            lp.height = h;
            lp.topMargin = top;
            lp.setMarginStart(start);
            mIvDropDown.setLayoutParams(lp);
        }
        else {
            mIvDropDown.setVisibility(View.GONE);
        }

        // Auto-select defaults to true; with it off, clicks only reach the listener's onClick, and
        // selection changes only through setSelected.
        mAutoSelect = a.getBoolean(R.styleable.FilterButton_fb_autoSelect, true);

        a.recycle();

        this.setOnClickListener(this);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Any non-null description replaces the visible label, and null restores the XML title.
        mTvName.setText(contentDescription == null ? mNormalTitle : contentDescription);
    }

    public void setRadioMode(boolean isRadioMode) {
        mIsRadioMode = isRadioMode;
    }

    @Override
    public void setTag(int key, Object tag) {
        // Only the result-tag key is altered: in radio mode an int -1 is stored as 0, so
        // setTag(R.id.button_tag_result, -1) stores 0. A non-int or null tag makes the unboxing
        // throw; the exception is caught and the tag is stored unchanged.
        if(key == R.id.button_tag_result) {
            try {
                int result = (int)tag;
                if(mIsRadioMode && result == -1) {
                    tag = 0;
                }
            }
            catch (Exception e) {
            }
        }

        super.setTag(key, tag);
    }

    @Override
    public void onClick(View v) {
        if(mAutoSelect) {
            if(!mIsSelected) {
                setSelected(true);
            }
            else {
                setSelected(false);
            }

            if(mOnSelectChange != null) {
                mOnSelectChange.onChange(v, mIsSelected);
            }
        }

        if(mOnSelectChange != null) {
            mOnSelectChange.onClick(v);
        }
    }

    public void sync(boolean fromDrawer) {
        if(mOnSelectChange != null) {
            mOnSelectChange.onSync(this, fromDrawer);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The framework state is set first, so it always follows the call even when the early
        // return below leaves the colours, the image and mIsSelected untouched.
        super.setSelected(selected);

        if(mNeverSelect) return;

        mIsSelected = selected;

        if(mIsSelected) {
            mTvName.setTextColor(mSelectedTextColor);
            if(mWithImg && mSelectedImgSrc > 0) {
                mIvDropDown.setImageResource(mSelectedImgSrc);
            }
        }
        else {
            mTvName.setTextColor(mTextColor);
            if(mWithImg && mImgSrc > 0) {
                mIvDropDown.setImageResource(mImgSrc);
            }
        }
    }

    public void setNeverSelect(boolean _ns) {
        mNeverSelect = _ns;
    }

    public void setText(CharSequence text) {
        mTvName.setText(text);
    }

    public CharSequence getText() {
        return mTvName.getText();
    }

    public void setOnSelectChange(OnSelectChange onSelectChange) {
        mOnSelectChange = onSelectChange;
    }
}
