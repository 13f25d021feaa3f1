/*
 * Holds one charging order read from a server JSON object by fromJson: connector, operator and
 * station IDs, start and end times, energy and fee totals, and picture URLs. Getters format these
 * for display, and getSummary and getFeeDetails build multi-line fee texts with two decimals. A
 * StationBean can be attached later through attachStation; it is not read from the JSON. Invoice
 * holds an invoice request with its amount and the time it was created.
 */
package com.lorrefen.chargingpile.data;

import android.content.Context;

import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.json.JsonApp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 封装订单信息。
 */
public class OrderBean implements Serializable {
    /**
     * Order status codes; both getOrderStatus overloads return STATUS_PAYED whatever the argument.
     */
    static public final int STATUS_APPOINTMENT = 1;
    static public final int STATUS_CHARGING =  2;
    static public final int STATUS_NOT_PAY = 3;
    static public final int STATUS_PAYED = 4;
    static public final int STATUS_NOT_COMMENT = 5;
    static public final int STATUS_INVOICINGABLE = 6;
    /**
     * Invoicing status codes; getInvoicingStatus returns 0, which matches none of them.
     */
    static public final int INVOICING_STATUS_NOT_APPLY = 1;
    static public final int INVOICING_STATUS_IN_HAND = 2;
    static public final int INVOICING_STATUS_INVOICED = 3;

    static private final String TAG = "OrderBean";
    static private final SimpleDateFormat ORDER_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    private String mStartChargeSeq;
    private String mConnectorID;
    private String mConnectorName;
    private String mOperatorID;
    private String mStationID;
    private String mStationName;
    private String mStartTime;
    private String mEndTime;
    private double mTotalPower;
    private double mTotalMoney;
    private double mTotalElecMoney;
    private double mTotalSeviceMoney;
    private int mStopReason;
    private int mSumPeriod;
    private StationBean mStation = null;
    private ArrayList<String> mImageList = new ArrayList<>();

    static public class Invoice implements Serializable {
        static private final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("yyyy.MM.dd");

        /**
         * Set to the moment the Invoice is constructed and shown as year.month.day by
         * getDateOfApplication.
         */
        private Date mDateOfApplication = new Date();
        private BigDecimal mAmount;
        private String mHeader;
        private String mTaxpayerID;
        private String mContent;

        public Invoice(String header, String id, String content, BigDecimal amount) {
            mHeader = header;
            mTaxpayerID = id;
            mContent = content;
            // Builds a new BigDecimal from the text of amount, keeping its scale, so getAmount
            // prints "12.50" for an amount of scale 2. A null amount throws NullPointerException.
            mAmount = new BigDecimal(amount.toString());
        }

        public String getHeader() { return mHeader; }
        public String getTaxpayerID() { return mTaxpayerID; }
        public String getContent() { return mContent; }
        public String getAmount() { return mAmount.toString(); }
        public String getDateOfApplication() { return DISPLAY_FORMAT.format(mDateOfApplication); }
    }

    private OrderBean() {
    }

    /**
     * Always returns an object. When a field fails to parse, reading stops, the fields read before
     * it are kept, the rest keep their defaults and the error is only logged.
     */
    static public OrderBean fromJson(JSONObject obj) {
        OrderBean orderBean = null;
        try {
            orderBean = new OrderBean();
            orderBean.mStartChargeSeq = JsonApp.getString(obj, "StartChargeSeq");
            orderBean.mConnectorID = JsonApp.getString(obj, "ConnectorID");
            orderBean.mConnectorName = JsonApp.getString(obj, "ConnectorName");
            orderBean.mOperatorID = JsonApp.getString(obj, "OperatorID");
            orderBean.mStationID = JsonApp.getString(obj, "StationID");
            orderBean.mStationName = JsonApp.getString(obj, "StationName");
            orderBean.mStartTime = JsonApp.getString(obj, "StartTime");
            orderBean.mEndTime = JsonApp.getString(obj, "EndTime");
            orderBean.mTotalPower = JsonApp.getDouble(obj, "TotalPower");
            orderBean.mTotalElecMoney = JsonApp.getDouble(obj, "TotalElecMoney");
            orderBean.mTotalSeviceMoney = JsonApp.getDouble(obj, "TotalSeviceMoney");
            orderBean.mTotalMoney = JsonApp.getDouble(obj, "TotalMoney");
            orderBean.mStopReason = JsonApp.getInt(obj, "StopReason");
            orderBean.mTotalElecMoney = JsonApp.getDouble(obj,"TotalElecMoney");

            // Image URLs are taken from Pictures in JSON order; getStationImg returns the first
            // one.
            JSONArray imageArr = JsonApp.getArray(obj,"Pictures");
            for (int i = 0; i < imageArr.length(); ++i) {
                orderBean.mImageList.add(imageArr.getString(i));
            }
        }
        catch (Exception e1) {
            LogUtils.ep(TAG, e1);
        }
        return orderBean;
    }

