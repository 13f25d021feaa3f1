/*
 * Collects a user's identity-certification details (name, gender, region, ID type, ID number,
 * validity date and an ID photo) through text fields and picker dialogs, and posts them with
 * UserBean.api.certificate once the required fields are filled. onCreate wires each row to its
 * picker, starts a background thread that fills the province, city and area lists the region
 * picker reads, and registers with EventBus. The post's outcome comes back as a success or failure
 * event, and both handlers close the screen on the UI thread. Permission and activity results are
 * forwarded to the CameraPhotoPicker created when the photo row is tapped.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.CameraPhotoPicker;
import com.lorrefen.chargingpile.widget.ToastCenter;
import com.lorrefen.chargingpile.widget.WheelPickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CertificationActivity extends BaseActivity
{
    /**
     * Result codes handed to CameraPhotoPicker through its listener so returned results can be
     * told apart; the crop code is 1 << 3, which is 8, distinct from 1 and 2.
     */
    private static final int REQUEST_CODE_ALBUM = 1;
    private static final int REQUEST_CODE_CAPTURE = 2;
    private static final int REQUEST_CODE_CROP = 1 << 3;

    /**
     * Permission request codes for album and capture, kept apart from each other so the picker can
     * route each grant result.
     */
    private static final int PERMISSION_REQUEST_CODE_ALBUM = 3;
    private static final int PERMISSION_REQUEST_CODE_CAPTURE = 4;

    /**
     * Renders the chosen validity date as a four-digit year, two-digit month and two-digit day
     * separated by hyphens.
     */
    private static final SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

    private TextView mValidityResult = null;
    private TextView mRegionResult = null;
    private TextView mCardType = null;
    private TextView mGender = null;
    private TextView mIDPictureResult = null;

    private EditText mEtName = null;
    private EditText mEtID = null;

    private int mGenderValue = 0; // 0、未知 1、男 2、女
    private int mIDTypeValue; // 0、未知 1、身份证 2、驾驶证 3、护照 4、其他

    private static ArrayList<String> GENDER = new ArrayList<>();
    private static ArrayList<String> CARD_TYPES = new ArrayList<>();

    /**
     * The order here fixes the submitted codes: the gender picker stores index + 1, so the first
     * entry yields 1 and the second yields 2.
     */
    static
    {
        GENDER.add("男");
        GENDER.add("女");
    }

    /**
     * The order matches the ID type codes: index 0 (身份证) yields 1 and index 3 (其他) yields 4.
     */
    static
    {
        CARD_TYPES.add("身份证");
        CARD_TYPES.add("驾驶证");
        CARD_TYPES.add("护照");
        CARD_TYPES.add("其他");
    }

    private CameraPhotoPicker mPhotoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // The region lists load off the UI thread; until they are filled, the region row only
        // shows a wait message.
        if(mThread == null)
        {
            mThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    CitiesApp.fillPCDs(CertificationActivity.this, mProvinces, mCities, mAreas);
                    // This is set only after fillPCDs returns. Because the flag is volatile, the
                    // UI thread's click handler sees it only once the lists are complete.
                    mIsLoaded = true;
                }
            });
            mThread.start();
        }

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.tv_btn_certification_post).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request is sent only when validateInput passes. Its outcome arrives later as
                // an EventBus event handled by onPostFail or onPostSuccess.
                if(validateInput())
                {
                    UserBean.api.certificate(mEtName.getText().toString(), mGenderValue,
                            mRegionResult.getText(), mIDTypeValue,
                            mEtID.getText().toString(), mValidityResult.getText());
                }
            }
        });

        mEtName = findViewById(R.id.et_name);
        mEtID = findViewById(R.id.et_id_number);
        mValidityResult = findViewById(R.id.tv_validity_result);
        findViewById(R.id.ll_item_validity).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new TimePickerBuilder(CertificationActivity.this, new OnTimeSelectListener()
                {
                    @Override
                    public void onTimeSelect(Date date, View v)
                    {
                        mValidityResult.setText(YYYY_MM_DD.format(date));
                    }
                })
                        .isDialog(true)
                        .setSubmitText("确定")
                        .setCancelText("取消")
                        .build()
                        .show();
            }
        });

        mGender = findViewById(R.id.tv_gender_result);
        findViewById(R.id.ll_item_gender).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WheelPickerDialog.show(CertificationActivity.this, GENDER, new WheelPickerDialog.DismissListener()
                {
                    @Override
                    public void onSelect(int index)
                    {
                        mGender.setText(GENDER.get(index));
                        // Picker indices start at 0, while 0 is reserved for unknown, so picking 女
                        // at index 1 stores 2.
                        mGenderValue = index + 1;
                    }

                    @Override
                    public void onCancel() {}
                });
            }
        });

        mCardType = findViewById(R.id.tv_card_type_result);
        findViewById(R.id.ll_item_card_type).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WheelPickerDialog.show(CertificationActivity.this, CARD_TYPES, new WheelPickerDialog.DismissListener()
                {
                    @Override
                    public void onSelect(int index)
                    {
                        mCardType.setText(CARD_TYPES.get(index));
                        // For example, choosing 护照 at index 2 stores 3. Until a choice is made,
                        // the field keeps its default of 0.
                        mIDTypeValue = index + 1;
                    }

                    @Override
                    public void onCancel() {}
                });
            }
        });

        mRegionResult = findViewById(R.id.tv_region_result);
        findViewById(R.id.ll_item_region).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The background thread may still be filling the lists. The tap therefore shows a
                // wait toast and returns rather than opening a picker on incomplete data.
                if(!mIsLoaded) {Toast.makeText(CertificationActivity.this, "正在加载，请稍候...", Toast.LENGTH_SHORT).show(); return;}


                OptionsPickerView optionsPickerView = new OptionsPickerBuilder(CertificationActivity.this, new OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int optionsInProvince, int optionsInCity, int optionsInArea, View v)
                    {
                        // The three indices address parallel nested lists: mCities.get(p) holds
                        // the cities of province p, and mAreas.get(p).get(c) holds the areas of
                        // city c in that province. The three names are joined with no separator.
                        String text = mProvinces.get(optionsInProvince)
                                + mCities.get(optionsInProvince).get(optionsInCity)
                                + mAreas.get(optionsInProvince).get(optionsInCity).get(optionsInArea);
                        mRegionResult.setText(text);
                    }
                })
                        .isDialog(true)
                        .setSubmitText("确定")
                        .setCancelText("取消")
                        .setSubCalSize(15)
                        .setSelectOptions(13, 6, 0)
                        .build();

                // The same three lists fillPCDs populated are handed to the picker, so their
                // nesting must stay aligned by province and city index.
                optionsPickerView.setPicker(mProvinces, mCities, mAreas);
                optionsPickerView.show();
            }
        });

        mIDPictureResult = findViewById(R.id.tv_id_picture_result);
        findViewById(R.id.ll_id_picture).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker is kept in mPhotoPicker so the permission and activity results below
                // reach it. Each tap creates a new one and replaces the earlier reference.
                mPhotoPicker = CameraPhotoPicker.show(CertificationActivity.this, 1, new CameraPhotoPicker.PickerListener()
                {
                    @Override
                    public int getPermissionRequestAlbumCode()
                    {
                        return PERMISSION_REQUEST_CODE_ALBUM;
                    }

                    @Override
                    public int getAlbumResultCode()
                    {
                        return REQUEST_CODE_ALBUM;
                    }

                    @Override
                    public int getPermissionRequestCaptureCode()
                    {
                        return PERMISSION_REQUEST_CODE_CAPTURE;
                    }

                    @Override
                    public int getCaptureResultCode()
                    {
                        return REQUEST_CODE_CAPTURE;
                    }

                    @Override
                    public int getCropResultCode()
                    {
                        return REQUEST_CODE_CROP;
                    }

                    @Override
                    public void onCancel() {}
                });
            }
        });

        // Needed for onPostFail and onPostSuccess to receive events. It is paired with unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Checks name, ID number, region, card type and gender in that order and stops at the first
     * empty one. It shows that view's hint as the toast text so the user sees which field is
     * missing, and returns true only when all five have text.
     */
    private boolean validateInput()
    {
        TextView[] views = {mEtName, mEtID, mRegionResult, mCardType, mGender};

        for(TextView view : views)
        {
            if(TextUtils.isEmpty(view.getText()))
            {
                Toast.makeText(CertificationActivity.this, view.getHint(), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // TODO: validate input content

        return true;
    }

    /**
     * These fields are shared between the loader thread, which writes them, and the UI thread,
     * which reads them.
     */
    private volatile boolean mIsLoaded = false;
    private Thread mThread;
    /**
     * Filled by CitiesApp.fillPCDs on the loader thread; the region picker reads them only after
     * mIsLoaded is true.
     */
    private List<String> mProvinces = new ArrayList<>();
    private ArrayList<ArrayList<String>> mCities = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> mAreas = new ArrayList<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mPhotoPicker is null until the photo row has been tapped, and results arriving before
        // then go only to the base class.
        if(mPhotoPicker != null)
            mPhotoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(mPhotoPicker != null)
        {
            // A null list leaves the label unchanged; otherwise the label shows the list's string
            // form.
            List<String> path = mPhotoPicker.result(requestCode, resultCode, data);
            if(path != null) mIDPictureResult.setText(path.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering here keeps EventBus from delivering post results to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPostFail(final UserBean.CertificationPostFailedEvent event)
    {
        // A plain @Subscribe runs on the posting thread, which need not be the UI thread, so the
        // toast and finish are posted to it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The failure reason is shown with the attention icon, and the screen closes on
                // failure as well as on success.
                ToastCenter.make(CertificationActivity.this, event.getReason(), R.drawable.attention, Toast.LENGTH_SHORT).show();
                CertificationActivity.this.finish();
            }
        });
    }

    @Subscribe
    public void onPostSuccess(UserBean.CertificationPostSucceedEvent event)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the application context and no icon (0), so the toast can outlive the
                // activity that finishes right after it.
                ToastCenter.make(getApplicationContext(), "提交成功", 0, Toast.LENGTH_SHORT).show();
                CertificationActivity.this.finish();
            }
        });
    }
}
