package com.meldalix.vvtrip;

import static com.meldalix.vvtrip.BookingTest.ID_CARD;
import static com.meldalix.vvtrip.BookingTest.api;
import static com.meldalix.vvtrip.BookingTest.loginNewMember;
import static com.meldalix.vvtrip.BookingTest.open;
import static com.meldalix.vvtrip.BookingTest.openNext;
import static com.meldalix.vvtrip.BookingTest.text;
import static com.meldalix.vvtrip.BookingTest.toast;
import static com.meldalix.vvtrip.BookingTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldalix.vvtrip.activity.GTicketOrderDetailActivity;
import com.meldalix.vvtrip.activity.MyCommentActivity;
import com.meldalix.vvtrip.activity.OrderCenterActivity;
import com.meldalix.vvtrip.activity.OrderDetailActivity;
import com.meldalix.vvtrip.activity.OrderListActivity;
import com.meldalix.vvtrip.activity.OrderPaySuccessActivity;
import com.meldalix.vvtrip.activity.OrderSubmitActivity;
import com.meldalix.vvtrip.activity.UserCommentActivity;
import com.meldalix.vvtrip.custom.CustomApplication;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Orders: submit and pay, the order centre and its lists, the order details, comments. */
public class OrdersTest extends AppTestBase {

    /** A group-buy (3001) or ticket (4001, adult) order of one person for today, placed as the app places it. */
    private static JSONObject order(int userid, boolean ticket) throws Exception {
        JSONArray people = new JSONArray().put(new JSONObject().put("user_type", 1).put("receivcename", "赵六")
                .put("rectype", "身份证").put("recnum", ID_CARD));
        JSONObject reply = ticket
                ? api("order_add_ticket_order", "goods_id", 4001, "userid", userid, "typeid", 1, "goods_num", 1,
                        "date_time", LocalDate.now().toString(), "point", 0, "uname", "王五", "utel", "13900001111", "playpeoples", people)
                : api("order_add_order", "goods_id", 3001, "userid", userid, "adult_num", 1,
                        "date_time", LocalDate.now().toString(), "point", 0, "uname", "王五", "utel", "13900001111", "playpeoples", people);
        return reply.getJSONObject("item");
    }

    /** The app state FillPeopleActivity leaves for OrderSubmitActivity after placing an order. */
    private static void placed(JSONObject item, int orderType, int goodsId) throws Exception {
        Map<String, Object> returned = new HashMap<>();
        for (Iterator<String> keys = item.keys(); keys.hasNext();) {
            String key = keys.next();
            returned.put(key, item.get(key));
        }
        CustomApplication.getInstance().setOrderReturnMap(returned);
        Map<String, Object> order = new HashMap<>();
        order.put("order_type", orderType);
        CustomApplication.getInstance().setOrderMap(order);
        CustomApplication.getInstance().setGoodsId(goodsId);
    }

    @Test
    public void anOrderIsPaidOnlyOnceTheBillingServiceSaysSoThenThePaySuccessScreenShowsIt() throws Exception {
        JSONObject item = order(loginNewMember(), true);
        String orderid = item.getString("orderid");
        placed(item, 4, 4001);
        OrderSubmitActivity submit = open(OrderSubmitActivity.class, null);
        assertEquals("故宫博物院门票 成人票", text(submit, R.id.tv_order_submit_goodsname));
        assertEquals(orderid, text(submit, R.id.tv_order_submit_orderid));
        assertEquals("待付款", text(submit, R.id.tv_order_submit_status));
        assertEquals("￥55", text(submit, R.id.tv_order_submit_actualmoney));

        submit.findViewById(R.id.btn_order_submit_pay).performClick();
        waitUntil(() -> "订单尚未支付成功，请完成支付".equals(toast()));
        assertNull(shadowOf(submit).getNextStartedActivity());

        server.markPaid(orderid);
        submit.findViewById(R.id.btn_order_submit_pay).performClick();
        waitUntil(submit::isFinishing);
        Intent next = shadowOf(submit).peekNextStartedActivity();
        assertEquals(orderid, next.getStringExtra("ORDER_ID"));
        OrderPaySuccessActivity success = openNext(submit, OrderPaySuccessActivity.class);
        waitUntil(() -> text(success, R.id.tv_order_paysuccess_ordernum).equals(orderid));
        assertEquals("故宫博物院门票 成人票", text(success, R.id.tv_order_paysuccess_ordercontent));
        assertEquals("13900001111", text(success, R.id.tv_order_paysuccess_phone));
        assertEquals(View.VISIBLE, success.findViewById(R.id.rl_order_paysuccess_gticket).getVisibility());
        assertEquals("¥55", text(success, R.id.tv_order_paysuccess_ordertotal));
    }

