package com.lorrefen.chargingpile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.MainActivity;
import com.lorrefen.chargingpile.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosts a single OrdersListFragment in fl_orders_container and stays registered on the default
 * EventBus from view creation until onDestroyView.
 */
public class OrdersFragment extends Fragment {

    private static OrdersFragment mInstance = null;

    private static final String[] TAB_TITLES= {"预约订单", "进行中", "待支付", "已支付", "待评价"};

    private static final int PAGE_APPOINTMENT = 0;
    private static final int PAGE_CHARGING = 1;
    private static final int PAGE_NOT_PAY = 2;
    private static final int PAGE_PAYED = 3;
    private static final int PAGE_NOT_COMMENT = 4;

    /**
     * Builds a fresh fragment on every call and overwrites mInstance, so earlier instances are not
     * reused; onDestroy lets go of it.
     */
    public static OrdersFragment getInstance() {
        mInstance = new OrdersFragment();
        return mInstance;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        View mStatusBar = view.findViewById(R.id.v_status);
        // Failures here, including a host activity that is not a BaseActivity, are swallowed and
        // the view is still returned without the list.
        try {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.setStatusBarColorAndHeight(mStatusBar, true);

            OrdersListFragment fragment = new OrdersListFragment();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl_orders_container, fragment).commit();

        } catch (Exception e) {
        }

        // Paired with unregister in onDestroyView, so each view registers it once.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Subscribe
    public void onPageEvent(MainActivity.PageEvent event) {

    }
}
