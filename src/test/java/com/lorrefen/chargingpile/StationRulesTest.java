/*
 * Checks rules of the station screens: the fast and slow pile filters, how comment tags fill and
 * limit the comment text, sign-in gating, an unknown station key, and how failures show when the
 * stub server is down. It reuses the static helpers of StationJobsTest, and its own comment helper
 * holds the bean in StationBeanManager before opening WriteCommentActivity with the bean's key. In
 * failuresReachTheUser, the bean is fetched before EVServer.stop, so the screens open with a real
 * station while each of their requests fails.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.evserver.EVServer;

import static com.lorrefen.chargingpile.StationJobsTest.details;
import static com.lorrefen.chargingpile.StationJobsTest.follow;
import static com.lorrefen.chargingpile.StationJobsTest.idle;
import static com.lorrefen.chargingpile.StationJobsTest.list;
import static com.lorrefen.chargingpile.StationJobsTest.station;
import static com.lorrefen.chargingpile.StationJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class StationRulesTest extends AppTestBase {
    @Test
    public void pileFilterAndCommentTagRules() {
        StationBean bean = station("章贡区政府");
        StationDetailsActivity a = details(bean);
        RecyclerView piles = list(a, R.id.rv_piles_list, 4);
        tab(a, 1);
        View fast = a.findViewById(R.id.cl_tab_fast);
        int[] rows = new int[3];
        // Clicks fast twice and then slow, recording the pile count after each click.
        for (int i = 0; i < 3; i++) {
            (i < 2 ? fast : a.findViewById(R.id.cl_tab_slow)).performClick();
            idle();
            rows[i] = piles.getAdapter().getItemCount();
        }
        // Expected counts: the first fast click filters to 2, clicking fast again shows all 4, and
        // slow gives 2.
        assertEquals("2 4 2", rows[0] + " " + rows[1] + " " + rows[2]);
        Activity w = comment(bean);
        ViewGroup tags = w.findViewById(R.id.stl_comment_tags);
        waitFor("tags", () -> tags.getChildCount() == 8);
        tags.getChildAt(0).performClick();
        tags.getChildAt(2).performClick();
        // Two selected tags are joined with "、"; that text is 10 characters, which leaves 120 − 10
        // = 110.
        assertEquals("充电速度快、停车方便", text(w, R.id.et_comment));
        assertEquals("还可以输入110字", text(w, R.id.tv_comment_rest_words));
        tags.getChildAt(0).performClick();
        assertEquals("、停车方便", text(w, R.id.et_comment));
        ((TextView) w.findViewById(R.id.et_comment)).setText(new String(new char[117]).replace('\0', '好'));
        tags.getChildAt(1).performClick();
        assertEquals("不能超过120字符", ShadowToast.getTextOfLatestToast());
        assertEquals(117, text(w, R.id.et_comment).length());
    }

    @Test
    public void signedOutActionsOpenLogin() {
        StationDetailsActivity a = details(station("章贡区政府"));
        // While signed out, both favouriting and writing a comment start LoginActivity.
        a.findViewById(R.id.iv_favourite_station).performClick();
        next(a, LoginActivity.class);
        a.findViewById(R.id.iv_fab_write_comment).performClick();
        next(a, LoginActivity.class);
    }

    @Test
    public void unknownStationKeyOpensNoComment() {
        signIn();
        // The key was never held in StationBeanManager, so tapping write comment starts nothing.
        Activity a = open(StationDetailsActivity.class, new Intent().putExtra("station_bean", "MA02-none"));
        a.findViewById(R.id.iv_fab_write_comment).performClick();
        assertNull(next(a));
    }

    @Test
    public void failuresReachTheUser() throws Exception {
        signIn();
        StationBean bean = station("章贡区政府");
        // Stopped after the bean is fetched, so the details screen gets a valid station while its
        // own requests fail.
        EVServer.stop();
        StationDetailsActivity a = details(bean);
        waitFor("comments failure", () -> a.findViewById(R.id.tv_no_content).getVisibility() == View.VISIBLE);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        View star = a.findViewById(R.id.iv_favourite_station);
        star.performClick();
        waitFor("favourite failure", star::isEnabled);
        // A failed favourite request leaves the star unselected.
        assertFalse(star.isSelected());
        a.findViewById(R.id.ll_btn_road_book).performClick();
        RecyclerView rv = list(follow(a, RoadBookActivity.class), R.id.rv_road_book_content, 1);
        // The road book still shows one row, with its description hidden.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.tv_book_desc).getVisibility());
        Activity w = comment(bean);
        w.findViewById(R.id.tv_btn_post_comment).performClick();
        // An empty comment is rejected locally before any request is made.
        assertEquals("请输入正文内容", ShadowToast.getTextOfLatestToast());
        ((TextView) w.findViewById(R.id.et_comment)).setText("很好");
        w.findViewById(R.id.tv_btn_post_comment).performClick();
        waitFor("comment failure", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed post keeps the writing screen open so the text is not lost.
        assertFalse(w.isFinishing());

        // With the server back, a pull-down fills each list, changing its rows on the UI thread.
        EVServer.start(0);
        for (int id : new int[]{R.id.rv_piles_list, R.id.rv_station_comments_list}) {
            RecyclerView listView = a.findViewById(id);
            OrdersAndToolsTest.drag((View) listView.getParent(), 200, 220, 400, 800);
            assertRowsWaitForUiThread(listView);
            // After the pull-down, the piles list must again hold 4 rows and the comments list 3.
            list(a, id, id == R.id.rv_piles_list ? 4 : 3);
        }
    }

    /**
     * Opens WriteCommentActivity directly with the held bean's key, without going through the
     * details screen.
     */
    private static Activity comment(StationBean bean) {
        StationBeanManager.helpHold(bean);
        return open(WriteCommentActivity.class, new Intent().putExtra("station_bean", bean.getKey()));
    }
}
