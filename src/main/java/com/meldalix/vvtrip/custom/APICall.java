/*
 * Builds JSON POST requests to one remote API endpoint, sends them through a single shared Volley
 * queue and reports each outcome back to the object that asked. Every public API method copies the
 * base parameters (format and v) into a fresh map, adds a "method" entry and its own fields, and
 * hands the map to the private JSONObjectRequest. That method adds an access_token, records the
 * caller, queues the request and raises the application's request counter. The caller must
 * implement JSONObjectRequestListener, and exactly one of its success, JSON-error or failure
 * callbacks is invoked with the name the API method passed on. Replies to the category list call
 * also rebuild the shared static categories list before the listener is told.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.meldalix.vvtrip.entity.Category;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Volley API 调用中转
 */
public class APICall {

    /**
     * Tag set on every request this class queues, so cancelAll(TAG) can drop all of them without
     * touching other requests in the same shared queue.
     */
    public static final String TAG = "VOLLEY";
    /**
     * Created eagerly while the class loads, before VOLLEY_QUEUE and categories below are
     * assigned; the constructor only touches instance fields, so it never sees those statics as
     * null, and it must keep it that way.
     */
    private static final APICall mAPICall = new APICall();
    /**
     * One queue for the whole app, created at class load from whatever
     * CustomApplication.getInstance() returns then, so the application object has to exist before
     * APICall is first used. Both JSONObjectRequest overloads add every request here.
     */
    public static final RequestQueue VOLLEY_QUEUE = Volley.newRequestQueue(CustomApplication.getInstance());
    /**
     * Read once when the singleton is built from the system property vvtrip.api.url, falling back
     * to the built-in default; since there is only one instance, the property must be set before
     * the class is first loaded or it has no effect.
     */
    private final String API_BASEURL = System.getProperty("vvtrip.api.url", "https://cloud.example/api2/index.php");
    /**
     * Static and shared, and filled only by the response handlers for category_get_category_list:
     * each reply with status success clears it and rebuilds it from the reply's items. It stays
     * empty until the first such reply, keeps its old content when a reply fails or lacks success,
     * and is left partly rebuilt if parsing stops midway through the items.
     */
    public static final ArrayList<Category> categories = new ArrayList<>();
    /**
     * Parameters sent with every Map-based request, filled once in the constructor; API methods
     * copy it with putAll instead of adding to it, so it stays limited to format and v.
     */
    private final Map<String, String> API_BASEMAP = new HashMap<>();
    /**
     * Holds the listener of the most recently started request and is replaced on every call;
     * response callbacks never read it, since each keeps its own listener.
     */
    private JSONObjectRequestListener jsonObjectRequestListener;

    /** The API's base URL; the server's web pages stand under it too. */
    public String getApiBaseUrl() {
        return API_BASEURL;
    }

    /** API常量 */
    public static final String member_login = "member_login";                                                  //会员登录
    public static final String category_get_category_list = "category_get_category_list";                          //获取分类列表
    public static final String category_get_category_spot = "category_get_category_spot";                           //获取景点分类列表
    public static final String category_get_category_spot_self = "category_get_category_spot_self";                         //获取自由行景点分类列表
    public static final String category_get_category_spot_group = "category_get_category_spot_group";                        //获取跟团游景点分类列表
    public static final String lvyou_get_list_by_lvyou_subjectid = "lvyou_get_list_by_lvyou_subjectid";                           //获取专题下的旅游列表
    public static final String category_get_categoryname_byid = "category_get_categoryname_byid";                             //根据分类ID获取名称
    public static final String lvyou_get_self_list = "lvyou_get_self_list";                                            //获取自由行列表
    public static final String lvyou_get_group_list = "lvyou_get_group_list";                                           //获取跟团游列表
    public static final String lvyou_get_visa_list = "lvyou_get_visa_list";                                             //获取签证列表
    public static final String lvyou_get_holidays_list = "lvyou_get_holidays_list";                                          //获取假日列表
    public static final String lvyou_get_list_by_visa_areaid = "lvyou_get_list_by_visa_areaid";                                //根据签证地区ID获取列表
    public static final String lvyou_get_ticket_list = "lvyou_get_ticket_list";                                         //获取门票列表
    public static final String lvyou_get_list_by_ticket_areaid = "lvyou_get_list_by_ticket_areaid";                              //根据门票地区ID获取列表
    public static final String lvyou_get_search_list = "lvyou_get_search_list";                                           //获取搜索列表
    public static final String lvyou_get_lvyou_detail = "lvyou_get_lvyou_detail";                                           //获取旅游详情
    public static final String category_get_holidays_category_list = "category_get_holidays_category_list";                          //获取假日分类列表
    public static final String lvyou_get_visa_detail = "lvyou_get_visa_detail";                                         //国签详情
    public static final String lvyou_get_ticket_detail = "lvyou_get_ticket_detail";                                       //门票详情
    public static final String lvyou_get_goods_change_price = "lvyou_get_goods_change_price";                                //获取改价信息
    public static final String lvyou_get_goods_detail = "lvyou_get_goods_detail";                                       //自由行、跟团游选择日期--日历选择API
    public static final String ads_get_index_ads = "ads_get_index_ads";                                              //广告列表
    public static final String ads_get_index_subject = "ads_get_index_subject";                                          //获取首页专题
    public static final String ads_get_holidays_subject = "ads_get_holidays_subject";                                       //获取假期专题
    public static final String ads_get_self_subject = "ads_get_self_subject";                                          //获取自由行专题
    public static final String ads_get_group_subject = "ads_get_group_subject";                                         //获取跟团游专题
    public static final String ads_get_visa_area = "ads_get_visa_area";                                              //签证地区和广告
    public static final String ads_get_ticket_area = "ads_get_ticket_area";                                             //门票地区和广告
    public static final String tuan_get_tuan_list = "tuan_get_tuan_list";                                               //获取团购列表
    public static final String tuan_get_tuan_detail = "tuan_get_tuan_detail";                                            //获取团购详情
    public static final String insure_get_insure = "insure_get_insure";                                               //获取保险
    public static final String order_add_order = "order_add_order";                                                //增加订单接口
    public static final String order_return_url = "order_return_url";                                                //获取订单返回地址
    public static final String member_register = "member_register";                                                 //会员注册
    public static final String member_quick_register = "member_quick_register";                                           //会员快速注册
    public static final String member_send_verification_code = "member_send_verification_code";                                   //发送验证码
    public static final String member_reset_password = "member_reset_password";                                            //重置密码
    public static final String member_get_member_info = "member_get_member_info";                                           //获取会员信息
    public static final String member_modify_password = "member_modify_password";                                            //修改密码
    public static final String member_modify_info = "member_modify_info";                                               //修改会员信息
    public static final String help_add_feedback = "help_add_feedback";
    public static final String coupon_get_coupon = "coupon_get_coupon";
    public static final String coupon_get_coupon_usable = "coupon_get_coupon_usable";
    public static final String coupon_get_coupon_unusable = "coupon_get_coupon_unusable";
    public static final String message_get_user_message = "message_get_user_message";
    public static final String message_get_system_message = "message_get_system_message";
    public static final String message_get_notice_list = "message_get_notice_list";
    public static final String integral_get_member_integral = "integral_get_member_integral";
    public static final String integral_get_member_level = "integral_get_member_level";
    public static final String integral_member_register = "integral_member_register";
    public static final String integral_today_integral = "integral_today_integral";
    public static final String pocket_get_today_pocket_new = "pocket_get_today_pocket_new";
    public static final String pocket_pocket_result = "pocket_pocket_result";
    public static final String help_get_android_version = "help_get_android_version";
    public static final String rqcode_get_rq_code = "rqcode_get_rq_code";
    public static final String order_get_on_order = "order_get_on_order";
    public static final String order_get_end_order = "order_get_end_order";
    public static final String order_get_order_detail = "order_get_order_detail";
    public static final String comment_add_comment = "comment_add_comment";
    public static final String comment_get_comment_bygoodsid = "comment_get_comment_bygoodsid";
    public static final String order_add_sign_order = "order_add_sign_order";
    public static final String member_get_play_people = "member_get_play_people";
    public static final String order_add_ticket_order = "order_add_ticket_order";

