/*
 * Toggles whether a charging station is a favourite on the server from an image button, and
 * reports the outcome. A click goes to onAction. If no user is signed in, onAction opens the login
 * screen. Otherwise it reads the button's selected state to choose the add or cancel endpoint,
 * takes the station from the view's tag, posts the operator and station ids with the user's token,
 * and disables the button. One shared static response handler turns each reply into a
 * FavouriteUpdateEvent on the default EventBus. callbackUpdate then applies such an outcome to a
 * view, to the station and to a toast.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrefen.chargingpile.LoginActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;

import org.greenrobot.eventbus.EventBus;

public class FavouriteActionButton extends ImageView implements View.OnClickListener {
    /**
     * The event carries two flags: isFavourite is true when the request was the add call and false
     * for a cancel, and isSuccess tells whether the call succeeded.
     */
    public static class FavouriteUpdateEvent {
        private boolean isFavourite;
        private boolean isSuccess;

        FavouriteUpdateEvent(boolean favourite, boolean success) {
            this.isFavourite = favourite;
            this.isSuccess = success;
        }

        public boolean isFavourite() {
            return isFavourite;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    public static class ActionResponse implements EVClient.Response {
        @Override
        public void onFailure(String api, String desc) {
            // The add call is recognised by its exact path; any other path, including the cancel
            // call, is reported as a cancel.
            boolean favourite = "/favourite".equals(api);
            EventBus.getDefault().post(new FavouriteUpdateEvent(favourite, false));
        }

        @Override
        public void onSuccess(String api, Object result) {
            boolean favourite = "/favourite".equals(api);
            EventBus.getDefault().post(new FavouriteUpdateEvent(favourite, true));
        }
    }

    private static final String TAG = "FavouriteActionButton";

    /**
     * One static instance serves every button, so a reply carries no button or station; the event
     * can only say which kind of call it was and whether it worked.
     */
    private static ActionResponse mResponse = new ActionResponse();

    /**
     * Saved at construction and used by onClick, both to start the login screen and to post the
     * request.
     */
    private Context mContext;

    public FavouriteActionButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FavouriteActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FavouriteActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The click listener is set only here, which runs after inflation from XML; a button built
        // in code with the one-argument constructor does not react to clicks.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        onAction(mContext, view);
    }

    /**
     * isFavourite means the request was an add, so success picks one of two confirmation texts and
     * failure one of two error texts.
     */
    public static void callbackUpdate(Context context, View view, boolean isFavourite, boolean success) {
        String toastMessage = isFavourite ? "收藏成功" : "已取消收藏";
        if (!success) {
            toastMessage = isFavourite ? "收藏失败" : "取消失败";
        }
        if (view != null) {
            // The view is re-enabled even on failure, undoing the disable done in onAction;
            // selection follows the outcome, so a failed request keeps the old state.
            view.setSelected(success ? isFavourite : !isFavourite);
            view.setEnabled(true);
        }

        // The cast runs inside a try, so a null view or a tag that is not a StationBean is
        // silently skipped; the station's flag changes only on success.
        try {
            StationBean station = (StationBean) view.getTag();
            if(success) {
                station.setFavourite(isFavourite);
            }
        } catch (Exception e) {
        }


        // The icon depends only on whether the request was an add, not on whether it succeeded.
        ToastCenter.make(context.getApplicationContext(), toastMessage,
                isFavourite ? R.drawable.favourite_ok : R.drawable.btn_cancel,
                Toast.LENGTH_SHORT)
        .show();
    }

    public static void onAction(Context context, View b) {
        try {
            if (!UserBean.IsSignedIn()) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                return;
            }

            // Selected means the station is already a favourite, so a selected button sends the
            // cancel path and an unselected one sends the add path.
            boolean isFavourite = b.isSelected();
            String api = !isFavourite ? "/favourite" : "/favourite_cancel";
            // A missing tag or a missing current user throws here; the exception is logged and the
            // button stays enabled.
            StationBean station = (StationBean) b.getTag();
            EVClient.api(api)
                    .addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("OperatorID", station.getOperatorID())
                    .addJsonParam("StationID", station.getStationID())
                    .post().call(mResponse);

            // The button is disabled after the request is queued, which blocks repeat taps until
            // callbackUpdate enables it again.
            b.setEnabled(false);
        } catch (Exception exp) {
            LogUtils.ep(TAG, exp);
        }
    }

}
