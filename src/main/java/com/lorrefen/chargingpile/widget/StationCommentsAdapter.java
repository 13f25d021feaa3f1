/*
 * Binds CommentBean items to item_station_comment_list rows. Each row shows an avatar cropped to a
 * circle, an optional station name, text fields, up to three picture thumbnails and a rating.
 * Tapping a thumbnail opens ImagePreviewActivity with all of the comment's pictures and the tapped
 * one as current. clearItems and addItem change the list without notifying the adapter, so the
 * caller must call a notify method afterwards before the RecyclerView redraws.
 */
package com.lorrefen.chargingpile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.lorrefen.chargingpile.ImagePreviewActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.CommentBean;
import com.lorrefen.chargingpile.data.StationBean;

import java.util.ArrayList;

public class StationCommentsAdapter extends RecyclerView.Adapter<StationCommentsAdapter.VH> {
    private Context mContext;
    private ArrayList<CommentBean> mComments;
    private boolean mShowStationName;

    /**
     * Starts with an empty list that addItem fills later, with station names hidden.
     */
    public StationCommentsAdapter(Context context, StationBean bean) {
        this.mComments = new ArrayList<>();
        this.mContext = context;
        this.mShowStationName = false;
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so clearItems and addItem change that
     * same list.
     */
    public StationCommentsAdapter(Context context, ArrayList<CommentBean> comments, boolean showStationName) {
        this.mContext = context;
        this.mComments = comments;
        this.mShowStationName = showStationName;
    }

    public void clearItems() {
        mComments.clear();
    }

    public void addItem(CommentBean bean) {
        mComments.add(bean);
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_station_comment_list, parent, false);
        return new VH(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Views are recycled; the picture slots and count label are hidden first, so none carry
        // over from an earlier item.
        CommentBean cb = mComments.get(position);

        //头像
        try {
            // A failed load falls back to the profile drawable. Any exception thrown while
            // starting the load is swallowed, so the rest of the row still binds.
            Glide.with(mContext)
                    .load(cb.getAvatar())
                    .fitCenter()
                    .error(R.drawable.tab_myprofile_selected)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .apply(new RequestOptions().placeholder(R.drawable.tab_myprofile_selected))
                    .into(holder.mIvAvatar);
        } catch (Exception e) {
        }
        //充电站名称
        if (mShowStationName) {
            holder.mStationName.setVisibility(View.VISIBLE);
            holder.mStationName.setText(cb.getStationName());
        }
        //基本信息
        holder.mTvNickName.setText(cb.getNickName());
        holder.mTvCarModel.setText(cb.getCarModel());
        holder.mTvCommentContent.setText(cb.getContent());
        holder.mTvPostTime.setText(cb.getPostTime());

        //显示评论的图片，并加上预览功能
        holder.mTvPicCount.setVisibility(View.GONE);
        for (ImageView iv : holder.mIvPics) {
            iv.setVisibility(View.GONE);
        }
        // Example: with 5 pictures, thumbnails 0 to 2 show, then at i = 3 the count label becomes
        // visible and the loop stops. With 2 pictures, the third slot and the label stay hidden.
        for (int i = 0; i < cb.getPictures().size(); i++) {
            if (i >= VH.COMMENT_LIST_PIC_MAX_COUNT) {
                holder.mTvPicCount.setVisibility(View.VISIBLE);
                break;
            }
            holder.mIvPics[i].setVisibility(View.VISIBLE);

            //点击看大图
            final int finalI = i;
            holder.mIvPics[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImagePreviewActivity.class);
                    // Passes the whole picture list, including pictures beyond the three
                    // thumbnails, together with the tapped URL as current.
                    intent.putExtra("images", cb.getPictures());
                    intent.putExtra("current", cb.getPictures().get(finalI));
                    mContext.startActivity(intent);
                }
            });

            //评论图片
            try {
                Glide.with(mContext)
                        .load(cb.getPictures().get(i))
                        .centerCrop()
                        .error(R.drawable.pile_gray)
                        .apply(new RequestOptions().placeholder(R.drawable.pile_gray))
                        .into(holder.mIvPics[i]);
            } catch (Exception e) {
            }
        }
        // The label holds the total count, for example 5, but it is visible only when there are
        // more than three pictures.
        holder.mTvPicCount.setText("" + cb.getPictures().size());

        //评分
        holder.mRatingBar.setRating(cb.getMark());
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    /**
     * Holds the row's views, looked up once per holder. mIvPics has COMMENT_LIST_PIC_MAX_COUNT
     * slots filled from three fixed ids, so raising the constant also needs more ids and
     * assignments.
     */
    class VH extends RecyclerView.ViewHolder {
        static final int COMMENT_LIST_PIC_MAX_COUNT = 3;
        private TextView mStationName;
        private ImageView mIvAvatar;
        private TextView mTvNickName;
        private TextView mTvCarModel;
        private ImageView[] mIvPics = new ImageView[COMMENT_LIST_PIC_MAX_COUNT];
        private TextView mTvPicCount;
        private SimpleRatingBar mRatingBar;
        private TextView mTvCommentContent;
        private TextView mTvPostTime;

        VH(View view) {
            super(view);

            mStationName = view.findViewById(R.id.tv_station_name);
            mIvAvatar = view.findViewById(R.id.iv_user_avatar);
            mTvNickName = view.findViewById(R.id.tv_user_nickname);
            mTvCarModel = view.findViewById(R.id.tv_user_car_model);
            mTvCommentContent = view.findViewById(R.id.tv_comment_content);
            mTvPostTime = view.findViewById(R.id.tv_comment_post_time);
            mIvPics[0] = view.findViewById(R.id.iv_comment_img0);
            mIvPics[1] = view.findViewById(R.id.iv_comment_img1);
            mIvPics[2] = view.findViewById(R.id.iv_comment_img2);
            mTvPicCount = view.findViewById(R.id.tv_comment_img_count);
            mRatingBar = view.findViewById(R.id.rating_bar);
        }
    }
}
