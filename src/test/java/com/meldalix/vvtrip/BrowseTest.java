/*
 * Robolectric tests drive the app's browsing screens: the holiday hub, the product list in each of
 * its filter types, the four detail screens, the price calendar and the comments list. Each test
 * sets the shared App values a screen reads, builds the activity, and waits until the Volley reply
 * count catches up. It then checks the bound views and the next intent the screen started. Helpers
 * click a view and pop the intent it started, open lists, pick pop-up entries, and queue a canned
 * server answer before a screen opens so that its first request gets it. Offline cases switch the
 * network off before setup and back on through a restart.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.meldalix.vvtrip.activity.CalendarActivity;
import com.meldalix.vvtrip.activity.FilterActivity;
import com.meldalix.vvtrip.activity.GBuyDetailActivity;
import com.meldalix.vvtrip.activity.GBuyFillDetailActivity;
import com.meldalix.vvtrip.activity.GTicketDetailActivity;
import com.meldalix.vvtrip.activity.GTicketFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayActivity;
import com.meldalix.vvtrip.activity.HolidayDetailActivity;
import com.meldalix.vvtrip.activity.HolidayFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayVisaDetailActivity;
import com.meldalix.vvtrip.activity.HtmlActivity;
import com.meldalix.vvtrip.activity.LoginActivity;
import com.meldalix.vvtrip.activity.UserCommentActivity;
import com.meldalix.vvtrip.custom.CalendarView;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.TagListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Relies on AppTestBase for app(), open, waitUntil, text, network, login, startAgainOnline and the
 * server field. The App object is the state most tests set before building a screen and read back
 * after a click.
 */