    private static int rows(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** A finger pulling the list up from its bottom. */
    private static void pullUp(PullToRefreshListView list) {
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 15; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, x, y - step * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @Test
    public void theOrderCentreOpensFourKindsWhoseListsPageOnPullAndSplitOnGoingFromEnded() throws Exception {
        int userid = loginNewMember();
        for (int i = 0; i < 5; i++) {
            order(userid, false);
        }
        server.markPaid(order(userid, false).getString("orderid"));

        OrderCenterActivity center = open(OrderCenterActivity.class, null);
        ListView kinds = center.findViewById(R.id.lv_ordercenter);
        waitUntil(() -> kinds.getChildCount() == 4);
        int[] types = { 3, 4, 1, 2 };
        String[] titles = { "团购订单", "门票订单", "度假订单", "签证订单" };
        Intent gbuy = null;
        for (int i = 0; i < 4; i++) {
            kinds.performItemClick(kinds.getChildAt(i), i, i);
            Intent intent = shadowOf(center).getNextStartedActivity();
            assertEquals(types[i], intent.getIntExtra("ORDER_TYPE", 0));
            OrderListActivity list = open(OrderListActivity.class, intent);
            assertEquals(titles[i], text(list, R.id.tv_header4_title));
            if (types[i] == 1 || types[i] == 2) {
                View none = list.findViewById(R.id.rl_orderlist_no);
                waitUntil(() -> none.getVisibility() == View.VISIBLE);
            }
            gbuy = i == 0 ? intent : gbuy;
        }

        OrderListActivity list = open(OrderListActivity.class, gbuy);
        PullToRefreshListView onGoing = list.findViewById(R.id.lv_order_onlist);
        waitUntil(() -> onGoing.getVisibility() == View.VISIBLE && rows(onGoing) == 4);
        ListView inner = onGoing.getRefreshableView();
        waitUntil(() -> inner.getChildCount() > 1);
        assertEquals("待付款", text(inner.getChildAt(1), R.id.tv_orderitem_label));
        assertEquals("千岛湖2日游团购", text(inner.getChildAt(1), R.id.tv_orderitem_name));
        inner.setSelection(inner.getCount() - 1);
        waitUntil(() -> inner.getLastVisiblePosition() == inner.getCount() - 1);
        pullUp(onGoing);
        try { waitUntil(() -> rows(onGoing) == 5); } catch (AssertionError e) { throw new AssertionError("DBG state=" + onGoing.getState() + " last=" + inner.getLastVisiblePosition() + " count=" + inner.getCount() + " h=" + onGoing.getHeight() + " ih=" + inner.getHeight() + " child bottom=" + inner.getChildAt(inner.getChildCount()-1).getBottom() + " mode=" + onGoing.getCurrentMode()); }

        list.findViewById(R.id.btn_uc_end).performClick();
        PullToRefreshListView ended = list.findViewById(R.id.lv_order_endlist);
        waitUntil(() -> ended.getVisibility() == View.VISIBLE && rows(ended) == 1);
        assertEquals(View.GONE, onGoing.getVisibility());
        waitUntil(() -> ended.getRefreshableView().getChildCount() > 1);
        assertEquals("去点评", text(ended.getRefreshableView().getChildAt(1), R.id.tv_orderitem_label));
        list.findViewById(R.id.btn_uc_on).performClick();
        assertEquals(View.VISIBLE, onGoing.getVisibility());
    }

    private static Activity openRow(OrderListActivity list, int listId, Class<? extends Activity> detail) {
        PullToRefreshListView rows = list.findViewById(listId);
        waitUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getRefreshableView().getChildCount() > 1);
        ListView inner = rows.getRefreshableView();
        inner.performItemClick(inner.getChildAt(1), 1, 0);
        Activity opened = openNext(list, detail);
        View button = opened.findViewById(R.id.btn_order_detail_gopay);
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        return opened;
    }

    @Test
    public void aRowOpensItsOrderDetailWhichOffersPayOrCommentByStatus() throws Exception {
        int userid = loginNewMember();
        String ticketOrder = order(userid, true).getString("orderid");
        String unpaid = order(userid, false).getString("orderid");

        OrderListActivity gbuy = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", 3));
        Activity detail = openRow(gbuy, R.id.lv_order_onlist, OrderDetailActivity.class);
        assertEquals(unpaid, text(detail, R.id.tv_order_detail_ordernum));
        assertEquals("待付款", text(detail, R.id.tv_order_detail_orderstatus));
        assertEquals("王五", text(detail, R.id.tv_order_detail_name));
        assertEquals("去支付", text(detail, R.id.btn_order_detail_gopay));
        detail.findViewById(R.id.btn_order_detail_gopay).performClick();
        openNext(detail, OrderSubmitActivity.class);
        assertEquals(1, CustomApplication.getInstance().getOrderReturnMap().get("order_pay"));

        server.markPaid(unpaid);
        OrderListActivity paid = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", 3));
        paid.findViewById(R.id.btn_uc_end).performClick();
        detail = openRow(paid, R.id.lv_order_endlist, OrderDetailActivity.class);
        assertEquals("去点评", text(detail, R.id.btn_order_detail_gopay));
        detail.findViewById(R.id.btn_order_detail_gopay).performClick();
        openNext(detail, MyCommentActivity.class);

        OrderListActivity tickets = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", 4));
        detail = openRow(tickets, R.id.lv_order_onlist, GTicketOrderDetailActivity.class);
        assertEquals(ticketOrder, text(detail, R.id.tv_gticket_order_detail_ordernum));
        assertEquals("成人票", text(detail, R.id.tv_gticket_order_detail_tickettype));
        assertEquals("去支付", text(detail, R.id.btn_order_detail_gopay));
        assertEquals(4001, CustomApplication.getInstance().getGoodsId());
    }

    @Test
    public void aCommentReachesTheServerAndShowsInTheGoodsCommentsOnceOnly() throws Exception {
        int userid = loginNewMember();
        JSONObject item = order(userid, false);
        server.markPaid(item.getString("orderid"));
        placed(item, 3, 3001);

        MyCommentActivity comment = open(MyCommentActivity.class, null);
        assertEquals("千岛湖2日游团购", text(comment, R.id.tv_mycomment_name));
        ((RatingBar) comment.findViewById(R.id.rb_mycomment_total)).setRating(4);
        assertEquals("4.0分", text(comment, R.id.tv_mycomment_score));
        comment.findViewById(R.id.btn_header3_right).performClick();
        assertEquals("亲~ 请填写评论内容", toast());
        String words = "湖景很美，酒店干净。" + userid;
        type(comment, R.id.et_mycomment_content, words);
        comment.findViewById(R.id.btn_header3_right).performClick();
        waitUntil(comment::isFinishing);
        assertEquals("评论成功", toast());

        UserCommentActivity comments = open(UserCommentActivity.class, null);
        ListView list = comments.findViewById(R.id.lv_usercomment_list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        boolean found = false;
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            found |= text(row, R.id.tv_usercommentitem_content).equals(words) && text(row, R.id.tv_usercommentitem_score).contains("4");
        }
        assertTrue(found);

        // one paid order, one comment: the server refuses a second
        MyCommentActivity again = open(MyCommentActivity.class, null);
        type(again, R.id.et_mycomment_content, "再评一次");
        again.findViewById(R.id.btn_header3_right).performClick();
        waitUntil(() -> "提交失败，请重试~".equals(toast()));
        assertTrue(!again.isFinishing());
    }
}