    /**
     * Private, so getInstance is the only way to reach the object; the two entries put here reach
     * every Map-based request through the putAll in each API method.
     */
    private APICall() {
        API_BASEMAP.put("format", "json");
        API_BASEMAP.put("v", "2.0");
    }

    /**
     * Returns the eagerly built instance, so every caller shares one base map and one listener
     * field.
     */
    public static synchronized APICall getInstance() {
        return mAPICall;
    }

    /**
     * Gives the listener of the last request started through either JSONObjectRequest overload, or
     * null before any request; it says nothing about which request a given reply belongs to.
     */
    public JSONObjectRequestListener getJSONObjectRequestListener() {
        return jsonObjectRequestListener;
    }

    /**
     * The cast throws ClassCastException when the caller doesn't implement
     * JSONObjectRequestListener; both request methods call this first, so such a caller fails
     * before anything is built or queued.
     */
    private void setJSONObjectRequestListener(Object context) {
        this.jsonObjectRequestListener = (JSONObjectRequestListener) context;
    }

    /**
     * Mutates the map it is given by adding access_token, which is why every API method passes a
     * freshly built map rather than API_BASEMAP itself.
     */
    private void JSONObjectRequest(Object context, Map<String, Object> API_MAP, final String method) {
        // Built from the third argument, not from the map's "method" entry:
        // category_get_category_spot_self sends method category_get_category_spot yet gets a
        // different token from a plain category_get_category_spot call, because the two names
        // differ.
        String access_token = "md5(ACCESS_TOKEN_SALT" + method + ")";
        // Put after the caller's fields, so it replaces any access_token key the caller's map
        // already held.
        API_MAP.put("access_token", access_token);

        // Records this caller as the latest requester and, through the cast, rejects a caller that
        // isn't a listener before the request object exists.
        setJSONObjectRequestListener(context);
        // Each request answers the listener that made it, not whichever one the shared field holds by then.
        final JSONObjectRequestListener listener = (JSONObjectRequestListener) context;

        // The map becomes the JSON body; every call POSTs to the same base URL, and the server can
        // tell calls apart only by the "method" field inside that body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                API_BASEURL, new JSONObject(API_MAP),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the category list gets extra handling; every other name goes
                            // straight to onJSONObjectRequestSucceed with the raw reply, status
                            // included, so those listeners must check status themselves.
                            if (method.equals(category_get_category_list)) {
                                // A status other than success leaves categories untouched but
                                // still ends in onJSONObjectRequestSucceed; a reply with no status
                                // key throws JSONException and the listener gets onJSONException
                                // instead.
                                if (response.getString("status").equals("success")) {
                                    // The loop runs total_results times, not items.length(): with
                                    // total_results 5 but only 3 items, the fourth getJSONObject
                                    // throws, the list keeps 3 entries and the listener receives
                                    // onJSONException. When fewer results are declared than items
                                    // present, the extra items are ignored.
                                    int num = response.getInt("total_results");
                                    JSONArray items = response.getJSONArray("items");

                                    // Clearing before the refill keeps the list equal to the
                                    // latest successful reply instead of growing with every call;
                                    // the isEmpty check only skips a clear that would change
                                    // nothing.
                                    if (!categories.isEmpty()){
                                        categories.clear();
                                    }

                                    // Each item needs a category_id readable as an int and a
                                    // category_name; one missing key aborts the loop with a
                                    // JSONException and leaves the entries added so far.
                                    for (int i = 0; i < num; i++) {
                                        Category category = new Category();
                                        category.setCategoryId(items.getJSONObject(i).getInt("category_id"));
                                        category.setCategoryName(items.getJSONObject(i).getString("category_name"));
                                        categories.add(category);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Parsing errors end here with onJSONException and return, so the
                            // listener gets exactly one callback per reply, never both an
                            // exception and a success.
                            listener.onJSONException(e, method);
                            return;
                        }
                        // Reached only after the category list, when this is that call, has been
                        // rebuilt, so the listener can read categories at once.
                        listener.onJSONObjectRequestSucceed(response, method);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw error goes to standard output; the listener only gets the text
                // VolleyErrorHelper builds from it, plus the name of the call that failed.
                System.out.println(error.toString());
                listener.onJSONObjectRequestFailed(VolleyErrorHelper.getMessage(error), method);
            }
        });

