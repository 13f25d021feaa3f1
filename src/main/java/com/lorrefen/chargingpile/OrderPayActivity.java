/*
 * Payment screen for an order received in the "order" extra. It shows the order's fee, preselects
 * the rb_pay_method_wechat option and reports the outcome only through the result code. Confirming
 * returns 1 and the details link returns 0, and OrderDetailsActivity closes itself only on a
 * result above 0.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrefen.chargingpile.data.OrderBean;

import java.io.Serializable;

public class OrderPayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_order_pay);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // 返回按钮
        ImageView btnBack = findViewById(R.id.iv_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 读取订单
        Serializable orderSerializable = getIntent().getSerializableExtra("order");
        OrderBean order = null;
        if (orderSerializable instanceof OrderBean) {
            order = (OrderBean) orderSerializable;
        }
        // Without a valid order only the back button is wired. Finishing that way yields
        // RESULT_CANCELED, which is 0.
        if (order != null) {
            ((TextView) findViewById(R.id.tv_order_fee_total)).setText(order.getFeeNumber());

            ((TextView) findViewById(R.id.tv_order_details)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A result of 0 sends the user back to the order details page, which stays
                    // open.
                    setResult(0);
                    finish();
                }
            });


            RadioGroup rgPayMethod = findViewById(R.id.rg_pay_method);
            rgPayMethod.check(R.id.rb_pay_method_wechat);

            rgPayMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                }
            });

            ((TextView) findViewById(R.id.tv_btn_confirm_pay)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A result of 1 is the only value that makes OrderDetailsActivity finish as
                    // well.
                    setResult(1);
                    finish();
                }
            });
        }
    }

}
