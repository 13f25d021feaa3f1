/*
 * Shows the profile tab: the nickname and a round avatar when signed in, a sign-in prompt
 * otherwise, and a row of tools that open other screens or confirm dialogs. updateHeader redraws
 * the header from UserBean's static state when the view is built and whenever a sign-in, sign-out
 * or profile event arrives on the default EventBus. A nickname edit is checked locally and sent
 * through UserBean.api; its success event fetches the profile again, which redraws the header.
 * Cache size is measured on a background thread when the tab is shown and after a clear, which
 * posts ClearCacheEvent back to this fragment.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.BindPhoneActivity;
import com.lorrefen.chargingpile.CertificationActivity;
import com.lorrefen.chargingpile.FeedbackActivity;
import com.lorrefen.chargingpile.LoginActivity;
import com.lorrefen.chargingpile.MyCommentsActivity;
import com.lorrefen.chargingpile.MyFavouriteActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.WebViewActivity;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.ConfirmDialog;
import com.lorrefen.chargingpile.widget.EditDialog;
import com.lorrefen.chargingpile.widget.ToastCenter;
import com.lorrefen.utils.cache.CacheUtil;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 我的资料Page
 */

public class MyProfileFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "MyProfileFragment";

    /**
     * modifyNickName checks this against String.length, so 12 UTF-16 chars pass and 13 are refused
     * with a toast; each common Chinese character counts as one.
     */
    private static final int MAX_NICKNAME_LEN = 12;

    /**
     * Each getInstance call makes a new fragment and overwrites this field, so it is not a single
     * shared instance; onDestroy lets go of it.
     */
    private static MyProfileFragment mInstance = null;

    private TextView mBtnSignIn;
    private View mBtnSignOut;
    private ImageView mIvAvatar;
    private ImageView mIvModifyAvatar;
    private TextView mTvCacheSize;
    private TextView mTvAgreement;

    public static MyProfileFragment getInstance(){
        mInstance = new MyProfileFragment();
        return mInstance;
    }

    /**
     * 工具区所有按钮
     */
    private static final int[] TOOL_BTNs = {
            R.id.ll_btn_contact_cs,
            R.id.ll_btn_advise,
            R.id.ll_btn_my_favourite,
            R.id.ll_btn_my_comments,
            R.id.ll_btn_certification,
            R.id.ll_btn_clear_cache,
            R.id.ll_btn_about_us,
            R.id.rl_btn_login_signin
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        View status = view.findViewById(R.id.v_status);

        // A failure here, such as a host that is not a BaseActivity, is ignored so the rest of the
        // view is still built.
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setStatusBarColorAndHeight(status, true);
        }catch (Exception ex){
        }

        mBtnSignIn = (TextView) view.findViewById(R.id.tv_btn_login_signin);
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_user_avatar);
        mIvAvatar.setOnClickListener(this);
        mBtnSignOut = view.findViewById(R.id.ll_btn_logout);
        mBtnSignOut.setOnClickListener(this);

        // Each id must exist in the layout, or findViewById returns null and the call aborts
        // onCreateView.
        for (int id : TOOL_BTNs){
            View item = view.findViewById(id);
            item.setOnClickListener(this);
        }

        mIvModifyAvatar = (ImageView) view.findViewById(R.id.iv_modify_avatar);
        mTvCacheSize = (TextView) view.findViewById(R.id.tv_cache_size);

        mTvAgreement = (TextView) view.findViewById(R.id.tv_user_agreement);
        // Opens the user agreement in WebViewActivity, which receives the address under the "url"
        // extra.
        mTvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, such as a null activity after detachment, is swallowed and the tap
                // does nothing.
                try {
                    Activity activity = getActivity();
                    String targetUrl = "https://evdata.example:8090/evuser/v001/agreement";
                    Intent i = new Intent(activity, WebViewActivity.class);
                    i.putExtra("url", targetUrl);
                    activity.startActivity(i);
                }catch (Exception ex){

                }
            }
        });

        // Fills the header from the current state before any event can arrive.
        updateHeader();

        // Registered here and unregistered in onDestroyView, so each view registers it once; the
        // handlers get the activity and catch failures, as it may be detached.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Measures the cache size off the UI thread and posts the text back; if the fragment is
     * detached, the null activity throws and the error is only logged.
     */
    private void updateCacheSize(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Activity act = getActivity();
                    final String cacheSize = CacheUtil.getTotalCacheSize(act);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label is null until onCreateView has run.
                            if (mTvCacheSize != null){
                                mTvCacheSize.setText(cacheSize);
                            }
                        }
                    });
                }catch (Exception ex){
                    LogUtils.ep(TAG, ex);
                }
            }
        }).start();
    }

    /**
     * Called only when a transaction hides or shows the fragment, not on first creation, so
     * onCreateView never fills the cache label. On showing, the profile fetch ends in
     * GetProfileSucceedEvent, which redraws the header, and the cache size is measured again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            UserBean.api.getProfile();
            updateCacheSize();
        }
    }

    private void updateHeader(){

        // The null check covers calls made before onCreateView has found the views.
        if (mBtnSignIn != null){
            if (UserBean.IsSignedIn()){
                mBtnSignIn.setText(UserBean.getCurrent().getNickName());
                mBtnSignOut.setVisibility(View.VISIBLE);
                mIvModifyAvatar.setVisibility(View.VISIBLE);

                try{
                    // The default avatar shows while the image loads and if the load fails; other
                    // errors thrown here are logged.
                    Glide.with((Activity) getActivity())
                            .load(UserBean.getCurrent().getAvatar())
                            .centerCrop()
                            .error(R.drawable.default_avatar)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                            .into(mIvAvatar);
                }catch (Exception ex){
                    LogUtils.ep(TAG, ex);
                }
            }else{
                mBtnSignIn.setText(R.string.login_signin);
                mBtnSignOut.setVisibility(View.GONE);
                mIvModifyAvatar.setVisibility(View.GONE);
                // Resets the avatar so that a signed-out user does not see the previous picture.
                mIvAvatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    /**
     * EventBus calls subscribers on the posting thread by default, so each handler here moves its
     * work to the UI thread. A null activity after detachment throws, and the error is swallowed.
     */
    @Subscribe
    public void onUserSignedIn(final UserBean.SignedInEvent event){

        try{
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toasts the sign-in success, then redraws the header for the new user.
                    ToastCenter.make(activity, "登录成功",
                            Toast.LENGTH_SHORT, 0).show();
                    updateHeader();
                }
            });

        }catch (Exception ex){}
    }

    @Subscribe
    public void onUserSignedOut(final UserBean.SignedOutEvent event){
        try{
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHeader();
                }
            });
        }catch (Exception ex){
        }
    }

    @Subscribe
    public void onUserProfileSucceed(UserBean.GetProfileSucceedEvent event){
        try{
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHeader();
                }
            });
        }catch (Exception ex){
        }
    }

    /**
     * Opens BindPhoneActivity with the token carried by the event, under the key bind_token.
     */
    @Subscribe
    public void onBindPhoneEvent(final UserBean.BindPhoneEvent event){
        try{
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(activity, BindPhoneActivity.class);
                    i.putExtra("bind_token", event.getToken());
                    startActivity(i);
                }
            });
        }catch (Exception ex){
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onCreateView; EventBus throws if an object registers twice,
        // so a view rebuilt from the back stack can register again only because of this.
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static field only if no newer getInstance call has replaced it.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    private void modifyNickName(String newNickName) {
        try {
            FragmentActivity activity = getActivity();
            // The checks run in order: empty, too long, then network. Each failure returns before
            // the request is sent, so the outcome events come only from a real modifyNick call.
            if (TextUtils.isEmpty(newNickName)){
                Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newNickName.length() > MAX_NICKNAME_LEN){
                Toast.makeText(activity, "不能超过" + MAX_NICKNAME_LEN + "个字符",
                        Toast.LENGTH_SHORT).show();
                return;
            }


            if (EVClient.networkToastError(activity)) {
                return;
            }

            // The result comes back as ModifySucceedEvent or ModifyFailedEvent, handled below.
            UserBean.api.modifyNick(newNickName);
        }catch (Exception e){

        }
    }

    @Subscribe
    public void onNickNameModifyFailed(final UserBean.ModifyFailedEvent event) {
        try {
            final Activity activity = getActivity();
            // The reason text from the failure event is shown as it is.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, event.getReason(), Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){

        }
    }

    @Subscribe
    public void onNickNameModifySucceed(final UserBean.ModifySucceedEvent event) {
        try {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
                    // Fetching the profile again makes GetProfileSucceedEvent redraw the header,
                    // so the header can show the new name.
                    UserBean.api.getProfile();
                }
            });
        }catch (Exception e){

        }
    }


    
    /**
     * Posted from the clear-cache thread and received by this fragment's onClearedCacheEvent.
     */
    public class ClearCacheEvent{
        
    }

    /**
     * Posted when a signed-in user taps the avatar; this class does not subscribe to it.
     */
    public class ChangeAvatarEvent{
        
    }

    /**
     * Runs on the clear-cache thread that posted it, so the toast is moved to the UI thread while
     * updateCacheSize starts its own thread.
     */
    @Subscribe
    public void onClearedCacheEvent(ClearCacheEvent e){

        try {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCenter.make(activity, "清理成功",
                            Toast.LENGTH_SHORT, 0).show();
                }
            });

            updateCacheSize();
        }catch (Exception ex){
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // A null activity from a detached fragment makes any branch throw, and the catch at
            // the end logs it.
            final Activity activity = getActivity();

            switch (v.getId()){
                case R.id.iv_user_avatar: {
                    //已登录 显示上传头像界面
                    if (UserBean.IsSignedIn()) {
                        EventBus.getDefault().post(new ChangeAvatarEvent());
                    } else {
                        //未登录去登录界面
                        Intent i = new Intent(activity, LoginActivity.class);
                        activity.startActivity(i);
                    }
                }
                break;
                case R.id.ll_btn_about_us: {
                    // About us opens WebViewActivity the same way as the agreement link, with no
                    // sign-in check.
                    Intent i = new Intent(activity, WebViewActivity.class);
                    String targetUrl = "https://evdata.example:8090/evuser/v001/about_us";
                    i.putExtra("url", targetUrl);
                    activity.startActivity(i);
                }
                break;
                case R.id.ll_btn_advise: {

                    // Feedback, certification and favourites each send a signed-out user to
                    // LoginActivity instead.
                    if (UserBean.IsSignedIn()) {
                        activity.startActivity(new Intent(activity, FeedbackActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
                break;

                case R.id.ll_btn_certification: {
                    if (UserBean.IsSignedIn()) {
                        activity.startActivity(new Intent(activity, CertificationActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
                break;
                case R.id.ll_btn_clear_cache: {

                    // Clearing runs on a new thread after the user confirms, and ClearCacheEvent
                    // then triggers the toast and a new size measurement.
                    ConfirmDialog.show(activity, "将清除图片缓存和数据缓存",
                            new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void onConfirm(boolean OK) {
                                    if (OK) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    CacheUtil.clearAllCache(activity);
                                                }catch (Exception ex){

                                                }
                                                EventBus.getDefault().post(new ClearCacheEvent());
                                            }
                                        }).start();

                                    }
                                }
                            });

                }
                break;
                case R.id.ll_btn_contact_cs: {

                    ConfirmDialog.show(activity, UserBean.getServiceTel(),
                            R.layout.dialog_dial_confirm,
                            false,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(boolean OK) {
                                    if (OK) {
                                        // ACTION_DIAL puts the number in the dialer without
                                        // placing the call, so no call permission is needed. The
                                        // number shown and the number dialed come from separate
                                        // UserBean getters.
                                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                                Uri.parse("tel:" + UserBean.getServiceTelDial()));
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                }
                break;
                case R.id.ll_btn_logout: {
                    ConfirmDialog.show(activity, "确定退出登录吗?",
                            new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void onConfirm(boolean OK) {
                                    if (OK) {
                                        // Posting SignedOutEvent after signOut lets this fragment
                                        // and any other subscriber redraw from the signed-out
                                        // state.
                                        UserBean.signOut();
                                        EventBus.getDefault().post(new UserBean.SignedOutEvent());
                                    }
                                }
                            });
                }
                break;
                case R.id.ll_btn_my_comments: {

                    activity.startActivity(new Intent(activity, MyCommentsActivity.class));
                }
                break;
                case R.id.ll_btn_my_favourite: {
                    if (UserBean.IsSignedIn()) {
                        activity.startActivity(new Intent(activity, MyFavouriteActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
                break;
                case R.id.rl_btn_login_signin:{

                    // Once signed in, the sign-in row works as the nickname editor. The dialog is
                    // passed MAX_NICKNAME_LEN + 1, and the entered text goes through
                    // modifyNickName's checks.
                    if (UserBean.IsSignedIn()){
                        //修改昵称弹窗

                        EditDialog.show(activity,
                                "修改昵称",
                                MAX_NICKNAME_LEN + 1,
                                new EditDialog.DismissListener() {
                                    @Override
                                    public void onOK(String text) {
                                        modifyNickName(text);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                    }else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
            }
        }catch (Exception e){
            LogUtils.ep(TAG, e);
        }

    }
}
