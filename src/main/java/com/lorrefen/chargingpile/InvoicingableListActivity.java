/*
 * Shows a vertical list of orders for invoicing, with a back button that closes the screen.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.chargingpile.widget.OrdersListAdapter;

import java.util.ArrayList;

public class InvoicingableListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoicingable_list);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView rvOrders = (RecyclerView) findViewById(R.id.rv_orders_list);
        rvOrders.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));
        // The adapter receives a new empty ArrayList, so nothing in this class supplies any rows;
        // the true flag is passed through to OrdersListAdapter unchanged.
        rvOrders.setAdapter(new OrdersListAdapter(this, new ArrayList<OrderBean>(), true));
    }
}