    public int getOrderStatus() { return STATUS_PAYED; }
    public int getOrderStatus(boolean isInvoicingable) {return STATUS_PAYED;}
    public int getInvoicingStatus() { return 0; }

    public void attachStation(StationBean station){
        mStation = station;
    }

    public String getChargeSeq() {
        return mStartChargeSeq;
    }

    public Date getAppointTime() {
        return null;
    }

    /**
     * Prints numbers with two decimals in the default locale. The total line shows the server's
     * TotalMoney, not the sum of the two parts, e.g. electricity 10, service 2.5 and total 12.5
     * give "10.00 + 2.50 = 12.50元".
     */
    public String getSummary() {
        String str = "订单编号：" + mStartChargeSeq + "\n";
        str += "开始时间：" + mStartTime + "\n";
        str += "结束时间：" + mEndTime + "\n";
        str += "充电用量：" + String.format("%.2f", mTotalPower) + "度\n";

        str += "消费明细：电费: " + String.format("%.2f", mTotalElecMoney) + "元\n";
        str += "　　　　   服务费: " + String.format("%.2f", mTotalSeviceMoney) + "元\n";
        str += "金额合计：" + String.format("%.2f + %.2f = %.2f元", mTotalElecMoney, mTotalSeviceMoney, mTotalMoney);
        return str;
    }

    public String getStartTimeString() {
        return "开始时间：" + mStartTime;
    }

    public String getFinishTimeString() {
        return "结束时间：" + mEndTime;
    }

    public String getFeeString() {
        return "费用合计：" + String.format("%.2f", mTotalMoney);
    }
    /**
     * Gives the same fee lines as the end of getSummary, without the sequence number and times.
     */
    public CharSequence getFeeDetails() {
        String str = "充电用量：" + String.format("%.2f", mTotalPower) + "度\n";
        str += "消费明细：电费: " + String.format("%.2f", mTotalElecMoney) + "元\n";
        str += "　　　　　服务费: " + String.format("%.2f", mTotalSeviceMoney) + "元\n";
        str += "金额合计：" + String.format("%.2f + %.2f = %.2f元", mTotalElecMoney, mTotalSeviceMoney, mTotalMoney);
        return str;
    }
    public Invoice getInvoice() { return null; }
    public CharSequence getInvoiceDetails(Context context) {
        return null;
    }
    public void finishCharging() {

    }
    /**
     * Gives the bare total with two decimals, e.g. 12.5 gives "12.50".
     */
    public String getFeeNumber() {
        return String.format("%.2f", mTotalMoney);
    }

    public String getStationImg(){
        // Returns null when the order has no pictures.
        if(mImageList.size() == 0) return null;
        return mImageList.get(0);
    }
    /**
     * Returns the live list, so changes a caller makes show in this order.
     */
    public ArrayList<String> getStationImages(){
        return mImageList;
    }
    public String getStationName(){
        return mStationName;
    }
    public String getConnectorID(){
        return mConnectorID;
    }
    public String getConnecotrName(){return mConnectorName;}
    public String getStationID(){
        return mStationID;
    }
    public String getOperatorID(){
        return mOperatorID;
    }
    /**
     * Returns null until attachStation is called.
     */
    public StationBean getStation(){
        return mStation;
    }
    public void applyInvoice(String header, String id, String content) {
    }
}
