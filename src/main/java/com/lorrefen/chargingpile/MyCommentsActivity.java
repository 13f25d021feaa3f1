/*
 * Shows the current user's station comments in a vertical list, with a back button that closes the
 * screen.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.StationCommentsAdapter;

public class MyCommentsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comments);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ImageView btnBack = (ImageView) findViewById(R.id.iv_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_station_comments_list);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The list comes from what UserBean currently holds, and this activity makes no request of
        // its own.
        StationCommentsAdapter adapter = new StationCommentsAdapter(this, UserBean.getCurrent().getMyComments(), true);
        rv.setAdapter(adapter);
    }
}