public class BrowseTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue, so each call sees the
     * next screen started. If nothing was started it returns null, and this call then throws a
     * NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks the view and returns the intent of the screen it opened. */
    private static Intent click(Activity activity, View view, Class<?> opened) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here rather than at the intent check.
        assertTrue(view.performClick());
        // Popping the intent here keeps a later click from being matched against an intent an
        // earlier click left behind.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent click(Activity activity, int id, Class<?> opened) {
        return click(activity, activity.findViewById(id), opened);
    }

    /** The share button hands the product to the system's chooser. */
    private static void assertShares(Activity activity, String text) {
        // The header's right button is the share button on every detail screen these tests cover.
        activity.findViewById(R.id.btn_header3_right).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the send intent as its extra. Only a prefix of the text is compared,
        // so a caller can pass just the name and price line, such as the ticket's "故宫博物院门票\n¥",
        // where the test fixes no price digits.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(Intent.ACTION_SEND.equals(send.getAction()) && send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
    }

    private static void assertDialsHotline(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Phone booking is expected to pop an alert whose message is the hotline string resource.
        // getLatestAlertDialog returns the most recently shown dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hotline), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void holidayHubShowsTagsThemesAndGroupBuysAndOpensTheLists() {
        HolidayActivity hub = open(HolidayActivity.class);
        ListView tuan = hub.findViewById(R.id.wchlv_holiday_tuan);
        // The hub's load counts as done once five replies have come back. The tag, theme and
        // group-buy counts below assume that all five have been bound.
        waitUntil(() -> app().getVolleyResponseCount() == 5);
        TagListView self = hub.findViewById(R.id.taglv_holiday_self);
        TagListView visa = hub.findViewById(R.id.taglv_holiday_visa);
        assertEquals(3, self.getChildCount());
        assertEquals(2, ((ViewGroup) hub.findViewById(R.id.taglv_holiday_group)).getChildCount());
        assertEquals(4, visa.getChildCount());
        assertEquals(4, ((AdapterView<?>) hub.findViewById(R.id.wchgv_holiday_theme)).getCount());
        assertEquals(3, tuan.getCount());
        assertEquals("千岛湖2日游团购", text(tuan.getAdapter().getView(0, null, tuan), R.id.tv_tuan_item_title));

        // Tapping the second self-guided tag starts the list and leaves its choice in App: the
        // second tab text, filter type 1, subject 2 and category 34.
        click(hub, self.getChildAt(1), FilterActivity.class);
        assertEquals("亲子游", app().getFilterTab2Text());
        assertEquals(1, app().getProductFilterType());
        assertEquals(2, app().getSubjectId());
        assertEquals(34, app().getCategoryId());

        // A visa tag puts IS_TAG true on the intent, sets type 5 and uses the tag's own text as
        // the first tab.
        assertTrue(click(hub, visa.getChildAt(0), FilterActivity.class).getBooleanExtra("IS_TAG", false));
        assertEquals(5, app().getProductFilterType());
        assertEquals("日本", app().getFilterTab1Text());

        ((AdapterView<?>) hub.findViewById(R.id.wchgv_holiday_theme)).performItemClick(null, 0, 0);
        // The theme grid is clicked with a null view and id 0. Only that some screen started and
        // the header text it set are checked, not which class opened.
        assertNotNull(shadowOf(hub).getNextStartedActivity());
        assertEquals("海岛度假", app().getHeaderText());

        // The group entry is a plain view clicked by id, and it sets type 3.
        click(hub, R.id.ll_holiday_group, FilterActivity.class);
        assertEquals(3, app().getProductFilterType());

        EditText search = hub.findViewById(R.id.et_holiday_search);
        search.setText("三亚");
        // onEditorAction with IME_ACTION_SEARCH runs the editor-action listener as the keyboard's
        // search key would. The list then starts as type 8 with the typed keyword.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(FilterActivity.class.getName(), started(hub));
        assertEquals(8, app().getProductFilterType());
        assertEquals("三亚", app().getKeyword());

        // A group-buy row opens the group-buy detail and stores the row's goods id, 3001 for the
        // first row.
        tuan.performItemClick(null, 0, 0);
        assertEquals(GBuyDetailActivity.class.getName(), started(hub));
        assertEquals(3001, app().getGoodsId());
    }

    /** Opens the list as its callers do (App state first); waits for the round's replies. */
    private static FilterActivity openList(int type, int headerType, Boolean isTag) {
        // App is filled before the activity is built, in the same order callers use, so the list
        // finds its type and header when it is created.
        app().setProductFilterType(type);
        app().setHeaderType(headerType);
        app().setHeaderText("列表");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class);
        // A null isTag leaves IS_TAG out of the intent, while true and false are put explicitly.
        if (isTag != null) {
            intent.putExtra("IS_TAG", isTag);
        }
        FilterActivity list = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        // The wait ends once every request sent so far has a reply and at least one data row is
        // bound. A list that binds no rows never satisfies it.
        waitUntil(() -> app().getVolleyResponseCount() == app().getVolleyRequestCount() && rowCount(list) > 0);
        return list;
    }

    private static PullToRefreshListView ptr(FilterActivity list) {
        // Filter type 6 binds its rows to the group-buy list and every other type to the other
        // list. The helpers read the type from App at call time, so it must still match the open
        // list.
        return list.findViewById(app().getProductFilterType() == 6 ? R.id.ptrlv_tuan_filter : R.id.ptrlv_nottuan_filter);
    }

    private static int rowCount(FilterActivity list) {
        ListView rows = ptr(list).getRefreshableView();
        // The list's adapter also counts header and footer views. Subtracting both leaves only the
        // data rows: for example, 4 adapter items with 1 header and 1 footer give 2 rows.
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    private static String row(FilterActivity list, int index, int textId) {
        ListView rows = ptr(list).getRefreshableView();
        // Row indexes are shifted past the headers so that index 0 builds the first data row. With
        // a null convertView, a fresh row view is inflated.
        return text(rows.getAdapter().getView(index + rows.getHeaderViewsCount(), null, rows), textId);
    }

    private static void checkList(FilterActivity list, int rows, String first, int titleId, Class<?> detail, int goodsId) {
        assertEquals(rows, rowCount(list));
        assertEquals(first, row(list, 0, titleId));
        // Position 1 is clicked, yet the goods id asserted is the first row's. Click positions
        // therefore run one ahead of the row indexes that row() uses.
        ptr(list).getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(detail.getName(), started(list));
        assertEquals(goodsId, app().getGoodsId());
    }

    @Test
    public void productListOfEachFilterTypeShowsItsRowsAndARowOpensItsDetail() {
        int title = R.id.tv_xlv_filter_title;
        // Category 34 and subject 1 carry over to each later openList until a line below changes
        // them, because App keeps its values between lists.
        app().setCategoryId(34);
        app().setSubjectId(1);
        app().setFilterTab1Text("自由行");
        app().setFilterTab2Text("海岛度假");
        // Types 1 and 2 show the same first row but 2 rows against 3, with only the second tab
        // text changed between them.
        checkList(openList(1, 1, null), 2, "三亚5日自由行", title, HolidayDetailActivity.class, 1001);
        app().setFilterTab2Text("全部主题");
        checkList(openList(2, 1, null), 3, "三亚5日自由行", title, HolidayDetailActivity.class, 1001);
        app().setFilterTab1Text("跟团游");
        checkList(openList(3, 1, null), 2, "云南昆大丽6日跟团游", title, HolidayDetailActivity.class, 1004);
        app().setFilterTab1Text("度假产品");
        checkList(openList(4, 1, null), 4, "三亚5日自由行", title, HolidayDetailActivity.class, 1001);

        app().setFilterTab1Text("全部签证");
        // With IS_TAG false the visa list keeps its all-visas label. The next visa list passes
        // true, a country as the tab text and subject 2, and narrows to a single row.
        FilterActivity visa = openList(5, 1, false);
        checkList(visa, 4, "日本单次旅游签证", title, HolidayVisaDetailActivity.class, 2001);
        assertTrue(row(visa, 0, R.id.tv_xlv_filter_text1).endsWith("人评价"));
        app().setFilterTab1Text("韩国");
        app().setSubjectId(2);
        checkList(openList(5, 1, true), 1, "韩国单次旅游签证", title, HolidayVisaDetailActivity.class, 2003);

        // Group buys use their own row layout, so the title, price and saving fields are read
        // through the gbuy item ids.
        FilterActivity tuan = openList(6, 1, null);
        checkList(tuan, 3, "千岛湖2日游团购", R.id.tv_gbuy_item_title, GBuyDetailActivity.class, 3001);
        assertEquals("￥399", row(tuan, 0, R.id.tv_gbuy_item_price));
        assertEquals("￥300", row(tuan, 0, R.id.tv_gbuy_item_save));

        // The keyword is cleared before the ticket list, which is the first list here opened with
        // header type 2.
        app().setKeyword("");
        app().setFilterTab1Text("全部地区");
        FilterActivity tickets = openList(7, 2, null);
        checkList(tickets, 4, "故宫博物院门票", title, GTicketDetailActivity.class, 4001);
        assertTrue(row(tickets, 0, R.id.tv_xlv_filter_text1).startsWith("评分："));

        // The search list shows App's keyword in its header box and mixes goods kinds. Its first
        // row opens a holiday detail.
        app().setCategoryIdStr(Constant.CATEGORY_ID_STR[0]);
        app().setKeyword("日本");
        app().setSubjectId(0);
        FilterActivity search = openList(8, 2, null);
        assertEquals("日本", text(search, R.id.et_header5_search));
        checkList(search, 3, "日本东京大阪7日游", title, HolidayDetailActivity.class, 1006);
        // Position 2 is the second row, by the same offset as above, and it opens a visa detail.
        ptr(search).getRefreshableView().performItemClick(null, 2, 0);
        assertEquals(HolidayVisaDetailActivity.class.getName(), started(search));
    }

    /** Opens the tab's pop-up (the current choice marked), picks title, waits for the new list. */
    private static void pick(FilterActivity list, int tab, String title) {
        // Tapping a tab shows a pop-up. Robolectric records it on the application's shadow, so
        // getLatestPopupWindow finds it without the list handing it out.
        list.findViewById(tab).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView choices = popup.getContentView().findViewById(R.id.lv_popupwindow);
        int index = -1;
        for (int i = 0; i < choices.getCount(); i++) {
            View choice = choices.getAdapter().getView(i, null, choices);
            String label = ((TextView) choice.findViewById(R.id.tv_popupwindow_item)).getText().toString();
            // Each choice must be selected exactly when its label equals the tab's current text,
            // so one entry is marked and all the others are not.
            assertEquals(label.equals(text(list, tab)), choice.findViewById(R.id.tv_popupwindow_item).isSelected());
            if (label.equals(title)) {
                index = i;
            }
        }
        // index stays -1 when no label matches, and the failure message names the missing title.
        assertTrue(title + " not offered", index >= 0);
        // The index is passed as both the position and the id.
        choices.performItemClick(null, index, index);
        // Picking an entry must close the pop-up before the list reloads.
        assertFalse(popup.isShowing());
        // The same round wait as openList. The tab text is checked only after it, once the new
        // rows are bound.
        waitUntil(() -> app().getVolleyResponseCount() == app().getVolleyRequestCount() && rowCount(list) > 0);
        assertEquals(title, text(list, tab));
    }

    @Test
    public void tabPopUpsChangeTheSubjectTheAreaAndTheSort() {
        app().setFilterTab1Text("自由行");
        app().setFilterTab2Text("全部主题");
        FilterActivity self = openList(2, 1, null);
        // Choosing a theme sets subject 1 and reloads the list with 2 rows.
        pick(self, R.id.tv_filter_tab2, "海岛度假");
        assertEquals(1, app().getSubjectId());
        assertEquals(2, rowCount(self));
        assertEquals("三亚5日自由行", row(self, 0, R.id.tv_xlv_filter_title));
        // The price sort is kept in App as a JSON object, with "desc" under the key price.
        pick(self, R.id.tv_filter_tab3, "价格由高到低");
        assertEquals("desc", app().getOrderType().optString("price"));
        assertEquals("普吉岛6日自由行双人套餐", row(self, 0, R.id.tv_xlv_filter_title));

        app().setFilterTab1Text("全部签证");
        FilterActivity visa = openList(5, 1, false);
        // Choosing a visa area sets subject 3 and leaves a single row.
        pick(visa, R.id.tv_filter_tab1, "欧洲");
        assertEquals(3, app().getSubjectId());
        assertEquals(1, rowCount(visa));
        assertEquals("法国申根旅游签证", row(visa, 0, R.id.tv_xlv_filter_title));
    }

    @Test
    public void aKeywordSearchAfterATicketAreaSearchesAllProducts() {
        app().setKeyword("");
        app().setFilterTab1Text("全部地区");
        FilterActivity tickets = openList(7, 2, null);
        // An area is picked first, so the keyword search below runs from a ticket list filtered by
        // area.
        pick(tickets, R.id.tv_filter_tab1, "上海");
        EditText search = tickets.findViewById(R.id.et_header5_search);
        search.setText("湖");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait asks for exactly 2 rows. The area list already has rows, so a "more than zero"
        // check would pass before the search reply arrived.
        waitUntil(() -> app().getVolleyResponseCount() == app().getVolleyRequestCount() && rowCount(tickets) == 2);
        // One title is a group buy and the other a ticket, so the search covers all products and
        // not only the picked area's tickets.
        assertEquals(List.of("千岛湖2日游团购", "杭州西湖游船票"),
                List.of(row(tickets, 0, R.id.tv_xlv_filter_title), row(tickets, 1, R.id.tv_xlv_filter_title)));
    }

    /** What the bottom loading layouts show once pulled. */
    private static List<String> footerLabels(View view, List<String> labels) {
        // pullToRefresh puts each loading layout into its pull state, and the label is read after
        // that, so it shows that state's text.
        if (view instanceof LoadingLayout) {
            ((LoadingLayout) view).pullToRefresh();
            labels.add(text(view, com.handmark.pulltorefresh.library.R.id.pull_to_refresh_text));
        } else if (view instanceof ViewGroup) {
            // The search recurses into every child, since loading layouts sit nested inside the
            // list's own view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                footerLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
        return labels;
    }

    @Test
    public void pullUpLoadsTheNextPageAndTheLastPageShowsAllLoaded() {
        app().setFilterTab1Text("度假产品");
        app().setFilterTab2Text("全部主题");
        FilterActivity list = openList(4, 1, null);
        PullToRefreshListView ptr = ptr(list);
        String allLoaded = list.getString(R.string.pull_to_refresh_from_bottom_allloaded_label);
        assertEquals(4, rowCount(list));
        // The first page has 4 rows, and the all-loaded label must not show yet.
        assertFalse(footerLabels(ptr, new ArrayList<>()).contains(allLoaded));

        // The refresh callback is called directly instead of simulating a gesture. The next page
        // brings the rows from 4 to 7, so index 6 is the last row.
        list.onPullUpToRefresh(ptr);
        waitUntil(() -> rowCount(list) == 7);
        assertEquals("泰国曼谷芭提雅6日游", row(list, 6, R.id.tv_xlv_filter_title));
        assertTrue(footerLabels(ptr, new ArrayList<>()).contains(allLoaded));

        // Once everything is loaded, another pull-up must send nothing. The request count taken
        // before and after shows that none was queued.
        int requests = app().getVolleyRequestCount();
        list.onPullUpToRefresh(ptr);
        assertEquals(requests, app().getVolleyRequestCount());

        // Pull-down reloads from the first page, so the count goes back to 4.
        list.onPullDownToRefresh(ptr);
        waitUntil(() -> rowCount(list) == 4);
    }

    @Test
    public void theDefaultSortEntryDropsTheSortItStandsFor() {
        app().setFilterTab1Text("全部签证");
        FilterActivity visa = openList(5, 1, false);
        // The first title is recorded under the default sort, so it can be compared after sorting
        // by price and after returning to the default.
        String first = row(visa, 0, R.id.tv_xlv_filter_title);
        pick(visa, R.id.tv_filter_tab2, "价格由高到低");
        assertFalse(first.equals(row(visa, 0, R.id.tv_xlv_filter_title)));
        pick(visa, R.id.tv_filter_tab2, "价格默认");
        // The default entry removes the price key entirely instead of storing some default value,
        // and the original order comes back.
        assertFalse(app().getOrderType().has("price"));
        assertEquals(first, row(visa, 0, R.id.tv_xlv_filter_title));
    }

    /** Opens the screen offline, then brings it back once the network is on again (its onStart runs again). */
    private static <T extends Activity> T openOfflineThenBackOnline(Class<T> type) {
        // The network is turned off before setup, so the screen's first start sees no connection.
        network(false);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        startAgainOnline(controller);
        return controller.get();
    }

    @Test
    public void aListOpenedOfflineSendsNothingWhenTheNetworkReturnsNorOnAKeyword() {
        // Only the type and header are set in App. The activity is built with no intent extras.
        app().setProductFilterType(4);
        app().setHeaderType(2);
        FilterActivity list = openOfflineThenBackOnline(FilterActivity.class);
        EditText search = list.findViewById(R.id.et_header5_search);
        search.setText("三亚");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The count must still be zero after both the online restart and the keyword search.
        assertEquals(0, app().getVolleyRequestCount());
    }

    @Test
    public void holidayHubOpenedOfflineSendsNothingWhenTheNetworkReturns() {
        openOfflineThenBackOnline(HolidayActivity.class);
        assertEquals(0, app().getVolleyRequestCount());
    }

    @Test
    public void holidayDetailShowsTheGoodsAndItsButtonsOpenPagesCommentsCallBookingAndShare() {
        app().setGoodsId(1001);
        HolidayDetailActivity detail = open(HolidayDetailActivity.class);
        // The introduce text becomes non-empty only once the detail reply has been bound, so it
        // marks the end of loading.
        waitUntil(() -> !text(detail, R.id.tv_holiday_detail_introduce).isEmpty());
        assertEquals("三亚5日自由行", text(detail, R.id.tv_holiday_detail_introduce));
        assertEquals("上海 - 三亚", text(detail, R.id.tv_holiday_detail_startendpoint));
        assertEquals("￥2999", text(detail, R.id.tv_detail_currentprice));
        // Goods 1001 has two images: two banner pages and two dots.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.vp_holiday_detail_ad)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_holiday_detail_dot)).getChildCount());
        assertTrue(text(detail, R.id.tv_holiday_detail_commentornumber).endsWith("人评价"));
        // Opening the detail copies the goods' category, 34, into App.
        assertEquals(34, app().getCategoryId());

        // The route page opens in mode 1, with a URL as its content. The built page must load that
        // URL in its WebView.
        Intent route = click(detail, R.id.tv_holiday_detail_moreroute, HtmlActivity.class);
        assertEquals(1, route.getIntExtra("mode", 0));
        assertTrue(route.getStringExtra("content").endsWith("get_lvyou_detail_view?goods_id=1001&step=content"));
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, route).setup().get();
        assertEquals("线路行程", text(page, R.id.tv_header4_title));
        assertEquals(route.getStringExtra("content"), shadowOf((WebView) page.findViewById(R.id.webview_html)).getLastLoadedUrl());

        // The fee page opens in mode 2. Its content is loaded as HTML data through
        // loadDataWithBaseURL, not as a URL.
        Intent fees = click(detail, R.id.tv_holiday_detail_feeintroduce, HtmlActivity.class);
        assertEquals(2, fees.getIntExtra("mode", 0));
        page = Robolectric.buildActivity(HtmlActivity.class, fees).setup().get();
        assertEquals("费用说明", text(page, R.id.tv_header4_title));
        assertEquals(fees.getStringExtra("content"),
                shadowOf((WebView) page.findViewById(R.id.webview_html)).getLastLoadDataWithBaseURL().data);
        // The HTML page's back button finishes it.
        page.findViewById(R.id.imgbtn_header4_back).performClick();
        assertTrue(page.isFinishing());

        click(detail, R.id.tv_holiday_detail_comment, UserCommentActivity.class);
        assertDialsHotline(detail, R.id.btn_detail_bookingonphone);
        // Before login, online booking opens the login screen with a toast. After login() the same
        // button opens the fill form, so the login state is checked at click time.
        click(detail, R.id.btn_detail_bookingonline, LoginActivity.class);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        login();
        click(detail, R.id.btn_detail_bookingonline, HolidayFillDetailActivity.class);
        assertShares(detail, "三亚5日自由行\n¥2999");
    }

    @Test
    public void groupBuyDetailShowsTheGoodsWithItsCountdownAndBooks() {
        app().setGoodsId(3001);
        GBuyDetailActivity detail = open(GBuyDetailActivity.class);
        waitUntil(() -> !text(detail, R.id.tv_gbuy_detail_introduce).isEmpty());
        assertEquals("千岛湖2日游团购", text(detail, R.id.tv_gbuy_detail_introduce));
        // Group-buy fields are read from the gbuy detail layout. Only the price view id is shared
        // with the other detail screens.
        assertEquals("128人已购", text(detail, R.id.tv_gbuy_detail_purchase));
        assertEquals("￥399", text(detail, R.id.tv_detail_currentprice));
        // Each banner page has a dot, whatever the image count.
        assertEquals(((ViewPager) detail.findViewById(R.id.vp_gbuy_detail_ad)).getAdapter().getCount(),
                ((ViewGroup) detail.findViewById(R.id.ll_gbuy_detail_dot)).getChildCount());
        // The first countdown reading is kept so the next tick can be told apart from it.
        String countdown = text(detail, R.id.time_gbuy_detail_countdown);
        assertTrue(countdown, countdown.startsWith("剩余9天"));
        // The two-second sleep makes the next tick show a different remaining time. The wait then
        // polls until the text differs from the first reading.
        SystemClock.sleep(2000); // it ticks
        waitUntil(() -> !text(detail, R.id.time_gbuy_detail_countdown).equals(countdown));

        // The traffic page goes in mode 2 with its own header title and content that is not empty.
        Intent traffic = click(detail, R.id.tv_gbuy_detail_traffic, HtmlActivity.class);
        assertEquals("交通信息", traffic.getStringExtra("header_title"));
        assertEquals(2, traffic.getIntExtra("mode", 0));
        assertFalse(traffic.getStringExtra("content").isEmpty());
        assertDialsHotline(detail, R.id.btn_detail_bookingonphone);
        login();
        click(detail, R.id.btn_detail_bookingonline, GBuyFillDetailActivity.class);
        assertShares(detail, "千岛湖2日游团购\n¥399");
    }

    @Test
    public void ticketDetailShowsItsTicketTypesAndATypeOpensItsBookingAndTips() throws Exception {
        app().setGoodsId(4001);
        GTicketDetailActivity detail = open(GTicketDetailActivity.class);
        ListView types = detail.findViewById(R.id.wchlv_gticket_detail_ticket);
        // getChildCount counts the row views laid out, not the adapter items, so the wait also
        // covers the ticket rows being drawn.
        waitUntil(() -> types.getChildCount() == 2);
        assertEquals("故宫博物院门票", text(detail, R.id.tv_gticket_detail_introduce));
        View adult = types.getChildAt(0);
        assertEquals("成人票", text(adult, R.id.tv_gticket_detail_ticketitem_type));

        // The booking icon inside a ticket row is clicked directly. Before login it opens the
        // login screen.
        click(detail, adult.findViewById(R.id.iv_gticket_detail_ticketitem_booking), LoginActivity.class);
        login();
        Intent booking = click(detail, adult.findViewById(R.id.iv_gticket_detail_ticketitem_booking), GTicketFillDetailActivity.class);
        assertEquals("成人票", booking.getStringExtra("GTICKET_TYPE"));
        // The fill form gets the row's type and its price as an int. For example, an extra of 60
        // must match the row text "￥60".
        assertEquals("￥" + booking.getIntExtra("GTICKET_PRICE", -1), text(adult, R.id.tv_gticket_detail_ticketitem_currentprice));

        Intent tips = click(detail, R.id.tv_gticket_detail_tip, HtmlActivity.class);
        assertEquals("游玩贴士", tips.getStringExtra("header_title"));
        // The tips URL is built from the server's API root with the goods id, and the page it
        // serves must mention the goods.
        assertEquals(server.apiUrl() + "/lvyou/get_ticket_detail_view?goods_id=4001&step= play_tips", tips.getStringExtra("content"));
        assertTrue(page(tips.getStringExtra("content")).contains("故宫博物院门票"));
        assertDialsHotline(detail, R.id.btn_gticket_detail_bookingonphone);
        assertShares(detail, "故宫博物院门票\n¥");
    }

    @Test
    public void visaDetailShowsTheGoodsWithItsFiveTabs() {
        app().setGoodsId(2001);
        HolidayVisaDetailActivity detail = open(HolidayVisaDetailActivity.class);
        // The visa type view is checked for null first, because the tab content may not exist yet
        // and text() needs the view.
        waitUntil(() -> !text(detail, R.id.tv_holiday_visadetail_introduce).isEmpty()
                && detail.findViewById(R.id.tv_holiday_visadetail_visatype) != null
                && !text(detail, R.id.tv_holiday_visadetail_visatype).isEmpty());
        assertEquals("日本单次旅游签证", text(detail, R.id.tv_holiday_visadetail_introduce));
        assertEquals("￥399", text(detail, R.id.tv_detail_currentprice));
        // The tab view's first child holds the five tab indicators.
        assertEquals(5, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.tab_holiday_visadetail)).getChildAt(0)).getChildCount());
        assertFalse(text(detail, R.id.tv_holiday_visadetail_entrynumber).isEmpty());

        click(detail, R.id.btn_detail_bookingonline, LoginActivity.class);
        assertDialsHotline(detail, R.id.btn_detail_bookingonphone);
        assertShares(detail, "日本单次旅游签证\n¥399");
    }

    /**
     * Opens the detail screen offline and taps share, then brings the network back and starts the screen again:
     * nothing is shared or asked, and the offline view stays.
     */
    private static <T extends Activity> void assertStaysOfflineWhenTheNetworkReturns(Class<T> screen) {
        network(false);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        T detail = controller.get();
        // Nothing has loaded, so share must start nothing.
        detail.findViewById(R.id.btn_header3_right).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        // The request count is taken as a baseline, so only requests sent after the restart would
        // show up.
        int requests = app().getVolleyRequestCount();
        startAgainOnline(controller);
        assertEquals(requests, app().getVolleyRequestCount());
    }

    /** Opens the detail screen with the given answer to its detail request; waits until the loading overlay is gone. */
    private static <T extends Activity> T openAnswered(Class<T> screen, String method, int code, String body) {
        // The answer is queued before the screen is built, so the screen's first detail request
        // receives it.
        server.answerNext(method, code, body);
        T detail = open(screen);
        // Each caller checks what the screen left after loading closed, such as a toast.
        waitForLoadingToClose();
        return detail;
    }

    private static void assertStopsLoadingOnAnErrorABadReplyAndAFailure(Class<? extends Activity> screen, String method) {
        // A reply with status error shows the call-error toast.
        openAnswered(screen, method, 200, "{\"status\":\"error\",\"msg\":\"x\"}");
        assertEquals("数据调用发生错误", ShadowToast.getTextOfLatestToast());
        // Success with an empty items object cannot be read as goods, and shows the parse-error
        // toast.
        openAnswered(screen, method, 200, "{\"status\":\"success\",\"items\":{}}");
        assertEquals("JSON解析发生异常", ShadowToast.getTextOfLatestToast());
        // For HTTP 500 the only check is that openAnswered returns, which means the loading
        // overlay closed.
        openAnswered(screen, method, 500, "{}");
    }

    /** Opens the detail screen with the stand-in's reply for the goods, less its images. */
    private static <T extends Activity> T openWithoutImages(Class<T> screen, String method, int goodsId) throws Exception {
        app().setGoodsId(goodsId);
        // The usual reply for the goods is fetched through api, and then its attachment list is
        // emptied, so the screen shows no banner images.
        JSONObject reply = api(method, "goods_id", goodsId);
        reply.getJSONObject("items").put("attachment", new JSONArray());
        return openAnswered(screen, method, 200, reply.toString());
    }

    @Test
    public void holidayDetailOpenedOfflineSharesNothingAndStaysOfflineWhenTheNetworkReturns() {
        assertStaysOfflineWhenTheNetworkReturns(HolidayDetailActivity.class);
    }

    @Test
    public void holidayDetailStopsLoadingWhenItsReplyIsAnErrorUnreadableOrFailed() {
        app().setGoodsId(1001);
        assertStopsLoadingOnAnErrorABadReplyAndAFailure(HolidayDetailActivity.class, "lvyou_get_lvyou_detail");
    }

    @Test
    public void holidayDetailWithoutImagesShowsAndSharesTheGoods() throws Exception {
        // Without images, the name and price still come from the reply and go into the shared
        // text.
        assertShares(openWithoutImages(HolidayDetailActivity.class, "lvyou_get_lvyou_detail", 1001), "三亚5日自由行\n¥2999");
    }

    @Test
    public void groupBuyDetailOpenedOfflineSharesNothingAndStaysOfflineWhenTheNetworkReturns() {
        assertStaysOfflineWhenTheNetworkReturns(GBuyDetailActivity.class);
    }

    @Test
    public void groupBuyDetailStopsLoadingWhenItsReplyIsAnErrorUnreadableOrFailed() {
        app().setGoodsId(3001);
        assertStopsLoadingOnAnErrorABadReplyAndAFailure(GBuyDetailActivity.class, "tuan_get_tuan_detail");
    }

    @Test
    public void groupBuyDetailWithoutImagesShowsAndSharesTheGoods() throws Exception {
        // The same check for a group buy: the text is built from the reply even with the banner
        // empty.
        assertShares(openWithoutImages(GBuyDetailActivity.class, "tuan_get_tuan_detail", 3001), "千岛湖2日游团购\n¥399");
    }

    @Test
    public void ticketDetailOpenedOfflineSharesNothingAndStaysOfflineWhenTheNetworkReturns() {
        assertStaysOfflineWhenTheNetworkReturns(GTicketDetailActivity.class);
    }

    @Test
    public void ticketDetailStopsLoadingWhenItsReplyIsAnErrorUnreadableOrFailed() {
        app().setGoodsId(4001);
        assertStopsLoadingOnAnErrorABadReplyAndAFailure(GTicketDetailActivity.class, "lvyou_get_ticket_detail");
    }

    @Test
    public void ticketDetailWithoutImagesShowsAndSharesTheGoods() throws Exception {
        // The ticket share is checked only up to the yuan sign, as in the full ticket test.
        assertShares(openWithoutImages(GTicketDetailActivity.class, "lvyou_get_ticket_detail", 4001), "故宫博物院门票\n¥");
    }

    @Test
    public void visaDetailOpenedOfflineSharesNothingAndStaysOfflineWhenTheNetworkReturns() {
        assertStaysOfflineWhenTheNetworkReturns(HolidayVisaDetailActivity.class);
    }

    @Test
    public void visaDetailStopsLoadingWhenItsReplyIsAnErrorUnreadableOrFailed() {
        app().setGoodsId(2001);
        assertStopsLoadingOnAnErrorABadReplyAndAFailure(HolidayVisaDetailActivity.class, "lvyou_get_visa_detail");
    }

    @Test
    public void visaDetailShowsItsTabsAgainWhenTheScreenIsRecreated() {
        app().setGoodsId(2001);
        ActivityController<HolidayVisaDetailActivity> controller = Robolectric.buildActivity(HolidayVisaDetailActivity.class).setup();
        // The supplier calls controller.get() each time because recreate replaces the activity. A
        // reference captured before would keep checking the destroyed one.
        BooleanSupplier infoShown = () -> controller.get().findViewById(R.id.tv_holiday_visadetail_visatype) != null
                && !text(controller.get(), R.id.tv_holiday_visadetail_visatype).isEmpty();
        waitUntil(infoShown);
        // After recreation the new activity has to load and build its tabs again, so the same
        // condition is waited for a second time.
        controller.recreate();
        waitUntil(infoShown);
    }

    /** A canvas that keeps the texts drawn on it. */
    private static class TextCanvas extends Canvas {
        /**
         * Texts are kept in draw order. The calendar tests rely on a day's price being drawn right
         * after its day label.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            // The bitmap gives the canvas a real surface to wrap, even though no text is drawn
            // onto it.
            super(Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    @Test
    public void calendarShowsTheMonthsPricesAndHandsThePickedDateBack() throws Exception {
        List<Date> picked = new ArrayList<>();
        // The static listener collects the dates the calendar hands back, and it is assigned
        // before the activity is built.
        CalendarActivity.mBindFillDetailPlayTimeListener = picked::add;
        app().setCalendarType(1);
        app().setGoodsId(1001);
        app().setPlaytimeDate(new Date());
        // Two packages and a child price should give a ticket list with an adult entry numbered 2
        // and a child entry.
        app().setTaocanNum(2);
        app().setHasChildPrice(true);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        CalendarView calendar = activity.findViewById(R.id.calendar);
        // The latest alert dialog is the loading dialog, and its closing means the prices have
        // been bound.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        TextCanvas canvas = new TextCanvas();
        calendar.draw(canvas);
        // The text drawn right after the tomorrow label is that cell's price.
        int tomorrow = canvas.texts.indexOf("明天");
        assertTrue(canvas.texts.get(tomorrow + 1).matches("￥\\d+"));
        assertEquals(new SimpleDateFormat("yyyy年 M月").format(new Date()), text(activity, R.id.calendarCenter));

        // tomorrow's cell in the Monday-first 6x7 grid
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // This moves back to the Monday on or before the 1st. Calendar.SUNDAY is 1, so a Sunday
        // 1st goes back (1+5)%7 = 6 days, and a Monday 1st goes back (2+5)%7 = 0.
        first.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Both dates are parsed at midnight. Rounding absorbs the 23 or 25 hour days around a
        // clock change, which would otherwise make the day count off by one.
        int index = (int) Math.round((day.parse(day.format(next.getTime())).getTime()
                - day.parse(day.format(first.getTime())).getTime()) / 86400000.0);
        // Seven equal cells fill the width left after the fixed amounts, with 10 pixels between
        // cells. A width of 480 gives (480-100)/7 ≈ 54.3.
        float cell = (activity.getResources().getDisplayMetrics().widthPixels - 20 - 80) / 7f;
        // The x coordinate is the middle of the column. With a 54.3 cell, index 10 is column 3, so
        // x ≈ 64.3*3 + 10 + 27.1 ≈ 230.
        float x = (cell + 10) * (index % 7) + 10 + cell / 2;
        // The y coordinate is half a cell down, plus the row offset, plus half a cell to reach the
        // middle of the row. Index 10 is row 1: about 27.1 + 64.3 + 27.1 ≈ 118.6.
        float y = cell / 2 + (cell + 10) * (index / 7) + cell / 2;
        // A down and an up at the same point form a tap on tomorrow's cell.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));

        assertEquals(1, picked.size());
        assertEquals(day.format(next.getTime()), day.format(picked.get(0)));
        // The first ticket entry's price matches the drawn price, and its number is the package
        // count set above.
        assertEquals(canvas.texts.get(tomorrow + 1), "￥" + app().getTicketList().get(0).get("price"));
        assertEquals(2, app().getTicketList().get(0).get("number"));
        assertEquals("儿童", app().getTicketList().get(1).get("name"));
        // Picking a date closes the calendar.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calendarClosesItsLoadingWhenThePricesFailAndSkipsOnlyADayWhosePriceItCannotRead() throws Exception {
        app().setCalendarType(1);
        app().setGoodsId(1001);
        app().setPlaytimeDate(new Date());
        // The first open gets HTTP 500. The wait then shows that the loading dialog closes on a
        // failure too.
        server.answerNext("lvyou_get_goods_change_price", 500, "{}");
        Robolectric.buildActivity(CalendarActivity.class).setup();
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // tomorrow has both prices, the day after lacks the child price
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = day.format(next.getTime());
        next.add(Calendar.DAY_OF_MONTH, 1);
        // The reply is keyed by real dates, so both days fall within the month shown.
        server.answerNext("lvyou_get_goods_change_price", 200, "{\"status\":\"success\",\"total_results\":2,\"items\":{\"" + tomorrow
                + "\":{\"new_price\":100,\"new_child_price\":50},\"" + day.format(next.getTime()) + "\":{\"new_price\":120}}}");
        CalendarView calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.calendar);
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TextCanvas canvas = new TextCanvas();
        calendar.draw(canvas);
        assertEquals("￥100", canvas.texts.get(canvas.texts.indexOf("明天") + 1));
        // The day after tomorrow has no child price. Its next drawn text is not a price, while
        // tomorrow's still is.
        assertFalse(canvas.texts.get(canvas.texts.indexOf("后天") + 1).startsWith("￥"));
    }

    @Test
    public void calendarDrawsEachPriceOnItsOwnDayAfterTheClocksGoForward() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is restored in finally to keep other tests on
        // their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            app().setCalendarType(1);
            app().setGoodsId(1001);
            app().setPlaytimeDate(new Date());
            CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
            waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // on to the next March, whose second Sunday is 23 hours long there
            Calendar march = Calendar.getInstance();
            // Gives the months to the next March, from 1 to 12. In January (MONTH 0) it gives
            // 13%12+1 = 2, in March it gives 12, and in April 10+1 = 11.
            int months = (13 - march.get(Calendar.MONTH)) % 12 + 1;
            march.add(Calendar.MONTH, months);
            for (int i = 1; i <= months; i++) {
                if (i == months) {
                    // The answer is queued only before the last click, so only March's price
                    // request receives it.
                    server.answerNext("lvyou_get_goods_change_price", 200, "{\"status\":\"success\",\"total_results\":1,\"items\":{\""
                            + march.get(Calendar.YEAR) + "-03-20\":{\"new_price\":222,\"new_child_price\":0}}}");
                }
                activity.findViewById(R.id.calendarRight).performClick();
                // Each month's request must finish before the next click, or the replies could
                // land on the wrong month.
                waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            }
            assertEquals(march.get(Calendar.YEAR) + "年 3月", text(activity, R.id.calendarCenter));
            TextCanvas canvas = new TextCanvas();
            ((CalendarView) activity.findViewById(R.id.calendar)).draw(canvas);
            // March 20 falls after that short Sunday, so day arithmetic across it must still put
            // the price under "20".
            assertEquals("￥222", canvas.texts.get(canvas.texts.indexOf("20") + 1));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void userCommentsListTheGoodsCommentsOrSayThereAreNone() {
        app().setGoodsId(1001);
        UserCommentActivity comments = open(UserCommentActivity.class);
        ListView list = comments.findViewById(R.id.lv_usercomment_list);
        // The list becomes visible only after the comments have loaded.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The count label wraps the list's item count, for example "(3条)" for three comments.
        assertEquals("(" + list.getCount() + "条)", text(comments, R.id.tv_usercomment_num));
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            contents.add(text(list.getAdapter().getView(i, null, list), R.id.tv_usercommentitem_content));
        }
        assertTrue(contents.contains("酒店很棒，海景无敌。"));
        assertTrue(text(comments, R.id.tv_usercomment_score).endsWith("分"));

        // Goods 3003 has no comments: the empty notice shows and the list is gone.
        app().setGoodsId(3003);
        UserCommentActivity none = open(UserCommentActivity.class);
        waitUntil(() -> none.findViewById(R.id.tv_usercomment_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.lv_usercomment_list).getVisibility());
    }
}
