/*
 * Personal info screen whose only actions are going back and signing out.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrefen.chargingpile.data.UserBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 个人信息
 */
public class PersonalInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_personal_info);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // 返回按钮
        ImageView btnBack = findViewById(R.id.iv_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 退出登录按钮
        TextView btnLogout = findViewById(R.id.tv_btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-out happens before the event is posted, so subscribers to
                // SignedOutEvent on the default EventBus see the signed-out state. The screen then
                // closes.
                UserBean.signOut();
                EventBus.getDefault().post(new UserBean.SignedOutEvent());
                finish();
            }
        });
    }
}
