/*
 * Builds a SpannableString in which every non-overlapping occurrence of keyword0 and keyword1
 * becomes a clickable span drawn in one fixed color without underline. Clicking a span calls the
 * listener with 0 for keyword0 matches or 1 for keyword1 matches.
 */
package com.lorrefen.utils.span;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class KeywordsClickableSpan {
    public interface SpanClickListener{
        void onSpanClick(View view,int position);
    }

    /**
     * Both keywords are searched over the same text, so a keyword1 match may overlap a keyword0
     * span, and both spans are kept.
     */
    public static SpannableString build2(Context context, String text, String keyword0, String keyword1, final SpanClickListener listener ){
        SpannableString result = new SpannableString(text);
        // 空关键字会让 indexOf 永远命中同一位置，需跳过
        if(keyword0!=null && keyword0.length()>0){
            int start0,a;
            start0 = 0;
            while (true) {
                if ((a = text.indexOf(keyword0, start0)) > -1) {
                    // Searching resumes after the whole match, so overlapping occurrences are
                    // skipped: "aa" in "aaa" is marked only at [0,2).
                    start0 = a + keyword0.length();
                    result.setSpan(new KeywordSpan() {
                        @Override
                        public void onClick(View widget) {
                            // A null listener is allowed; spans still render but clicks do
                            // nothing.
                            if (listener != null) {
                                listener.onSpanClick(widget, 0);
                            }
                        }
                    }, a, start0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else break;
            }
        }
        if(keyword1!=null && keyword1.length()>0){
            int start1,b;
            start1 = 0;
            while (true) {
                if ((b = text.indexOf(keyword1, start1)) > -1) {
                    // Same scan as for keyword0, reporting position 1.
                    start1 = b + keyword1.length();
                    result.setSpan(new KeywordSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (listener != null) {
                                listener.onSpanClick(widget, 1);
                            }
                        }
                    }, b, start1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else break;
            }
        }
        return result;
    }

    /**
     * Shared look for both keyword spans; each caller supplies onClick.
     */
    abstract static class KeywordSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#00c4f8"));//设置文字颜色
            ds.setUnderlineText(false);//去掉下划线
        }
    }

}
