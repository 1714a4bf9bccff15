/*
 * Lets the user rate and review a purchased item and submit the review. The item name comes from
 * the application's stored order map, and the rating bar updates a score label as it changes.
 * Submit sends the user id, goods id, text and rating through APICall, with this activity as the
 * listener. A success reply closes the screen with a toast; any other status, parse error or
 * request failure shows a retry toast and keeps the form.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name: MyCommentActivity
 */
public class MyCommentActivity extends Activity implements RatingBar.OnRatingBarChangeListener, JSONObjectRequestListener,
		View.OnClickListener {
	private TextView title;
	private Button submit;
	private ImageButton back;

	private TextView name; // 商品名称
	private RatingBar total; // 总评分
	private TextView score; // 实际分数
	private EditText content; // 评论内容

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_comment);

		init();
	}

	private void init() {
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("我的点评");
		submit = (Button) findViewById(R.id.btn_header3_right);
		submit.setText("提交");
		submit.setOnTouchListener(TouchedAnimation.TouchDark);
		submit.setOnClickListener(this);

		// 商品名称
		name = (TextView) findViewById(R.id.tv_mycomment_name);
		// Requires the application's order map to hold a goods_name entry before this screen
		// opens; a missing entry makes toString fail here.
		name.setText(CustomApplication.getInstance().getOrderReturnMap().get("goods_name").toString());
		// 总评分
		total = (RatingBar) findViewById(R.id.rb_mycomment_total);
		total.setOnRatingBarChangeListener(this);
		// 评分
		score = (TextView) findViewById(R.id.tv_mycomment_score);
		// 评论内容
		content = (EditText) findViewById(R.id.et_mycomment_content);

	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// The rating arrives as a float, so a rating of 3.5 shows as "3.5分". The label changes
		// only when the rating changes.
		score.setText(rating + "分");
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			// Only a success status closes the screen; any other status keeps the form as typed so
			// the user can resubmit.
			if (jsonObject.getString("status").equals("success")) {
				Toast.makeText(this, "评论成功", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// 提交失败，提醒重试
				Toast.makeText(this, "提交失败，请重试~", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// Parsing errors go to this activity's own handler.
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		// 提交失败，提醒重试
		Toast.makeText(this, "提交失败，请重试~", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		// 提交失败，提醒重试
		Toast.makeText(this, "提交失败，请重试~", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgbtn_header3_back:
				finish();
				break;
			case R.id.btn_header3_right:
				String commentContent = content.getText().toString();

				// Only an exactly empty text is refused; text made only of spaces is still sent.
				if (!"".equals(commentContent)) {
					// 发送评论
					APICall.getInstance().comment_add_comment(this,
							CustomApplication.getInstance().getUserId(),
							CustomApplication.getInstance().getGoodsId(),
							commentContent,
							total.getRating());
				} else {
					// 提醒用户填写评论内容
					Toast.makeText(this, "亲~ 请填写评论内容", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}
}