        // Tagging is what lets cancelAll(TAG) reach this request later; Volley delivers neither
        // callback for a cancelled request.
        jsObjRequest.setTag(TAG);
        VOLLEY_QUEUE.add(jsObjRequest);
        // Counts every request queued through this class on the shared application object; it is
        // only reached once the request is in the queue, since any exception above ends the method
        // first.
        CustomApplication.getInstance().setVolleyRequestCount(CustomApplication.getInstance().getVolleyRequestCount() + 1);
    }

    /**
     * 获取分类列表
     *
     * @param context 使用该API的上下文环境
     */
    public void category_get_category_list(Context context) {
        // A fresh map per call, seeded with the base parameters; reusing one map across calls
        // would carry the previous call's fields and access_token into the next request.
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", category_get_category_list);
        // The only call whose reply refills the static categories list before the listener hears
        // of it.
        JSONObjectRequest(context, API_MAP, category_get_category_list);

    }

    /**
     * 获取景点分类列表
     *
     * @param context    使用该API的上下文环境
     * @param categoryid 分类ID
     */
    public void category_get_category_spot(Context context, int categoryid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", category_get_category_spot);
        // categoryid goes out as a JSON number; replies come back under category_get_category_spot
        // and never touch categories.
        API_MAP.put("categoryid", categoryid);
        JSONObjectRequest(context, API_MAP, category_get_category_spot);
    }

    /**
     * 获取自由行分类列表
     *
     * @param context 使用该API的上下文环境
     */
    public void category_get_category_spot_self(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Sends the same server method as category_get_category_spot with a fixed categoryid of
        // 34, but reports back and builds its token under category_get_category_spot_self, so the
        // listener can tell this reply from a plain spot query.
        API_MAP.put("method", category_get_category_spot);
        API_MAP.put("categoryid", 34);
        JSONObjectRequest(context, API_MAP, category_get_category_spot_self);
    }

    /**
     * 获取跟团分类列表
     *
     * @param context 使用该API的上下文环境
     */
    public void category_get_category_spot_group(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Same pattern as category_get_category_spot_self with a fixed categoryid of 81; the
        // listener receives category_get_category_spot_group.
        API_MAP.put("method", category_get_category_spot);
        API_MAP.put("categoryid", 81);
        JSONObjectRequest(context, API_MAP, category_get_category_spot_group);
    }

    /**
     * 获取假日分类列表
     *
     * @param context 使用该API的上下文环境
     */
    public void category_get_holidays_category_list(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Sends only the base parameters and the method name; nothing from the caller goes into
        // the body.
        API_MAP.put("method", category_get_holidays_category_list);
        JSONObjectRequest(context, API_MAP, category_get_holidays_category_list);
    }

    /**
     * 根据分类ID获取名称
     *
     * @param context 使用该API的上下文环境
     * @param categoryid 分类ID
     */
    public void category_get_categoryname_byid(Context context, int categoryid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("categoryid", categoryid);
        // The order of put calls doesn't matter here or in any other method: a HashMap keeps no
        // order and the server reads the body by key.
        API_MAP.put("method", category_get_categoryname_byid);
        JSONObjectRequest(context, API_MAP, category_get_categoryname_byid);
    }

    /**
     * 假日列表调用API。
     *
     * @param context     使用该API的上下文环境
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_holidays_list(Context context, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_holidays_list);
        // ordertype is nested in the body as a JSON object rather than flattened, so whatever keys
        // the caller put in it reach the server under that one key.
        API_MAP.put("ordertype", ordertype);
        // page is sent as given, with no check here for zero or negative values.
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_holidays_list);
    }


    /**
     * 自由行列表调用API。
     *
     * @param context     使用该API的上下文环境
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_self_list(Context context, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Same body shape as lvyou_get_holidays_list, differing only in the method name the server
        // and the listener see.
        API_MAP.put("method", lvyou_get_self_list);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_self_list);
    }


    /**
     * 跟团游列表调用API。
     *
     * @param context     使用该API的上下文环境
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_group_list(Context context, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Same body shape again: ordertype and page under the group list method name.
        API_MAP.put("method", lvyou_get_group_list);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_group_list);
    }


    /**
     * 获取专题下的景点列表API。
     *
     * @param context 使用该API的上下文环境
     * @param subjectid   专题ID
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_list_by_lvyou_subjectid(Context context, int subjectid, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_list_by_lvyou_subjectid);
        // subjectid travels as a number next to ordertype and page; the listener gets
        // lvyou_get_list_by_lvyou_subjectid back.
        API_MAP.put("subjectid", subjectid);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_list_by_lvyou_subjectid);
    }

    /**
     * 签证列表调用API。
     *
     * @param context     使用该API的上下文环境
     * @param keyword     关键词
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_visa_list(Context context, String keyword, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_visa_list);
        // keyword is sent as the caller's string; nothing is trimmed or checked here beyond what
        // JSON encoding does.
        API_MAP.put("keyword", keyword);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_visa_list);
    }

    /**
     * 根据签证地区ID获取列表。
     *
     * @param context 使用该API的上下文环境
     * @param subjectid   地区ID
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_list_by_visa_areaid(Context context, int subjectid, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // The area ID goes out under the key subjectid, not areaid, unlike lvyou_get_search_list,
        // which has a separate areaid key.
        API_MAP.put("method", lvyou_get_list_by_visa_areaid);
        API_MAP.put("subjectid", subjectid);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_list_by_visa_areaid);
    }

    /**
     * 门票列表调用API。
     *
     * @param context     使用该API的上下文环境
     * @param keyword     关键词
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_ticket_list(Context context, String keyword, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_ticket_list);
        // Same shape as lvyou_get_visa_list: keyword, ordertype and page under the ticket list
        // method name.
        API_MAP.put("keyword", keyword);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_ticket_list);

    }

    /**
     * 根据门票地区ID获取列表。
     *
     * @param context 使用该API的上下文环境
     * @param subjectid   地区ID
     * @param ordertype   排序
     * @param page        页码
     */
    public void lvyou_get_list_by_ticket_areaid(Context context, int subjectid, JSONObject ordertype, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_list_by_ticket_areaid);
        // As with the visa area list, the area ID is sent under subjectid.
        API_MAP.put("subjectid", subjectid);
        API_MAP.put("ordertype", ordertype);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_list_by_ticket_areaid);

    }

    /**
     * 获取搜索结果
     *
     * @param context 使用该API的上下文环境
     * @param categoryId  分类ID
     * @param ordertype   排序
     * @param areaid      地区ID
     * @param keyword     关键词
     * @param subjectid   专题ID
     * @param page        页码
     */
    public void lvyou_get_search_list(Context context, String categoryId, JSONObject ordertype, int areaid, String keyword, int subjectid, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_search_list);
        // categoryId is a String here, so it goes out as a JSON string, while the other methods
        // send categoryid as a number.
        API_MAP.put("categoryid", categoryId);
        API_MAP.put("ordertype", ordertype);
        // Every filter is always sent, even when the caller has nothing to filter on; which values
        // mean no filter is left to the caller and the server.
        API_MAP.put("areaid", areaid);
        API_MAP.put("keyword", keyword);
        API_MAP.put("subjectid", subjectid);
        API_MAP.put("page", page);
        JSONObjectRequest(context, API_MAP, lvyou_get_search_list);

    }

    /**
     * 获取旅游详情
     *
     * @param context 使用该API的上下文环境
     * @param goods_id 商品id
     */
    public void lvyou_get_lvyou_detail(Context context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_lvyou_detail);
        // Detail lookups send only goods_id; this one and the visa and ticket detail methods below
        // differ just in their method name.
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, lvyou_get_lvyou_detail);

    }

    /**
     * 获取国签信息
     *
     * @param context 使用该API的上下文环境
     * @param goods_id 商品id
     */
    public void lvyou_get_visa_detail(Context context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_visa_detail);
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, lvyou_get_visa_detail);

    }

    /**
     * 获取门票信息
     *
     * @param context 使用该API的上下文环境
     * @param goods_id 商品id
     */
    public void lvyou_get_ticket_detail(Context context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", lvyou_get_ticket_detail);
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, lvyou_get_ticket_detail);

    }

    /**
     * 获取改价信息
     *
     * @param context  使用该API的上下文环境
     * @param goods_id 商品id
     */
    public void lvyou_get_goods_change_price(Object context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Takes an Object rather than a Context, so a caller that isn't a Context can use it; the
        // object still has to implement JSONObjectRequestListener or the cast in JSONObjectRequest
        // throws.
        API_MAP.put("method", lvyou_get_goods_change_price);
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, lvyou_get_goods_change_price);

    }

    /**
     * 获取商品详情
     *
     * @param context  使用该API的上下文环境
     * @param goods_id 商品id
     */
    public void lvyou_get_goods_detail(Object context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Also takes an Object, with the same listener requirement as
        // lvyou_get_goods_change_price.
        API_MAP.put("method", lvyou_get_goods_detail);
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, lvyou_get_goods_detail);

    }

    /**
     * 获取首页广告图片列表
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_index_ads(Object context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Takes an Object as well; only the base parameters and the method name are sent.
        API_MAP.put("method", ads_get_index_ads);
        JSONObjectRequest(context, API_MAP, ads_get_index_ads);
    }


    /**
     * 获取首页专题
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_index_subject(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // The ads and subject methods here and below send no fields of their own, only the base
        // parameters and their method name.
        API_MAP.put("method", ads_get_index_subject);
        JSONObjectRequest(context, API_MAP, ads_get_index_subject);

    }


    /**
     * 获取假期专题
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_holidays_subject(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", ads_get_holidays_subject);
        JSONObjectRequest(context, API_MAP, ads_get_holidays_subject);
    }

    /**
     * 获取自由行专题
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_self_subject(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", ads_get_self_subject);
        JSONObjectRequest(context, API_MAP, ads_get_self_subject);

    }


    /*
    * 获取跟团游专题
    *
    * @param context 使用该API的上下文环境
    * */
    public void ads_get_group_subject(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", ads_get_group_subject);
        JSONObjectRequest(context, API_MAP, ads_get_group_subject);
    }

    /**
     * 获取签证地区和广告
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_visa_area(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", ads_get_visa_area);
        JSONObjectRequest(context, API_MAP, ads_get_visa_area);

    }

    /**
     * 获取门票地区和广告
     *
     * @param context 使用该API的上下文环境
     */
    public void ads_get_ticket_area(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", ads_get_ticket_area);
        JSONObjectRequest(context, API_MAP, ads_get_ticket_area);

    }


    /**
     * 获取团购列表
     *
     * @param context 使用该API的上下文环境
     */
    public void tuan_get_tuan_list(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Both tuan_get_tuan_list overloads report under the same name, so a listener can't tell
        // from the name whether ordertype was sent.
        API_MAP.put("method", tuan_get_tuan_list);
        JSONObjectRequest(context, API_MAP, tuan_get_tuan_list);
    }

    /**
     * 获取团购列表
     *
     * @param context 使用该API的上下文环境
     * @param ordertype 排序
     */
    public void tuan_get_tuan_list(Context context, JSONObject ordertype) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", tuan_get_tuan_list);
        // The ordertype overload adds the caller's JSONObject nested under ordertype, as the list
        // methods above do.
        API_MAP.put("ordertype", ordertype);
        JSONObjectRequest(context, API_MAP, tuan_get_tuan_list);
    }


    /**
     * 获取团购详情
     *
     * @param context 使用该API的上下文环境
     * @param goods_id    商品id
     */
    public void tuan_get_tuan_detail(Context context, int goods_id) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", tuan_get_tuan_detail);
        // Same shape as the other detail calls: goods_id under the group-buy detail method name.
        API_MAP.put("goods_id", goods_id);
        JSONObjectRequest(context, API_MAP, tuan_get_tuan_detail);

    }

    /**
     * 获取保险
     *
     * @param context 使用该API的上下文环境
     * @param categoryId  分类ID
     * @param days        天数
     */
    public void insure_get_insure(Context context, int categoryId, String days) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", insure_get_insure);
        // categoryid goes out as a number and days as a string under the key play_days.
        API_MAP.put("categoryid", categoryId);
        API_MAP.put("play_days", days);
        JSONObjectRequest(context, API_MAP, insure_get_insure);
    }

    /**
     * 自由行和国签增加订单
     *
     * @param context 使用该API的上下文环境
     * @param map     参数集合
     */
    public void order_add_order(Context context, Map<String, Object> map) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", order_add_order);
        // Required keys: goods_id, userid, adult_num and point as Integer, date_time, uname and
        // utel as any non-null object, playpeoples as a JSONArray. A value of the wrong type
        // throws ClassCastException, and a missing date_time, uname or utel throws
        // NullPointerException from toString, both before anything is queued.
        API_MAP.put("goods_id", (Integer) map.get("goods_id"));
        API_MAP.put("userid", (Integer) map.get("userid"));
        // toString lets date_time be any object; the server receives its string form.
        API_MAP.put("date_time", map.get("date_time").toString());
        API_MAP.put("adult_num", (Integer) map.get("adult_num"));
        // Optional keys are copied only when present, so the body simply lacks them otherwise;
        // child_num must be an Integer, insure_price and insure_num JSONObjects, and coupon_code
        // anything with a string form.
        if (map.containsKey("child_num")) {
            API_MAP.put("child_num", (Integer) map.get("child_num"));
        }
        if (map.containsKey("insure_price")) {
            API_MAP.put("insure_price", (JSONObject) map.get("insure_price"));
        }
        if (map.containsKey("insure_num")) {
            API_MAP.put("insure_num", (JSONObject) map.get("insure_num"));
        }
        if (map.containsKey("coupon_code")) {
            API_MAP.put("coupon_code", map.get("coupon_code").toString());
        }
        API_MAP.put("point", (Integer) map.get("point"));
        API_MAP.put("uname", map.get("uname").toString());
        API_MAP.put("utel", map.get("utel").toString());
        // playpeoples is nested as a JSON array, so the per-person entries the caller built reach
        // the server as they are.
        API_MAP.put("playpeoples", (JSONArray) map.get("playpeoples"));
        JSONObjectRequest(context, API_MAP, order_add_order);
    }

    /*
   * json字符串的封装
   * */
    public void DemoJson_Request(Context context, Map<String, Object> map) {
        // Builds the same order body as order_add_order, but by hand as JSON text, with format, v
        // and access_token written here instead of taken from API_BASEMAP or the token rule, so
        // changes to those don't reach this request. The text goes to the String overload of
        // JSONObjectRequest, which adds nothing to it.
        JSONStringer jsonStringer = null;
        try {
            // jsonStringer is assigned before any call that can throw, so it is never null at the
            // toString below.
            jsonStringer = new JSONStringer();
            // key and value calls must alternate inside object() and endObject(); a value without
            // a key, or two keys in a row, throws JSONException.
            jsonStringer.object();
            jsonStringer.key("method");
            jsonStringer.value(order_add_order);
            jsonStringer.key("format");
            jsonStringer.value("json"); //属性值
            jsonStringer.key("v");
            jsonStringer.value("2.0");
            jsonStringer.key("access_token");
            jsonStringer.value("");
            jsonStringer.key("goods_id");
            // Same required keys and casts as order_add_order, with the same ClassCastException
            // and NullPointerException outcomes; those aren't JSONExceptions, so the catch below
            // doesn't stop them.
            jsonStringer.value((Integer) map.get("goods_id"));
            jsonStringer.key("userid");
            jsonStringer.value((Integer) map.get("userid"));
            jsonStringer.key("date_time");
            jsonStringer.value(map.get("date_time").toString());
            jsonStringer.key("adult_num");
            jsonStringer.value((Integer) map.get("adult_num"));
            // Optional fields are written only when the map has them, as in order_add_order.
            if (map.containsKey("child_num")) {
                jsonStringer.key("child_num");
                jsonStringer.value((Integer) map.get("child_num"));
            }
            if (map.containsKey("insure_price")) {
                jsonStringer.key("insure_price");
                jsonStringer.value((JSONObject) map.get("insure_price"));
            }
            if (map.containsKey("insure_num")) {
                jsonStringer.key("insure_num");
                jsonStringer.value((JSONObject) map.get("insure_num"));
            }
            if (map.containsKey("coupon_code")) {
                jsonStringer.key("coupon_code");
                jsonStringer.value(map.get("coupon_code").toString());
            }
            jsonStringer.key("point");
            jsonStringer.value((Integer) map.get("point"));
            jsonStringer.key("uname");
            jsonStringer.value(map.get("uname").toString());
            jsonStringer.key("utel");
            jsonStringer.value(map.get("utel").toString());
            jsonStringer.key("playpeoples");
            jsonStringer.value((JSONArray) map.get("playpeoples"));
            // endObject closes the top-level object; without it the text wouldn't parse as a JSON
            // object.
            jsonStringer.endObject();
        } catch (JSONException e) {
            // After a JSONException the half-built text still goes on below; parsing it fails in
            // the String overload, which only prints the error, so no request is queued and the
            // listener never gets a callback.
            e.printStackTrace();
        }
        String jsonStr = jsonStringer.toString();
        if (jsonStr != null) {
            JSONObjectRequest(context, jsonStr, order_add_order);
        }

    }

    /**
     * Same flow as the Map overload with the body given as JSON text: it records the caller,
     * parses the text, queues the request and raises the counter. If the text doesn't parse, the
     * JSONException is printed, nothing is queued and no listener callback follows. No
     * access_token is added here.
     */
    private void JSONObjectRequest(Object context, String jsonStr, final String method) {
        setJSONObjectRequestListener(context);
        final JSONObjectRequestListener listener = (JSONObjectRequestListener) context;
        try {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    API_BASEURL, new JSONObject(jsonStr),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // This handling mirrors the Map overload line for line, so any
                                // change to one has to be made to both or category replies would
                                // be treated differently by path; the only caller here sends
                                // order_add_order, so categories is never touched.
                                if (method.equals(category_get_category_list)) {
                                    if (response.getString("status").equals("success")) {
                                        int num = response.getInt("total_results");
                                        JSONArray items = response.getJSONArray("items");

                                        if (!categories.isEmpty()){
                                            categories.clear();
                                        }

                                        for (int i = 0; i < num; i++) {
                                            Category category = new Category();
                                            category.setCategoryId(items.getJSONObject(i).getInt("category_id"));
                                            category.setCategoryName(items.getJSONObject(i).getString("category_name"));
                                            categories.add(category);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                listener.onJSONException(e, method);
                                return;
                            }
                            listener.onJSONObjectRequestSucceed(response, method);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println(error.toString());
                    listener.onJSONObjectRequestFailed(VolleyErrorHelper.getMessage(error), method);
                }
            });

            // Tagged with the same TAG, so cancelAll(TAG) reaches requests from this path too.
            jsObjRequest.setTag(TAG);
            VOLLEY_QUEUE.add(jsObjRequest);
            CustomApplication.getInstance().setVolleyRequestCount(CustomApplication.getInstance().getVolleyRequestCount() + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加签证订单
     *
     * @param context 使用该API的上下文环境
     * @param map     参数集合
     */
    public void order_add_sign_order(Context context, Map<String, Object> map) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", order_add_sign_order);
        // Required: goods_id, userid, goods_num and point as Integer, address, uname and utel as
        // non-null objects, playpeoples as a JSONArray; only coupon_code is optional. Unlike
        // order_add_order there is no date_time and no adult or child count.
        API_MAP.put("goods_id", (Integer) map.get("goods_id"));
        API_MAP.put("userid", (Integer) map.get("userid"));
        API_MAP.put("goods_num", (Integer) map.get("goods_num"));
        API_MAP.put("address", map.get("address").toString());
        if (map.containsKey("coupon_code")) {
            API_MAP.put("coupon_code", map.get("coupon_code").toString());
        }
        API_MAP.put("point", (Integer) map.get("point"));
        API_MAP.put("uname", map.get("uname").toString());
        API_MAP.put("utel", map.get("utel").toString());
        API_MAP.put("playpeoples", (JSONArray) map.get("playpeoples"));
        JSONObjectRequest(context, API_MAP, order_add_sign_order);
    }

    /**
     * 门票增加订单
     *
     * @param context 使用该API的上下文环境
     * @param map     参数集合
     */
    public void order_add_ticket_order(Context context, Map<String, Object> map) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", order_add_ticket_order);
        // Required: goods_id, userid, typeid, goods_num and point as Integer, date_time, uname and
        // utel as non-null objects, playpeoples as a JSONArray; coupon_code is optional and added
        // only when present.
        API_MAP.put("goods_id", (Integer) map.get("goods_id"));
        API_MAP.put("userid", (Integer) map.get("userid"));
        API_MAP.put("typeid", (Integer) map.get("typeid"));
        API_MAP.put("date_time", map.get("date_time").toString());
        API_MAP.put("goods_num", (Integer) map.get("goods_num"));
        if (map.containsKey("coupon_code")) {
            API_MAP.put("coupon_code", map.get("coupon_code").toString());
        }
        API_MAP.put("point", (Integer) map.get("point"));
        API_MAP.put("uname", map.get("uname").toString());
        API_MAP.put("utel", map.get("utel").toString());
        API_MAP.put("playpeoples", (JSONArray) map.get("playpeoples"));
        JSONObjectRequest(context, API_MAP, order_add_ticket_order);
    }

    /**
     * 获取订单返回地址
     *
     * @param context       使用该API的上下文环境
     * @param orderid       订单ID
     * @param userid        用户ID
     * @param mn            参数mn
     * @param tt            参数tt
     */
    public void order_return_url(Context context, String orderid, int userid, double mn, String tt) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", order_return_url);
        // orderid is sent as a string, userid as a number, and mn and tt as given, mn as a JSON
        // number.
        API_MAP.put("orderid", orderid);
        API_MAP.put("userid", userid);
        API_MAP.put("mn", mn);
        API_MAP.put("tt", tt);
        JSONObjectRequest(context, API_MAP, order_return_url);
    }

    /**
     * 会员注册
     *
     * @param context 使用该API的上下文环境
     * @param username    用户名
     * @param password    密码
     */
    public void member_register(Context context, String username, String password) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_register);
        // username and password are plain fields in the JSON body.
        API_MAP.put("username", username);
        API_MAP.put("password", password);
        JSONObjectRequest(context, API_MAP, member_register);

    }

    /**
     * 会员登录
     *
     * @param context 使用该API的上下文环境
     * @param username    用户名
     * @param password    密码
     */
    public void member_login(Object context, String username, String password) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Takes an Object, so a caller that isn't a Context can log in, provided it implements
        // JSONObjectRequestListener.
        API_MAP.put("method", member_login);
        API_MAP.put("username", username);
        API_MAP.put("password", password);
        JSONObjectRequest(context, API_MAP, member_login);
    }

    /**
     * 快速注册
     *
     * @param context 使用该API的上下文环境
     * @param mobile  用户手机
     */
    public void member_quick_register(Context context, String mobile) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_quick_register);
        // Only the mobile number is sent, under the quick register method name.
        API_MAP.put("mobile", mobile);
        JSONObjectRequest(context, API_MAP, member_quick_register);

    }

    /**
     * 发送验证码
     *
     * @param context 使用该API的上下文环境
     * @param mobile  用户手机
     */
    public void member_send_verification_code(Context context, String mobile) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_send_verification_code);
        // Same single mobile field, under the verification code method name.
        API_MAP.put("mobile", mobile);
        JSONObjectRequest(context, API_MAP, member_send_verification_code);
    }

    /**
     * 重置密码
     *
     * @param context          使用该API的上下文环境
     * @param mobile           用户手机
     * @param verification_code 验证码
     * @param new_password     新密码
     */
    public void member_reset_password(Context context, String mobile, String verification_code, String new_password) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_reset_password);
        API_MAP.put("mobile", mobile);
        API_MAP.put("verification_code", verification_code);
        // The new password goes out under the key password, as in member_register, not
        // new_password as in member_modify_password.
        API_MAP.put("password", new_password);
        JSONObjectRequest(context, API_MAP, member_reset_password);

    }

    /**
     * 获取会员信息
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void member_get_member_info(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_get_member_info);
        // userid is the only field besides the base parameters and the method name.
        API_MAP.put("userid", userid);
        JSONObjectRequest(context, API_MAP, member_get_member_info);

    }

    /**
     * 修改密码
     *
     * @param context 使用该API的上下文环境
     * @param userid   用户id
     * @param old_pwd 旧密码
     * @param new_pwd 新密码
     */
    public void member_modify_password(Context context, int userid, String old_pwd, String new_pwd) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_modify_password);
        API_MAP.put("userid", userid);
        // Old and new passwords are sent as old_password and new_password.
        API_MAP.put("old_password", old_pwd);
        API_MAP.put("new_password", new_pwd);
        JSONObjectRequest(context, API_MAP, member_modify_password);

    }

    /**
     * 修改会员信息
     *
     * @param context   使用该API的上下文环境
     * @param userid     用户id
     * @param truename 用户姓名
     * @param mobile   用户手机号码
     * @param email    用户邮箱
     */
    public void member_modify_info(Context context, int userid, String truename, String mobile, String email) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_modify_info);
        API_MAP.put("userid", userid);
        // All three profile fields are always sent, so an empty string here reaches the server as
        // an empty value rather than being left out.
        API_MAP.put("truename", truename);
        API_MAP.put("mobile", mobile);
        API_MAP.put("email", email);
        JSONObjectRequest(context, API_MAP, member_modify_info);

    }
    /**
     * 获取游客信息
     *
     * @param context   使用该API的上下文环境
     * @param userid     用户id
     */
    public void member_get_play_people(Context context, int userid){
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", member_get_play_people);
        // Sends the userid whose saved travellers are wanted.
        API_MAP.put("userid", userid);
        JSONObjectRequest(context, API_MAP, member_get_play_people);
    }
    /**
     * 客户反馈接口
     *
     * @param context     使用该API的上下文环境
     * @param userid      用户id
     * @param content     内容
     * @param mobile      手机号码
     * @param categoryid  分类
     * @param type        类型
     */
    public void help_add_feedback(Context context, int userid, String content, String mobile, int categoryid, String type) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", help_add_feedback);
        // type is a String here, while the coupon methods send type as a number.
        API_MAP.put("userid", userid);
        API_MAP.put("content", content);
        API_MAP.put("mobile", mobile);
        API_MAP.put("categoryid", categoryid);
        API_MAP.put("type", type);
        JSONObjectRequest(context, API_MAP, help_add_feedback);
    }

    /**
     * 获取代金券接口
     *
     * @param context     使用该API的上下文环境
     * @param userid      用户id
     * @param categoryid  分类
     * @param type        类型
     */
    public void coupon_get_coupon(Context context, int userid, int categoryid, int type) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", coupon_get_coupon);
        API_MAP.put("userid", userid);
        API_MAP.put("type", type);
        // A categoryid of 0 leaves the key out of the body entirely, so 0 can't be sent as a real
        // category ID through this method.
        if (categoryid != 0) {
            API_MAP.put("categoryid", categoryid);
        }
        JSONObjectRequest(context, API_MAP, coupon_get_coupon);
    }

    /**
     * 获取可用优惠券
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void coupon_get_coupon_usable(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Sends server method coupon_get_coupon with type 0 but reports as
        // coupon_get_coupon_usable; the unusable variant below sends type 1. Neither ever sends
        // categoryid.
        API_MAP.put("method", coupon_get_coupon);
        API_MAP.put("userid", userid);
        API_MAP.put("type", 0);
        JSONObjectRequest(context, API_MAP, coupon_get_coupon_usable);
    }

    /**
     * 获取不可用优惠券
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void coupon_get_coupon_unusable(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Same server method with type 1, reported back as coupon_get_coupon_unusable.
        API_MAP.put("method", coupon_get_coupon);
        API_MAP.put("userid", userid);
        API_MAP.put("type", 1);
        JSONObjectRequest(context, API_MAP, coupon_get_coupon_unusable);
    }

    /**
     * 获取用户消息
     *
     * @param context 使用该API的上下文环境
     */
    public void message_get_user_message(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // The message methods send no userid, only the base parameters and their method name.
        API_MAP.put("method", message_get_user_message);
        JSONObjectRequest(context, API_MAP, message_get_user_message);
    }

    /**
     * 获取系统消息
     *
     * @param context 使用该API的上下文环境
     */
    public void message_get_system_message(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", message_get_system_message);
        JSONObjectRequest(context, API_MAP, message_get_system_message);
    }

    /**
     * 获取公告列表
     *
     * @param context 使用该API的上下文环境
     */
    public void message_get_notice_list(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("method", message_get_notice_list);
        JSONObjectRequest(context, API_MAP, message_get_notice_list);
    }

    /**
     * 获取会员积分
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void integral_get_member_integral(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // The integral and pocket methods below all send just userid under their own method name.
        API_MAP.put("userid", userid);
        API_MAP.put("method", integral_get_member_integral);
        JSONObjectRequest(context, API_MAP, integral_get_member_integral);
    }

    /**
     * 获取用户等级
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void integral_get_member_level(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("method", integral_get_member_level);
        JSONObjectRequest(context, API_MAP, integral_get_member_level);
    }

    /**
     * 注册送积分
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void integral_member_register(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("method", integral_member_register);
        JSONObjectRequest(context, API_MAP, integral_member_register);
    }

    /**
     * 获取今天的积分
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void integral_today_integral(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("method", integral_today_integral);
        JSONObjectRequest(context, API_MAP, integral_today_integral);
    }

    /**
     * 获取用户今天领取状态
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void pocket_get_today_pocket_new(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("method", pocket_get_today_pocket_new);
        JSONObjectRequest(context, API_MAP, pocket_get_today_pocket_new);
    }

    /**
     * 领取红包
     *
     * @param context 使用该API的上下文环境
     * @param userid  用户id
     */
    public void pocket_pocket_result(Context context, int userid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("method", pocket_pocket_result);
        JSONObjectRequest(context, API_MAP, pocket_pocket_result);
    }

    /**
     * 查询新版本
     *
     * @param context 使用该API的上下文环境
     */
    public void help_get_android_version(Context context) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Sends no fields of its own; the reply comes back under help_get_android_version.
        API_MAP.put("method", help_get_android_version);
        JSONObjectRequest(context, API_MAP, help_get_android_version);
    }

    /**
     * 获取二维码
     *
     * @param context 使用该API的上下文环境
     * @param code    编号
     */
    public void rqcode_get_rq_code(Context context, String code) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // code is sent as the caller's string.
        API_MAP.put("code", code);
        API_MAP.put("method", rqcode_get_rq_code);
        JSONObjectRequest(context, API_MAP, rqcode_get_rq_code);
    }

    /**
     * 获取待出行订单
     *
     * @param context    使用该API的上下文环境
     * @param userid     用户id
     * @param categoryid 分类
     * @param page       页码
     */
    public void order_get_on_order(Context context, int userid, String categoryid, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // Both order lists send server method order_get_order and differ only in type, 1 here and
        // 2 in order_get_end_order; the listener receives order_get_on_order or
        // order_get_end_order, and order_get_order has no constant of its own.
        API_MAP.put("userid", userid);
        // categoryid is a String in both order list methods, so it goes out as a JSON string.
        API_MAP.put("categoryid", categoryid);
        API_MAP.put("type", 1);
        API_MAP.put("page", page);
        API_MAP.put("method", "order_get_order");
        JSONObjectRequest(context, API_MAP, order_get_on_order);
    }

    /**
     * 获取已完成订单
     *
     * @param context    使用该API的上下文环境
     * @param userid     用户id
     * @param categoryid 分类
     * @param page       页码
     */
    public void order_get_end_order(Context context, int userid, String categoryid, int page) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("categoryid", categoryid);
        API_MAP.put("type", 2);
        API_MAP.put("page", page);
        // Same literal server method as order_get_on_order; the two must stay in step if it ever
        // changes.
        API_MAP.put("method", "order_get_order");
        JSONObjectRequest(context, API_MAP, order_get_end_order);
    }

    /**
     * 获取订单详情
     *
     * @param context  使用该API的上下文环境
     * @param orderid  订单id
     * @param userid   用户id
     */
    public void order_get_order_detail(Context context, int userid, String orderid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // The parameters come as userid then orderid; orderid is a String sent under order_id.
        API_MAP.put("userid", userid);
        API_MAP.put("order_id", orderid);
        API_MAP.put("method", order_get_order_detail);
        JSONObjectRequest(context, API_MAP, order_get_order_detail);
    }

    /**
     * 增加评论
     *
     * @param context  使用该API的上下文环境
     * @param userid   用户id
     * @param goodsid  产品ID
     * @param comment  意见
     * @param level    等级
     */
    public void comment_add_comment(Context context, int userid, int goodsid, String comment,float level) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        API_MAP.put("userid", userid);
        API_MAP.put("goods_id", goodsid);
        API_MAP.put("comment", comment);
        // level is a float sent as a JSON number, for example 4.5f arrives as 4.5.
        API_MAP.put("level", level);
        API_MAP.put("method", comment_add_comment);
        JSONObjectRequest(context, API_MAP, comment_add_comment);
    }

    /**
     * 获取评论
     *
     * @param context  使用该API的上下文环境
     * @param goodsid  产品ID
     */
    public void comment_get_comment_bygoodsid(Context context, int goodsid) {
        Map<String, Object> API_MAP = new HashMap<>();
        API_MAP.putAll(API_BASEMAP);
        // goods_id is the only field; the server method matches the name the listener receives.
        API_MAP.put("goods_id", goodsid);
        API_MAP.put("method", comment_get_comment_bygoodsid);
        JSONObjectRequest(context, API_MAP, comment_get_comment_bygoodsid);
    }


    /**
     * Cancels every request in the shared queue whose tag equals tag; passing TAG cancels all
     * requests from this class, and Volley then delivers neither callback for them. Replies
     * already delivered are unaffected, and the request counter isn't lowered here.
     */
    public void cancelAll(String tag) {
        VOLLEY_QUEUE.cancelAll(tag);
    }
}
