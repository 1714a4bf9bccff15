/*
 * End-to-end booking tests that drive the fill screens, the traveller screen, the order submit and
 * pay-success screens, the order centre and lists, order details and comments against the
 * ApiServer. Most tests first set the goods id, category id and login state in the application
 * singleton, because the screens read them when they open. Orders are placed either through the UI
 * (placeOrder) or straight through the API (order), and placed copies the reply into the state
 * OrderSubmitActivity reads. Tests that count orders use a freshly registered member, and
 * server.answerNext queues one canned reply to simulate a refusal or a failure.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meldalix.vvtrip.activity.AddEditPlayerActivity;
import com.meldalix.vvtrip.activity.AddEditVisaPeopleActivity;
import com.meldalix.vvtrip.activity.CalendarActivity;
import com.meldalix.vvtrip.activity.FillPeopleActivity;
import com.meldalix.vvtrip.activity.GBuyFillDetailActivity;
import com.meldalix.vvtrip.activity.GTicketFillDetailActivity;
import com.meldalix.vvtrip.activity.GTicketOrderDetailActivity;
import com.meldalix.vvtrip.activity.HolidayFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayVisaFillDetailActivity;
import com.meldalix.vvtrip.activity.MyCommentActivity;
import com.meldalix.vvtrip.activity.OrderCenterActivity;
import com.meldalix.vvtrip.activity.OrderDetailActivity;
import com.meldalix.vvtrip.activity.OrderListActivity;
import com.meldalix.vvtrip.activity.OrderPaySuccessActivity;
import com.meldalix.vvtrip.activity.OrderSubmitActivity;
import com.meldalix.vvtrip.activity.UserCommentActivity;
import com.meldalix.vvtrip.custom.CommonTools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking and orders: fill screens, travellers, placing and paying, the order centre and details, comments. */
public class BookingTest extends AppTestBase {

    /**
     * Two decimals, as the screens print totals: 399 formats as 399.00.
     */
    private static final DecimalFormat DF = new DecimalFormat("0.00");
    /**
     * An 18-digit number that the traveller screens accept as an identity card number.
     */
    private static final String ID_CARD = "110101199001011234";
    /** Logs in an account of the test's own, so that other tests' orders don't mix in. */
    /** A view of an activity or of a row. */
    private static View view(Object in, int id) {
        // Takes either an activity or a row view, so the same helpers work on whole screens and on
        // list rows; any other object fails the cast.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static void click(Object in, int id) {
        // performClick runs the listener on the test thread; network work that the listener starts
        // still needs waitUntil.
        view(in, id).performClick();
    }

    private static String toast() {
        // Only the most recent toast is read, so an earlier one is lost if another follows before
        // the check.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void holidayDateTicketsInsuranceCouponAndPointsMakeTheTotalAndNextOpensTravellers() throws Exception {
        login();
        // The holiday fill screen reads the goods id and category id when it opens, so both are
        // set before open.
        app().setGoodsId(1001);
        app().setCategoryId(34);
        HolidayFillDetailActivity fill = open(HolidayFillDetailActivity.class, null);
        ListView tickets = fill.findViewById(R.id.wchlv_holiday_filldetail_ticket);
        ListView insurance = fill.findViewById(R.id.wchlv_holiday_filldetail_additionalpro);
        // Waits for two ticket rows and at least one insurance row, which come from server
        // replies.
        waitUntil(() -> tickets.getChildCount() == 2 && insurance.getChildCount() > 0);
        // Kept to prove that picking a day in the calendar changes the label.
        String firstDay = text(fill, R.id.tv_holiday_filldetail_playtime);

        click(fill, R.id.tv_holiday_filldetail_playtime);
        tapDayAfterNext(fill);
        assertNotEquals(firstDay, text(fill, R.id.tv_holiday_filldetail_playtime));
        // The label must match the play date the calendar stored in the application, formatted by
        // CommonTools.
        assertEquals(CommonTools.getPlayTimeText(app().getPlaytimeDate()), text(fill, R.id.tv_holiday_filldetail_playtime));
        // Prices depend on the day, so the expected price comes from the ticket list the app
        // reloaded for the new date.
        String dayPrice = "￥" + app().getTicketList().get(0).get("price");
        waitUntil(() -> tickets.getChildCount() == 2 && text(tickets.getChildAt(0), R.id.tv_filldetail_product_price).equals(dayPrice));

        // two adults, a child, one insurance
        click(tickets.getChildAt(0), R.id.btn_filldetail_product_plus);
        // The adult_num assert below shows that row 0 starts at one adult, so one plus makes two;
        // the plus on row 1 adds one child.
        click(tickets.getChildAt(1), R.id.btn_filldetail_product_plus);
        // The insurance rows are looked up again after the ticket counts change instead of being
        // reused.
        waitUntil(() -> insurance.getChildCount() > 0);
        click(insurance.getChildAt(0), R.id.btn_filldetail_product_plus);
        // The expected total is built from the prices the rows show: adult 100, child 50 and
        // insurance 10 give 2*100+50+10 = 260.
        double total = 2 * price(tickets.getChildAt(0)) + price(tickets.getChildAt(1)) + price(insurance.getChildAt(0));
        assertEquals("￥" + DF.format(total), text(fill, R.id.tv_filldetail_billing_initialtotal));

        // a coupon, then 803 points (¥8.03)
        click(fill, R.id.tv_filldetail_coupon);
        ListView coupons = fill.findViewById(R.id.wchlv_filldetail_coupon);
        waitUntil(() -> coupons.getChildCount() > 0);
        // The coupon amount carries a one-character currency sign, which substring(1) drops before
        // parsing.
        double coupon = Double.parseDouble(text(coupons.getChildAt(0), R.id.tv_filldetail_couponmoney).substring(1));
        // Selecting the row must show its check icon.
        coupons.performItemClick(coupons.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, view(coupons.getChildAt(0), R.id.iv_filldetail_couponicon).getVisibility());
        // Points count as hundredths of the money: 803 points take 8.03 off. For example, a total
        // of 260 with a 20 coupon gives 260-20-8.03 = 231.97.
        type(fill, R.id.et_filldetail_deductpoint, "803");
        assertEquals("订单金额：￥" + DF.format(total - coupon - 8.03), text(fill, R.id.tv_filldetail_ordertotal));

        type(fill, R.id.et_filldetail_contactname, "王五");
        type(fill, R.id.et_filldetail_contactphone, "13900001111");
        // Next stores the order in the application's order map and starts the traveller screen.
        click(fill, R.id.btn_filldetail_nextstep_or_submit);
        follow(fill, FillPeopleActivity.class);
        Map<String, Object> order = app().getOrderMap();
        assertEquals(2, order.get("adult_num"));
        assertEquals(1, order.get("child_num"));
        assertEquals(803, order.get("point"));
        // Only a count of one after a colon is checked in insure_num.
        assertTrue(order.get("insure_num").toString().contains(":1"));
        // The tolerance absorbs rounding in the double subtractions.
        assertEquals(total - coupon - 8.03, (Double) order.get("order_total"), 0.001);
    }

