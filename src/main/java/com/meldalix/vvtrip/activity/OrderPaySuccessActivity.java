/*
 * Confirms a paid order, lets the user share it, and links onward to comments, the order detail,
 * similar products and the home screen. onCreate wires the views and requests the detail of the
 * ORDER_ID extra. The reply fills the views, reads the order type from CustomApplication's order
 * map and starts shareParamsMap. A share tap then requests the product detail for
 * CustomApplication's goods id, and that reply adds the image address and calls showShare.
 * Browsing writes header and filter settings into CustomApplication before opening FilterActivity.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OrderPaySuccessActivity extends Activity implements JSONObjectRequestListener, View.OnClickListener
{
	private ImageButton back;
	private TextView title;
	private TextView comment;
	private Intent intent;
	private RelativeLayout orderDetail;
	private TextView orderContent;
	private TextView address;
	private TextView phone;
	private String orderId;
	private TextView orderNum;
	private RelativeLayout ticket;
	private TextView orderTotal;
	private ImageButton share;
	/**
	 * Null until the order detail arrives; the share click checks this before sending a product
	 * lookup whose reply adds to it.
	 */
	private Map<String, Object> shareParamsMap;
	/**
	 * Zero until the order detail arrives, so a browsing tap before then takes the final branch in
	 * onClick.
	 */
	private int mOrderType;
	private TextView browsing;
	private Button home;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_paysuccess);
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("支付成功");
		home = (Button) findViewById(R.id.btn_header3_right);
		home.setOnTouchListener(TouchedAnimation.TouchDark);
		home.setOnClickListener(this);
		comment = (TextView) findViewById(R.id.tv_order_paysuccess_comment);
		comment.setOnClickListener(this);
		orderDetail = (RelativeLayout) findViewById(R.id.rl_order_paysuccess_orderdetail);
		orderDetail.setOnClickListener(this);
		orderContent = (TextView) findViewById(R.id.tv_order_paysuccess_ordercontent);
		address = (TextView) findViewById(R.id.tv_order_paysuccess_address);
		phone = (TextView) findViewById(R.id.tv_order_paysuccess_phone);
		orderNum = (TextView) findViewById(R.id.tv_order_paysuccess_ordernum);
		ticket = (RelativeLayout) findViewById(R.id.rl_order_paysuccess_gticket);
		orderTotal = (TextView) findViewById(R.id.tv_order_paysuccess_ordertotal);
		share = (ImageButton) findViewById(R.id.imgbtn_order_paysuccess_share);
		share.setOnClickListener(this);
		browsing = (TextView) findViewById(R.id.tv_order_paysuccess_browsing);
		browsing.setOnClickListener(this);
		orderId = getIntent().getStringExtra("ORDER_ID");
		// Cancels anything queued under the "VOLLEY" tag, then requests the order with this
		// activity as the listener for the reply.
		APICall.getInstance().cancelAll("VOLLEY");
		APICall.getInstance().order_get_order_detail(this, CustomApplication.getInstance().getUserId(), orderId);
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String methodName)
	{
		try
		{
			if (jsonObject.getString("status").equals("success"))
			{
				// Responses are told apart by method name. The detail response creates
				// shareParamsMap, and the later product lookups only add goods_imgurl to it, so
				// they need the order detail to have arrived first; then they open the share. Non-visa
				// lookups take the first attachment's filepath; goods without one are shared without an
				// image.
				if (methodName.equals("order_get_order_detail"))
				{
					JSONObject jsonObjectItems = jsonObject.getJSONObject("items");
					orderContent.setText(jsonObjectItems.get("goods_name").toString());
					address.setText(jsonObjectItems.get("arrdess").toString());
					phone.setText(jsonObjectItems.get("pay_tel").toString());
					orderNum.setText(jsonObjectItems.get("orderid").toString());
					// The cast needs order_type stored as an Integer, whereas OrderDetailActivity
					// parses its text.
					mOrderType = (Integer) CustomApplication.getInstance().getOrderMap().get("order_type");
					// Only type 4 shows the ticket row with the total; for any other type the row
					// takes no space.
					if (mOrderType == 4)
					{
						ticket.setVisibility(View.VISIBLE);
						orderTotal.setText("¥" + jsonObjectItems.get("actual_money").toString());
					}
					else
						ticket.setVisibility(View.GONE);
					shareParamsMap = new HashMap<String, Object>();
					shareParamsMap.put("goods_name", jsonObjectItems.getString("goods_name"));
					// Kept as the raw JSON value; showShare calls toString on it, so either a
					// number or a string works.
					shareParamsMap.put("goods_price", jsonObjectItems.get("actual_money"));
				}
				else if (methodName.equals("lvyou_get_visa_detail"))
				{
					// The visa reply gives one image under img_src instead of an attachment array.
					shareParamsMap.put("goods_imgurl", jsonObject.getJSONObject("items").getString("img_src"));
					showShare();
				}
				else
				{
					JSONArray attachment = jsonObject.getJSONObject("items").getJSONArray("attachment");
					shareParamsMap.put("goods_imgurl", attachment.length() == 0 ? "" : attachment.getJSONObject(0).getString("filepath"));
					showShare();
				}

			}
			else
			{
				// Any status other than success shows the server's msg, for the order detail and
				// the product lookups alike.
				Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
		catch (JSONException e)
		{
			onJSONException(e, methodName);
		}
	}

	@Override
	public void onJSONException(JSONException exception, String methodName)
	{

	}

	/**
	 * A failed request does nothing here, so after a failed product lookup the share dialog does
	 * not open.
	 */
	@Override
	public void onJSONObjectRequestFailed(String errorResponse, String methodName)
	{

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_order_paysuccess_comment:
				intent = new Intent(this, MyCommentActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_order_paysuccess_browsing:
				// Each branch stores header and filter settings in CustomApplication before
				// startActivity. Type 3 uses filter type 6, type 4 uses 7 and sets no header text,
				// and type 1 uses 4. Any other type, including 0 before the detail arrives, uses 5
				// with IS_TAG false.
				if (mOrderType == 3)
				{
					intent = new Intent(this, FilterActivity.class);
					CustomApplication.getInstance().setHeaderType(1);
					CustomApplication.getInstance().setHeaderText("旅游团购");
					CustomApplication.getInstance().setProductFilterType(6);
					startActivity(intent);
				}
				else if (mOrderType == 4)
				{
					intent = new Intent(this, FilterActivity.class);
					CustomApplication.getInstance().setHeaderType(2);
					CustomApplication.getInstance().setProductFilterType(7);
					CustomApplication.getInstance().setFilterTab1Text("全部地区");
					startActivity(intent);
				}
				else if (mOrderType == 1)
				{
					intent = new Intent(this, FilterActivity.class);
					CustomApplication.getInstance().setHeaderType(1);
					CustomApplication.getInstance().setProductFilterType(4);
					CustomApplication.getInstance().setHeaderText("度假产品");
					CustomApplication.getInstance().setFilterTab1Text("度假产品");
					CustomApplication.getInstance().setFilterTab2Text("全部主题");
					startActivity(intent);
				}
				else
				{
					CustomApplication.getInstance().setProductFilterType(5);
					CustomApplication.getInstance().setHeaderType(1);
					CustomApplication.getInstance().setHeaderText("签证");
					CustomApplication.getInstance().setFilterTab1Text("全部签证");
					intent = new Intent(this, FilterActivity.class);
					intent.putExtra("IS_TAG", false);
					startActivity(intent);
				}
				break;
			// Passes this screen's order id under the same ORDER_ID key that OrderDetailActivity
			// reads.
			case R.id.rl_order_paysuccess_orderdetail:
				intent = new Intent(this, OrderDetailActivity.class);
				intent.putExtra("ORDER_ID", orderId);
				startActivity(intent);
				break;
			case R.id.imgbtn_order_paysuccess_share:
				// Chooses the detail call by the same order-type rule as browsing. The goods id
				// comes from app-wide state, not from this order's response. Before the order detail
				// has arrived there is nothing to share yet.
				if (shareParamsMap == null)
					break;
				if (mOrderType == 3)
					APICall.getInstance().tuan_get_tuan_detail(this, CustomApplication.getInstance().getGoodsId());
				else if (mOrderType == 4)
					APICall.getInstance().lvyou_get_ticket_detail(this, CustomApplication.getInstance().getGoodsId());
				else if (mOrderType == 1)
					APICall.getInstance().lvyou_get_lvyou_detail(this, CustomApplication.getInstance().getGoodsId());
				else
					APICall.getInstance().lvyou_get_visa_detail(this, CustomApplication.getInstance().getGoodsId());
				// showShare() runs when the reply has added goods_imgurl to shareParamsMap.
				break;
			case R.id.imgbtn_header3_back:
				finish();
				break;
			// Finishes after starting MainActivity so this screen is not left behind it on the
			// back stack.
			case R.id.btn_header3_right:
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
		}
	}

	/**
	 * Needs shareParamsMap holding goods_name, goods_price and goods_imgurl; both callers add
	 * goods_imgurl just before calling, and a missing key would throw NullPointerException on
	 * toString.
	 */
	private void showShare()
	{
		// Initialises the share library before a OnekeyShare is built and shown.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.travel-app.example");
		// text是分享文本
		oks.setText(shareParamsMap.get("goods_name").toString() + "\n" + "¥" + shareParamsMap.get("goods_price").toString());
		// url是分享内容的链接
		oks.setUrl("http://www.travel-app.example");
		// 分享的商品图片地址
		oks.setImageUrl(shareParamsMap.get("goods_imgurl").toString());
		// comment是对这条分享的评论
		oks.setComment("畅行假期");

		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.travel-app.example");

		// 启动分享GUI
		oks.setDialogMode();
		oks.show(this);
	}
}
