/*
 * Shows one charging pile passed as the serializable "pile" extra: its status indicator, name, ID,
 * standard, power, voltage and a fast or slow tag. When the pile links to a station, it also shows
 * the station's unit fee and current policy. The floating scan button starts a QR scan through
 * ScanQRHelper with request code 1. Permission and activity results are offered to that helper
 * first and otherwise passed to super.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.widget.PileIndicator;
import com.lorrefen.chargingpile.widget.ScanQRHelper;
import com.lorrefen.utils.debug.LogUtils;

import java.io.Serializable;

/**
 * 充电桩详情
 */
public class PileDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_pile_details);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // 返回
        ImageView ibBack = findViewById(R.id.iv_back);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 扫描二维码按钮
        findViewById(R.id.iv_fab_scan_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mHelper is only set by this tap. Until then it is null, and the result callbacks
                // fall through to super.
                mHelper = ScanQRHelper.request(PileDetailsActivity.this, SCAN_REQ_CODE);
            }
        });

        // 读取充电桩
        Serializable pileSerializable = getIntent().getSerializableExtra("pile");
        StationBean.Pile pile = null;
        if (pileSerializable instanceof StationBean.Pile) {
            pile = (StationBean.Pile) pileSerializable;
        }
        // A missing extra, or one that is not a Pile, leaves every field at its layout default.
        if (pile != null) {
            ((PileIndicator)findViewById(R.id.cp_pile_status)).setStatus(pile.getStatus());

            ((TextView)findViewById(R.id.tv_pile_short_name)).setText(pile.getName());
            ((TextView)findViewById(R.id.tv_pile_code)).setText(pile.getID());
            ((TextView)findViewById(R.id.tv_pile_charge_interface)).setText(pile.getStandard());
            ((TextView)findViewById(R.id.tv_pile_rate_power)).setText(pile.getPowerString());
            ((TextView)findViewById(R.id.tv_pile_voltage)).setText(pile.getVoltageString());

            View vTagFast = findViewById(R.id.tv_pile_tag_fast);
            View vTagSlow = findViewById(R.id.tv_pile_tag_slow);
            boolean isFast = pile.isFast();
            // Exactly one of the two tags is visible, chosen by isFast.
            vTagFast.setVisibility(isFast ? View.VISIBLE : View.GONE);
            vTagSlow.setVisibility(isFast ? View.GONE : View.VISIBLE);

            StationBean station = pile.getStation();
            // Without a linked station, the fee and policy labels keep their layout text.
            if (station != null) {
                ((TextView)findViewById(R.id.tv_station_unit_fee)).setText(station.getUnitFeeNumber());
                ((TextView)findViewById(R.id.tv_station_current_period)).setText(station.getPolicy());
            }
        }
    }

    private static final int SCAN_REQ_CODE = 1;
    private ScanQRHelper mHelper = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mHelper != null && mHelper.onResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("ScanQR", "StationDetailsActivity " + data);
        // The helper consumes the result only when it recognises it. Any other result goes to
        // super.
        if (mHelper != null && mHelper.onActivityResult(requestCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
