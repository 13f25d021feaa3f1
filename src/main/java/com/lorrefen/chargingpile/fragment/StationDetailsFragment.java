/*
 * Fills a station detail screen from a StationBean that newInstance stores in the fragment
 * arguments. onCreateView looks up every view first. Inside one try block it then sets the texts
 * from the bean's getters, attaches a horizontal image list, and wires two buttons. One button
 * opens the road book with the station key, holding the bean in StationBeanManager first; the
 * other starts navigation through NavigateApp. An exception at any step leaves the later views as
 * inflated.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.RoadBookActivity;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.widget.StationImagesAdapter;
import com.lorrefen.chargingpile.widget.TagsLayout;
import com.lorrefen.utils.navigate.NavigateApp;

public class StationDetailsFragment extends Fragment
{
    /**
     * Set from the arguments in onCreateView and read later by the two button listeners when they
     * are clicked.
     */
    private StationBean mStationBean;

    public static StationDetailsFragment newInstance(StationBean bean)
    {
        StationDetailsFragment fragment = new StationDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("bean", bean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_station_details, container, false);

        // 详情项视图初始化
        final TextView stationName = (TextView) view.findViewById(R.id.tv_details_station_name);
        final TextView position = (TextView) view.findViewById(R.id.tv_details_station_position);
        final TextView stationUnitFee = (TextView) view.findViewById(R.id.tv_station_unit_fee);
        final TextView stationCurrentPeriod = (TextView) view.findViewById(R.id.tv_station_current_period);
        final TextView pilesFreeCount = (TextView) view.findViewById(R.id.tv_piles_free_count);
        final TextView pilesTotal = (TextView) view.findViewById(R.id.tv_piles_total);
        final TextView pilesSlowFreeCount = (TextView) view.findViewById(R.id.tv_piles_slow_free_count);
        final TextView pilesSlowTotal = (TextView) view.findViewById(R.id.tv_piles_slow_total);
        final TextView runningInfo = (TextView) view.findViewById(R.id.tv_running_info);
        final TextView payment = (TextView) view.findViewById(R.id.tv_payment);
        final RecyclerView images = (RecyclerView) view.findViewById(R.id.rv_details_station_images);
        final View btnRoadBook = view.findViewById(R.id.ll_btn_road_book);
        final View btnNavigate = view.findViewById(R.id.ll_btn_navigate);
        final TextView parkFee = (TextView) view.findViewById(R.id.tv_park_fee);
        final TagsLayout tagLayout = (TagsLayout) view.findViewById(R.id.vw_details_tags_container);

        // A missing "bean" argument or a throwing getter stops filling at that point; the view is
        // still returned, partly populated, with the buttons possibly not wired.
        try
        {
            Bundle args = getArguments();
            final Activity activity = getActivity();
            mStationBean = (StationBean) args.getSerializable("bean");

            // 电桩具备的特点
            tagLayout.newTags(mStationBean.getStationTags(), -1);

            stationName.setText(mStationBean.getName());
            position.setText(mStationBean.getDistanceAndPosition());
            stationUnitFee.setText(mStationBean.getUnitFeeNumber());
            stationCurrentPeriod.setText(mStationBean.getPolicy());

            // 电桩可用数
            pilesFreeCount.setText(mStationBean.getFastFreeCount());
            pilesTotal.setText(mStationBean.getFastTotal());
            pilesSlowFreeCount.setText(mStationBean.getSlowFreeCount());
            pilesSlowTotal.setText(mStationBean.getSlowTotal());

            // 电桩状态及描述
            runningInfo.setMovementMethod(LinkMovementMethod.getInstance());
            runningInfo.setText(mStationBean.getStationRunningInfo(activity));

            // 设置图片列表
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            images.setLayoutManager(manager);
            StationImagesAdapter adapter = new StationImagesAdapter(activity, mStationBean);
            images.setAdapter(adapter);

            // 按钮
            btnRoadBook.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(activity, RoadBookActivity.class);
                    // Same handoff as the station list: the bean goes to
                    // StationBeanManager.helpHold, and only its key travels in the Intent under
                    // "station_bean".
                    StationBeanManager.helpHold(mStationBean);
                    intent.putExtra("station_bean", mStationBean.getKey());
                    activity.startActivity(intent);
                }
            });
            btnNavigate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passes the whole station to NavigateApp.show with the activity captured
                    // while the view was created.
                    NavigateApp.show(activity, mStationBean);
                }
            });

            // 使用详情
            parkFee.setText(mStationBean.getParkFee());
            payment.setText(mStationBean.getPaymentDisplay());
        }
        catch(Exception e)
        {
        }

        return view;
    }
}