    private static double price(View row) {
        // Row prices read as a currency sign and a number; the sign is dropped before parsing.
        return Double.parseDouble(text(row, R.id.tv_filldetail_product_price).substring(1));
    }

    /** Opens the calendar and taps the day in three days' time in its Monday-first 6x7 grid once its prices are in. */
    private static void tapDayAfterNext(Activity fill) throws Exception {
        // The calendar is reached from the play-time label the test tapped.
        CalendarActivity calendar = follow(fill, CalendarActivity.class);
        View days = calendar.findViewById(R.id.calendar);
        // The view is drawn once into a 1200x1200 bitmap, so its grid has been rendered before any
        // touch arrives.
        days.draw(new Canvas(Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888)));
        // The alert dialog closing means the calendar's day prices have arrived.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar first = Calendar.getInstance(), day = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Steps back to the Monday on or before the 1st. DAY_OF_WEEK runs from 1 for Sunday to 7
        // for Saturday, so (dow+5)%7 is 0 for Monday and 6 for Sunday. For example, a month that
        // starts on a Wednesday (4) steps back 2 days.
        first.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // The grid holds 42 cells. Today plus three lands at most at index 6+30+3 = 39, so the day
        // is always on it.
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Both dates are re-parsed at midnight so that the difference is whole days, and rounding
        // absorbs a daylight-saving hour. For example, a first day on the 29th of a 30-day month
        // and a target on the 4th give index 5.
        int index = (int) Math.round((format.parse(format.format(day.getTime())).getTime()
                - format.parse(format.format(first.getTime())).getTime()) / 86400000.0);
        // Integer division happens before the conversion to float, after 100 px are taken off the
        // width. For example, 480 px gives (480-100)/7 = 54.
        float cell = (calendar.getResources().getDisplayMetrics().widthPixels - 20 - 80) / 7;
        // The column is index%7 and the row is index/7, with 10 px gaps and a 10 px left offset; y
        // starts half a cell lower. Index 5 with a 54 px cell gives x = 64*5+10+27 = 357 and y =
        // 27+0+27 = 54.
        float x = (cell + 10) * (index % 7) + 10 + cell / 2, y = cell / 2 + (cell + 10) * (index / 7) + cell / 2;
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A tap on a priced day stores that day and closes the calendar.
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void groupBuyTicketAndVisaFillScreensCheckTheAgreementAndPlaceTheirKindOfOrder() throws Exception {
        // A new member per run keeps the order details free of other tests' data, and nanoTime
        // makes the name unique.
        int userid = loginNewMember("booker" + System.nanoTime());
        app().setGoodsId(3001);
        GBuyFillDetailActivity gbuy = open(GBuyFillDetailActivity.class, null);
        // The goods price appearing is the sign that the goods detail reply has arrived.
        waitUntil(() -> text(gbuy, R.id.tv_filldetail_product_price).equals("￥399"));
        stepTo2AndBack(gbuy, R.id.btn_filldetail_product_plus, R.id.btn_filldetail_product_minus, 399);
        agreementGatesTheButton(gbuy);
        // placeOrder returns the order id, and the server's detail for that order must name the
        // goods. Group buy is order type 3.
        assertEquals("千岛湖2日游团购", detail(userid, placeOrder(gbuy, 3, 399)).getString("goods_name"));

        app().setGoodsId(4001);
        // The ticket screen takes the ticket type name, price and type id from its intent.
        GTicketFillDetailActivity ticket = open(GTicketFillDetailActivity.class,
                new Intent().putExtra("GTICKET_TYPE", "儿童票").putExtra("GTICKET_PRICE", 25).putExtra("GTICKET_TYPEID", 2));
        // The pay type label filling in marks the screen's loading as done.
        waitUntil(() -> text(ticket, R.id.tv_gticket_filldetail_paytype).equals("在线支付"));
        assertEquals("儿童票", text(ticket, R.id.tv_gticket_filldetail_tickettype));
        // Commenting is refused with a toast until the order has been paid.
        click(ticket, R.id.tv_gticket_filldetail_comment);
        assertEquals("订单支付成功才可以点评哦", toast());
        stepTo2AndBack(ticket, R.id.btn_gticket_filldetail_ticketplus, R.id.btn_gticket_filldetail_ticketminus, 25);
        // Ticket orders are type 4, and the server names them by goods plus ticket type.
        assertEquals("故宫博物院门票 儿童票", detail(userid, placeOrder(ticket, 4, 25)).getString("goods_name"));

        app().setGoodsId(2001);
        HolidayVisaFillDetailActivity visa = open(HolidayVisaFillDetailActivity.class, null);
        // A quantity of one at 399 gives this total once the visa goods are in.
        waitUntil(() -> text(visa, R.id.tv_filldetail_ordertotal).equals("订单金额：￥399.00"));
        stepTo2AndBack(visa, R.id.btn_visa_filldetail_plus, R.id.btn_visa_filldetail_minus, 399);
        agreementGatesTheButton(visa);
        click(visa, R.id.btn_filldetail_nextstep_or_submit);
        // Without a delivery address, submit is refused with a toast.
        assertEquals("送签地址不能为空", toast());
        type(visa, R.id.et_visa_filldetail_address, "上海市人民广场1号");
        // The typed address must reach the server's order detail.
        assertEquals("上海市人民广场1号", detail(userid, placeOrder(visa, 2, 399)).getString("arrdess"));
    }

    @Test
    public void aLargerCouponThatTheTotalCoversReplacesTheChosenOneOnEachFillScreen() throws Exception {
        login();
        app().setGoodsId(3001);
        // Each pair of coupons stays under its screen's total, for example 300 and 350 against the
        // group buy's 399.
        swapsToTheLargerCoupon(GBuyFillDetailActivity.class, null, 300, 350);
        app().setGoodsId(4001);
        swapsToTheLargerCoupon(GTicketFillDetailActivity.class,
                new Intent().putExtra("GTICKET_TYPE", "儿童票").putExtra("GTICKET_PRICE", 25).putExtra("GTICKET_TYPEID", 2), 15, 20);
        app().setGoodsId(1001);
        app().setCategoryId(34);
        swapsToTheLargerCoupon(HolidayFillDetailActivity.class, null, 2000, 2500);
        app().setGoodsId(2001);
        swapsToTheLargerCoupon(HolidayVisaFillDetailActivity.class, null, 300, 350);
    }

