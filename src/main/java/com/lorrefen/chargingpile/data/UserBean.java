/*
 * Keeps the user's profile, token, location and locally collected favourites and comments in one
 * static instance, current. The profile fields are persisted in the "UserBean" SharedPreferences.
 * Init loads those prefs and derives mSignedIn, while signedIn, updateFrom and signOut write or
 * erase them through mContext, so Init must run first. The nested api class sends requests through
 * EVClient with the token from getToken and reports each outcome by posting one of the event
 * classes declared here on EventBus. Avatar, feedback and comment requests that include local
 * files first get an upload token through getUploadToken. They then upload with QiNiuBean and send
 * the returned URLs in a second request.
 */
package com.lorrefen.chargingpile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserBean implements Serializable{
    private static final String TAG = "UserBean";
    /**
     * Used by getLat and getLng until setLat or setLng replaces them, and always returned by
     * getDefaultLat and getDefaultLng.
     */
    private static final double DEFAULT_LAT = 25.815308;
    private static final double DEFAULT_LNG = 114.926059;

    /**
     * Created eagerly. Every static method reads and writes this one instance.
     */
    private static UserBean current = new UserBean();
    private Context mContext;       //利用Context处理SharedPreference包装信息
    /**
     * mToken reaches callers only through getToken, which returns an empty string when not signed
     * in.
     */
    private String mNickName,mAvatar,mRegTime,mToken;
    private long mUserID,mExp;
    private int mGender;
    /**
     * Kept until api.updateServiceTel succeeds.
     */
    private String mServiceTel = "000-00000000";         //服务电话
    private ArrayList<CommentBean> mMyComments = new ArrayList<>();     //我的评论
    /**
     * Held in memory only; store does not write the favourites or comments lists.
     */
    private ArrayList<StationBean> mMyFavourites = new ArrayList<>();   //我的收藏
    private double mLat = DEFAULT_LAT,mLng = DEFAULT_LNG;
    /**
     * Derived, never stored: true only when mUserID is above 0 and mToken is non-empty.
     */
    private boolean mSignedIn = false;

    public static UserBean getCurrent() {
        return current;
    }

    /**
     * Must run before signedIn, updateFrom, signOut or store, because they use mContext to reach
     * SharedPreferences.
     */
    public static void Init(Context context) {
        // Kept for the later SharedPreferences calls in store and signOut.
        current.mContext = context;
        SharedPreferences sp = context.getSharedPreferences("UserBean", Context.MODE_PRIVATE);
        current.mUserID = sp.getLong("UserID", 0);
        current.mNickName = sp.getString("NickName", "");
        current.mAvatar = sp.getString("Avatar", "");
        current.mGender = sp.getInt("Gender", 0);
        current.mRegTime = sp.getString("RegTime", "");
        current.mToken = sp.getString("Token", "");
        current.mExp = sp.getLong("Exp", 0);
        // For example, a stored UserID of 42 with an empty Token gives false, as does a missing
        // UserID, which defaults to 0.
        current.mSignedIn = current.mUserID>0&&!TextUtils.isEmpty(current.mToken);
    }

    public static void signedIn(JSONObject json) {
        // If any step throws, fields assigned before it keep their new values while mSignedIn
        // becomes false.
        try {
            current.mUserID = JsonApp.getLong(json, "UserID");
            current.mNickName = JsonApp.getString(json, "NickName");
            current.mAvatar = JsonApp.getString(json, "Avatar");
            current.mGender = JsonApp.getInt(json, "Gender");
            current.mRegTime = JsonApp.getString(json, "RegTime");
            current.mToken = JsonApp.getString(json, "Token");
            current.mExp = JsonApp.getLong(json, "Exp");
            // Saves before mSignedIn is recomputed. If Init never ran, mContext is null, store
            // throws and the catch marks the user signed out.
            current.store();
            current.mSignedIn = current.mUserID>0&&!TextUtils.isEmpty(current.mToken);
        } catch (Exception e) {
            current.mSignedIn = false;
            LogUtils.ep(TAG,e);
        }
    }

    /**
     * Refreshes only UserID, NickName, Avatar and Gender. Token, RegTime, Exp and mSignedIn stay
     * as they were unless an exception forces mSignedIn to false.
     */
    public static void updateFrom(JSONObject json) {
        try {
            current.mUserID = JsonApp.getLong(json, "UserID");
            current.mNickName = JsonApp.getString(json, "NickName");
            current.mAvatar = JsonApp.getString(json, "Avatar");
            current.mGender = JsonApp.getInt(json, "Gender");
            current.store();
        } catch (Exception e) {
            current.mSignedIn = false;
            LogUtils.ep(TAG,e);
        }
    }

    public static void signOut() {
        // Like store, this needs mContext from Init.
        SharedPreferences sp = current.mContext.getSharedPreferences("UserBean", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("UserID");
        editor.remove("NickName");
        editor.remove("Avatar");
        editor.remove("Gender");
        editor.remove("RegTime");
        editor.remove("Token");
        editor.remove("Exp");
        // apply commits the removals asynchronously.
        editor.apply();

        // Avatar, gender, registration time, expiry and the favourites and comments lists keep
        // their in-memory values.
        current.mUserID = 0;
        current.mNickName = "";
        current.mToken = "";
        // With mSignedIn false, getToken now returns "", so later requests carry an empty token.
        current.mSignedIn = false;
    }

    public static String getServiceTel() {
        return current.mServiceTel;
    }
    /* 加工拨打用的号码，去掉空格和"-" */
    public static String getServiceTelDial(){
        // Trims first, then removes dashes and spaces; for example, " 12-34 56 " becomes "123456".
        return current.mServiceTel.trim().replace("-","").replace(" ","");
    }

    public String getNickName() {
        return mNickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public static boolean IsSignedIn() {
        return current.mSignedIn;
    }

    /**
     * Appends without a duplicate check.
     */
    public void addFavourite(StationBean sb) {
        mMyFavourites.add(sb);
    }

    public void addComment(CommentBean cb) {
        mMyComments.add(cb);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<StationBean> getMyFavourites() {
        return mMyFavourites;
    }

    public ArrayList<CommentBean> getMyComments() {
        return mMyComments;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public void setLng(double lng) {
        mLng = lng;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public String getToken(){
        // Gives the empty string instead of any leftover token when the user is not signed in.
        return  mSignedIn?mToken:"";
    }

    private void store() {
        // Writes all seven keys that Init reads back, using mContext from Init. apply saves
        // asynchronously.
        SharedPreferences sp = mContext.getSharedPreferences("UserBean", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("UserID", mUserID);
        editor.putString("NickName", mNickName);
        editor.putString("Avatar", mAvatar);
        editor.putInt("Gender", mGender);
        editor.putString("RegTime", mRegTime);
        editor.putString("Token", mToken);
        editor.putLong("Exp", mExp);
        editor.apply();
    }

    /**
     * Carries a token handed to its subscribers.
     */
    public static class BindPhoneEvent{
        private String token;
        public BindPhoneEvent(String t){
            token = t;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * These marker events carry no data; subscribers react to the type alone.
     */
    public static class SignedInEvent {
    }

    public static class SignedOutEvent {
    }

    public static class ProfileUpdatedEvent{

    }

    /**
     * The reason comes from the server, the upload error, or a fixed message when the upload
     * returns no URLs.
     */
    public static class ModifyFailedEvent{
        private String mReason;
        ModifyFailedEvent(String reason) {
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }
    }

    public static class ModifySucceedEvent {
    }

    public static class GetProfileFailedEvent{
        private String mReason;
        GetProfileFailedEvent(String reason) {
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }
    }

    public static class GetProfileSucceedEvent {
    }

    public static class CertificationPostFailedEvent{
        private String reason;
        CertificationPostFailedEvent(String s) {
            reason = s;
        }
        public String getReason() {
            return reason;
        }
    }

    public static class CertificationPostSucceedEvent {
    }

    /**
     * Unlike the modify and profile events, the feedback and comment events carry no reason.
     */
    public static class FeedbackFailedEvent{
    }

    public static class FeedbackSucceedEvent {
    }

    public static class CommentFailedEvent{
    }

    public static class CommentSucceedEvent {
    }

    /**
     * Asks /qn_token for an upload token for the given scope. The caller's response gets the raw
     * data, which QiNiuBean.fromJson turns into an uploader.
     */
    private static void getUploadToken(int scope, EVClient.Response response) {
        EVClient.api("/qn_token")
                .addToken(UserBean.getCurrent().getToken())
                .addJsonParam("Scope", scope)
                .post()
                .call(response);
    }

    /**
     * Returns the constant even after setLat has changed mLat.
     */
    public double getDefaultLat(){
        return DEFAULT_LAT;
    }

    public double getDefaultLng(){
        return DEFAULT_LNG;
    }

    public static class api{

        public static void updateServiceTel(){
            EVClient.api("/service_tel")
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String path, String reason) {
                            //无所谓
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            try{
                                JSONObject json = (JSONObject) data;
                                UserBean.getCurrent().mServiceTel=JsonApp.getString(json,"ServiceTel");
                            }catch (Exception e){
                                //无所谓
                            }
                        }
                    });
        }

        /**
         * Success only posts ModifySucceedEvent. mAvatar keeps its old value until updateFrom
         * runs, for example after getProfile.
         */
        public static void modifyAvatarDirect(String url) {
            EVClient.api("/update_profile")
                    .addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("Avatar", url)
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new ModifyFailedEvent(reason));
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            EventBus.getDefault().post(new ModifySucceedEvent());
                        }
                    });
        }

        /**
         * Runs three steps in order: fetch an upload token, upload the single local file, then
         * call modifyAvatarDirect with the first returned URL. A failure at any step posts
         * ModifyFailedEvent.
         */
        public static void modifyAvatar(String path) {
            getUploadToken(EVClient.API.QN_AVATAR, new EVClient.Response() {
                @Override
                public void onFailure(String u, String reason) {
                    EventBus.getDefault().post(new ModifyFailedEvent(reason));
                }

                @Override
                public void onSuccess(String u, Object data) {
                    QiNiuBean
                            .fromJson((JSONObject) data)
                            .upload(
                                    new String[]{path},
                                    new QiNiuBean.UploadListener() {
                                        @Override
                                        public void onComplete(List<String> urls) {
                                            // An upload that finishes with no URLs counts as
                                            // failure, since there is nothing to send.
                                            if(urls.size()==0){
                                                EventBus.getDefault().post(new ModifyFailedEvent("上传失败"));
                                                return ;
                                            }
                                            /* 继续post请求 */
                                            modifyAvatarDirect(urls.get(0));
                                        }

                                        @Override
                                        public void onProgress(double progress) {
                                        }

                                        @Override
                                        public void onFailed(String error) {
                                            EventBus.getDefault().post(new ModifyFailedEvent(error));
                                        }
                                    });
                }
            });
        }

        /**
         * As with the avatar, mNickName is not changed locally on success.
         */
        public static void modifyNick(String nick) {
            EVClient.api("/update_profile")
                    .addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("NickName", nick)
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new ModifyFailedEvent(reason));
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            EventBus.getDefault().post(new ModifySucceedEvent());
                        }
                    });
        }

        public static void getProfile() {
            EVClient.api("/profile")
                    .addToken(UserBean.getCurrent().getToken())
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new GetProfileFailedEvent(reason));
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            // Runs before the event is posted, so subscribers read the refreshed
                            // fields. The success event is posted even when updateFrom caught an
                            // exception.
                            UserBean.updateFrom((JSONObject) data);
                            EventBus.getDefault().post(new GetProfileSucceedEvent());
                        }
                    });
        }

        /**
         * The response body is fed to updateFrom, so certification also refreshes the profile
         * fields.
         */
        public static void certificate(CharSequence RealName, int Gender, CharSequence Region, int IDType, CharSequence IDNumber, CharSequence IDValidity) {
            EVClient.api("/certification")
                    .addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("RealName", RealName)
                    .addJsonParam("Gender", Gender)
                    .addJsonParam("Region", Region)
                    .addJsonParam("IDType", IDType)
                    .addJsonParam("IDNumber", IDNumber)
                    .addJsonParam("IDValidity", IDValidity)
                    .post()
                    .call(new EVClient.Response() {
                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new CertificationPostFailedEvent(reason));
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            UserBean.updateFrom((JSONObject) data);
                            EventBus.getDefault().post(new CertificationPostSucceedEvent());
                        }
                    });
        }

        public static void feedbackDirect(String content, List<String> urls) {
            EVClient client = EVClient.api("/feedback")
                    .addToken(UserBean.getCurrent().getToken())
                            .addJsonParam("Content",content);
            // Pictures is sent only for a non-empty URL list; otherwise the request holds just the
            // content.
            if(urls!=null&&urls.size()>0)client = client.addJsonParam("Pictures",urls);
            client  .post()
                    .call(new EVClient.Response() {

                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new FeedbackFailedEvent());
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            EventBus.getDefault().post(new FeedbackSucceedEvent());
                        }
                    });
        }

        /**
         * With no local files, the upload is skipped and feedbackDirect runs at once. With two
         * files, the flow is token, then upload, then feedbackDirect with the URLs.
         */
        public static void feedback(final String content, final List<String> locals) {
            if(locals==null||locals.size()==0) {
                feedbackDirect(content, null);
                return ;
            }
            getUploadToken(EVClient.API.QN_FEEDBACK, new EVClient.Response() {
                @Override
                public void onFailure(String path, String reason) {
                    EventBus.getDefault().post(new FeedbackFailedEvent());
                }

                @Override
                public void onSuccess(String path, Object data) {
                    QiNiuBean
                            .fromJson((JSONObject) data)
                            .upload(
                                    locals,
                                    new QiNiuBean.UploadListener() {
                                        @Override
                                        public void onProgress(double progress) {

                                        }

                                        @Override
                                        public void onComplete(List<String> urls) {
                                            if(urls.size()==0){
                                                EventBus.getDefault().post(new FeedbackFailedEvent());
                                                return ;
                                            }
                                            /* 继续post请求 */
                                            feedbackDirect(content,urls);
                                        }

                                        @Override
                                        public void onFailed(String error) {
                                            EventBus.getDefault().post(new FeedbackFailedEvent());
                                        }
                                    });
                }
            });
        }

        /**
         * On success, the server's reply is parsed into a CommentBean and appended to the user's
         * comments before CommentSucceedEvent is posted.
         */
        public static void commentDirect(String OperatorID, String StationID, float Mark, String Content, List<String> urls) {
            EVClient client = EVClient.api("/comment")
                    .addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("OperatorID", OperatorID)
                    .addJsonParam("StationID", StationID)
                    .addJsonParam("Mark", Mark)
                    .addJsonParam("Content", Content);
            if(urls!=null&&urls.size()>0)client = client.addJsonParam("Pictures",urls);
            client  .post()
                    .call(new EVClient.Response() {

                        @Override
                        public void onFailure(String path, String reason) {
                            EventBus.getDefault().post(new CommentFailedEvent());
                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            UserBean.getCurrent().addComment(CommentBean.fromJson((JSONObject) data));
                            EventBus.getDefault().post(new CommentSucceedEvent());
                        }
                    });
        }

        /**
         * Follows the same path as feedback, with the QN_COMMENT scope and commentDirect as the
         * final request.
         */
        public static void comment(final String OperatorID, final String StationID, final float Mark, final String Content,final List<String> locals) {
            if(locals==null||locals.size()==0) {
                commentDirect(OperatorID, StationID, Mark, Content, null);
                return ;
            }
            getUploadToken(EVClient.API.QN_COMMENT, new EVClient.Response() {
                @Override
                public void onFailure(String path, String reason) {
                    EventBus.getDefault().post(new CommentFailedEvent());
                }

                @Override
                public void onSuccess(String path, Object data) {
                    QiNiuBean
                            .fromJson((JSONObject) data)
                            .upload(
                                    locals,
                                    new QiNiuBean.UploadListener() {
                                        @Override
                                        public void onProgress(double progress) {

                                        }

                                        @Override
                                        public void onComplete(List<String> urls) {
                                            // An empty URL list is treated as an upload failure.
                                            if(urls.size()==0){
                                                EventBus.getDefault().post(new CommentFailedEvent());
                                                return ;
                                            }
                                            /* 继续post请求 */
                                            commentDirect(OperatorID, StationID, Mark, Content,urls);
                                        }

                                        @Override
                                        public void onFailed(String error) {
                                            EventBus.getDefault().post(new CommentFailedEvent());
                                        }
                                    });
                }
            });
        }
    }
}
