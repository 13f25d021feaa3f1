/*
 * Binds StationBeans to rows built from item_recommend_list with the recommend tag hidden, and
 * fills each row's StationDetailsView. The adapter works on the caller's list directly, so the add
 * and clear methods change that same list and getItems returns it. Each bind stores the bean as
 * the tag of the row and, when present, of the delete button. The click listeners, set once per
 * view holder, therefore report whichever bean is bound at the time.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;

import java.util.ArrayList;

/**
 * One station row per bean, drawn as the recommend list's rows; a delete button shows only when an OnItemDelete is
 * given. The list handed in is kept, not copied.
 */
public class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.VH> {
    private Context mContext;
    private ArrayList<StationBean> mBeans;
    private OnItemClick mOnItemClick;
    private OnItemDelete mOnItemDelete;

    public interface OnItemClick {
        void onClick(StationBean bean);
    }

    public interface OnItemDelete {
        void onClick(StationBean bean);
    }

    public StationListAdapter(Context context, OnItemClick onItemClick) {
        this(context, new ArrayList<StationBean>(), onItemClick, null);
    }

    public StationListAdapter(Context context, ArrayList<StationBean> beans, OnItemClick onItemClick) {
        this(context, beans, onItemClick, null);
    }

    public StationListAdapter(Context context, ArrayList<StationBean> beans, OnItemClick onItemClick,
                              OnItemDelete onItemDelete) {
        mContext = context;
        mBeans = beans;
        mOnItemClick = onItemClick;
        mOnItemDelete = onItemDelete;
    }

    /**
     * These change the list without notifying the RecyclerView, so the caller makes the notify
     * call for the change to appear.
     */
    public void clearItems() {
        mBeans.clear();
    }

    public void addItem(StationBean bean) {
        mBeans.add(bean);
    }

    public void addAllItems(ArrayList<StationBean> beans) {
        mBeans.addAll(beans);
    }

    public ArrayList<StationBean> getItems() {
        return mBeans;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_recommend_list, parent, false);
        view.findViewById(R.id.ll_recommend_tag).setVisibility(View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tag set in onBindViewHolder, so a recycled row reports its current
                // bean.
                mOnItemClick.onClick((StationBean) v.getTag());
            }
        });
        View delete = null;
        if (mOnItemDelete != null) {
            // With a delete callback, the row goes in at index 0 of the item_station_delete
            // LinearLayout with width 0 and weight 1. It therefore takes the space the delete
            // button leaves.
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.item_station_delete, parent, false);
            row.addView(view, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            delete = row.findViewById(R.id.tv_btn_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemDelete.onClick((StationBean) v.getTag());
                }
            });
        }
        return new VH(view, delete);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        StationBean bean = mBeans.get(position);
        holder.rowView.setTag(bean);
        if (holder.deleteView != null) holder.deleteView.setTag(bean);
        holder.detailsView.setBean(bean);
    }

    @Override
    public int getItemCount() {
        return mBeans.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        View rowView;
        StationDetailsView detailsView;
        View deleteView;

        VH(View row, View delete) {
            // The holder's itemView is the outer delete row when there is one, since that is the
            // view attached to the list. rowView stays the inner row that carries the click tag.
            super(delete == null ? row : (View) delete.getParent());
            rowView = row;
            detailsView = (StationDetailsView) row.findViewById(R.id.vw_station_details);
            deleteView = delete;
        }
    }
}
