/*
 * Lets the user search for stations by keyword within the current city and district, and lists the
 * matches. Pressing the keyboard's search action sends a GET to /stations_region, and the response
 * is handled by the shared StationBeanManager. This activity listens on EventBus for the manager's
 * UpdateEvent and then reloads the list from the manager's stations, or shows the failure reason
 * in a toast. Tapping a station holds it in StationBeanManager and opens StationDetailsActivity
 * with its key.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.widget.StationListAdapter;
import com.lorrefen.utils.evserver.EVClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchActivity extends BaseActivity {

    private StationListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // 处理返回事件。
        ((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.rv_station_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new StationListAdapter(this, new StationListAdapter.OnItemClick() {
            @Override
            public void onClick(StationBean bean) {
                Intent intent = new Intent(SearchActivity.this, StationDetailsActivity.class);
                // The bean is held in the manager before its key is put in the intent, because
                // StationDetailsActivity resolves the station from that key with giveMe.
                StationBeanManager.helpHold(bean);
                intent.putExtra("station_bean", bean.getKey());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(mAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.sep_station_list));
        recyclerView.addItemDecoration(divider);

        EditText etSearch = (EditText)findViewById(R.id.et_search_input);
        // Focus and the soft keyboard are requested 100 ms later rather than during onCreate. Any
        // exception thrown there is ignored, so the screen still opens without the keyboard.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    etSearch.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                }
            }
        }, 100);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning true consumes it, and any other
                // action returns false for default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Blank input only shows a toast and sends no request.
                    if (TextUtils.isEmpty(etSearch.getText().toString())) {
                        Toast.makeText(SearchActivity.this, "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
                    } else {
                        String city = CitiesApp.getCurrentCity();
                        String district = CitiesApp.getCurrentDistrict();

                        // The region is "city,district", for example "Shenzhen,Nanshan", and the
                        // request asks for a page size of 200. The response goes to the shared
                        // StationBeanManager rather than to this activity.
                        EVClient.api("/stations_region").get()
                                .addURLParam("region", city + "," + district)
                                .addURLParam("keyword", etSearch.getText().toString())
                                .addURLParam("page_size", "200")
                                .call(StationBeanManager.getInstance());
                    }
                    return true;
                }
                return false;
            }
        });
        // Registration comes last in onCreate and is undone in onDestroy, so this activity only
        // receives update events while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStationsUpdateEvent(StationBeanManager.UpdateEvent event) {
        // The event may arrive off the main thread, so toasting and touching the adapter happen on
        // the UI thread. On success the list is replaced entirely by the manager's current
        // stations.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isFail()) {
                    Toast.makeText(SearchActivity.this, event.getFailReason(), Toast.LENGTH_SHORT).show();
                } else {
                    mAdapter.clearItems();
                    mAdapter.addAllItems(StationBeanManager.getInstance().getStations());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
