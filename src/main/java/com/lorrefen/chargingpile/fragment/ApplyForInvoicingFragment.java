/*
 * Builds the invoice request screen from the order passed to the host activity, showing its
 * invoice details and three text fields. On the submit tap it posts the field texts as an
 * ApplyEvent on the default EventBus for a subscriber to handle. The host must be a BaseActivity
 * whose intent carries a serializable "order" extra.
 */
package com.lorrefen.chargingpile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrefen.chargingpile.ApplyForInvoicingActivity;
import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.OrderBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 申请发票页面
 * 发票信息详情
 * 发票信息编辑框
 * 确认提交按钮
 */

public class ApplyForInvoicingFragment extends Fragment{

    /**
     * Taken from the host ApplyForInvoicingActivity and its "order" extra in onCreateView.
     */
    private BaseActivity mActivity = null;
    private OrderBean mOrder = null;
    private EditText mEtHeader;//发票抬头
    private EditText mEtTaxpayerID;//企业税号
    private EditText mEtContent;//发票内容

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_for_invoicing, container, false);
        mActivity = (BaseActivity) getActivity();
        // Without the "order" extra, mOrder is null and the getInvoiceDetails call below throws.
        mOrder = (OrderBean) mActivity.getIntent().getSerializableExtra("order");
        mActivity.setTitle(R.string.apply_for_invoicing);
        ((TextView) view.findViewById(R.id.tv_invoice_detail))
                .setText(mOrder.getInvoiceDetails(mActivity));
        RadioGroup rgHeaderType = ((RadioGroup) view.findViewById(R.id.rg_header_type));
        // The header type starts on enterprise; the event built on submit carries only the three
        // texts, not this choice.
        rgHeaderType.check(R.id.rb_header_type_enterprise);
        view.findViewById(R.id.tv_btn_apply_for_invoicing).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(
                                new ApplyForInvoicingActivity.ApplyEvent(
                                        mEtHeader.getText().toString(),
                                        mEtTaxpayerID.getText().toString(),
                                        mEtContent.getText().toString()
                                )
                        );
                    }
                }
        );
        // These are assigned after the listener is set, which works because the listener reads
        // them only at click time, after onCreateView has returned.
        mEtHeader = (EditText) view.findViewById(R.id.et_header_of_invoice);
        mEtTaxpayerID = (EditText) view.findViewById(R.id.et_taxpayer_id);
        mEtContent = (EditText) view.findViewById(R.id.et_invoice_content);
        return view;
    }
}
