/*
 * Application object that holds, in one process-wide instance, the values screens pass to each
 * other. These include login state and user id, the chosen goods, category and filter texts, the
 * order being built and the order returned for payment, and references to the three fill-detail
 * screens. onCreate stores the instance for getInstance and registers lifecycle callbacks that
 * track every activity created and not yet destroyed, which exit finishes. The fields are plain
 * getters and setters with no synchronisation or persistence.
 */
package com.meldalix.vvtrip.custom;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.meldalix.vvtrip.activity.GBuyFillDetailActivity;
import com.meldalix.vvtrip.activity.GTicketFillDetailActivity;
import com.meldalix.vvtrip.activity.HolidayFillDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 全局应用状态：各界面之间传递的登录、商品、筛选和订单信息
 */
public class CustomApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static CustomApplication instance;

	/** 所有未结束的Activity，exit()时逐一关闭 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * False at process start, and nothing here restores it.
	 */
	private boolean loginStatus;
	private int userId;
	private int goodsId;
	private int subjectId;
	private int categoryId;
	private String categoryIdStr;
	private int productFilterType;
	private int headerType;
	private String headerText;
	private String keyword;
	private String filterTab1Text;
	private String filterTab2Text;
	/**
	 * Starts as an empty JSON object, so it is non-null until a setter passes null.
	 */
	private JSONObject orderType = new JSONObject();
	private int areaId;
	/**
	 * Both order maps start empty. The getters return the live map, so callers can fill it in
	 * place, and the setters replace it rather than clear it.
	 */
	private Map<String, Object> orderMap = new HashMap<String, Object>();
	private Map<String, Object> orderReturnMap = new HashMap<String, Object>();
	private Date playtimeDate;
	private int calendarType;
	private int taocanNum;
	private Object weiweiPrice;
	private boolean hasChildPrice;
	/**
	 * Starts empty and is handed out by reference, like the order maps.
	 */
	private List<Map<String, Object>> ticketList = new ArrayList<Map<String, Object>>();
	/**
	 * The two counters change only through their setters; nothing in this class updates them.
	 */
	private int volleyRequestCount;
	private int volleyResponseCount;
	private Context curActivityContext;
	private int loading2HeiType;
	/**
	 * References to the fill-detail screens, set and read through the accessors below.
	 */
	private HolidayFillDetailActivity holidayFillDetailActivity;
	private GBuyFillDetailActivity gBuyFillDetailActivity;
	private GTicketFillDetailActivity gTiketFillDetailActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because Application.onCreate runs before any activity is created.
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Every activity is added at creation, including ones the system recreates.
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				// Removed at destruction, so the list holds only activities not yet destroyed.
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	public static CustomApplication getInstance() {
		return instance;
	}

	/** 退出程序：关闭所有Activity */
	public void exit() {
		// A copy is iterated, so changes to the list from the lifecycle callbacks cannot disturb
		// the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			// finish only asks the activity to end; each one leaves the list once it is actually
			// destroyed.
			activity.finish();
		}
	}

	public boolean isLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(boolean loginStatus) {
		this.loginStatus = loginStatus;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(int goodsId) {
		this.goodsId = goodsId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryIdStr() {
		return categoryIdStr;
	}

	public void setCategoryIdStr(String categoryIdStr) {
		this.categoryIdStr = categoryIdStr;
	}

	public int getProductFilterType() {
		return productFilterType;
	}

	public void setProductFilterType(int productFilterType) {
		this.productFilterType = productFilterType;
	}

	public int getHeaderType() {
		return headerType;
	}

	public void setHeaderType(int headerType) {
		this.headerType = headerType;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getFilterTab1Text() {
		return filterTab1Text;
	}

	public void setFilterTab1Text(String filterTab1Text) {
		this.filterTab1Text = filterTab1Text;
	}

	public String getFilterTab2Text() {
		return filterTab2Text;
	}

	public void setFilterTab2Text(String filterTab2Text) {
		this.filterTab2Text = filterTab2Text;
	}

	public JSONObject getOrderType() {
		return orderType;
	}

	public void setOrderType(JSONObject orderType) {
		this.orderType = orderType;
	}

	public int getAreaId() {
		return areaId;
	}

	public Map<String, Object> getOrderMap() {
		return orderMap;
	}

	/**
	 * Replaces the map; code still holding the old map keeps seeing the old contents.
	 */
	public void setOrderMap(Map<String, Object> orderMap) {
		this.orderMap = orderMap;
	}

	public Map<String, Object> getOrderReturnMap() {
		return orderReturnMap;
	}

	public void setOrderReturnMap(Map<String, Object> orderReturnMap) {
		this.orderReturnMap = orderReturnMap;
	}

	public Date getPlaytimeDate() {
		return playtimeDate;
	}

	public void setPlaytimeDate(Date playtimeDate) {
		this.playtimeDate = playtimeDate;
	}

	public int getCalendarType() {
		return calendarType;
	}

	public void setCalendarType(int calendarType) {
		this.calendarType = calendarType;
	}

	public int getTaocanNum() {
		return taocanNum;
	}

	public void setTaocanNum(int taocanNum) {
		this.taocanNum = taocanNum;
	}

	public Object getWeiweiPrice() {
		return weiweiPrice;
	}

	public void setWeiweiPrice(Object weiweiPrice) {
		this.weiweiPrice = weiweiPrice;
	}

	public boolean isHasChildPrice() {
		return hasChildPrice;
	}

	public void setHasChildPrice(boolean hasChildPrice) {
		this.hasChildPrice = hasChildPrice;
	}

	public List<Map<String, Object>> getTicketList() {
		return ticketList;
	}

	public void setTicketList(List<Map<String, Object>> ticketList) {
		this.ticketList = ticketList;
	}

	public int getVolleyRequestCount() {
		return volleyRequestCount;
	}

	public void setVolleyRequestCount(int volleyRequestCount) {
		this.volleyRequestCount = volleyRequestCount;
	}

	public int getVolleyResponseCount() {
		return volleyResponseCount;
	}

	public void setVolleyResponseCount(int volleyResponseCount) {
		this.volleyResponseCount = volleyResponseCount;
	}

	public void setCurActivityContext(Context curActivityContext) {
		this.curActivityContext = curActivityContext;
	}

	public void setLoading2HeiType(int loading2HeiType) {
		this.loading2HeiType = loading2HeiType;
	}

	public HolidayFillDetailActivity getHolidayFillDetailActivity() {
		return holidayFillDetailActivity;
	}

	public void setHolidayFillDetailActivity(HolidayFillDetailActivity holidayFillDetailActivity) {
		this.holidayFillDetailActivity = holidayFillDetailActivity;
	}

	public GBuyFillDetailActivity getgBuyFillDetailActivity() {
		return gBuyFillDetailActivity;
	}

	public void setgBuyFillDetailActivity(GBuyFillDetailActivity gBuyFillDetailActivity) {
		this.gBuyFillDetailActivity = gBuyFillDetailActivity;
	}

	public GTicketFillDetailActivity getgTiketFillDetailActivity() {
		return gTiketFillDetailActivity;
	}

	public void setgTiketFillDetailActivity(GTicketFillDetailActivity gTiketFillDetailActivity) {
		this.gTiketFillDetailActivity = gTiketFillDetailActivity;
	}
}
