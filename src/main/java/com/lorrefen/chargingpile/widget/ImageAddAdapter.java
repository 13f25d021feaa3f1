/*
 * Manages a grid of picked image paths, capped at a maximum, with a trailing "add" placeholder
 * while slots remain. mLeftCount counts free slots. The list always holds the images first and
 * then the placeholder when any slot is free. Tapping the placeholder opens CameraPhotoPicker for
 * the remaining slots. The host activity must forward its permission and activity results here;
 * onActivityResult appends the returned files. Tapping an image opens a preview of all images.
 * Callback.onCountChanged receives the remaining slot count after each change.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.ImagePreviewActivity;
import com.lorrefen.chargingpile.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAddAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    class ViewHolder {
        ImageView image;
        ImageView btnDel;
    }

    public interface Callback {
        void onCountChanged(int current);
        void onAddClick();
        void onDelete(int index);
        void onImageClick(int index);
    }

    /**
     * These request codes are handed to the picker through its listener, so its results can be
     * matched when they come back through onActivityResult.
     */
    private static final int REQUEST_CODE_ALBUM = 240;
    private static final int REQUEST_CODE_CAPTURE = 241;
    private static final int PERMISSION_REQUEST_CODE_ALBUM = 242;
    private static final int PERMISSION_REQUEST_CODE_CAPTURE = 243;
    private static final int REQUEST_CODE_CROP = 244;

    private BaseActivity mActivity;
    private List<String> mList = new ArrayList<>();
    /**
     * Invariant: mLeftCount equals mMaxLimit minus the number of images, which getImageCount
     * relies on.
     */
    private int mLeftCount;
    private int mMaxLimit;

    private Callback mCallback;

    public ImageAddAdapter(BaseActivity ctx, int maxCount, Callback callback) {
        mActivity = ctx;
        mCallback = callback;

        mLeftCount = maxCount;
        mMaxLimit = maxCount;
        if(mLeftCount > 0) {
            mList.add("add");
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void clearItems() {
        mList.clear();
        mLeftCount = mMaxLimit;

        // As in the constructor, a limit of 0 or less never shows the add tile.
        if(mLeftCount > 0) {
            mList.add("add");
        }

        if(mCallback != null) {
            mCallback.onCountChanged(mLeftCount);
        }
    }

    public void addItem(String url) {
        addItemInternal(url);

        if(mCallback != null) {
            mCallback.onCountChanged(mLeftCount);
        }
    }

    private void addItemInternal(String url) {
        // When no slot is left the url is dropped without notice.
        if(mLeftCount > 0) {
            // While slots remain the last entry is the placeholder, so it is swapped for the url.
            // With a limit of 3, [a, b, add] becomes [a, b, c] with 0 left, and no placeholder is
            // re-added.
            mList.remove(mList.size() - 1);
            mList.add(url);
            mLeftCount--;
        }

        if(mLeftCount > 0) {
            mList.add("add");
        }
    }

    public List<String> getResult() {
        // Returns a copy without the placeholder, so callers cannot change the adapter's list.
        List<String> result = new ArrayList<>(mList);
        result.remove("add");
        return result;
    }

    public int getImageCount() {
        return mMaxLimit - mLeftCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_comment_image, parent, false);
            holder.image = (ImageView)convertView.findViewById(R.id.iv_comment_image_item);
            holder.btnDel = (ImageView)convertView.findViewById(R.id.iv_btn_del_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Entries are told apart by string equality with "add"; every other string is loaded as an
        // image path.
        if (!"add".equals(mList.get(position))) {
            Glide.with(mActivity).load(mList.get(position)).centerCrop().into(holder.image);

            holder.btnDel.setVisibility(View.VISIBLE);
        } else {
            Glide.with(mActivity).load(R.drawable.add).centerCrop().into(holder.image);
            holder.btnDel.setVisibility(View.GONE);
        }

        holder.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed at bind time; the delete removes the entry at that index and
                // frees one slot.
                if (!"add".equals(mList.get(position))) {
                    mList.remove(position);
                    mLeftCount++;
                }

                // With a limit of 3, deleting b from a full [a, b, c] leaves [a, c] with 1 left,
                // so the placeholder is appended to give [a, c, add].
                if(mList.size() == 0 ||
                    (!"add".equals(mList.get(mList.size() - 1)) && mLeftCount > 0)) {
                    mList.add("add");
                }

                if(mCallback != null) {
                    // Reports the slots left, as the other paths do.
                    mCallback.onCountChanged(mLeftCount);
                }

                notifyDataSetChanged();

                // onDelete runs after the refresh and receives the index the image had before
                // removal.
                if(mCallback != null) {
                    mCallback.onDelete(position);
                }
            }
        });

        return convertView;
    }

    private CameraPhotoPicker mPicker = null;
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mPicker is only set after the add tile is tapped; before that there is nothing to pick.
        if (mPicker != null) {
            mPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result list is null without a picker or for codes the picker does not match; the
        // count callback and the refresh still run.
        List<String> files = mPicker == null ? null : mPicker.result(requestCode, resultCode, data);
        if(files != null) {
            for (int i = 0; i < files.size(); ++i) {
                addItemInternal(files.get(i));
            }
        }

        if(mCallback != null) {
            mCallback.onCountChanged(mLeftCount);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        if ("add".equals(mList.get(position))) {
            // The picker is limited to the remaining slots and is kept so later result calls can
            // be forwarded to it.
            mPicker = CameraPhotoPicker.show(mActivity, mLeftCount, new CameraPhotoPicker.PickerListener() {
                @Override
                public int getAlbumResultCode() { return REQUEST_CODE_ALBUM; }
                @Override
                public int getCaptureResultCode() {
                    return REQUEST_CODE_CAPTURE;
                }
                @Override
                public int getCropResultCode() {
                    return -1;
                }
                @Override
                public int getPermissionRequestAlbumCode() {
                    return PERMISSION_REQUEST_CODE_ALBUM;
                }
                @Override
                public int getPermissionRequestCaptureCode() {
                    return PERMISSION_REQUEST_CODE_CAPTURE;
                }
                @Override
                public void onCancel() {

                }
            });
        }
        else {
            try {
                // The placeholder is always last, so an image's position equals its index in the
                // result; any failure while opening the preview is swallowed.
                ArrayList<String> files = (ArrayList<String>) getResult();
                Intent intent = new Intent(mActivity, ImagePreviewActivity.class);
                intent.putExtra("images", files);
                intent.putExtra("current", files.get(position));
                mActivity.startActivity(intent);
            }
            catch (Exception e) {
            }
        }
    }
}