    /** The member holds two coupons: the smaller is chosen, then the larger, which the total covers, takes its place. */
    private static void swapsToTheLargerCoupon(Class<? extends Activity> screen, Intent intent, int smaller, int larger) {
        // answerNext answers only the next coupon_get_coupon call, so the screen opened next
        // receives exactly these two coupons.
        server.answerNext("coupon_get_coupon", 200, "{\"status\":\"success\",\"total_results\":2,\"items\":["
                + coupon(1, smaller) + "," + coupon(2, larger) + "]}");
        Activity fill = open(screen, intent);
        click(fill, R.id.tv_filldetail_coupon);
        ListView coupons = fill.findViewById(R.id.wchlv_filldetail_coupon);
        // The order total leaves 0.00 once the goods price is in, so the base total read next is
        // final.
        waitUntil(() -> coupons.getChildCount() == 2 && !text(fill, R.id.tv_filldetail_ordertotal).equals("订单金额：￥0.00"));
        double total = Double.parseDouble(text(fill, R.id.tv_filldetail_billing_initialtotal).substring(1));
        // Choosing the second coupon after the first replaces it: only one stays checked, and the
        // larger applies because the total covers it.
        coupons.performItemClick(coupons.getChildAt(0), 0, 0);
        coupons.performItemClick(coupons.getChildAt(1), 1, 0);
        assertEquals(View.INVISIBLE, view(coupons.getChildAt(0), R.id.iv_filldetail_couponicon).getVisibility());
        assertEquals(View.VISIBLE, view(coupons.getChildAt(1), R.id.iv_filldetail_couponicon).getVisibility());
        // For 399 with coupons of 300 and 350, this reads 49.00.
        assertEquals("订单金额：￥" + DF.format(total - larger), text(fill, R.id.tv_filldetail_ordertotal));
    }

    private static String coupon(int id, int money) {
        // coupon(2, 350) gives coupon_id 2, code and sn C2, and money 350.
        return "{\"coupon_id\":" + id + ",\"code\":\"C" + id + "\",\"coupon_sn\":\"C" + id + "\",\"coupon_name\":\"券" + id + "\",\"money\":" + money + "}";
    }

    @Test
    public void aFillScreenOpenedOfflineKeepsItsNoticeWhenTheNetworkReturnsAndItStartsAgain() throws Exception {
        login();
        app().setGoodsId(1001);
        for (Class<? extends Activity> screen : Arrays.asList(GBuyFillDetailActivity.class, GTicketFillDetailActivity.class,
                HolidayFillDetailActivity.class, HolidayVisaFillDetailActivity.class)) {
            // The network goes off before each screen is built, so its first requests meet no
            // network.
            network(false);
            // startAgainOnline turns the network back on, restarts the screen and checks that its
            // offline view stays.
            startAgainOnline(Robolectric.buildActivity(screen).setup());
        }
    }

    private static JSONObject detail(int userid, String orderid) throws Exception {
        // Asks the server as another client would, outside the screen under test.
        return api("order_get_order_detail", "userid", userid, "order_id", orderid).getJSONObject("items");
    }

    private static void stepTo2AndBack(Activity fill, int plus, int minus, int price) {
        // Minus starts disabled at a quantity of one, so the count cannot drop below one.
        assertFalse(fill.findViewById(minus).isEnabled());
        click(fill, plus);
        // At a price of 399, two items read 798.00.
        assertEquals("订单金额：￥" + DF.format(2 * price), text(fill, R.id.tv_filldetail_ordertotal));
        click(fill, minus);
        assertEquals("订单金额：￥" + DF.format(price), text(fill, R.id.tv_filldetail_ordertotal));
        // Back at one, minus is disabled again.
        assertFalse(fill.findViewById(minus).isEnabled());
    }

    private static void agreementGatesTheButton(Activity fill) {
        View next = fill.findViewById(R.id.btn_filldetail_nextstep_or_submit);
        // The agreement box starts ticked, so next starts enabled; unticking disables it and
        // ticking again re-enables it.
        assertTrue(next.isEnabled());
        click(fill, R.id.ckb_filldetail_protocol);
        assertFalse(next.isEnabled());
        click(fill, R.id.ckb_filldetail_protocol);
        assertTrue(next.isEnabled());
    }

    /** Contact, next, a traveller typed into the slot, submit: OrderSubmitActivity opens with the server's price. */
    private static String placeOrder(Activity fill, int orderType, int price) {
        type(fill, R.id.et_filldetail_contactname, "王五");
        type(fill, R.id.et_filldetail_contactphone, "13900001111");
        click(fill, R.id.btn_filldetail_nextstep_or_submit);
        FillPeopleActivity people = follow(fill, FillPeopleActivity.class);
        // The fill screen records its kind in the order map; the calls in this class pass 3 for
        // group buy, 4 for tickets and 2 for visas.
        assertEquals(orderType, app().getOrderMap().get("order_type"));
        ListView slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        // A quantity of one gives a single traveller slot.
        waitUntil(() -> slots.getChildCount() == 1);
        typeInSlot(slots.getChildAt(0), "赵六", ID_CARD);
        click(people, R.id.btn_filldetail_nextstep_or_submit);
        // The screen finishes once the server has accepted the order and OrderSubmitActivity has
        // been started.
        waitUntil(people::isFinishing);
        assertEquals(OrderSubmitActivity.class.getName(), shadowOf(people).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> placed = app().getOrderReturnMap();
        // Compared as text, so the reply's amount must print without decimals, for example 399, to
        // match.
        assertEquals(String.valueOf(price), placed.get("actual_money").toString());
        // A freshly placed order has status 0.
        assertEquals(0, placed.get("status"));
        return placed.get("orderid").toString();
    }

    /** Types as a user does: a field keeps its text when the focus leaves it. */
    private static void typeInSlot(View slot, String name, String number) {
        EditText nameField = slot.findViewById(R.id.et_fillpeople_needfillpeople_name);
        EditText numberField = slot.findViewById(R.id.et_fillpeople_needfillpeople_cardnumber);
        // Focus enters each field before its text is set and leaves the name field afterwards,
        // because a field's text is kept when it loses focus.
        nameField.requestFocus();
        nameField.setText(name);
        numberField.requestFocus();
        numberField.setText(number);
    }

    /** The phone's contacts: 李四, number 13912345678. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The phone-number table gets row id 1 and the contact table id 7. contact_id is 7 in
            // both, the id the test returns from the picker.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "contact_id", "data1" });
            cursor.addRow(new Object[] { phones ? 1 : 7, "李四", 7, "13912345678" });
            return cursor;
        }

        /**
         * Only query answers anything; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The travellers screen for one person, as a fill screen leaves the order, of a member who keeps the given travellers. */
    private static FillPeopleActivity travellers(int orderType, JSONObject... saved) throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        if (saved.length > 0) {
            // Saved travellers come only from a placed order, because the server keeps an order's
            // travellers as the member's own.
            order(userid, 3001, LocalDate.now(), saved);
        }
        // A mutable map, because the screen writes into it; fillpeople_num 1 gives one slot.
        app().setOrderMap(new HashMap<>(Map.of("order_type", orderType, "fillpeople_num", 1, "fillpeople_adult_num", 1, "order_total", 100.0)));
        return open(FillPeopleActivity.class, null);
    }

