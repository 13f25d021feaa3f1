/*
 * Uploads local files to Qiniu storage one at a time, compressing each image first, and reports
 * progress, failure or the resulting URLs to a listener. fromJson fills in the upload token, base
 * URL and expiry that the upload steps need. upload stores the file list and listener, registers
 * the instance on the default EventBus and starts the first upload on its own thread. That thread
 * posts a Next or Fail event, and the handlers either start the next file or unregister and
 * report. Files go up strictly in order, since the next upload starts only from the Next handler.
 */
package com.lorrefen.chargingpile.data;

import com.qiniu.android.collect.Config;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.json.JsonApp;
import com.lorrefen.utils.matisse.CompressUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class QiNiuBean {
    public static final String TAG = "QiNiuBean";

    private String mToken;
    private String mUrl;
    private long   mExp;

    private String[]     mFiles;
    private int          mCurrentFile;
    private List<String> mFileUrls = new ArrayList<>();
    private UploadListener mListener;
    /**
     * When the qiniu.upload.host property is set, uploads go over plain HTTP to that single host;
     * otherwise the library defaults apply.
     */
    private UploadManager  mUploadManager = System.getProperty("qiniu.upload.host") == null ? new UploadManager()
            : new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{System.getProperty("qiniu.upload.host")}))
            .useHttps(false).build());
    static {
        if (System.getProperty("qiniu.upload.host") != null) Config.isUpload = false; // no upload logs to Qiniu's log host
    }

    public interface UploadListener {
        void onProgress(double progress);

        void onFailed(String msg);

        void onComplete(List<String> files);
    }

    /**
     * The bean is created before any field is read, so a parsing exception is logged and a partly
     * filled bean is still returned rather than null.
     */
    public static QiNiuBean fromJson(JSONObject json) {
        QiNiuBean bean = null;
        try {
            bean = new QiNiuBean();
            bean.mToken = JsonApp.getString(json, "Token");
            bean.mUrl = JsonApp.getString(json, "Url");
            bean.mExp = JsonApp.getLong(json, "Exp");
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
        return bean;
    }

    public void upload(List<String> files, UploadListener listener) {
        upload(files.toArray(new String[]{}), listener);
    }

    public void upload(String[] files, UploadListener listener) {
        // No files to upload completes at once with no URLs.
        if (files.length == 0) {
            listener.onComplete(new ArrayList<String>());
            return;
        }
        // Registration makes this instance receive the Next/Fail events posted by the upload
        // thread. Every Next or Fail from any upload goes to every registered QiNiuBean; calling
        // upload again while one is running keeps the one registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // These fields are shared with the event handlers, which advance mCurrentFile and collect
        // URLs until it reaches mFiles.length.
        mFiles = files;
        mCurrentFile = 0;
        mListener = listener;
        mFileUrls.clear();

        uploadCurrent();
    }

    @Subscribe
    public void onNextEvent(final Next next) {
        // The public URL is the base URL, a slash and the stored key, so a base of "cdn" and a key
        // of "k1" give "cdn/k1".
        mFileUrls.add(mUrl + "/" + next.getThisKey());

        mCurrentFile++;
        // With three files, the first two Next events report progress of 1/3 and 2/3. The third
        // reaches the length and calls onComplete instead, so a progress of 1.0 is never sent.
        if (mCurrentFile == mFiles.length) {
            EventBus.getDefault().unregister(this);

            mListener.onComplete(mFileUrls);
        } else {
            mListener.onProgress(1d * mCurrentFile / mFiles.length);
            uploadCurrent();
        }
    }

    @Subscribe
    public void onFailEvent(final Fail fail) {
        // One failure ends the whole batch: the remaining files are not uploaded and the URLs
        // gathered so far are not passed on.
        EventBus.getDefault().unregister(this);
        mListener.onFailed("");
    }

    private void uploadCurrent() {
        // The path is read on the calling thread, so the new thread keeps this file even after
        // mCurrentFile moves on.
        final String file = mFiles[mCurrentFile];
        new Thread() {
            @Override
            public void run() {
                super.run();
                String compressedFile = CompressUtil.compressImage(file);
                // The compressed copy is uploaded with a null key, and the key actually stored is
                // taken from the server response.
                mUploadManager.put(compressedFile, null, mToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    try {
                                        // A response without a "key" field throws here and is
                                        // reported as a failure.
                                        EventBus.getDefault().post(new Next(response.getString("key")));
                                    } catch (Exception e) {
                                        EventBus.getDefault().post(new Fail());
                                    }
                                } else {
                                    EventBus.getDefault().post(new Fail());
                                }
                            }
                        }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            // Progress within a single file is ignored; the listener only hears
                            // about whole files finished.
                            @Override
                            public void progress(String key, double percent) {
                            }
                        }, null));
            }
        }.start();
    }

    static class Next {
        private String mThisKey;

        Next(String thisKey) {
            mThisKey = thisKey;
        }

        String getThisKey() {
            return mThisKey;
        }
    }

    static class Fail {
    }
}
