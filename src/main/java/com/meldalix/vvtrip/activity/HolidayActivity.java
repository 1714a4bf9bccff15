/*
 * Builds a holiday landing screen with three tag rows, a theme image grid and a group-buy product
 * list, all filled from five server calls. init() looks up the views and attaches adapters, and
 * onStart() or a pull-down then sends the five calls. Each reply comes back through the success or
 * failure callback with its method name, fills one section and raises a response counter kept on
 * the CustomApplication singleton. When that counter reaches the request counter, the loading
 * overlay and pull refresh end, and a success flag decides whether the next onStart() reloads.
 * Taps write filter settings onto the same singleton before starting the next activity.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.BitmapCache;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.LoadingView;
import com.meldalix.vvtrip.custom.TagListView;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.custom.WrapContentHeightGridView;
import com.meldalix.vvtrip.custom.WrapContentHeightListView;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-refresh listener, JSON response listener and click listener, so all five
 * calls and every tappable view report back to the methods below.
 */
public class HolidayActivity extends Activity implements OnRefreshListener2<ScrollView>,JSONObjectRequestListener,OnClickListener {

    private ImageButton back;
    private TextView header;
    /**
     * Reused for every navigation below. Each handler assigns a fresh Intent just before
     * startActivity, so nothing carries over between taps.
     */
    private Intent intent;
    private EditText mSearchEditText;
    private Button mVoiceBtn;
    private PullToRefreshScrollView mPullToRefreshScrollView;
    private LinearLayout mSelfLinearLayout;
    private TagListView mSelfTagListView;
    /**
     * Background colour passed to every tag in the matching row. The group and visa colour fields
     * work the same way and are read from resources only on the online path of init().
     */
    private int mSelfColor;
    private LinearLayout mGroupLinearLayout;
    private TagListView mGroupTagListView;
    private int mGroupColor;
    private LinearLayout mVisaLinearLayout;
    private TagListView mVisaTagListView;
    private int mVisaColor;
    private WrapContentHeightGridView mThemeGridView;
    private ThemeAdapter mThemeAdapter;
    /**
     * One map per theme with keys "subject_id" (Integer), "title" and "attachment". It is cleared
     * and refilled on each successful index-subject reply.
     */
    private List<Map<String,Object>> mThemeList = new ArrayList<>();
    private WrapContentHeightListView mTuanListView;
    private TuanAdapter mTuanAdapter;
    /**
     * One map per group-buy item with keys "goods_id" and "price" (both Integer) and "img_src",
     * "title" and "sub_title". The price value comes from the reply's "tuan_price".
     */
    private List<Map<String,Object>> mTuanList = new ArrayList<>();
    private View mNetworkUnavailableView;
    /**
     * Becomes true only when a whole round ends with no failure. onStart() reloads while it is
     * false, and a pull-down clears it again.
     */
    private boolean mAllAPIRespondSuccess;
    /**
     * Sticky for one round: any error status, parse error or request failure sets it, and it is
     * cleared only when a new round starts.
     */
    private boolean mOneOfAPIRespondFail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this line
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_holiday);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads after a failed or unfinished round, and on first start. Pending "VOLLEY"
        // requests are cancelled and both counters zeroed before the new calls, so responses from
        // an older round are not counted against this one. A screen opened offline has no tag
        // rows, grid or list to fill, so it sends nothing.
        if (!mAllAPIRespondSuccess && mSelfTagListView != null) {
            mOneOfAPIRespondFail = false;
            APICall.getInstance().cancelAll("VOLLEY");
            CustomApplication.getInstance().setVolleyRequestCount(0);
            CustomApplication.getInstance().setVolleyResponseCount(0);
            //自由行
            APICall.getInstance().ads_get_self_subject(this);
            //跟团游
            APICall.getInstance().ads_get_group_subject(this);
            //签证
            APICall.getInstance().ads_get_visa_area(this);
            //首页专辑
            APICall.getInstance().ads_get_index_subject(this);
            //团购产品
            APICall.getInstance().tuan_get_tuan_list(this);
        }
    }

    private void init() {

        // The overlay opened here is closed either by the offline branch below or by
        // afterVolleyRequestFinished() once every reply of a round has been counted.
        LoadingView.startLoading(this, 1);
        LoadingView.setMessage("努力加载中");

        // 顶部标题
        back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
        back.setOnTouchListener(TouchedAnimation.TouchDark);
        back.setOnClickListener(this);
        header = (TextView) findViewById(R.id.tv_header4_title);
        header.setText("度假");

        mSearchEditText = (EditText) findViewById(R.id.et_holiday_search);
        // Fires for any editor action, because actionId is not checked, so every IME action on
        // this field starts a search.
        mSearchEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no source view there is no text to search. The field is made unclickable,
                // and the action is still reported as handled.
                if(v == null){
                    mSearchEditText.setClickable(false);
                }
                else{
                    // FilterActivity receives its settings through the application object rather
                    // than intent extras: filter type 8, header type 2, the first category string,
                    // subject 0 and the typed keyword.
                    CustomApplication.getInstance().setProductFilterType(8);
                    CustomApplication.getInstance().setHeaderType(2);
                    CustomApplication.getInstance().setCategoryIdStr(Constant.CATEGORY_ID_STR[0]);
                    CustomApplication.getInstance().setSubjectId(0);
                    CustomApplication.getInstance().setKeyword(v.getText().toString());
                    intent = new Intent(HolidayActivity.this,FilterActivity.class);
                    startActivity(intent);
                }
                // Returning true consumes the action, so the keyboard's default handling for it
                // does not run.
                return true;
            }
        });

        mVoiceBtn = (Button) findViewById(R.id.btn_holiday_voice);
        mVoiceBtn.setOnTouchListener(TouchedAnimation.TouchDark);
        mVoiceBtn.setOnClickListener(this);

        mNetworkUnavailableView = findViewById(R.id.network_unavailable_layout);
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_holiday_layout);

        // Without a network, only the placeholder view is shown. The tag lists, grid and list
        // below are not looked up or given adapters on this path, and onStart sends no requests.
        if (!CommonTools.isNetworkAvailable(HolidayActivity.this)) {
            LoadingView.stopLoading();
            mPullToRefreshScrollView.setVisibility(View.GONE);
            mNetworkUnavailableView.setVisibility(View.VISIBLE);
        } else {

            mNetworkUnavailableView.setVisibility(View.GONE);
            mPullToRefreshScrollView.setVisibility(View.VISIBLE);

            mSelfColor = getResources().getColor(R.color.holiday_self_bg);

            mSelfLinearLayout = (LinearLayout) findViewById(R.id.ll_holiday_self);
            mSelfLinearLayout.setOnClickListener(this);
            mSelfTagListView = (TagListView) findViewById(R.id.taglv_holiday_self);

            mGroupColor = getResources().getColor(R.color.holiday_group_bg);

            mGroupLinearLayout = (LinearLayout) findViewById(R.id.ll_holiday_group);
            mGroupLinearLayout.setOnClickListener(this);
            mGroupTagListView = (TagListView) findViewById(R.id.taglv_holiday_group);

            mVisaColor = getResources().getColor(R.color.holiday_visa_bg);

            mVisaLinearLayout = (LinearLayout) findViewById(R.id.ll_holiday_visa);
            mVisaLinearLayout.setOnClickListener(this);
            mVisaTagListView = (TagListView) findViewById(R.id.taglv_holiday_visa);

            mThemeGridView = (WrapContentHeightGridView) findViewById(R.id.wchgv_holiday_theme);
            mThemeAdapter = new ThemeAdapter();
            mThemeGridView.setAdapter(mThemeAdapter);
            // The tap position indexes mThemeList directly, so it must match the order in which
            // the rows were added by the index-subject reply.
            mThemeGridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                    CustomApplication.getInstance().setHeaderType(1);
                    CustomApplication.getInstance().setHeaderText(mThemeList.get(position).get("title").toString());
                    CustomApplication.getInstance().setProductFilterType(1);
                    // The unchecked cast holds because the reply handler stores "subject_id" with
                    // getInt.
                    CustomApplication.getInstance().setSubjectId((Integer) mThemeList.get(position).get("subject_id"));
                    CustomApplication.getInstance().setFilterTab1Text("度假产品");
                    CustomApplication.getInstance().setFilterTab2Text("全部主题");
                    intent = new Intent(HolidayActivity.this, FilterActivity.class);
                    startActivity(intent);
                }
            });

            mTuanListView = (WrapContentHeightListView) findViewById(R.id.wchlv_holiday_tuan);
            mTuanAdapter = new TuanAdapter();
            mTuanListView.setAdapter(mTuanAdapter);

            // Both directions are enabled. Only pull-down reloads, while pull-up simply ends, and
            // its labels switch to the all-loaded text once the list arrives.
            mPullToRefreshScrollView.setMode(Mode.BOTH);
            mPullToRefreshScrollView.setOnRefreshListener(this);

            // Only the goods id is passed on, through the application object, before
            // GBuyDetailActivity starts.
            mTuanListView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                    CustomApplication.getInstance().setGoodsId((Integer)mTuanList.get(position).get("goods_id"));
                    intent = new Intent(HolidayActivity.this,GBuyDetailActivity.class);
                    startActivity(intent);
                }
            });
        }
    }




    /**
     * Clears the success flag first, so that if the screen is left and reopened before this round
     * ends, onStart() sends the calls again.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        mAllAPIRespondSuccess = false;
        mOneOfAPIRespondFail = false;
        APICall.getInstance().cancelAll("VOLLEY");
        CustomApplication.getInstance().setVolleyRequestCount(0);
        CustomApplication.getInstance().setVolleyResponseCount(0);
        //自由行
        APICall.getInstance().ads_get_self_subject(this);
        //跟团游
        APICall.getInstance().ads_get_group_subject(this);
        //签证
        APICall.getInstance().ads_get_visa_area(this);
        //首页专辑
        APICall.getInstance().ads_get_index_subject(this);
        //团购产品
        APICall.getInstance().tuan_get_tuan_list(this);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // There is no paging. Completing at once resets the footer to its idle state.
        mPullToRefreshScrollView.onRefreshComplete();
    }


    @Override
    public void onJSONObjectRequestSucceed(JSONObject jsonObject,String method) {
        try {
            // A status other than "success" or "error" changes no data and sets no failure, yet
            // the reply is still counted below.
            if(jsonObject.getString("status").equals("success")){
                if (method.equals("ads_get_self_subject")) {

                    // The loop runs to "total_results", not the array length. If the count exceeds
                    // the items, getJSONObject throws and the catch keeps the tags or rows added
                    // so far.
                    int count = jsonObject.getInt("total_results");
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
                    // Old tags and the row's width tally are cleared before adding, so a reload
                    // replaces the row instead of appending to it. setWidth() is called after the
                    // last tag.
                    mSelfTagListView.removeAllViews();
                    mSelfTagListView.resetTotalWidth();
                    for(int i=0;i<count;i++){
                        // Each tag gets the item title, the row colour, a per-row integer (34, 81
                        // and 67 across the three rows) and the item's subject id.
                        mSelfTagListView.addTag(jsonArrayItems.getJSONObject(i).getString("title"), mSelfColor, 34, jsonArrayItems.getJSONObject(i).getInt("subject_id"));
                    }
                    mSelfTagListView.setWidth();
                } else if (method.equals("ads_get_group_subject")) {

                    int count = jsonObject.getInt("total_results");
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
                    mGroupTagListView.removeAllViews();
                    mGroupTagListView.resetTotalWidth();
                    for(int i=0;i<count;i++){
                        mGroupTagListView.addTag(jsonArrayItems.getJSONObject(i).getString("title"), mGroupColor, 81, jsonArrayItems.getJSONObject(i).getInt("subject_id"));
                    }
                    mGroupTagListView.setWidth();

                } else if (method.equals("ads_get_visa_area")) {

                    int count = jsonObject.getInt("total_results");
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
                    mVisaTagListView.removeAllViews();
                    mVisaTagListView.resetTotalWidth();
                    for(int i=0;i<count;i++){
                        mVisaTagListView.addTag(jsonArrayItems.getJSONObject(i).getString("title"), mVisaColor, 67, jsonArrayItems.getJSONObject(i).getInt("subject_id"));
                    }
                    mVisaTagListView.setWidth();

                } else if (method.equals("ads_get_index_subject")) {

                    int count = jsonObject.getInt("total_results");
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
                    // The theme list is cleared before refilling, so a reload replaces it. The
                    // grid shows the new rows only after notifyDataSetChanged below.
                    mThemeList.clear();
                    for(int i=0;i<count;i++){
                        Map<String,Object> map = new HashMap<>();
                        map.put("subject_id", jsonArrayItems.getJSONObject(i).getInt("subject_id"));
                        map.put("title", jsonArrayItems.getJSONObject(i).getString("title"));
                        map.put("attachment", jsonArrayItems.getJSONObject(i).getString("attachment"));
                        mThemeList.add(map);
                    }
                    mThemeAdapter.notifyDataSetChanged();

                } else if (method.equals("tuan_get_tuan_list")) {

                    int count = jsonObject.getInt("total_results");
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("items");
                    // Same replace-then-notify order as the theme grid. For example, a reply with
                    // total_results 3 leaves exactly three rows.
                    mTuanList.clear();
                    for(int i=0;i<count;i++){
                        Map<String,Object> map = new HashMap<>();
                        map.put("goods_id",jsonArrayItems.getJSONObject(i).getInt("goods_id"));
                        map.put("img_src", jsonArrayItems.getJSONObject(i).getString("img_src"));
                        map.put("title", jsonArrayItems.getJSONObject(i).getString("title"));
                        map.put("price", jsonArrayItems.getJSONObject(i).getInt("tuan_price"));
                        map.put("sub_title", jsonArrayItems.getJSONObject(i).getString("sub_title"));
                        mTuanList.add(map);
                    }
                    mTuanAdapter.notifyDataSetChanged();

                    // After the list loads, every footer label shows the all-loaded text and the
                    // loading drawable is removed, since pulling up never loads more.
                    mPullToRefreshScrollView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
                    mPullToRefreshScrollView.getLoadingLayoutProxy(false, true).setPullLabel(                            getString(R.string.pull_to_refresh_from_bottom_allloaded_label));
                    mPullToRefreshScrollView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.pull_to_refresh_from_bottom_allloaded_label));
                    mPullToRefreshScrollView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.pull_to_refresh_from_bottom_allloaded_label));
                }
            }
            else if(jsonObject.getString("status").equals("error")){
                // An error status marks the round failed but still counts as a response, so the
                // round can finish and the next onStart() retries.
                Toast.makeText(HolidayActivity.this, "数据调用发生错误", Toast.LENGTH_SHORT).show();
                mOneOfAPIRespondFail = true;
            }
        } catch (JSONException e) {
            // Parse errors go to this activity's own handler. The response is still counted just
            // below, so the round can still finish. Rows read before the failure are already in
            // the grid's or the list's data, so both are told.
            mThemeAdapter.notifyDataSetChanged();
            mTuanAdapter.notifyDataSetChanged();
            onJSONException(e, method);
        }
        // Raised after the try block, so each call to this method adds exactly one response
        // whichever branch ran. For example, once five replies arrive, the counter is 5.
        CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
        afterVolleyRequestFinished();
    }

    @Override
    public void onJSONException(JSONException exception, String method) {
        mOneOfAPIRespondFail = true;
        afterVolleyRequestFinished();
    }


    @Override
    public void onJSONObjectRequestFailed(String errorMsg, String method) {
        // A transport failure also counts as a response, so a failed call still lets the round
        // finish and clears the overlay.
        Toast.makeText(HolidayActivity.this, errorMsg.toString(), Toast.LENGTH_SHORT).show();
        mOneOfAPIRespondFail = true;
        CustomApplication.getInstance().setVolleyResponseCount(CustomApplication.getInstance().getVolleyResponseCount()+1);
        afterVolleyRequestFinished();
    }


    private void afterVolleyRequestFinished(){
        // The round ends when responses equal requests. For example, with five calls and one
        // failure, the fifth reply stops the overlay and leaves the success flag false, so the
        // next onStart() sends all five calls again.
        if(CustomApplication.getInstance().getVolleyRequestCount() == CustomApplication.getInstance().getVolleyResponseCount()){

            LoadingView.stopLoading();
            mPullToRefreshScrollView.onRefreshComplete();

            // Sets the success flag to the opposite of the failure flag, so any failure in the
            // round forces a full reload later.
            if(mOneOfAPIRespondFail){
                mAllAPIRespondSuccess = false;
            }
            else{
                mAllAPIRespondSuccess = true;
            }
        }
    }



    @Override
    public void onClick(View v) {
        // Each section header writes a filter type (2, 3 or 5), header type 1 and header and tab
        // labels to the application object before opening FilterActivity.
        switch(v.getId()){
            case R.id.btn_holiday_voice:
                intent = new Intent(HolidayActivity.this,VoiceActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_holiday_self:
                CustomApplication.getInstance().setProductFilterType(2);
                CustomApplication.getInstance().setHeaderType(1);
                CustomApplication.getInstance().setHeaderText("自由行");
                CustomApplication.getInstance().setFilterTab1Text("自由行");
                CustomApplication.getInstance().setFilterTab2Text("全部主题");
                intent = new Intent(HolidayActivity.this, FilterActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_holiday_group:
                CustomApplication.getInstance().setProductFilterType(3);
                CustomApplication.getInstance().setHeaderType(1);
                CustomApplication.getInstance().setHeaderText("跟团游");
                CustomApplication.getInstance().setFilterTab1Text("跟团游");
                CustomApplication.getInstance().setFilterTab2Text("全部主题");
                intent = new Intent(HolidayActivity.this, FilterActivity.class);
                startActivity(intent);
                break;
            // The visa entry sets no second-tab text, so that field keeps whatever value was last
            // written to the application object. It is the only entry to pass IS_TAG false as an
            // extra.
            case R.id.ll_holiday_visa:
                CustomApplication.getInstance().setProductFilterType(5);
                CustomApplication.getInstance().setHeaderType(1);
                CustomApplication.getInstance().setHeaderText("签证");
                CustomApplication.getInstance().setFilterTab1Text("全部签证");
                intent = new Intent(HolidayActivity.this, FilterActivity.class);
                intent.putExtra("IS_TAG",false);
                startActivity(intent);
                break;
            case R.id.imgbtn_header4_back:
                finish();
                break;
        }
    }


    private class ThemeAdapter extends BaseAdapter{

        /**
         * Each adapter builds its own ImageLoader with its own BitmapCache on the shared Volley
         * queue, so the grid and the list do not share cached bitmaps.
         */
        private ImageLoader mImageLoader = new ImageLoader(APICall.VOLLEY_QUEUE,new BitmapCache());

        @Override
        public int getCount() {
            return mThemeList.size();
        }

        /**
         * The grid's click listener reads mThemeList by position itself, so it does not look items
         * up through getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored. Only the theme
            // image is bound, shown as the default drawable until the attachment URL loads.
            convertView = LayoutInflater.from(HolidayActivity.this).inflate(R.layout.holiday_theme_item, null);

            NetworkImageView network_imageview = (NetworkImageView) convertView.findViewById(R.id.iv_holidaytheme_img);
            network_imageview.setDefaultImageResId(R.drawable.default_loading);
            network_imageview.setImageUrl(mThemeList.get(position).get("attachment").toString(), mImageLoader);

            return convertView;
        }
    }

    private class TuanAdapter extends BaseAdapter{

        /**
         * Separate loader and cache from the theme grid, on the same Volley queue.
         */
        private ImageLoader mImageLoader = new ImageLoader(APICall.VOLLEY_QUEUE,new BitmapCache());
        @Override
        public int getCount() {
            return mTuanList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row map itself, while the list's click listener reads mTuanList directly
            // by position.
            return mTuanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            convertView = LayoutInflater.from(HolidayActivity.this).inflate(R.layout.holiday_tuan_item, null);

            NetworkImageView network_imageview = (NetworkImageView) convertView.findViewById(R.id.iv_tuan_item_img);
            TextView title = (TextView) convertView.findViewById(R.id.tv_tuan_item_title);
            TextView price = (TextView) convertView.findViewById(R.id.tv_tuan_item_price);
            TextView detail = (TextView) convertView.findViewById(R.id.tv_tuan_item_detail);


            network_imageview.setDefaultImageResId(R.drawable.default_loading);
            network_imageview.setImageUrl(mTuanList.get(position).get("img_src").toString(), mImageLoader);
            title.setText(mTuanList.get(position).get("title").toString());
            // The price is the Integer stored from "tuan_price", so a value of 199 shows as
            // "￥199".
            price.setText("￥" + mTuanList.get(position).get("price").toString());
            detail.setText(mTuanList.get(position).get("sub_title").toString());

            return convertView;

        }
    }

}