    @Test
    public void aTravellerIsAddedFromContactsCheckedIntoTheSlotEditedAndRemoved() throws Exception {
        // Registers Contacts under the contacts authority, so the URI returned by the picker
        // resolves to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        FillPeopleActivity people = travellers(1);
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed), slots = people.findViewById(R.id.wchlv_fillpeople_needfill);

        click(people, R.id.tv_fillpeople_add);
        AddEditPlayerActivity add = follow(people, AddEditPlayerActivity.class);
        click(add, R.id.btn_addedit_player_contact);
        // The picker activity never runs; its result is fed back directly with contact 7's URI.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("李四", text(add, R.id.et_addedit_player_name));
        assertEquals("13912345678", text(add, R.id.et_addedit_player_phone));
        type(add, R.id.et_addedit_player_cardnumber, ID_CARD);
        // The header's right button saves the traveller.
        click(add, R.id.btn_header3_right);
        assertTrue(add.isFinishing());
        waitUntil(() -> saved.getChildCount() == 1);
        assertEquals("李四", text(saved.getChildAt(0), R.id.tv_fillpeople_existedpeople_name));

        // Ticking a saved traveller copies him into the empty slot.
        click(saved.getChildAt(0), R.id.ckb_fillpeople_existedpeople);
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).equals("李四"));

        // saved unchanged, the person stays; renamed, the slot follows
        edit(people, saved, null);
        // Saving without a change keeps a single entry instead of adding a copy.
        assertEquals(1, FillPeopleActivity.peopleExistedList.size());
        edit(people, saved, "李小四");
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).equals("李小四"));
        // The slot keeps the card number while the name follows the edit.
        assertEquals(ID_CARD, text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_cardnumber));

        click(saved.getChildAt(0), R.id.iv_fillpeople_existedpeople_edit);
        // Deleting removes the saved traveller and clears the slot he filled.
        click(follow(people, AddEditPlayerActivity.class), R.id.btn_addedit_player_delete);
        waitUntil(() -> saved.getChildCount() == 0 && text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).isEmpty());
    }

    private static void edit(FillPeopleActivity people, ListView saved, String newName) {
        click(saved.getChildAt(0), R.id.iv_fillpeople_existedpeople_edit);
        AddEditPlayerActivity edit = follow(people, AddEditPlayerActivity.class);
        // This title shows that the screen opened for editing.
        assertEquals("编辑游玩人", text(edit, R.id.tv_header3_title));
        if (newName != null) {
            type(edit, R.id.et_addedit_player_name, newName);
        }
        click(edit, R.id.btn_header3_right);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theMembersSavedTravellersLoadWithPhoneAndCardType() throws Exception {
        FillPeopleActivity people = travellers(1, traveller("张三", "13800138000", "身份证", ID_CARD), traveller("李四", "", "护照", "E12345678"));
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed);
        waitUntil(() -> saved.getChildCount() == 2);
        assertEquals("李四", text(saved.getChildAt(1), R.id.tv_fillpeople_existedpeople_name));
        // Each saved traveller is a map. The passport card type sits at spinner position 1, and an
        // unticked traveller holds slot position 0.
        assertEquals(Map.of("name", "李四", "phone", "", "cardtype_position", 1, "cardnumber", "E12345678", "isChecked", false,
                "relative_peopleneedfill_position", 0), FillPeopleActivity.peopleExistedList.get(1));
        assertEquals("13800138000", FillPeopleActivity.peopleExistedList.get(0).get("phone"));
    }

    @Test
    public void twoTickedSavedTravellersFillTwoSlotsStayTickedAndGoWithTheOrder() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        // The member keeps two saved travellers from this order.
        order(userid, 3001, LocalDate.now(), traveller("张三", "13800138000", "身份证", ID_CARD), traveller("李四", "", "护照", "E12345678"));
        app().setGoodsId(3001);
        GBuyFillDetailActivity gbuy = open(GBuyFillDetailActivity.class, null);
        waitUntil(() -> text(gbuy, R.id.tv_filldetail_product_price).equals("￥399"));
        // Plus to two, so the traveller screen shows two slots.
        click(gbuy, R.id.btn_filldetail_product_plus);
        type(gbuy, R.id.et_filldetail_contactname, "王五");
        type(gbuy, R.id.et_filldetail_contactphone, "13900001111");
        click(gbuy, R.id.btn_filldetail_nextstep_or_submit);
        FillPeopleActivity people = follow(gbuy, FillPeopleActivity.class);
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed), slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> saved.getChildCount() == 2 && slots.getChildCount() == 2);

        click(saved.getChildAt(0), R.id.ckb_fillpeople_existedpeople);
        click(saved.getChildAt(1), R.id.ckb_fillpeople_existedpeople);
        // Ticking in order fills the slots in order.
        waitUntil(() -> text(slots.getChildAt(1), R.id.et_fillpeople_needfillpeople_name).equals("李四"));
        assertEquals("张三", text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name));
        for (Map<String, Object> person : FillPeopleActivity.peopleExistedList) {
            assertEquals(true, person.get("isChecked"));
        }

        click(people, R.id.btn_filldetail_nextstep_or_submit);
        waitUntil(people::isFinishing);
        String sent = app().getOrderMap().get("playpeoples").toString();
        // The travellers go with the order as JSON; the message argument prints them if the check
        // fails.
        assertTrue(sent, sent.contains("\"recnum\":\"" + ID_CARD) && sent.contains("\"rectype\":\"护照\",\"recnum\":\"E12345678"));
    }

    @Test
    public void aVisaApplicantHasNoPhoneAndIsEditedAllTheSame() throws Exception {
        FillPeopleActivity people = travellers(2);
        // Order type 2 changes the title, and adding opens the visa form.
        assertEquals("签证人信息", text(people, R.id.tv_header4_title));
        click(people, R.id.tv_fillpeople_add);
        AddEditVisaPeopleActivity add = follow(people, AddEditVisaPeopleActivity.class);
        type(add, R.id.et_addedit_visapeople_name, "孙七");
        ((Spinner) add.findViewById(R.id.sp_addedit_visapeople_cardtype)).setSelection(1);
        type(add, R.id.et_addedit_visapeople_cardnumber, "E12345678");
        click(add, R.id.btn_header3_right);
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed);
        waitUntil(() -> saved.getChildCount() == 1);

        click(saved.getChildAt(0), R.id.iv_fillpeople_existedpeople_edit);
        AddEditVisaPeopleActivity edit = follow(people, AddEditVisaPeopleActivity.class);
        assertEquals("E12345678", text(edit, R.id.et_addedit_visapeople_cardnumber));
        // The card type position survives the save and reopen.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.sp_addedit_visapeople_cardtype)).getSelectedItemPosition());
        click(edit, R.id.btn_header3_right);
        assertEquals(1, FillPeopleActivity.peopleExistedList.size());
        // Visa applicants carry no phone key at all.
        assertFalse(FillPeopleActivity.peopleExistedList.get(0).containsKey("phone"));
    }

    @Test
    public void anEmptyNameOrAWrongIdPassportOrPhoneIsRefusedWithTheCodesMessage() throws Exception {
        FillPeopleActivity people = travellers(1);
        click(people, R.id.btn_filldetail_nextstep_or_submit);
        // Submitting with an empty slot is refused, naming the first missing item.
        assertEquals("请填写第1个游玩人的姓名", toast());
        ListView slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> slots.getChildCount() == 1);
        typeInSlot(slots.getChildAt(0), "赵六", "12345");
        click(people, R.id.btn_filldetail_nextstep_or_submit);
        // A 5-digit number fails the identity card format check, and no screen opens.
        assertEquals("第1个游玩人的身份证号码格式不正确", toast());
        assertNull(shadowOf(people).getNextStartedActivity());

        click(people, R.id.tv_fillpeople_add);
        AddEditPlayerActivity add = follow(people, AddEditPlayerActivity.class);
        // Each step holds the card type position, name, phone, card number and expected toast: an
        // empty name fails first, then a 5-digit phone, then a 14-digit identity number, then a
        // 3-character passport.
        String[][] steps = { { "0", "", "", "", "请填写游玩人姓名" }, { "0", "周八", "12345", "", "游玩人手机号格式不正确" },
                { "0", "周八", "13700001111", "11010119900101", "身份证号码格式不正确" }, { "1", "周八", "13700001111", "123", "护照号码格式不正确" } };
        for (String[] step : steps) {
            ((Spinner) add.findViewById(R.id.sp_addedit_player_cardtype)).setSelection(Integer.parseInt(step[0]));
            type(add, R.id.et_addedit_player_name, step[1]);
            type(add, R.id.et_addedit_player_phone, step[2]);
            type(add, R.id.et_addedit_player_cardnumber, step[3]);
            click(add, R.id.btn_header3_right);
            assertEquals(step[4], toast());
        }
        // The form stays open and nothing is saved.
        assertFalse(add.isFinishing());
        assertTrue(FillPeopleActivity.peopleExistedList.isEmpty());
    }

    /** Taps submit and returns the travellers it put in the order, once the stand-in has refused it (it names no goods). */
    private static String sent(FillPeopleActivity people) {
        // Adds the date and contact so that the call is sent; the order map is changed in place.
        app().getOrderMap().putAll(Map.of("date_time", LocalDate.now().toString(), "uname", "王五", "utel", "13900001111"));
        click(people, R.id.btn_filldetail_nextstep_or_submit);
        // The alert dialog closing marks the refused reply as handled.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return app().getOrderMap().get("playpeoples").toString();
    }

    @Test
    public void aTravellerPutOverAFilledSlotSendsHisOwnPhoneAndUntickedLeavesNoneForTheNextOne() throws Exception {
        FillPeopleActivity people = travellers(1, traveller("张三", "13800138000", "身份证", ID_CARD), traveller("李四", "13700001111", "护照", "E12345678"));
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed), slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> saved.getChildCount() == 2);
        click(saved.getChildAt(0), R.id.ckb_fillpeople_existedpeople);
        click(saved.getChildAt(1), R.id.ckb_fillpeople_existedpeople);
        // Ticking a second traveller with only one slot opens a popup, and its item 0 picks the
        // filled slot.
        ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popupwindow);
        choices.performItemClick(null, 0, 0);
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).equals("李四"));
        String sent = sent(people);
        // The new traveller's own phone goes with the order.
        assertTrue(sent, sent.contains("\"rectel\":\"13700001111\""));

        // Unticking clears the slot. The person typed in next has no phone, so no rectel key is
        // sent.
        click(saved.getChildAt(1), R.id.ckb_fillpeople_existedpeople);
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).isEmpty());
        typeInSlot(slots.getChildAt(0), "赵六", ID_CARD);
        sent = sent(people);
        assertFalse(sent, sent.contains("rectel"));
    }

    @Test
    public void aTickedTravellersEditedPhoneGoesWithTheOrderAndHisSlotKeepsNoneOnceHeIsMergedOrDeleted() throws Exception {
        order(loginNewMember("booker" + System.nanoTime()), 3001, LocalDate.now(), traveller("张三", "13800138000", "身份证", ID_CARD),
                traveller("李四", "13700001111", "护照", "E12345678"));
        // Two adults give two slots.
        app().setOrderMap(new HashMap<>(Map.of("order_type", 1, "fillpeople_num", 2, "fillpeople_adult_num", 2, "order_total", 200.0)));
        FillPeopleActivity people = open(FillPeopleActivity.class, null);
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed), slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> saved.getChildCount() == 2 && slots.getChildCount() == 2);
        click(saved.getChildAt(0), R.id.ckb_fillpeople_existedpeople);
        click(saved.getChildAt(1), R.id.ckb_fillpeople_existedpeople);
        waitUntil(() -> text(slots.getChildAt(1), R.id.et_fillpeople_needfillpeople_name).equals("李四"));

        click(saved.getChildAt(1), R.id.iv_fillpeople_existedpeople_edit);
        AddEditPlayerActivity edit = follow(people, AddEditPlayerActivity.class);
        type(edit, R.id.et_addedit_player_phone, "13600002222");
        click(edit, R.id.btn_header3_right);
        String sent = sent(people);
        // The edited phone of a ticked traveller is what the order sends.
        assertTrue(sent, sent.contains("\"rectel\":\"13600002222\""));

        // made the same as 张三, 李四 is merged into him and his slot blanked
        click(saved.getChildAt(1), R.id.iv_fillpeople_existedpeople_edit);
        edit = follow(people, AddEditPlayerActivity.class);
        ((Spinner) edit.findViewById(R.id.sp_addedit_player_cardtype)).setSelection(0);
        type(edit, R.id.et_addedit_player_name, "张三");
        type(edit, R.id.et_addedit_player_phone, "13800138000");
        type(edit, R.id.et_addedit_player_cardnumber, ID_CARD);
        click(edit, R.id.btn_header3_right);
        // Made equal to the first saved traveller, the edited one merges into him: two saved
        // become one, and the slot he held empties.
        waitUntil(() -> saved.getChildCount() == 1 && text(slots.getChildAt(1), R.id.et_fillpeople_needfillpeople_name).isEmpty());
        typeInSlot(slots.getChildAt(1), "赵六", ID_CARD);
        sent = sent(people);
        // The phone edited earlier no longer goes with the order.
        assertFalse(sent, sent.contains("13600002222"));

        click(saved.getChildAt(0), R.id.iv_fillpeople_existedpeople_edit);
        click(follow(people, AddEditPlayerActivity.class), R.id.btn_addedit_player_delete);
        // Deleting the last saved traveller empties his slot too.
        waitUntil(() -> saved.getChildCount() == 0 && text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).isEmpty());
        typeInSlot(slots.getChildAt(0), "钱七", ID_CARD);
        sent = sent(people);
        // The newly typed traveller has no phone, so none is sent.
        assertFalse(sent, sent.contains("rectel"));
    }

    private static JSONObject traveller(String name, String phone, String cardType, String number) throws Exception {
        // user_type 1, with name, phone, card type and number under the server's key names.
        return new JSONObject().put("user_type", 1).put("receivcename", name).put("rectel", phone).put("rectype", cardType).put("recnum", number);
    }

    /** A group-buy (3001) or adult ticket (4001) order of one person for today, placed as the app places it. */
    private static JSONObject order(int userid, boolean ticket) throws Exception {
        return order(userid, ticket ? 4001 : 3001, LocalDate.now(), traveller("赵六", "", "身份证", ID_CARD));
    }

    /** An order of the goods for the day, an adult a traveller; the server then keeps them as the member's saved travellers. */
    private static JSONObject order(int userid, int goodsId, LocalDate day, JSONObject... travellers) throws Exception {
        JSONArray people = new JSONArray(Arrays.asList(travellers));
        // Ticket goods 4001 use their own call. Quantity and adult count both equal the number of
        // travellers, and the reply's item is the placed order.
        return api(goodsId == 4001 ? "order_add_ticket_order" : "order_add_order", "goods_id", goodsId, "typeid", 1, "goods_num", travellers.length,
                "adult_num", travellers.length, "userid", userid, "date_time", day.toString(), "point", 0, "uname", "王五",
                "utel", "13900001111", "playpeoples", people).getJSONObject("item");
    }

    /** The app state FillPeopleActivity leaves for OrderSubmitActivity after placing an order. */
    private static void placed(JSONObject item, int orderType, int goodsId) throws Exception {
        Map<String, Object> returned = new HashMap<>();
        // Copies these six keys of the placed order into the order return map.
        for (String key : new String[] { "orderid", "goods_name", "earmoney", "order_pay", "actual_money", "status" }) {
            returned.put(key, item.get(key));
        }
        app().setOrderReturnMap(returned);
        // The order map is replaced and holds only the order type.
        app().setOrderMap(new HashMap<>(Map.of("order_type", orderType)));
        app().setGoodsId(goodsId);
    }

    @Test
    public void anOrderIsPaidOnlyWhenTheBillingServiceSaysSoThenThePaySuccessScreenShowsIt() throws Exception {
        JSONObject item = order(loginNewMember("booker" + System.nanoTime()), true);
        String orderid = item.getString("orderid");
        placed(item, 4, 4001);
        OrderSubmitActivity submit = open(OrderSubmitActivity.class, null);
        assertEquals("故宫博物院门票 成人票", text(submit, R.id.tv_order_submit_goodsname));
        assertEquals("待付款", text(submit, R.id.tv_order_submit_status));
        // The submit screen shows the amount without decimals.
        assertEquals("￥55", text(submit, R.id.tv_order_submit_actualmoney));

        // Pay asks the billing service, which has not yet marked the order paid, so the screen
        // stays.
        click(submit, R.id.btn_order_submit_pay);
        waitUntil(() -> "订单尚未支付成功，请完成支付".equals(toast()));
        assertNull(shadowOf(submit).getNextStartedActivity());

        // markPaid changes the order on the server, so the second tap succeeds.
        server.markPaid(orderid);
        click(submit, R.id.btn_order_submit_pay);
        waitUntil(submit::isFinishing);
        // peek leaves the intent in place for follow to take next.
        assertEquals(orderid, shadowOf(submit).peekNextStartedActivity().getStringExtra("ORDER_ID"));
        OrderPaySuccessActivity success = follow(submit, OrderPaySuccessActivity.class);
        waitUntil(() -> text(success, R.id.tv_order_paysuccess_ordernum).equals(orderid));
        assertEquals("故宫博物院门票 成人票", text(success, R.id.tv_order_paysuccess_ordercontent));
        assertEquals(View.VISIBLE, success.findViewById(R.id.rl_order_paysuccess_gticket).getVisibility());
        // The pay-success screen uses a different yen sign from the submit screen.
        assertEquals("¥55", text(success, R.id.tv_order_paysuccess_ordertotal));
    }

    @Test
    public void thePaySuccessShareOfAGroupBuyOrHolidayOrderOpensTheChooserWithItsNameAndPrice() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        // Pairs of goods id and order type: group buy 3001 as type 3 and holiday 1001 as type 1.
        for (int[] goodsAndType : new int[][] { { 3001, 3 }, { 1001, 1 } }) {
            JSONObject item = order(userid, goodsAndType[0], LocalDate.now().plusDays(1), traveller("赵六", "", "身份证", ID_CARD));
            server.markPaid(item.getString("orderid"));
            placed(item, goodsAndType[1], goodsAndType[0]);
            OrderPaySuccessActivity success = open(OrderPaySuccessActivity.class, new Intent().putExtra("ORDER_ID", item.getString("orderid")));
            waitUntil(() -> !text(success, R.id.tv_order_paysuccess_ordernum).isEmpty());
            click(success, R.id.imgbtn_order_paysuccess_share);
            waitUntil(() -> shadowOf(success).peekNextStartedActivity() != null);
            // The chooser intent wraps the share intent under EXTRA_INTENT.
            Intent send = shadowOf(success).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The share text starts with the goods name, a newline, the yen sign and the amount.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(item.getString("goods_name") + "\n¥" + item.get("actual_money")));
        }
    }

    @Test
    public void thePaySuccessShareOfGoodsWithoutImagesOpensTheChooserAllTheSame() throws Exception {
        JSONObject item = order(loginNewMember("booker" + System.nanoTime()), 3001, LocalDate.now().plusDays(1), traveller("赵六", "", "身份证", ID_CARD));
        placed(item, 3, 3001);
        OrderPaySuccessActivity success = open(OrderPaySuccessActivity.class, new Intent().putExtra("ORDER_ID", item.getString("orderid")));
        waitUntil(() -> !text(success, R.id.tv_order_paysuccess_ordernum).isEmpty());
        // Fetches the real goods detail, empties its images and queues it as the next reply, so
        // the share meets goods with no images.
        JSONObject goods = api("tuan_get_tuan_detail", "goods_id", 3001);
        goods.getJSONObject("items").put("attachment", new JSONArray());
        server.answerNext("tuan_get_tuan_detail", 200, goods.toString());
        click(success, R.id.imgbtn_order_paysuccess_share);
        waitUntil(() -> shadowOf(success).peekNextStartedActivity() != null);
    }

    @Test
    public void thePaySuccessShareTappedBeforeTheOrderDetailIsInOpensNothing() throws Exception {
        JSONObject item = order(loginNewMember("booker" + System.nanoTime()), false);
        placed(item, 2, 2001);
        // the order detail never comes, so the screen has no order type and nothing to share
        server.answerNext("order_get_order_detail", 500, "{}");
        OrderPaySuccessActivity success = open(OrderPaySuccessActivity.class, new Intent().putExtra("ORDER_ID", item.getString("orderid")));
        click(success, R.id.imgbtn_order_paysuccess_share);
        // Two wall-clock seconds of looper idling let the failed reply arrive and be handled.
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(success).getNextStartedActivity());
    }

    private static int rows(PullToRefreshListView list) {
        // Counts the wrapped adapter's data rows, leaving out the header and footer views that the
        // pull-to-refresh list adds.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** A finger pulls the list up from the bottom of its last row. */
    private static void pullUp(PullToRefreshListView list) {
        ListView inner = list.getRefreshableView();
        // Selecting the second-to-last position brings the end of the list into view before the
        // gesture.
        inner.setSelection(inner.getCount() - 2);
        waitUntil(() -> inner.getLastVisiblePosition() >= inner.getCount() - 2);
        // Down 5 px above the bottom, then fifteen moves of 40 px each, ending 600 px higher;
        // event times advance 10 ms per step.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 15; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, x, y - step * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @Test
    public void theOrderCentresFourKindsOpenTheirListsThatPageOnPullAndSplitOnGoingFromEnded() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        // Five unpaid group-buy orders and one paid one: the ongoing tab holds five and the ended
        // tab one.
        for (int i = 0; i < 5; i++) {
            order(userid, false);
        }
        server.markPaid(order(userid, false).getString("orderid"));

        OrderCenterActivity center = open(OrderCenterActivity.class, null);
        ListView kinds = center.findViewById(R.id.lv_ordercenter);
        waitUntil(() -> kinds.getChildCount() == 4);
        String[] titles = { "团购订单", "门票订单", "度假订单", "签证订单" };
        OrderListActivity list = null;
        // Walks the kinds from last to first, so the group-buy list at index 0 is the one left in
        // list.
        for (int i = 3; i >= 0; i--) {
            kinds.performItemClick(kinds.getChildAt(i), i, i);
            list = follow(center, OrderListActivity.class);
            assertEquals(titles[i], text(list, R.id.tv_header4_title));
            View none = list.findViewById(R.id.rl_orderlist_no);
            if (i > 0) { // no orders of these kinds
                waitUntil(() -> none.getVisibility() == View.VISIBLE);
            }
        }

        PullToRefreshListView onGoing = list.findViewById(R.id.lv_order_onlist);
        // The first page shows four rows and the fifth comes on pull-up, so a page holds four
        // orders.
        waitUntil(() -> onGoing.getVisibility() == View.VISIBLE && rows(onGoing) == 4);
        ListView inner = onGoing.getRefreshableView();
        // Child 0 is the header, so child 1 is the first order.
        waitUntil(() -> inner.getChildCount() > 1);
        assertEquals("待付款", text(inner.getChildAt(1), R.id.tv_orderitem_label));
        pullUp(onGoing);
        waitUntil(() -> rows(onGoing) == 5);

        click(list, R.id.btn_uc_end);
        PullToRefreshListView ended = list.findViewById(R.id.lv_order_endlist);
        // The paid order appears under the ended tab, labelled for commenting.
        waitUntil(() -> ended.getVisibility() == View.VISIBLE && rows(ended) == 1 && ended.getRefreshableView().getChildCount() > 1);
        assertEquals(View.GONE, onGoing.getVisibility());
        assertEquals("去点评", text(ended.getRefreshableView().getChildAt(1), R.id.tv_orderitem_label));
    }

    private static Activity openRow(int orderType, boolean ended, Class<? extends Activity> detail) {
        OrderListActivity list = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", orderType));
        if (ended) {
            click(list, R.id.btn_uc_end);
        }
        ListView rows = ((PullToRefreshListView) list.findViewById(ended ? R.id.lv_order_endlist : R.id.lv_order_onlist)).getRefreshableView();
        // Position 1 skips the header row.
        waitUntil(() -> rows.getChildCount() > 1);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Activity opened = follow(list, detail);
        // The pay or comment button shows once the order detail has loaded.
        waitUntil(() -> opened.findViewById(R.id.btn_order_detail_gopay).getVisibility() == View.VISIBLE);
        return opened;
    }

    @Test
    public void aRowOpensItsOrderDetailWhichOffersPayOrCommentByStatus() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        String ticketOrder = order(userid, true).getString("orderid");
        String unpaid = order(userid, false).getString("orderid");

        // Type 3 lists group-buy orders; the ticket order does not appear there.
        Activity detail = openRow(3, false, OrderDetailActivity.class);
        assertEquals(unpaid, text(detail, R.id.tv_order_detail_ordernum));
        assertEquals("去支付", text(detail, R.id.btn_order_detail_gopay));
        click(detail, R.id.btn_order_detail_gopay);
        follow(detail, OrderSubmitActivity.class);
        // The detail hands order_pay 1 to the submit screen through the application state.
        assertEquals(1, app().getOrderReturnMap().get("order_pay"));

        server.markPaid(unpaid);
        detail = openRow(3, true, OrderDetailActivity.class);
        assertEquals("去点评", text(detail, R.id.btn_order_detail_gopay));
        click(detail, R.id.btn_order_detail_gopay);
        follow(detail, MyCommentActivity.class);

        detail = openRow(4, false, GTicketOrderDetailActivity.class);
        assertEquals(ticketOrder, text(detail, R.id.tv_gticket_order_detail_ordernum));
        assertEquals("成人票", text(detail, R.id.tv_gticket_order_detail_tickettype));
        assertEquals("去支付", text(detail, R.id.btn_order_detail_gopay));
        // Opening a ticket order's detail stores its goods id in the application.
        assertEquals(4001, app().getGoodsId());
    }

    @Test
    public void theHolidayOrderListsShowEveryHolidayCategoryOnEveryPageAndOnTheEndedTab() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        for (int i = 0; i < 4; i++) {
            order(userid, 1002, LocalDate.now(), traveller("赵六", "", "身份证", ID_CARD));
        }
        LocalDate departure = LocalDate.now().plusDays(10);
        // Orders in two holiday goods, 1002 and 1006, must all list under order type 1.
        order(userid, 1006, departure, traveller("赵六", "", "身份证", ID_CARD)); // 出境游
        server.markPaid(order(userid, 1006, departure, traveller("赵六", "", "身份证", ID_CARD)).getString("orderid"));

        OrderListActivity list = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", 1));
        PullToRefreshListView onGoing = list.findViewById(R.id.lv_order_onlist);
        waitUntil(() -> onGoing.getVisibility() == View.VISIBLE && rows(onGoing) == 4);
        pullUp(onGoing);
        waitUntil(() -> !onGoing.isRefreshing());
        // Once the refresh ends, all five unpaid rows are there across two pages.
        assertEquals(5, rows(onGoing));

        click(list, R.id.btn_uc_end);
        PullToRefreshListView ended = list.findViewById(R.id.lv_order_endlist);
        // The paid order in 1006 lists under the ended tab.
        waitUntil(() -> ended.getVisibility() == View.VISIBLE && rows(ended) == 1);
    }

    @Test
    public void aRefusedFirstPageAndAFailedNextPageCloseTheLoadingAndAreAskedAgainOnTheNextTapOrPull() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        for (int i = 0; i < 5; i++) {
            order(userid, false);
        }
        // The first page is refused once with an error status, and the loading overlay must still
        // close.
        server.answerNext("order_get_order", 200, "{\"status\":\"error\",\"msg\":\"系统繁忙\"}");
        OrderListActivity list = open(OrderListActivity.class, new Intent().putExtra("ORDER_TYPE", 3));
        waitForLoadingToClose();

        // Tapping the ongoing tab asks again, and this time the request is answered.
        click(list, R.id.btn_uc_on);
        PullToRefreshListView onGoing = list.findViewById(R.id.lv_order_onlist);
        waitUntil(() -> onGoing.getVisibility() == View.VISIBLE && rows(onGoing) == 4);
        // The next page fails once with status 500, so the first pull loads nothing and the second
        // pull gets the fifth row.
        server.answerNext("order_get_order", 500, "{}");
        pullUp(onGoing);
        waitUntil(() -> !onGoing.isRefreshing());
        pullUp(onGoing);
        waitUntil(() -> rows(onGoing) == 5);
    }

    @Test
    public void anOrderListOpenedOfflineKeepsItsOfflineViewOnTabTapsAndWhenTheNetworkReturns() throws Exception {
        loginNewMember("booker" + System.nanoTime());
        network(false);
        // The controller is kept so that startAgainOnline can drive the screen's lifecycle.
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class,
                new Intent().putExtra("ORDER_TYPE", 3)).setup();
        OrderListActivity list = controller.get();
        // Tab taps made while offline must not take away the offline view.
        click(list, R.id.btn_uc_end);
        click(list, R.id.btn_uc_on);
        startAgainOnline(controller);
    }

    @Test
    public void aTicketOrdersDetailOpenedAfterPayingStartsNoScreenFromItsTitle() throws Exception {
        JSONObject item = order(loginNewMember("booker" + System.nanoTime()), true);
        placed(item, 4, 4001);
        OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("ORDER_ID", item.getString("orderid")));
        waitUntil(() -> detail.findViewById(R.id.btn_order_detail_gopay).getVisibility() == View.VISIBLE);
        click(detail, R.id.tv_order_detail_ordertitle);
        // The title of a ticket order's detail starts no screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aCommentReachesTheServerAndShowsInTheGoodsCommentsOnceOnly() throws Exception {
        int userid = loginNewMember("booker" + System.nanoTime());
        JSONObject item = order(userid, false);
        server.markPaid(item.getString("orderid"));
        placed(item, 3, 3001);

        MyCommentActivity comment = open(MyCommentActivity.class, null);
        ((RatingBar) comment.findViewById(R.id.rb_mycomment_total)).setRating(4);
        // The score label shows the rating with one decimal and the 分 suffix.
        assertEquals("4.0分", text(comment, R.id.tv_mycomment_score));
        click(comment, R.id.btn_header3_right);
        // An empty comment is refused before any call is made.
        assertEquals("亲~ 请填写评论内容", toast());
        // The user id is appended so that the comment text is unique across runs.
        String words = "湖景很美，酒店干净。" + userid;
        type(comment, R.id.et_mycomment_content, words);
        click(comment, R.id.btn_header3_right);
        waitUntil(comment::isFinishing);
        assertEquals("评论成功", toast());

        ListView list = open(UserCommentActivity.class, null).findViewById(R.id.lv_usercomment_list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        boolean found = false;
        // Rows are built straight from the adapter, so rows scrolled out of view are checked too.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            found |= text(row, R.id.tv_usercommentitem_content).equals(words) && text(row, R.id.tv_usercommentitem_score).startsWith("4");
        }
        assertTrue(found);

        // one paid order, one comment: a second is refused by the server
        MyCommentActivity again = open(MyCommentActivity.class, null);
        type(again, R.id.et_mycomment_content, "再评一次");
        click(again, R.id.btn_header3_right);
        // The server refuses a second comment on the same order, and the screen stays open.
        waitUntil(() -> "提交失败，请重试~".equals(toast()));
        assertFalse(again.isFinishing());
    }
}
