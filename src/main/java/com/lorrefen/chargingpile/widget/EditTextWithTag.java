/*
 * Keeps a list of text tags appended to an EditText, joined by a "、" separator. Each tag records
 * its inclusive character range. removeTag deletes a tag only if the text still matches it, then
 * shifts the tags after it.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextWithTag extends AppCompatEditText {

    private List<Tag> mTags = new ArrayList<>();

    /**
     * start and end are inclusive character indices in the text, and content includes any leading
     * separator.
     */
    class Tag {
        CharSequence content;
        int start = 0;
        int end = 0;
    }

    public EditTextWithTag(Context context) {
        super(context);
    }

    public EditTextWithTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 添加一个标签
     *
     * @param tag       标签的内容
     * @param maxLength 控件能容纳的最大能容纳最大长度
     * @return 标签的id
     */
    public int addTag(CharSequence tag, int maxLength) {
        Tag t = new Tag();
        try {
            t.start = getText().length();
            if (t.start > 0) {
                tag = "、" + tag;
            }
            // Example: with "ab" already present, adding "cd" stores "、cd" with start 2 and end 4.
            // With maxLength 4 the call would return -1 and append nothing.
            t.end = t.start + tag.length() - 1;
            if (t.end < 0) {
                t.end = 0;
            }

            if (t.end >= maxLength) {
                return -1;
            }
            getText().append(tag);

        } catch (Exception e) {
        }

        // 保存的内容包含分隔符
        t.content = tag;
        // Runs even if the try block threw, so the tag is still recorded. Ids are list positions
        // and stay stable because removeTag never removes entries.
        mTags.add(t);
        return mTags.size() - 1;
    }

    /**
     * 删除一个标签
     */
    public void removeTag(int pos) {
        // pos must be below the number of tags added, because get throws outside the try
        // otherwise.
        if (pos < 0) return;
        Tag t = mTags.get(pos);
        if (t == null) return;

        try {
            String text = getText().subSequence(t.start, t.end + 1).toString();
            // Deletes only when the text at the stored range still equals the tag, so edited text
            // is left alone.
            if (t.content.equals(text)) {
                getText().replace(t.start, t.end + 1, "");

                int gap = t.end - t.start + 1;
                // Tags after the removed one move back by its length. Example: with tags at 0–1,
                // 2–4 and 5–7, removing the one at 2–4 moves the last to 2–4.
                for (int p = 0; p < mTags.size(); p++) {
                    if (mTags.get(p).start >= t.end) {
                        mTags.get(p).start -= gap;
                        mTags.get(p).end -= gap;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
