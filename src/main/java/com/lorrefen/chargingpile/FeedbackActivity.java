/*
 * Collects feedback text and up to five images and submits them. A TextWatcher and the
 * ImageAddAdapter callback keep the "words left" and "images left" counters current. Submitting
 * calls UserBean.api.feedback and shows a modal dialog. The outcome arrives later as EventBus
 * events, which the activity subscribes to between onCreate and onDestroy. Permission and activity
 * results are forwarded to the image adapter.
 */
package com.lorrefen.chargingpile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.ImageAddAdapter;
import com.lorrefen.chargingpile.widget.ImageGridView;
import com.lorrefen.chargingpile.widget.ModelDialog;
import com.lorrefen.chargingpile.widget.ToastCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FeedbackActivity extends BaseActivity {
    private static final String TAG = "FeedbackActivity";
    private static final int MAX_IMG_COUNT = 5;
    /**
     * The counter shows MAX_WORDS minus the current length; for example, 30 characters leave 70.
     */
    private static final int MAX_WORDS = 100;

    /**
     * Stays null until the first submit, which is why the event handlers check it before
     * dismissing.
     */
    private AlertDialog mDialog = null;

    private TextView mRestImages, mRestWords;
    private EditText mContent;
    private ImageAddAdapter mAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        ImageView imageView = (ImageView)findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        mRestImages = (TextView)findViewById(R.id.tv_feedback_rest_images);
        mRestImages.setText("还可以添加" + String.valueOf(MAX_IMG_COUNT) + "张");
        mRestWords = (TextView)findViewById(R.id.tv_feedback_rest_words);
        mRestWords.setText("还可以输入" + String.valueOf(MAX_WORDS) + "字");

        mContent = (EditText)findViewById(R.id.et_feedback);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                int rest = MAX_WORDS - s.length();
                StringBuilder sb = new StringBuilder();
                sb.append("还可以输入").append(rest).append("字");
                mRestWords.setText(sb.toString());
            }
        });

        ImageGridView gridView = (ImageGridView)findViewById(R.id.igv_feedback_pics);
        // The adapter reports how many image slots are left. Only that callback does work here;
        // the others are empty.
        mAdapter = new ImageAddAdapter(this, MAX_IMG_COUNT, new ImageAddAdapter.Callback() {
            @Override public void onDelete(int position) {
            }

            @Override public void onAddClick() {
            }

            @Override public void onImageClick(int position) {
            }

            @Override public void onCountChanged(int rest) {
                StringBuilder sb = new StringBuilder();
                sb.append("还可以添加").append(rest).append("张");
                mRestImages.setText(sb.toString());
            }
        });
        gridView.setAdapter(mAdapter);
        // The adapter also handles item taps on the grid.
        gridView.setOnItemClickListener(mAdapter);

        TextView textView = (TextView)findViewById(R.id.tv_btn_post_feedback);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String content = mContent.getText().toString();
                // Only an empty string is rejected; text made only of spaces is still sent.
                if (content.length() == 0) {
                    Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                } else {
                    UserBean.api.feedback(content, mAdapter.getResult());
                    // The dialog stays up until a success or failure event arrives.
                    mDialog = ModelDialog.show(FeedbackActivity.this, "正在提交");
                }
            }
        });

        EventBus.getDefault().register(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded to the image adapter before the superclass handles the result.
        mAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onFailed(UserBean.FeedbackFailedEvent event) {
        // EventBus's default delivery runs on the posting thread, so UI work is moved to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onSucceed(UserBean.FeedbackSucceedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastCenter.make(
                        FeedbackActivity.this,
                        "提交成功",
                        Toast.LENGTH_SHORT, 0).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                // Only success closes the screen; after a failure the form stays open so the user
                // can submit again.
                finish();
            }
        });
    }
}
