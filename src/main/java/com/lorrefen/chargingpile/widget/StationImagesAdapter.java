/*
 * Shows a list of image URLs as rounded, centre-cropped thumbnails from item_station_images.
 * Tapping one opens ImagePreviewActivity with the whole list and the tapped URL. The list comes
 * either straight from the caller or from a StationBean's pictures. It is kept by reference, so
 * later changes to it show on the next bind.
 */
package com.lorrefen.chargingpile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lorrefen.chargingpile.ImagePreviewActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;

import java.util.ArrayList;

public class StationImagesAdapter extends RecyclerView.Adapter<StationImagesAdapter.VH> {
    private Context mContext;
    private ArrayList<String> mImages;

    /**
     * The bean must be non-null; its getPictures list is used directly.
     */
    public StationImagesAdapter(Context context, StationBean bean) {
        this(context, bean.getPictures());
    }

    public StationImagesAdapter(Context context, ArrayList<String> images) {
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_station_images, parent, false);
        return new VH(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull VH vh, final int position) {
        // An exception while starting the load skips the rest of this block, including setting the
        // click listener for this bind.
        try {
            Glide.with(mContext)
                    .load(mImages.get(position))
                    .centerCrop()
                    .error(R.drawable.pile_gray)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .apply(new RequestOptions().placeholder(R.drawable.pile_gray))
                    .into(vh.image);

            //点击看大图
            vh.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImagePreviewActivity.class);
                    // The tapped URL is sent as current; for example, tapping the second of three
                    // images sends mImages.get(1).
                    intent.putExtra("images", mImages);
                    intent.putExtra("current", mImages.get(position));
                    mContext.startActivity(intent);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list size, so a station with no pictures shows no thumbnails.
        return mImages.size();
    }

    /**
     * Holds the single thumbnail view, looked up once per holder.
     */
    class VH extends RecyclerView.ViewHolder {
        ImageView image;

        VH(View view) {
            super(view);
            image = view.findViewById(R.id.iv_station_image_item);
        }
    }
}
