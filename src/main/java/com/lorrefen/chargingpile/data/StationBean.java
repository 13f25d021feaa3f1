/*
 * Holds one charging station and turns server JSON into it: fromDetails reads the station fields,
 * while fromPOI and fromFavourites call it on the nested "Extra" object and then add list-level
 * data such as distance, favourite flag and free counts. Numeric type, status and construction
 * codes become labels through three shared static tables, and those labels go into both the
 * attribute and tag lists. Electricity and service prices are kept as time-of-day policies, and
 * refreshFee picks the current period before each fee is shown. The remaining methods build
 * display text, including a clickable service number and a check for warnings before use. The
 * nested Pile class holds one connector and a link back to its station.
 */
package com.lorrefen.chargingpile.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.widget.ConfirmDialog;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.json.JsonApp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationBean implements Serializable
{
    /**
     * These codes match the keys for normal use and public type in the tables below;
     * doubleCheckWarn warns about any other value.
     */
    private static final int STATION_STATUS_NORMAL = 50;
    private static final int STATION_TYPE_PUBLIC = 1;
    private static final String TAG = "StationBean";

    /**
     * Code-to-label tables, filled once in the static block and shared by all beans. A code that
     * is not listed gives null from get, so null is added to the attribute and tag lists, and
     * "null" appears in warning text.
     */
    private static Map<Integer, String> STATION_TYPES = new HashMap<>();
    private static Map<Integer, String> STATION_STATUS = new HashMap<>();
    private static Map<Integer, String> CONSTRUCTION = new HashMap<>();

    static
    {
        STATION_TYPES.put(1, "公共");
        STATION_TYPES.put(50, "个人");
        STATION_TYPES.put(100, "公交专用");
        STATION_TYPES.put(101, "环卫专用");
        STATION_TYPES.put(102, "物流专用");
        STATION_TYPES.put(103, "出租专用");
        STATION_TYPES.put(255, "其他");

        STATION_STATUS.put(0, "未知");
        STATION_STATUS.put(1, "建设中");
        STATION_STATUS.put(5, "关闭下线");
        STATION_STATUS.put(6, "维护中");
        STATION_STATUS.put(50, "正常使用");

        CONSTRUCTION.put(1, "居民区");
        CONSTRUCTION.put(2, "公共机构");
        CONSTRUCTION.put(3, "企事业单位");
        CONSTRUCTION.put(4, "写字楼");
        CONSTRUCTION.put(5, "工业园区");
        CONSTRUCTION.put(6, "交流枢纽");
        CONSTRUCTION.put(7, "大型文体设施");
        CONSTRUCTION.put(8, "城市绿地");
        CONSTRUCTION.put(9, "大型建筑配建停车场");
        CONSTRUCTION.put(10, "路边停车位");
        CONSTRUCTION.put(11, "城际高速服务区");
        CONSTRUCTION.put(255, "其他");
    }

    /**
     * This is an inner, non-static class, so it reads the enclosing bean's mServiceTel when
     * clicked, not when it is created.
     */
    class ServiceNumberClickableSpan extends ClickableSpan
    {
        private Context mContext;

        ServiceNumberClickableSpan(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View widget) {
            // The number is shown in a confirm dialog first. The dialer opens with the number
            // filled in only if the user confirms. ACTION_DIAL does not place the call by itself.
            ConfirmDialog.show(mContext, mServiceTel, R.layout.dialog_dial_confirm, false, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    if( ok ) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mServiceTel));
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides the default link look: a fixed colour and no underline.
            ds.setColor(Color.parseColor("#00c4f8"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Free slot for caller data; none of the parsing code sets it.
     */
    private Object mTag;
    private String mOperatorID;
    private String mOperatorName;
    private String mStationID;
    private String mStationName;
    private String mAddress;
    private String mAreaCode;
    private String mServiceTel;
    private int mStationType;
    private int mStationStatus;
    private double mStationLat;
    private double mStationLng;
    private int mConstruction;
    private ArrayList<String> mPictures = new ArrayList<>();
    private ArrayList<RoadBookItem> mRoadBook = new ArrayList<>();
    private String mParkInfo;
    /**
     * Raw hours text. doubleCheckWarn expects "HH:mm-HH:mm", and any other form only skips the
     * hours check.
     */
    private String mBusineHours;
    /**
     * Price strings for the current period. They hold the placeholder until refreshFee succeeds,
     * and totalFeeNumber parses them.
     */
    private String mElectricityFee;
    private String mServiceFee;
    private String mParkFee;
    private String mPayment;
    /**
     * Totals come from the details JSON. Free counts are set only by fromPOI or fromFavourites, so
     * they stay 0 after fromDetails alone.
     */
    private int mFastCount;
    private int mSlowCount;
    private int mFastFreeCount;
    private int mSlowFreeCount;
    private ArrayList<Pile> mPiles = new ArrayList<>();
    /**
     * Formats the current time like the policies' StartTime keys, e.g. 14:37:05 becomes "143705".
     * Serialized with the bean, so it is still there after the bean is passed as an extra.
     */
    private SimpleDateFormat mPolicyTimeFormat = new SimpleDateFormat("HHmmss");

    /**
     * Keyed by the StartTime string, so order is by string. This matches time order only while
     * every key has the same six-digit HHmmss form as mPolicyTimeFormat.
     */
    private TreeMap<String, String> mElectricityPolicy = new TreeMap<>();
    private TreeMap<String, String> mServicePolicy = new TreeMap<>();

    /**
     * -1 means no distance is known; getDistanceAndPosition then shows only the address.
     */
    private double mDistance = -1;
    /**
     * fromDetails puts the same three labels in both lists. fromPOI also appends the POI's
     * StationTags to the tag list.
     */
    private ArrayList<String> mStationAttrs = new ArrayList<>();
    private ArrayList<String> mStationTags = new ArrayList<>();
    private boolean mFavourite;

    /**
     * A description paired with an image reference; values are stored as given.
     */
    public static class RoadBookItem implements Serializable
    {
        private String desc;
        private String image;

        public RoadBookItem(String desc, String image)
        {
            this.desc = desc;
            this.image = image;
        }

        public String getDesc()
        {
            return desc;
        }

        public String getImage()
        {
            return image;
        }
    }

    /**
     * Builds one warning string from fixed phrases, each ending in a full-width comma. An empty
     * result means nothing to warn about. The hours check runs inside the try, so a bad hours
     * string never stops the type and status checks.
     */
    public String doubleCheckWarn() {
        String warn = "";
        try {
            SimpleDateFormat dateFullFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateLogFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // If mBusineHours is null, split throws; if it has no "-", strings[1] throws. Either
            // case lands in the catch and adds no hours warning.
            String[] strings = mBusineHours.split("-");

            Calendar calendarNow = Calendar.getInstance();
            // The parsed times carry a dummy date. The set calls below keep the hour and minute
            // and move the date to today.
            Date dateFrom = dateFullFormat.parse(strings[0]);
            Calendar calendarFrom = Calendar.getInstance();
            calendarFrom.setTime(dateFrom);
            calendarFrom.set(calendarNow.get(Calendar.YEAR), calendarNow.get(Calendar.MONTH), calendarNow.get(Calendar.DAY_OF_MONTH));

            Date dateTo = dateFullFormat.parse(strings[1]);
            int days = 0;
            // SimpleDateFormat is lenient by default, so "24:00" parses as 00:00 of the next day.
            // Adding one day puts the end at the midnight after today. For "00:00-24:00" the
            // window covers all of today.
            if ("24:00".equals(strings[1])) {
                days = 1;
            }
            Calendar calendarTo = Calendar.getInstance();
            calendarTo.setTime(dateTo);

            calendarTo.set(calendarNow.get(Calendar.YEAR), calendarNow.get(Calendar.MONTH), calendarNow.get(Calendar.DAY_OF_MONTH) + days);
            // An end earlier than the start, such as "22:00-06:00", spans midnight: before today's
            // end the hours began yesterday, after it they end tomorrow.
            if (calendarTo.before(calendarFrom)) {
                if (calendarNow.after(calendarTo)) calendarTo.add(Calendar.DAY_OF_MONTH, 1);
                else calendarFrom.add(Calendar.DAY_OF_MONTH, -1);
            }

            LogUtils.d(TAG, "now = " + dateLogFormat.format(calendarNow.getTime())
                    + ", start = " + dateLogFormat.format(calendarFrom.getTime())
                    + ", end = " + dateLogFormat.format(calendarTo.getTime()));

            // Trace for "22:00-06:00". At 23:00 the end moves to 06:00 tomorrow and no warning is
            // added. At 05:00 the start moves back to yesterday's 22:00 and no warning is added.
            // At 12:00 the end moves to tomorrow, but now is still before today's 22:00 start, so
            // the warning is added.
            if (calendarNow.before(calendarFrom) || calendarNow.after(calendarTo)) {
                warn += "不在营业时间内，";
            }
        } catch (Exception e) {
            // Hours that do not parse are only logged; the hours warning is then left out.
            LogUtils.d(TAG, "营业时间非标准:" + e);
        }

        // 不是公共类型的
        if( mStationType != STATION_TYPE_PUBLIC ) {
            warn += "站点类型为" + STATION_TYPES.get(mStationType) + "，";
        }

        // 站点非正常使用状态
        if( mStationStatus != STATION_STATUS_NORMAL ) {
            warn += "站点状态为" + STATION_STATUS.get(mStationStatus) + "，";
        }

        return warn;
    }

    public void setTag(Object tag)
    {
        mTag = tag;
    }

    public Object getTag()
    {
        return mTag;
    }

    public boolean getFavourite()
    {
        return mFavourite;
    }

    public void setFavourite(boolean favourite) {
        this.mFavourite = favourite;
    }

    public String getOperatorID()
    {
        return mOperatorID;
    }

    public String getStationID()
    {
        return mStationID;
    }

    /**
     * Joins operator ID and station ID with ":". A null part appears as "null".
     */
    public String getKey()
    {
        return mOperatorID + ":" + mStationID;
    }

    public void addPicture(String uri)
    {
        mPictures.add(uri);
    }

    public void addRoadBookItem(RoadBookItem item)
    {
        mRoadBook.add(item);
    }

    public void addPile(Pile pile)
    {
        mPiles.add(pile);
    }

    /**
     * Same as fromPOI with distance read from the POI.
     */
    public static StationBean fromPOI(JSONObject poi)
    {
        return fromPOI(poi, true);
    }

    /**
     * Any exception here is logged and not rethrown. If fromDetails fails, the result is null. If
     * a later step fails, such as a missing "Favourite" making getInt throw, a partly filled bean
     * comes back with the remaining fields at their defaults.
     */
    public static StationBean fromPOI(JSONObject poi, boolean hasDistance) {
        StationBean sbean = null;

        try {
            sbean = fromDetails(poi.getJSONObject("Extra"));
            if (hasDistance) {
                sbean.setDistance(JsonApp.getDouble(poi, "_distance"));
            } else {
                // -1 marks the distance unknown, the same as a fresh bean.
                sbean.setDistance(-1);
            }
            sbean.setFavourite(poi.getInt("Favourite") > 0);

            JSONArray tags = JsonApp.getArray(poi, "StationTags");
            for (int i = 0; i < tags.length(); i++) {
                // These come after the three labels fromDetails already added.
                sbean.mStationTags.add(tags.getString(i));
            }

            sbean.mFastFreeCount = JsonApp.getInt(poi, "FastFreeCount");
            sbean.mSlowFreeCount = JsonApp.getInt(poi, "SlowFreeCount");
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return sbean;
    }

    /**
     * Unlike fromPOI, this throws on a missing "Extra". It marks the bean as a favourite and
     * leaves the distance at -1.
     */
    public static StationBean fromFavourites(JSONObject jsonSrc) throws JSONException {
        StationBean sbean = StationBean.fromDetails(jsonSrc.getJSONObject("Extra"));
        sbean.setFavourite(true);

        sbean.mFastFreeCount = JsonApp.getInt(jsonSrc, "FastFreeCount");
        sbean.mSlowFreeCount = JsonApp.getInt(jsonSrc, "SlowFreeCount");
        return sbean;
    }

    /**
     * Reads the station fields from one details object and looks up the labels. It fills both fee
     * policies and leaves the free counts at 0 for the callers to set.
     */
    public static StationBean fromDetails(JSONObject details) throws JSONException {
        StationBean sbean = new StationBean();

        sbean.mOperatorID = JsonApp.getString(details, "OperatorID");
        sbean.mStationID = JsonApp.getString(details, "StationID");
        sbean.mStationName = JsonApp.getString(details, "StationName");
        sbean.mOperatorName = JsonApp.getString(details, "OperatorName");
        sbean.mAreaCode = JsonApp.getString(details, "AreaCode");
        sbean.mAddress = JsonApp.getString(details, "Address");
        sbean.mServiceTel = JsonApp.getString(details, "ServiceTel");

        // 站点类型
        sbean.mStationType = JsonApp.getInt(details, "StationType");
        // Each label goes into both lists, in the order type, status, construction.
        sbean.mStationAttrs.add(STATION_TYPES.get(sbean.mStationType));
        sbean.mStationTags.add(STATION_TYPES.get(sbean.mStationType));

        // 站点状态
        sbean.mStationStatus = JsonApp.getInt(details, "StationStatus");
        sbean.mStationAttrs.add(STATION_STATUS.get(sbean.mStationStatus));
        sbean.mStationTags.add(STATION_STATUS.get(sbean.mStationStatus));

        sbean.mStationLat = JsonApp.getDouble(details, "StationLat");
        sbean.mStationLng = JsonApp.getDouble(details, "StationLng");

        // 站点地点
        sbean.mConstruction = JsonApp.getInt(details, "Construction");
        sbean.mStationAttrs.add(CONSTRUCTION.get(sbean.mConstruction));
        sbean.mStationTags.add(CONSTRUCTION.get(sbean.mConstruction));

        JSONArray pics = JsonApp.getArray(details, "Pictures");
        for (int j = 0; j < pics.length(); j++) {
            sbean.addPicture(pics.getString(j));
        }

        sbean.mParkInfo = JsonApp.getString(details, "ParkInfo");
        sbean.mBusineHours = JsonApp.getString(details, "BusineHours");
        // Placeholder until refreshFee replaces it with the price for the current period.
        sbean.mElectricityFee = "未知";
        // This fills the bean's TreeMap in place. A parse failure is logged by parsePolicy and
        // leaves the map empty or partly filled.
        parsePolicy(details, "ElectricityFee", sbean.mElectricityPolicy);

        sbean.mServiceFee = "未知";
        parsePolicy(details, "ServiceFee", sbean.mServicePolicy);

        sbean.mParkFee = JsonApp.getString(details, "ParkFee");
        sbean.mFastCount = JsonApp.getInt(details, "FastCount");
        sbean.mSlowCount = JsonApp.getInt(details, "SlowCount");
        sbean.mPayment = JsonApp.getString(details, "Payment");

        return sbean;
    }

    public void setAddress(String address)
    {
        // A new address has no known distance, so the old one is cleared.
        mDistance = -1;
        mAddress = address;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public void setAddress(double distance, String address) {
        mDistance = distance;
        mAddress = address;
    }

    public ArrayList<String> getStationAttrs()
    {
        return mStationAttrs;
    }

    public ArrayList<String> getStationTags()
    {
        return mStationTags;
    }

    public double getLat()
    {
        return mStationLat;
    }

    public double getLng()
    {
        return mStationLng;
    }

    public String getName()
    {
        return mStationName;
    }

    public String getFastTotal()
    {
        // Display pieces such as "/共12" and "闲3", shown after free and total counts.
        return String.format("/共%d", mFastCount);
    }

    public int getFastTotalValue()
    {
        return mFastCount;
    }

    public String getFastFreeCount()
    {
        return String.format("闲%d", mFastFreeCount);
    }

    public int getFastFreeCountValue()
    {
        return mFastFreeCount;
    }

    public String getSlowTotal()
    {
        return String.format("/共%d", mSlowCount);
    }

    public int getSlowTotalValue()
    {
        return mSlowCount;
    }

    public String getSlowFreeCount()
    {
        return String.format("闲%d", mSlowFreeCount);
    }

    public int getSlowFreeCountValue()
    {
        return mSlowFreeCount;
    }

    // 不是数字返回0
    private float totalFeeNumber()
    {
        // Worked example: electricity "0.8" and service "0.4" give 1.2. The placeholder or any
        // other non-number on either side gives 0.
        float n1, n2;
        try
        {
            n1 = Float.parseFloat(mElectricityFee);
        }
        catch (Exception e)
        {
            return 0;
        }

        try
        {
            n2 = Float.parseFloat(mServiceFee);
        }
        catch (Exception e)
        {
            return 0;
        }

        return n1 + n2;
    }

    private boolean refreshFee()
    {
        // Both fees update together or not at all. With either policy empty, the fee strings keep
        // their earlier values, and at first those are the placeholder.
        if( mElectricityPolicy.size() == 0 || mServicePolicy.size() == 0 ) {
            return false;
        }

        Date date = new Date();
        // The current time is formatted in the same HHmmss form as the policy keys, so floorEntry
        // can compare them as strings.
        String time = mPolicyTimeFormat.format(date);
        mElectricityFee = currentPrice(mElectricityPolicy, time);
        mServiceFee = currentPrice(mServicePolicy, time);
        return true;
    }

    /**
     * The price of the period with the latest StartTime not after the time; before the day's
     * first StartTime, the last period of the day before still runs.
     */
    private static String currentPrice(TreeMap<String, String> policy, String time) {
        // With keys "060000", "120000" and "220000", time "143705" gives floor "120000" and that
        // price. Time "030000" has no floor, so the "220000" price is used.
        Map.Entry<String, String> period = policy.floorEntry(time);
        return (period != null ? period : policy.lastEntry()).getValue();
    }

    /**
     * Returns 0 both when no policy exists and when a price is not a number. Callers treat 0 as
     * unknown.
     */
    private float getFee() {
        if(!refreshFee()) {
            return 0;
        }

        return totalFeeNumber();
    }

    public String getPolicy()
    {
        // Refreshes first so the text shows the period now in effect. If there is no policy, the
        // placeholders are printed.
        refreshFee();
        return "充电费:　" + mElectricityFee + "元/度　服务费:　" + mServiceFee + "元/度";
    }

    /**
     * The field holds a JSON array encoded as a string, so it is parsed a second time. The map is
     * cleared first. A duplicate StartTime keeps the later price.
     */
    private static void parsePolicy(JSONObject js, String name, Map<String, String> policy)
    {
        policy.clear();
        try {
            String policyString = JsonApp.getString(js, name);
            JSONArray jsonArray = new JSONArray(policyString);

            for( int i = 0; i < jsonArray.length(); i++ ) {
                JSONObject oneOb = jsonArray.getJSONObject(i);
                String startTime = JsonApp.getString(oneOb, "StartTime");
                String price = JsonApp.getString(oneOb, "Price");
                policy.put(startTime, price);
            }
        }
        catch (Exception e)
        {
            LogUtils.ep(TAG, e);
        }
    }

    public String getUnitFee() {
        // A total of exactly 0 is shown as unknown, the same as a missing or unparsable fee.
        // getFee is called twice, so the period can change between the check and the printed value.
        if( getFee() == 0 ) {
            return "未知";
        }
        return String.format("\u00A5%.2f", getFee());
    }

    /**
     * Same rules as getUnitFee, but without the currency sign, e.g. 1.2 gives "1.20".
     */
    public String getUnitFeeNumber() {
        if( getFee() == 0 ) {
            return "未知";
        }
        return String.format("%.2f", getFee());
    }

    public String getDistanceAndPosition()
    {
        // Examples: 1534 gives "1.5km", 820 gives "820m", and -1 gives only the address.
        if (mDistance >= 1000)
        {
            return String.format("距离您%.1fkm | %s", mDistance / 1000, mAddress);
        }
        else if (mDistance >= 0)
        {
            return String.format("距离您%.0fm | %s", mDistance, mAddress);
        }
        else
        {
            return String.format("%s", mAddress);
        }
    }

    public String getCoverImage()
    {
        // Callers need at least one picture; an empty list makes get(0) throw.
        return mPictures.get(0);
    }

    public ArrayList<String> getPictures()
    {
        return mPictures;
    }

    public String getParkFee()
    {
        return mParkFee;
    }

    public String getPaymentDisplay() {
        return "支付方式　　　　" + mPayment;
    }

    /**
     * Builds four lines: a heading, hours, operator and phone. Each bold span ends at length()-1,
     * so the trailing newline stays unstyled. Empty hours are shown as a full-week default.
     */
    public SpannableStringBuilder getStationRunningInfo(Context context)
    {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("电站营业信息\n");
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, stringBuilder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append("营业时间： ");
        int start = stringBuilder.length();
        if (TextUtils.isEmpty(mBusineHours))
        {
            stringBuilder.append("周一至周日00:00-24:00\n");
        }
        else
        {
            stringBuilder.append(mBusineHours + "\n");
        }
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append("服务提供： ");
        start = stringBuilder.length();
        // A null operator name is appended as "null".
        stringBuilder.append(mOperatorName + "\n");
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append("服务电话： ");
        start = stringBuilder.length();
        stringBuilder.append(mServiceTel);
        // The span covers only the number, which has no newline after it. Clicking it opens the
        // confirm dialog.
        stringBuilder.setSpan(new ServiceNumberClickableSpan(context), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    public CharSequence getAppointmentRules(Context context)
    {
        SpannableString spString = new SpannableString(
                "1、预约成功后，该充电终端在30分钟内他人无法使用。\n" +
                        "2、请务必在30分钟赶到现场进行充电，否则自动取消。\n" +
                        "3、预约成功后，因故不能按时赴约，请务必及时取消预约，否则按爽约处理，累计3次爽约，您将进入黑名单，无法进行网上预约。");
        // LeadingMarginSpan applies per paragraph. The first line of each numbered rule starts at
        // 0, and its wrapped lines are indented by dp_14.
        spString.setSpan(
                new LeadingMarginSpan.Standard(0, context.getResources().getDimensionPixelSize(R.dimen.dp_14)),
                0, spString.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        return spString;
    }

    /**
     * One connector of a station. It keeps a reference to its StationBean, so serializing a Pile
     * also serializes the station.
     */
    public static class Pile implements Serializable
    {
        private StationBean mStation;

        // 状态
        public static final int STATUS_FAULT = 255;
        public static final int STATUS_FREE = 1;
        public static final int STATUS_OCCUPY = 2;
        public static final int STATUS_CHARGING = 3;
        public static final int STATUS_APPOINT = 4;
        public static final int STATUS_OFFLINE = 0;

        private int mParkStatus;
        private int mStatus;
        private int mLockStatus;

        private int mNationalStandard;

        private double mPower;
        private String mParkNo;
        private String mConnectorID;
        private String mConnectorName;
        private int mConnectorType;
        private int mVoltageUpperLimits;
        private int mVoltageLowerLimits;
        private int mCurrent;

        private boolean mIsFast = false;

        /**
         * Sets only station, type and ID; every other field keeps its default of 0, null or false.
         */
        Pile(StationBean station, int connectorType, String connectorID)
        {
            mStation = station;
            mConnectorType = connectorType;
            mConnectorID = connectorID;
        }

        public Pile(StationBean stationBean, String connector, String connectorName,
                      int type, int voltageUpper, int voltageLower, int current, double power,
                      String ParkNo, int nationalStandard, int connectorStatus, int parkStatus, int lockStatus,
                      boolean fast) {

            mStation = stationBean;
            mConnectorID = connector;
            mConnectorName = connectorName;
            mConnectorType = type;
            mVoltageUpperLimits = voltageUpper;
            mVoltageLowerLimits = voltageLower;
            mCurrent = current;
            mPower = power;
            mParkNo = ParkNo;
            mNationalStandard = nationalStandard;
            mStatus = connectorStatus;
            mParkStatus = parkStatus;
            mLockStatus = lockStatus;
            mIsFast = fast;
        }

        public String getID()
        {
            return "终端编号：" + mConnectorID;
        }

        public String getName() {
            return mConnectorName;
        }

        public boolean isFast()
        {
            return mIsFast;
        }

        public String getStandard()
        {
            String std = "充电接口：国标";
            // 1 and 2 add a year to the prefix; any other value leaves the prefix without a year.
            switch (mNationalStandard){
                case 1 : std += "2011"; break;
                case 2 : std += "2015"; break;
            }
            return std;
        }

        public String getPowerString()
        {
            // %f prints six decimals, so a power of 60 becomes "60.000000kW".
            return String.format("额定功率：%fkW",mPower);
        }
        public String getVoltageString()
        {
            return String.format("额定电压：%dV-%dV",mVoltageLowerLimits,mVoltageUpperLimits);
        }

        public int getStatus() {
            return mStatus;
        }
        public String getStatusString()
        {
            switch ( mStatus )
            {
                case STATUS_APPOINT:
                    return "占用(预约锁定)";
                case STATUS_CHARGING:
                    return "占用(充电中)";
                case STATUS_OCCUPY:
                    return "占用(未充电)";
                case STATUS_FAULT:
                    return "故障";
                case STATUS_FREE:
                    return "空闲";
                case STATUS_OFFLINE:
                    return "离线";
                default:
                    // A status code outside the constants above gives null, so callers must handle
                    // a missing label.
                    return null;
            }
        }

        public StationBean getStation()
        {
            return mStation;
        }

        public int getChargingPercent()
        {
            return 0;
        }

        public void finishCharging()
        {
        }
    }
}
