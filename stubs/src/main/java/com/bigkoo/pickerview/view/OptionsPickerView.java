// Stand-in for Android-PickerView (com.bigkoo.pickerview): linked option wheels (1 to 3 columns) with preselection.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private List<T> mItems1;
    private List<? extends List<T>> mItems2;
    private List<? extends List<? extends List<T>>> mItems3;
    private NumberPicker mWheel1, mWheel2, mWheel3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
    }

    public void setPicker(List<T> options1, List<? extends List<T>> options2,
                          List<? extends List<? extends List<T>>> options3) {
        mItems1 = options1;
        mItems2 = options2;
        mItems3 = options3;
        NumberPicker.OnValueChangeListener relink = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == mWheel1 && mWheel2 != null) {
                    fill(mWheel2, mItems2.get(newVal), 0);
                }
                if (mWheel3 != null) {
                    fill(mWheel3, mItems3.get(mWheel1.getValue()).get(mWheel2.getValue()), 0);
                }
            }
        };
        mWheel1 = addWheel();
        fill(mWheel1, options1, mOptions.option1);
        if (options2 != null) {
            mWheel2 = addWheel();
            fill(mWheel2, options2.get(mWheel1.getValue()), mOptions.option2);
            mWheel1.setOnValueChangedListener(relink);
        }
        if (options2 != null && options3 != null) {
            mWheel3 = addWheel();
            fill(mWheel3, options3.get(mWheel1.getValue()).get(mWheel2.getValue()), mOptions.option3);
            mWheel2.setOnValueChangedListener(relink);
        }
    }

    private static void fill(NumberPicker wheel, List<?> items, int select) {
        String[] names = new String[Math.max(1, items.size())];
        names[0] = "";
        for (int i = 0; i < items.size(); i++) names[i] = String.valueOf(items.get(i));
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(select < names.length ? select : 0);
    }

    @Override
    void onSubmit(View v) {
        if (mOptions.optionsSelectListener == null || mWheel1 == null) return;
        mOptions.optionsSelectListener.onOptionsSelect(mWheel1.getValue(),
                mWheel2 != null ? mWheel2.getValue() : 0, mWheel3 != null ? mWheel3.getValue() : 0, v);
    }
}
