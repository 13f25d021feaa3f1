/*
 * Fills a read-only invoice detail view from the OrderBean carried by the host activity's intent,
 * and sets the host's title. All field binding happens once in onCreateView inside one try block.
 * A null order or invoice, or a failing getter, stops the remaining fields from being filled, and
 * the error is only logged.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.utils.debug.LogUtils;

/**
 * Shows the invoice fields of mOrder. mActivity and mOrder are taken from the host
 * ApplyForInvoicingActivity and its "order" extra when the view is created.
 */
public class InvoicingFragment extends Fragment {

    private final static String TAG = "InvoicingFragment";

    private BaseActivity mActivity = null;

    private OrderBean mOrder = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoicing, container, false);
        // The cast assumes the host extends BaseActivity; any other host throws ClassCastException
        // before the try block is reached.
        mActivity = (BaseActivity) getActivity();
        mOrder = (OrderBean) mActivity.getIntent().getSerializableExtra("order");
        mActivity.setTitle(R.string.invoice_details);
        // Fields are filled in order, so the first exception leaves every later TextView with its
        // layout default.
        try {
            OrderBean.Invoice invoice = mOrder.getInvoice();
            ((TextView) view.findViewById(R.id.tv_header_of_invoice)).
                    setText(invoice.getHeader());
            ((TextView) view.findViewById(R.id.tv_taxpayer_id)).
                    setText(invoice.getTaxpayerID());
            ((TextView) view.findViewById(R.id.tv_invoice_amount)).
                    setText(invoice.getAmount());

            ((TextView) view.findViewById(R.id.tv_invoice_content)).
                    setText(invoice.getContent());

            ((TextView) view.findViewById(R.id.tv_date_of_application)).
                    setText(invoice.getDateOfApplication());
        } catch (Exception ex) {
            LogUtils.ep(TAG, ex);
        }
        return view;
    }
}
