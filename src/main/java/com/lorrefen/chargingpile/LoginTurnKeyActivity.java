/*
 * Shows the login layout but wires only the close button and the agreement notice. The notice
 * gives each of its two titles its own span, and the spans' onClick does nothing. The text view
 * gets no movement method, so the spans only change how the titles are drawn.
 */
package com.lorrefen.chargingpile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LoginTurnKeyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_user_agreement)).setText(getUserAgreementNotice());
    }

    /**
     * updateDrawState colours the title and drops the underline; onClick is empty, so a tap has no
     * effect.
     */
    class UserAgreementSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#00c4f8"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        }
    }

    /**
     * Each title gets its own span, so the connector between them is drawn plain. Because the
     * spans are exclusive-exclusive, "和" appended right at spanE1 falls outside the first span.
     */
    private CharSequence getUserAgreementNotice() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append("我已阅读并同意");

        int spanS1 = builder.length();
        builder.append("《用户服务协议》");
        int spanE1 = builder.length();
        final ClickableSpan clickableSpan1 = new UserAgreementSpan();
        builder.setSpan(clickableSpan1, spanS1, spanE1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("和");
        int spanS2 = builder.length();
        builder.append("《隐私政策》");
        int spanE2 = builder.length();
        final ClickableSpan clickableSpan2 = new UserAgreementSpan();
        builder.setSpan(clickableSpan2, spanS2, spanE2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * This builds the same two-span structure as getUserAgreementNotice, with a longer lead-in
     * sentence.
     */
    private CharSequence getBottomUserAgreementNotice() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append("注册登录即表示您已阅读并同意");

        int spanS1 = builder.length();
        builder.append("《用户服务协议》");
        int spanE1 = builder.length();
        final ClickableSpan clickableSpan1 = new UserAgreementSpan();
        builder.setSpan(clickableSpan1, spanS1, spanE1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("和");
        int spanS2 = builder.length();
        builder.append("《隐私政策》");
        int spanE2 = builder.length();
        final ClickableSpan clickableSpan2 = new UserAgreementSpan();
        builder.setSpan(clickableSpan2, spanS2, spanE2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
