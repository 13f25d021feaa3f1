/*
 * Holds one user comment on a charging station, built from a server JSON object by fromJson and
 * read through getters; the nested api class asks the server for comment tags. Only the class
 * itself creates objects, and they are Serializable.
 */
package com.lorrefen.chargingpile.data;

import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentBean implements Serializable {
    private static final String TAG = "CommentBean";
    private static final SimpleDateFormat POST_TIME_INPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    private static final SimpleDateFormat POST_TIME_DISPLAY_FORMAT = new SimpleDateFormat("MM-dd hh:mm");

    private long mCommentID;
    private String mStation;
    private long mUserID;
    private String mNickName;
    private String mAvatar;
    private String mCarModel;
    private ArrayList<String> mPictures = new ArrayList<>();
    private float mMark;
    private String mPostTime;
    private String mContent;

    private String mStationName;
    private String mStationID;

    static private ArrayList<String> mTags = new ArrayList<>();

    /**
     * Posts to the comment tags endpoint through EVClient; the result is delivered to callback,
     * not returned.
     */
    public static class api {
        public static void getCommentTags(EVClient.Response callback) {
            EVClient.api("/comment_tags").post().call(callback);
        }
    }

    private CommentBean() {
    }

    /**
     * Copies the pictures array into the list in order; a null array leaves the list empty.
     */
    private CommentBean(long commentID, long userID, String stationName, String nickName, String avatar, String carModel,
                String[] pictures, float mark, String postTime, String content) {
        mCommentID = commentID;
        mUserID = userID;
        mStationName = stationName;
        mNickName = nickName;
        mAvatar = avatar;
        mCarModel = carModel;
        if (pictures != null) {
            mPictures.addAll(Arrays.asList(pictures));
        }
        mMark = mark;
        mPostTime = postTime;
        mContent = content;
    }

    /**
     * Always returns an object. If a field fails to parse, the fields read before it are kept and
     * the rest keep their defaults; the error is only logged. The user ID and car model are not
     * read here.
     */
    static public CommentBean fromJson(JSONObject obj) {
        CommentBean comment = null;
        try {
            comment = new CommentBean();
            comment.mCommentID = JsonApp.getLong(obj, "CommentID");
            // The JSON Station value fills the station name field, not mStation.
            comment.mStationName = JsonApp.getString(obj, "Station");
            comment.mNickName = JsonApp.getString(obj, "NickName");
            comment.mAvatar = JsonApp.getString(obj, "Avatar");
            comment.mContent = JsonApp.getString(obj, "Content");
            comment.mMark = JsonApp.getFloat(obj, "Mark");
            comment.mPostTime = JsonApp.getString(obj, "PostTime");

            // Pictures keep the order of the JSON array; if one element fails, the ones added
            // before it are kept.
            JSONArray picturesArray = JsonApp.getArray(obj, "Pictures");
            for (int i = 0; i < picturesArray.length(); ++i) {
                comment.mPictures.add(picturesArray.getString(i));
            }
        }
        catch (Exception ex) {
            LogUtils.ep(TAG, ex);
        }
        return comment;
    }

    public String getNickName() { return mNickName; }
    public String getAvatar() {
        return mAvatar;
    }
    public String getCarModel() { return mCarModel; }
    /**
     * Returns the live list, so changes a caller makes show in this object.
     */
    public ArrayList<String> getPictures() {
        return mPictures;
    }
    public float getMark() { return mMark; }
    public String getPostTime() { return mPostTime; }
    public String getContent() { return mContent; }
    public String getStationName() { return mStationName; }
}
