/*
 * Shows one charging order passed in the "order" intent extra and adapts the page to the order's
 * status: an appointment countdown, a finish-charging confirmation or a payment entry. onCreate
 * reads the order, binds the views into VH and posts a /station_details request. The response
 * arrives in onSuccess, which attaches the parsed StationBean to the order and then fills in the
 * station distance, the appointment rules and the navigate button on the UI thread. Each time the
 * window gains focus the order, title, bottom buttons, pile and station texts are applied again;
 * losing focus or being destroyed stops the countdown. Payment goes through OrderPayActivity with
 * request code 0, and a positive result closes this page.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.widget.ConfirmDialog;
import com.lorrefen.chargingpile.widget.PileIndicator;
import com.lorrefen.chargingpile.widget.ScanQRHelper;
import com.lorrefen.chargingpile.widget.StationImagesAdapter;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.navigate.NavigateApp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity implements EVClient.Response {
    private static final String TAG = "OrderDetailsActivity";

    /**
     * The pattern holds only minute and second fields with unit labels, so the remaining
     * appointment time is shown without any hour field.
     */
    private static final SimpleDateFormat APPOINTMENT_TIMEOUT_FORMAT = new SimpleDateFormat("mm 分 ss 秒");
    /**
     * Drives the countdown label. Message 0 recomputes the time left until mAppointmentTime and,
     * while it is positive, posts itself again after mDuration ms; message 1 cancels the queued
     * refresh. It uses the Handler constructor without a Looper, so it runs on the thread that
     * creates it, which is the UI thread in setPileInformation.
     */
    static class AppointmentTimeoutHandler extends Handler {
        private Date mAppointmentTime;
        private TextView mTvTimeout;
        private int mDuration;

        AppointmentTimeoutHandler(Date appointmentTime, TextView labelTimeout, int refreshDuration) {
            mAppointmentTime = appointmentTime;
            mTvTimeout = labelTimeout;
            mDuration = refreshDuration;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: // 刷新
                // Dropping any queued refresh first keeps a single refresh chain, even if message
                // 0 is sent again while one is still waiting.
                removeMessages(0);
                Date now = new Date();
                long d = mAppointmentTime.getTime() - now.getTime();
                // Once the appointment time has passed, the label switches to the cancelled text
                // and nothing more is scheduled, so the countdown ends by itself.
                if (d <= 0) {
                    mTvTimeout.setText("已取消");
                } else {
                    // The remaining milliseconds are wrapped in a Date only so the shared
                    // formatter can render them. With the 500 ms duration used below, the label is
                    // recomputed about twice a second.
                    Date date = new Date(d);
                    mTvTimeout.setText(APPOINTMENT_TIMEOUT_FORMAT.format(date));
                    sendEmptyMessageDelayed(0, mDuration);
                }
                break;

            case 1: // 停止
                // Stopping only clears the queued refresh, and the label keeps the last text it
                // showed.
                removeMessages(0);
                break;
            }
        }
    }
    /**
     * A new one is created in setPileInformation for each appointment bind. It stays null for
     * other statuses and is cleared in onDestroy.
     */
    private AppointmentTimeoutHandler mAppointmentTimeoutHandler = null;

    /**
     * Set once in onCreate from the intent. The view helpers and click listeners below dereference
     * it, and mVH is only created when it is non-null.
     */
    private OrderBean mOrder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_order_details);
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
        // The instanceof check rejects a missing extra or one of another type. mOrder then stays
        // null, no views are bound and no request is sent, so only the back button works.
        if (orderSerializable instanceof OrderBean) {
            mOrder = (OrderBean) orderSerializable;
        }
        if (mOrder != null) {
            // 加载充电站数据
            mVH = new VH(this);
            // The reply comes back through this activity's EVClient.Response callbacks, onSuccess
            // and onFailure.
            EVClient.api("/station_details")
                    .addJsonParam("StationID", mOrder.getStationID())
                    .addJsonParam("OperatorID", mOrder.getOperatorID())
                    .post()
                    .call(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Binding again on every focus gain refreshes the page after returning from the pay screen
        // or a dialog. For appointment orders it also builds a fresh countdown handler.
        if (hasFocus) {
            if (mOrder != null) {
                setOrderInformation(mOrder);
                setTitleAndBottomButtons(mOrder);
                setPileInformation(mOrder);
                setStationInformation(mOrder);
            }
        } else {
            // 停止刷新
            if (mAppointmentTimeoutHandler != null) {
                // Only the queued refresh is dropped here; the next focus gain restarts the
                // countdown through setPileInformation.
                mAppointmentTimeoutHandler.removeMessages(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAppointmentTimeoutHandler != null) {
            // Removing the queued refresh means no delayed message touches the label after the
            // activity is gone.
            mAppointmentTimeoutHandler.removeMessages(0);
            mAppointmentTimeoutHandler = null;
        }
    }

    private static final int SCAN_REQ_CODE = 1;
    private ScanQRHelper mHelper = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scan helper gets the first chance at the result. It stays null until the scan button
        // is tapped, so results before that go straight to super.
        if (mHelper != null && mHelper.onResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null && mHelper.onActivityResult(requestCode, data)) {
            return;
        }
        // Request code 0 is the pay screen. It returns 1 after confirming and 0 from its details
        // link, and leaving it with back gives RESULT_CANCELED, which is also 0. So only a
        // confirmed payment closes this page.
        if (requestCode == 0) {
            if (resultCode > 0) {
                finish();
            }
        }
    }

    /**
     * A non-static view holder. It uses the activity's findViewById and reads mOrder, and it wires
     * every click listener when it is constructed.
     */
    class VH {
        TextView tvTitle; // 页头标题

        TextView tvOrderInfo; // 订单信息

        TextView tvStationName; // 充电站名
        TextView tvStationPosition; // 充电站距离、地址
        View llStationInfo; // 充电站信息（点击进入）
        RecyclerView rvStationImages; // 充电站图片

        PileIndicator pileIndicator; // 充电桩状态
        TextView tvPileChargingStatus; // 充电桩 充电状态
        TextView tvAppointTimeoutTitle; // 充电桩 预约剩余时间
        TextView tvAppointTimeout; // 充电桩 预约剩余时间
        TextView tvAppointmentRulesTitle; // 充电桩 预约规则
        TextView tvAppointmentRules; // 充电桩 预约规则

        TextView tvShortName; // 充电桩 简称
        TextView tvCode; // 充电桩 充电接口标识编码
        TextView tvChargeInterface; // 充电桩 充电接口
        TextView tvRatePower; // 充电桩 额定功率
        TextView tvVoltage; // 充电桩 额定电压
        View vTagFast; // 充电桩快充标志
        View vTagSlow; // 充电桩慢充标志

        TextView tvRunningInfo; // 充电桩运行信息
        TextView tvFeeTotal; // 费用

        TextView tvOrderPayNow; // 支付按钮
        View bottomPay; // 底部支付按钮 FrameLayout
        View bottomAppointment; // 底部预约按钮 LinearLayout
        View vBtnScan; // 扫一扫
        View btnRoadBook; // 路书按钮
        View btnNavigate; // 导航按钮
        View bottomFinishCharging; // 底部结束充电按钮

        VH(Context context) {
            bottomAppointment = findViewById(R.id.ll_bottom_appointment);
            bottomFinishCharging = findViewById(R.id.tv_bottom_finish_charging);
            bottomFinishCharging.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a positive answer in the dialog calls finishCharging on the order; a
                    // negative one leaves everything unchanged.
                    ConfirmDialog.show(context, "确定结束充电吗?", new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOK) {
                            if (isOK) {
                                mOrder.finishCharging();
                            }
                        }
                    });
                }
            });
            bottomPay = findViewById(R.id.fl_bottom_pay);

            tvTitle = findViewById(R.id.tv_title);
            tvOrderInfo = findViewById(R.id.tv_order_information);
            pileIndicator = findViewById(R.id.cp_pile_status);
            tvPileChargingStatus = findViewById(R.id.tv_pile_charging_status);

            tvAppointTimeoutTitle = findViewById(R.id.tv_order_appointment_timeout_title);
            tvAppointTimeout = findViewById(R.id.tv_order_appointment_timeout);
            tvAppointmentRulesTitle = findViewById(R.id.tv_order_appointment_rules_title);
            tvAppointmentRules = findViewById(R.id.tv_order_appointment_rules);
            // 扫码
            vBtnScan = findViewById(R.id.ll_btn_scan);
            vBtnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelper = ScanQRHelper.request(OrderDetailsActivity.this, SCAN_REQ_CODE);
                }
            });

            tvStationName = findViewById(R.id.tv_details_station_name);
            tvStationPosition = findViewById(R.id.tv_details_station_position);
            rvStationImages = findViewById(R.id.rv_details_station_images);
            // The station images from the order scroll in a single horizontal row.
            LinearLayoutManager rvLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            rvStationImages.setLayoutManager(rvLayoutManager);
            StationImagesAdapter rvAdapter = new StationImagesAdapter(context, mOrder.getStationImages());
            rvStationImages.setAdapter(rvAdapter);

            btnRoadBook = findViewById(R.id.ll_btn_road_book);
            btnRoadBook.setVisibility(View.GONE);
            btnRoadBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StationBean station = mOrder.getStation();
                    // The station is null until onSuccess attaches it, so a tap before then does
                    // nothing.
                    if (station == null) {
                        return;
                    }
                    Intent intent = new Intent(OrderDetailsActivity.this, RoadBookActivity.class);
                    // The station object is handed over through StationBeanManager. Only its key
                    // travels in the intent, under "station_bean".
                    StationBeanManager.helpHold(station);
                    intent.putExtra("station_bean", station.getKey());
                    startActivity(intent);
                }
            });

            tvRunningInfo = findViewById(R.id.tv_running_info);

            tvShortName = findViewById(R.id.tv_pile_short_name);
            tvCode = findViewById(R.id.tv_pile_code);
            tvChargeInterface = findViewById(R.id.tv_pile_charge_interface);
            tvRatePower = findViewById(R.id.tv_pile_rate_power);
            tvVoltage = findViewById(R.id.tv_pile_voltage);
            vTagFast = findViewById(R.id.tv_pile_tag_fast);
            vTagSlow = findViewById(R.id.tv_pile_tag_slow);

            tvFeeTotal = findViewById(R.id.tv_order_fee_total);
            tvOrderPayNow = findViewById(R.id.tv_order_pay_now);
            tvOrderPayNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderDetailsActivity.this, OrderPayActivity.class);
                    intent.putExtra("order", mOrder);
                    // Request code 0 links the pay screen's result to onActivityResult, which may
                    // close this page.
                    startActivityForResult(intent, 0);
                }
            });
            // 导航按钮
            btnNavigate = findViewById(R.id.ll_btn_navigate);
            // Stays hidden until onSuccess shows it once a station has been attached.
            btnNavigate.setVisibility(View.GONE);
            btnNavigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StationBean station = mOrder.getStation();
                    if (station == null) {
                        return;
                    }
                    NavigateApp.show(OrderDetailsActivity.this, station);
                }
            });
            // 充电站信息按钮
            llStationInfo = findViewById(R.id.fl_station_info_touch);
            // The listener field is set up with the activity instance, before onCreate runs, so it
            // is already non-null here.
            llStationInfo.setOnClickListener(stationDetailsListener);
        }
    }
    private VH mVH;

    private View.OnClickListener stationDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOrder.getStation() == null) {
                return;
            }
            Intent intent = new Intent(OrderDetailsActivity.this, StationDetailsActivity.class);
            // Uses the same handover as the road book button: hold the station, then pass its key.
            StationBeanManager.helpHold(mOrder.getStation());
            intent.putExtra("station_bean", mOrder.getStation().getKey());
            startActivity(intent);
        }
    };

    private void setStationInformation(OrderBean order) {
        mVH.tvStationName.setText(order.getStationName());
    }

    private void setPileInformation(OrderBean order) {
        // The status-specific widgets are handled first. The connector name and ID are set
        // afterwards for every status, and the charging case leaves the current visibilities
        // unchanged.
        switch (order.getOrderStatus()) {
        case OrderBean.STATUS_CHARGING:
            break;

        case OrderBean.STATUS_APPOINTMENT:
            mVH.pileIndicator.setVisibility(View.VISIBLE);
            mVH.pileIndicator.setStatus(-2);
            mVH.tvAppointTimeoutTitle.setVisibility(View.VISIBLE);
            mVH.tvAppointTimeout.setVisibility(View.VISIBLE);
            // 启动刷新
            mAppointmentTimeoutHandler = new AppointmentTimeoutHandler(mOrder.getAppointTime(), mVH.tvAppointTimeout, 500);
            mAppointmentTimeoutHandler.sendEmptyMessage(0);
            // 预约规则
            mVH.tvAppointmentRulesTitle.setVisibility(View.VISIBLE);
            mVH.tvAppointmentRules.setVisibility(View.VISIBLE);
            // The rules come from the station, which is null until the station details request
            // succeeds; onSuccess fills them in then.
            if (order.getStation() != null) {
                mVH.tvAppointmentRules.setText(order.getStation().getAppointmentRules(this));
            }
            break;

        default:
            // 隐藏空闲标识
            mVH.pileIndicator.setVisibility(View.GONE);
            // 隐藏状态标识
            mVH.tvPileChargingStatus.setVisibility(View.GONE);
            // 隐藏预约剩余时间
            mVH.tvAppointTimeoutTitle.setVisibility(View.GONE);
            mVH.tvAppointTimeout.setVisibility(View.GONE);
            // 停止刷新
            if (mAppointmentTimeoutHandler != null) {
                // Message 1 removes any queued refresh, but the handler field stays assigned.
                mAppointmentTimeoutHandler.sendEmptyMessage(1);
            }
            // 隐藏预约规则
            mVH.tvAppointmentRulesTitle.setVisibility(View.GONE);
            mVH.tvAppointmentRules.setVisibility(View.GONE);
            break;
        }

        // 简称
        mVH.tvShortName.setText(order.getConnecotrName());
        // 充电接口标识编码
        mVH.tvCode.setText(order.getConnectorID());
    }

    private void setTitleAndBottomButtons(OrderBean order) {
        // The appointment and charging cases only reveal their own button. The not-paid case also
        // shows the fee and hides the other two, and every other status hides all three.
        switch (order.getOrderStatus()) {
        case OrderBean.STATUS_APPOINTMENT: // 已预约
            mVH.tvTitle.setText(R.string.details);
            mVH.bottomAppointment.setVisibility(View.VISIBLE); // 显示预约按钮
            break;

        case OrderBean.STATUS_CHARGING: // 充电中
            mVH.tvTitle.setText(R.string.details);
            mVH.bottomFinishCharging.setVisibility(View.VISIBLE); // 显示结束充电按钮
            break;

        case OrderBean.STATUS_NOT_PAY: // 交易完成
            mVH.tvTitle.setText(R.string.pay_order);
            mVH.bottomPay.setVisibility(View.VISIBLE); // 显示支付按钮
            mVH.tvFeeTotal.setText(order.getFeeNumber());
            mVH.bottomFinishCharging.setVisibility(View.GONE); // 隐藏结束充电按钮
            mVH.bottomAppointment.setVisibility(View.GONE); // 隐藏预约按钮
            break;

        default:
            mVH.tvTitle.setText(R.string.details);
            mVH.bottomPay.setVisibility(View.GONE); // 隐藏支付按钮
            mVH.bottomFinishCharging.setVisibility(View.GONE); // 隐藏结束充电按钮
            mVH.bottomAppointment.setVisibility(View.GONE); // 隐藏预约按钮
            break;
        }
    }

    private void setOrderInformation(OrderBean order) {
        mVH.tvOrderInfo.setText(order.getSummary());
    }

    @Override
    public void onSuccess(String url, Object data) {
        try {
            // The cast and the parse are both inside the try. A non-JSONObject payload or a parse
            // failure is logged, and no station is attached.
            StationBean station = StationBean.fromDetails((JSONObject) data);
            mOrder.attachStation(station);
            // View changes go through runOnUiThread, so they run on the UI thread whichever thread
            // delivered the response.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This check also covers fromDetails returning null, which attachStation would
                    // have stored.
                    if (mOrder.getStation() != null) {
                        mVH.tvStationPosition.setText(mOrder.getStation().getDistanceAndPosition());
                        mVH.tvAppointmentRules.setText(mOrder.getStation().getAppointmentRules(OrderDetailsActivity.this));
                        mVH.btnNavigate.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    /**
     * A failed request leaves the page without station data: the navigate button stays hidden and
     * the station-based buttons do nothing.
     */
    @Override
    public void onFailure(String url, String error) {

    }
}
