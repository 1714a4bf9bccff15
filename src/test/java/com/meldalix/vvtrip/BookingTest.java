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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldalix.vvtrip.activity.AddEditPlayerActivity;
import com.meldalix.vvtrip.activity.AddEditVisaPeopleActivity;
import com.meldalix.vvtrip.activity.CalendarActivity;
import com.meldalix.vvtrip.activity.FillPeopleActivity;
import com.meldalix.vvtrip.activity.GBuyFillDetailActivity;
import com.meldalix.vvtrip.activity.GTicketFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayVisaFillDetailActivity;
import com.meldalix.vvtrip.activity.OrderSubmitActivity;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking: the four fill screens, the travellers screen and placing the order. */
public class BookingTest extends AppTestBase {

    static final DecimalFormat DF = new DecimalFormat("0.00");
    static final String ID_CARD = "110101199001011234";
    static int members;

    // ------------------------------------------------------------------ helpers shared with OrdersTest

    /** Posts one API call to the stand-in server as another client would. */
    static JSONObject api(String method, Object... keyValues) throws Exception {
        JSONObject body = new JSONObject().put("format", "json").put("v", "2.0").put("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs in a member of its own (a new account), so orders of other tests don't mix in. */
    static int loginNewMember() throws Exception {
        int userid = api("member_register", "username", "h5booker" + (++members) + System.nanoTime(), "password", "123456")
                .getJSONObject("items").getInt("userid");
        CustomApplication.getInstance().setUserId(userid);
        CustomApplication.getInstance().setLoginStatus(true);
        return userid;
    }

    static void loginSeededMember() throws Exception {
        CustomApplication.getInstance().setUserId(api("member_login", "username", "test", "password", "123456")
                .getJSONObject("items").getInt("userid"));
        CustomApplication.getInstance().setLoginStatus(true);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ------------------------------------------------------------------ fill screens

    @Test
    public void holidayDateTicketsInsuranceCouponAndPointsMakeTheTotalAndNextOpensTravellers() throws Exception {
        loginSeededMember();
        CustomApplication.getInstance().setGoodsId(1001);
        CustomApplication.getInstance().setCategoryId(34);
        HolidayFillDetailActivity fill = open(HolidayFillDetailActivity.class, null);
        ListView tickets = fill.findViewById(R.id.wchlv_holiday_filldetail_ticket);
        ListView insurance = fill.findViewById(R.id.wchlv_holiday_filldetail_additionalpro);
        waitUntil(() -> tickets.getChildCount() == 2 && insurance.getChildCount() > 0);
        assertEquals("三亚5日自由行", text(fill, R.id.tv_holiday_filldetail_introduce));
        String defaultDay = text(fill, R.id.tv_holiday_filldetail_playtime);

        // the calendar: a later priced day replaces the ticket rows with that day's prices
        fill.findViewById(R.id.tv_holiday_filldetail_playtime).performClick();
        tapDayAfterNext(fill);
        String day = text(fill, R.id.tv_holiday_filldetail_playtime);
        assertNotEquals(defaultDay, day);
        assertEquals(CommonTools.getPlayTimeText(CustomApplication.getInstance().getPlaytimeDate()), day);
        String dayPrice = "￥" + CustomApplication.getInstance().getTicketList().get(0).get("price");
        waitUntil(() -> tickets.getChildCount() == 2 && text(tickets.getChildAt(0), R.id.tv_filldetail_product_price).equals(dayPrice));
        assertEquals("儿童", text(tickets.getChildAt(1), R.id.tv_filldetail_product_name));

        // two adults, a child, one insurance
        tickets.getChildAt(0).findViewById(R.id.btn_filldetail_product_plus).performClick();
        tickets.getChildAt(1).findViewById(R.id.btn_filldetail_product_plus).performClick();
        waitUntil(() -> insurance.getChildCount() > 0);
        insurance.getChildAt(0).findViewById(R.id.btn_filldetail_product_plus).performClick();
        double adult = price(tickets.getChildAt(0)), child = price(tickets.getChildAt(1)), insure = price(insurance.getChildAt(0));
        double total = 2 * adult + child + insure;
        assertEquals("￥" + DF.format(total), text(fill, R.id.tv_filldetail_billing_initialtotal));

        // a coupon, then 500 points (¥5)
        fill.findViewById(R.id.tv_filldetail_coupon).performClick();
        ListView coupons = fill.findViewById(R.id.wchlv_filldetail_coupon);
        waitUntil(() -> coupons.getChildCount() > 0);
        double coupon = Double.parseDouble(text(coupons.getChildAt(0), R.id.tv_filldetail_couponmoney).substring(1));
        coupons.performItemClick(coupons.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, coupons.getChildAt(0).findViewById(R.id.iv_filldetail_couponicon).getVisibility());
        type(fill, R.id.et_filldetail_deductpoint, "500");
        assertEquals("-5.00元", text(fill, R.id.tv_filldetail_pointdeductmoney));
        assertEquals(DF.format(total - coupon - 5) + "元", text(fill, R.id.tv_filldetail_billing_finaltotal));
        assertEquals("订单金额：￥" + DF.format(total - coupon - 5), text(fill, R.id.tv_filldetail_ordertotal));

        type(fill, R.id.et_filldetail_contactname, "王五");
        type(fill, R.id.et_filldetail_contactphone, "13900001111");
        fill.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        openNext(fill, FillPeopleActivity.class);
        Map<String, Object> order = CustomApplication.getInstance().getOrderMap();
        assertEquals(2, order.get("adult_num"));
        assertEquals(1, order.get("child_num"));
        assertEquals(3, order.get("fillpeople_num"));
        assertEquals(500, order.get("point"));
        assertEquals(1, ((JSONObject) order.get("insure_num")).getInt(code(insurance.getChildAt(0))));
        assertEquals(total - coupon - 5, (Double) order.get("order_total"), 0.001);
    }

    private static double price(View row) {
        return Double.parseDouble(text(row, R.id.tv_filldetail_product_price).substring(1));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The insurance code of a row, as the server listed it for the holiday's category and days. */
    private static String code(View row) throws Exception {
        JSONArray insurances = api("insure_get_insure", "categoryid", 34, "play_days", "5").getJSONArray("result");
        for (int i = 0; i < insurances.length(); i++) {
            if (text(row, R.id.tv_filldetail_product_name).startsWith(insurances.getJSONObject(i).getString("title"))) {
                return insurances.getJSONObject(i).getString("product");
            }
        }
        throw new AssertionError("unknown insurance row");
    }

    /** Opens the calendar and taps the day in three days' time in its Monday-first 6x7 grid, once its prices have come. */
    private static void tapDayAfterNext(Activity fill) throws Exception {
        // the calendar lays out its month in onDraw, which must come before the prices do, as on a phone
        APICall.VOLLEY_QUEUE.stop();
        CalendarActivity calendar = openNext(fill, CalendarActivity.class);
        View days = calendar.findViewById(R.id.calendar);
        days.draw(new Canvas(Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888)));
        APICall.VOLLEY_QUEUE.start();
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        int index = (int) Math.round((format.parse(format.format(day.getTime())).getTime()
                - format.parse(format.format(first.getTime())).getTime()) / 86400000.0);
        float cell = (calendar.getResources().getDisplayMetrics().widthPixels - 20 - 80) / 7;
        float x = (cell + 10) * (index % 7) + 10 + cell / 2;
        float y = cell / 2 + (cell + 10) * (index / 7) + cell / 2;
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void groupBuyTicketAndVisaFillScreensCheckTheAgreementAndPlaceTheirKindOfOrder() throws Exception {
        int userid = loginNewMember();

        CustomApplication.getInstance().setGoodsId(3001);
        GBuyFillDetailActivity gbuy = open(GBuyFillDetailActivity.class, null);
        waitUntil(() -> text(gbuy, R.id.tv_filldetail_product_price).equals("￥399"));
        stepTo2AndBack(gbuy, R.id.btn_filldetail_product_plus, R.id.btn_filldetail_product_minus, 399);
        agreementGatesTheButton(gbuy);
        String gbuyOrder = placeOrder(gbuy, 3, "order_add_order", 399);
        assertEquals("千岛湖2日游团购", api("order_get_order_detail", "userid", userid, "order_id", gbuyOrder)
                .getJSONObject("items").getString("goods_name"));

        CustomApplication.getInstance().setGoodsId(4001);
        Intent ticketIntent = new Intent().putExtra("GTICKET_TYPE", "儿童票").putExtra("GTICKET_PRICE", 25).putExtra("GTICKET_TYPEID", 2);
        GTicketFillDetailActivity ticket = open(GTicketFillDetailActivity.class, ticketIntent);
        waitUntil(() -> text(ticket, R.id.tv_gticket_filldetail_paytype).equals("在线支付"));
        assertEquals("儿童票", text(ticket, R.id.tv_gticket_filldetail_tickettype));
        stepTo2AndBack(ticket, R.id.btn_gticket_filldetail_ticketplus, R.id.btn_gticket_filldetail_ticketminus, 25);
        String ticketOrder = placeOrder(ticket, 4, "order_add_ticket_order", 25);
        assertEquals("儿童票", CustomApplication.getInstance().getOrderMap().get("ticket_type"));
        assertEquals("故宫博物院门票 儿童票", api("order_get_order_detail", "userid", userid, "order_id", ticketOrder)
                .getJSONObject("items").getString("goods_name"));

        CustomApplication.getInstance().setGoodsId(2001);
        HolidayVisaFillDetailActivity visa = open(HolidayVisaFillDetailActivity.class, null);
        waitUntil(() -> text(visa, R.id.tv_filldetail_ordertotal).equals("订单金额：￥399.00"));
        stepTo2AndBack(visa, R.id.btn_visa_filldetail_plus, R.id.btn_visa_filldetail_minus, 399);
        agreementGatesTheButton(visa);
        type(visa, R.id.et_visa_filldetail_address, "");
        visa.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        assertEquals("送签地址不能为空", toast());
        type(visa, R.id.et_visa_filldetail_address, "上海市人民广场1号");
        String visaOrder = placeOrder(visa, 2, "order_add_sign_order", 399);
        assertEquals("上海市人民广场1号", api("order_get_order_detail", "userid", userid, "order_id", visaOrder)
                .getJSONObject("items").getString("arrdess"));
    }

    private static void stepTo2AndBack(Activity fill, int plus, int minus, int price) {
        assertFalse(fill.findViewById(minus).isEnabled());
        fill.findViewById(plus).performClick();
        assertEquals("订单金额：￥" + DF.format(2 * price), text(fill, R.id.tv_filldetail_ordertotal));
        fill.findViewById(minus).performClick();
        assertEquals("订单金额：￥" + DF.format(price), text(fill, R.id.tv_filldetail_ordertotal));
        assertFalse(fill.findViewById(minus).isEnabled());
    }

    private static void agreementGatesTheButton(Activity fill) {
        View protocol = fill.findViewById(R.id.ckb_filldetail_protocol), next = fill.findViewById(R.id.btn_filldetail_nextstep_or_submit);
        assertTrue(next.isEnabled());
        protocol.performClick();
        assertFalse(next.isEnabled());
        protocol.performClick();
        assertTrue(next.isEnabled());
    }

    /** Contact, next, one traveller typed into the slot, submit: the order reaches OrderSubmitActivity priced by the server. */
    private static String placeOrder(Activity fill, int orderType, String method, int price) {
        type(fill, R.id.et_filldetail_contactname, "王五");
        type(fill, R.id.et_filldetail_contactphone, "13900001111");
        fill.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        FillPeopleActivity people = openNext(fill, FillPeopleActivity.class);
        assertEquals(orderType, CustomApplication.getInstance().getOrderMap().get("order_type"));
        ListView slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> slots.getChildCount() == 1);
        typeInSlot(slots.getChildAt(0), "赵六", ID_CARD);
        people.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        waitUntil(() -> shadowOf(people).peekNextStartedActivity() != null);
        assertEquals(OrderSubmitActivity.class.getName(), shadowOf(people).getNextStartedActivity().getComponent().getClassName());
        assertTrue(people.isFinishing());
        Map<String, Object> placed = CustomApplication.getInstance().getOrderReturnMap();
        assertEquals(String.valueOf(price), placed.get("actual_money").toString());
        assertEquals(0, placed.get("status"));
        return placed.get("orderid").toString();
    }

    /** Types as a user does: each field keeps its text when the focus leaves it. */
    static void typeInSlot(View slot, String name, String number) {
        EditText nameField = slot.findViewById(R.id.et_fillpeople_needfillpeople_name);
        EditText numberField = slot.findViewById(R.id.et_fillpeople_needfillpeople_cardnumber);
        nameField.requestFocus();
        nameField.setText(name);
        numberField.requestFocus();
        numberField.setText(number);
    }

    // ------------------------------------------------------------------ travellers

    /** The phone's contacts: contact 7, 李四, with the number 13912345678. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] { "_id", "contact_id", "data1" });
                phones.addRow(new Object[] { 1, 7, "13912345678" });
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name" });
            contacts.addRow(new Object[] { 7, "李四" });
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static FillPeopleActivity travellers(int orderType, int people) {
        Map<String, Object> order = new HashMap<>();
        order.put("order_type", orderType);
        order.put("fillpeople_num", people);
        order.put("fillpeople_adult_num", people);
        order.put("order_total", 100.0);
        CustomApplication.getInstance().setOrderMap(order);
        return open(FillPeopleActivity.class, null);
    }

    @Test
    public void travellersAreAddedFromContactsCheckedIntoASlotEditedAndRemoved() throws Exception {
        loginNewMember();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        FillPeopleActivity people = travellers(1, 1);
        assertEquals("1个游玩人", text(people, R.id.tv_fillpeople_number));
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed);
        ListView slots = people.findViewById(R.id.wchlv_fillpeople_needfill);

        people.findViewById(R.id.tv_fillpeople_add).performClick();
        AddEditPlayerActivity add = openNext(people, AddEditPlayerActivity.class);
        add.findViewById(R.id.btn_addedit_player_contact).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("李四", text(add, R.id.et_addedit_player_name));
        assertEquals("13912345678", text(add, R.id.et_addedit_player_phone));
        type(add, R.id.et_addedit_player_cardnumber, ID_CARD);
        add.findViewById(R.id.btn_header3_right).performClick();
        assertTrue(add.isFinishing());
        waitUntil(() -> saved.getChildCount() == 1);
        assertEquals("李四", text(saved.getChildAt(0), R.id.tv_fillpeople_existedpeople_name));

        // checked into the empty slot
        saved.getChildAt(0).findViewById(R.id.ckb_fillpeople_existedpeople).performClick();
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).equals("李四"));

        // saved unchanged, the person stays; renamed, the slot follows
        edit(people, saved, null);
        assertEquals(1, FillPeopleActivity.peopleExistedList.size());
        edit(people, saved, "李小四");
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).equals("李小四"));
        assertEquals("李小四", text(saved.getChildAt(0), R.id.tv_fillpeople_existedpeople_name));
        assertEquals(ID_CARD, text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_cardnumber));

        // removed, the slot empties
        saved.getChildAt(0).findViewById(R.id.iv_fillpeople_existedpeople_edit).performClick();
        AddEditPlayerActivity remove = openNext(people, AddEditPlayerActivity.class);
        remove.findViewById(R.id.btn_addedit_player_delete).performClick();
        waitUntil(() -> saved.getChildCount() == 0);
        waitUntil(() -> text(slots.getChildAt(0), R.id.et_fillpeople_needfillpeople_name).isEmpty());
    }

    private static void edit(FillPeopleActivity people, ListView saved, String newName) {
        saved.getChildAt(0).findViewById(R.id.iv_fillpeople_existedpeople_edit).performClick();
        AddEditPlayerActivity edit = openNext(people, AddEditPlayerActivity.class);
        assertEquals("编辑游玩人", text(edit, R.id.tv_header3_title));
        if (newName != null) {
            type(edit, R.id.et_addedit_player_name, newName);
        }
        edit.findViewById(R.id.btn_header3_right).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aVisaApplicantIsAddedAndEditedWithoutAPhone() throws Exception {
        loginNewMember();
        FillPeopleActivity people = travellers(2, 1);
        assertEquals("签证人信息", text(people, R.id.tv_header4_title));
        people.findViewById(R.id.tv_fillpeople_add).performClick();
        AddEditVisaPeopleActivity add = openNext(people, AddEditVisaPeopleActivity.class);
        type(add, R.id.et_addedit_visapeople_name, "孙七");
        ((Spinner) add.findViewById(R.id.sp_addedit_visapeople_cardtype)).setSelection(1);
        type(add, R.id.et_addedit_visapeople_cardnumber, "E12345678");
        add.findViewById(R.id.btn_header3_right).performClick();
        ListView saved = people.findViewById(R.id.wchlv_fillpeople_existed);
        waitUntil(() -> saved.getChildCount() == 1);

        saved.getChildAt(0).findViewById(R.id.iv_fillpeople_existedpeople_edit).performClick();
        AddEditVisaPeopleActivity edit = openNext(people, AddEditVisaPeopleActivity.class);
        assertEquals("E12345678", text(edit, R.id.et_addedit_visapeople_cardnumber));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.sp_addedit_visapeople_cardtype)).getSelectedItemPosition());
        edit.findViewById(R.id.btn_header3_right).performClick();
        assertEquals(1, FillPeopleActivity.peopleExistedList.size());
        assertFalse(FillPeopleActivity.peopleExistedList.get(0).containsKey("phone"));
    }

    @Test
    public void emptyNamesAndWrongIdPassportOrPhoneAreRefusedWithTheCodesMessages() throws Exception {
        loginNewMember();
        FillPeopleActivity people = travellers(1, 1);
        people.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        assertEquals("请填写第1个游玩人的姓名", toast());
        ListView slots = people.findViewById(R.id.wchlv_fillpeople_needfill);
        waitUntil(() -> slots.getChildCount() == 1);
        typeInSlot(slots.getChildAt(0), "赵六", "12345");
        people.findViewById(R.id.btn_filldetail_nextstep_or_submit).performClick();
        assertEquals("第1个游玩人的身份证号码格式不正确", toast());
        assertNull(shadowOf(people).getNextStartedActivity());

        people.findViewById(R.id.tv_fillpeople_add).performClick();
        AddEditPlayerActivity add = openNext(people, AddEditPlayerActivity.class);
        View done = add.findViewById(R.id.btn_header3_right);
        done.performClick();
        assertEquals("请填写游玩人姓名", toast());
        type(add, R.id.et_addedit_player_name, "周八");
        type(add, R.id.et_addedit_player_phone, "12345");
        done.performClick();
        assertEquals("游玩人手机号格式不正确", toast());
        type(add, R.id.et_addedit_player_phone, "13700001111");
        type(add, R.id.et_addedit_player_cardnumber, "11010119900101");
        done.performClick();
        assertEquals("身份证号码格式不正确", toast());
        ((Spinner) add.findViewById(R.id.sp_addedit_player_cardtype)).setSelection(1);
        type(add, R.id.et_addedit_player_cardnumber, "123");
        done.performClick();
        assertEquals("护照号码格式不正确", toast());
        assertFalse(add.isFinishing());
        List<Map<String, Object>> saved = FillPeopleActivity.peopleExistedList;
        assertTrue(saved.isEmpty());
    }
}
