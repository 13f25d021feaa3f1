/*
 * Shows one of two invoice pages in fl_invoicing_content and switches to the details page when an
 * ApplyEvent arrives over EventBus. onCreate reads the order extra, picks the page and then
 * registers for events. onDestroy unregisters. On an ApplyEvent, the held OrderBean is updated
 * through applyInvoice before the details page replaces the form. The fragments set the title that
 * onTitleChanged copies into tv_title.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.chargingpile.fragment.ApplyForInvoicingFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Invoice screen of the "order" extra: the application form until an invoice is applied for,
 * then the invoice details. The fragments read the order from this activity's intent.
 */
public class ApplyForInvoicingActivity extends BaseActivity {

    private OrderBean mOrder;

    /**
     * Carries the form's header, taxpayer ID and content over EventBus. onApply receives it only
     * while this activity is registered, between onCreate and onDestroy.
     */
    public static class ApplyEvent {
        private String mHeader, mTaxpayerID, mContent;

        public ApplyEvent(String header, String taxpayerID, String content) {
            mHeader = header;
            mTaxpayerID = taxpayerID;
            mContent = content;
        }

        public String getHeader() { return mHeader; }
        public String getTaxpayerID() { return mTaxpayerID; }
        public String getContent() { return mContent; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_invoicing);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        mOrder = (OrderBean) getIntent().getSerializableExtra("order");
        // Any status above INVOICING_STATUS_NOT_APPLY counts as already applied and opens the
        // details page instead of the form.
        showPage(mOrder.getInvoicingStatus() > OrderBean.INVOICING_STATUS_NOT_APPLY
                ? new InvoicingFragment() : new ApplyForInvoicingFragment());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onApply(ApplyEvent event) {
        mOrder.applyInvoice(event.getHeader(), event.getTaxpayerID(), event.getContent());
        showPage(new InvoicingFragment());
    }

    private void showPage(Fragment page) {
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved. A page swapped in at that point is not kept in the saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_invoicing_content, page)
                .commitAllowingStateLoss();
    }

    /**
     * The fragments name the page through setTitle; the title bar shows it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
