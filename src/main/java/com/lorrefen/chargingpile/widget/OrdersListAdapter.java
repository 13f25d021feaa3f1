/*
 * Binds a list of charging orders to a RecyclerView, with one card per order. Each card shows the
 * station, its image, the order code and times, either a total fee or a fee breakdown, and at most
 * one action button chosen by the order's status. onBindViewHolder stores each order as a view
 * tag, and shared click listeners read that tag later to open order details, the comment screen or
 * invoicing. The invoicing flag passed at construction changes the status that orders report.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lorrefen.chargingpile.ApplyForInvoicingActivity;
import com.lorrefen.chargingpile.OrderDetailsActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.WriteCommentActivity;
import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;

public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.VH> {
    private static final String TAG = "OrdersListAdapter";
    private Context mContext;
    private ArrayList<OrderBean> mOrders;
    private boolean mIsForInvoicing;

    public OrdersListAdapter(Context context) {
        // Starts with an empty list and the invoicing flag off.
        this(context, new ArrayList<>(), false);
    }

    public OrdersListAdapter(Context context, ArrayList<OrderBean> items, boolean isForInvoicing) {
        mContext = context;
        // The list is held as given, so later changes to it made by the caller also change what
        // the adapter shows.
        mOrders = items;
        mIsForInvoicing = isForInvoicing;
    }

    /**
     * Neither this nor addItem notifies the RecyclerView, so the caller has to trigger a refresh
     * after changing items.
     */
    public void clearItems() {
        mOrders.clear();
    }

    public void addItem(OrderBean order) {
        mOrders.add(order);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_orders_list, parent, false);
        view.setClickable(true);
        // One listener is made per created row and reads the row's tag when clicked, so after
        // recycling it opens whichever order was bound last.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try {
                    // A failed cast or a failed activity start is logged instead of crashing the
                    // click.
                    OrderBean order = (OrderBean) v.getTag();
                    Intent intent = new Intent(mContext, OrderDetailsActivity.class);
                    intent.putExtra("order", order);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    LogUtils.ep(TAG, e);
                }
            }
        });

        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH vh, int position) {
        OrderBean order = mOrders.get(position);
        // The tag is what the row click listener reads to find its order.
        vh.mItemView.setTag(order);
        vh.mTvStationName.setText(order.getStationName());

        // Glide loads the station image center-cropped with corners rounded by 10 pixels, showing
        // pile_gray while loading and on error. Any exception is swallowed so the rest of the row
        // still binds.
        try {
            Glide.with(mContext).load(order.getStationImg()).centerCrop()
                    .error(R.drawable.pile_gray).apply(RequestOptions.bitmapTransform(
                    new RoundedCorners(10))).apply(
                            new RequestOptions().placeholder(R.drawable.pile_gray))
                    .into(vh.mIvStationIcon);
        } catch (Exception e) {
        }

        vh.mTvOrderCode.setText(order.getChargeSeq());
        vh.mTvStartTime.setText(order.getStartTimeString());
        // The same order can report a different status depending on the invoicing flag, and that
        // status picks both the fee field below and the action button.
        int status = order.getOrderStatus(mIsForInvoicing);

        String finishTimeString = order.getFinishTimeString();

        // With no finish time, the finish time and both fee fields are hidden. Each bind sets
        // their visibility, so a recycled view keeps none from its earlier order.
        if (TextUtils.isEmpty(finishTimeString)) {
            vh.mTvFinishTime.setVisibility(View.GONE);
            vh.mTvFeeTotal.setVisibility(View.GONE);
            vh.mTvFeeDetails.setVisibility(View.GONE);
        } else {
            vh.mTvFinishTime.setVisibility(View.VISIBLE);
            vh.mTvFinishTime.setText(finishTimeString);
            // An order that can be invoiced shows the fee breakdown in place of the total.
            if (OrderBean.STATUS_INVOICINGABLE == status) {
                vh.mTvFeeTotal.setVisibility(View.GONE);
                vh.mTvFeeDetails.setVisibility(View.VISIBLE);
                vh.mTvFeeDetails.setText(order.getFeeDetails());
            } else {
                vh.mTvFeeDetails.setVisibility(View.GONE);
                vh.mTvFeeTotal.setVisibility(View.VISIBLE);
                vh.mTvFeeTotal.setText(order.getFeeString());
            }
        }

        // Status 3 shows pay-now and status 4 hides it. Status 5 shows the write-comment button
        // and status 6 the invoicing button. All three are hidden first, so a recycled view shows
        // only those of its current order.
        vh.mBtnPayNow.setVisibility(View.GONE);
        vh.mBtnWriteComment.setVisibility(View.GONE);
        vh.mBtnApplyForInvoicing.setVisibility(View.GONE);
        if (OrderBean.STATUS_NOT_PAY == status) {
            vh.mBtnPayNow.setVisibility(View.VISIBLE);
        } else if (OrderBean.STATUS_NOT_COMMENT == status) {
            vh.mBtnWriteComment.setVisibility(View.VISIBLE);
            vh.mBtnWriteComment.setTag(order);
            vh.mBtnWriteComment.setOnClickListener(mWriteCommentListener);
        } else if (OrderBean.STATUS_PAYED == status) {
            vh.mBtnPayNow.setVisibility(View.GONE);
        } else if (OrderBean.STATUS_INVOICINGABLE == status) {
            vh.mBtnApplyForInvoicing.setVisibility(View.VISIBLE);
            vh.mBtnApplyForInvoicing.setTag(order);
            vh.mBtnApplyForInvoicing.setOnClickListener(mInvoicingListener);
        }
    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }

    /**
     * Caches the row's child views once per holder so binding does no view lookups.
     */
    class VH extends RecyclerView.ViewHolder {
        private View mItemView;
        private TextView mTvStationName;
        private ImageView mIvStationIcon;
        private TextView mTvOrderCode;
        private TextView mTvStartTime;
        private TextView mTvFinishTime;
        private TextView mTvFeeTotal;
        private View mBtnPayNow;
        private View mBtnWriteComment;
        private TextView mTvFinishStatus;
        private TextView mTvFeeDetails;
        private View mBtnApplyForInvoicing;

        VH(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTvStationName = itemView.findViewById(R.id.tv_order_station_name);
            mIvStationIcon = itemView.findViewById(R.id.iv_order_station_icon);
            mTvOrderCode = itemView.findViewById(R.id.tv_order_code);
            mTvStartTime = itemView.findViewById(R.id.tv_order_start_time);
            mTvFinishTime = itemView.findViewById(R.id.tv_order_finish_time);
            mTvFeeTotal = itemView.findViewById(R.id.tv_order_fee_total);
            mBtnPayNow = itemView.findViewById(R.id.tv_order_pay_now);
            mBtnWriteComment = itemView.findViewById(R.id.tv_order_write_comment);
            mTvFinishStatus = itemView.findViewById(R.id.tv_order_finish_status);
            mTvFeeDetails = itemView.findViewById(R.id.tv_order_fee_detail);
            mBtnApplyForInvoicing = itemView.findViewById(R.id.tv_order_apply_for_invoicing);
        }
    }

    /**
     * A single listener instance serves every row and finds its order through the button's tag.
     */
    private View.OnClickListener mWriteCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                OrderBean order = (OrderBean)v.getTag();
                Intent intent = new Intent(mContext, WriteCommentActivity.class);
                mContext.startActivity(intent);
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
    };

    /**
     * Like the comment listener, this is shared by all rows; it passes the tagged order to the
     * invoicing screen as the "order" extra.
     */
    private View.OnClickListener mInvoicingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                OrderBean order = (OrderBean)v.getTag();
                Intent intent = new Intent(mContext, ApplyForInvoicingActivity.class);
                intent.putExtra("order", order);
                mContext.startActivity(intent);
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
    };
}
