/*
 * Shows the user reviews for the goods whose id CustomApplication holds. onStart requests them
 * through APICall, with this activity as the listener. The success callback fills the summary
 * views and copies each comment into list, a list of string maps that CommentAdapter reads for the
 * ListView. The list and the "no comments" hint both start hidden. After a success reply the list
 * is shown when total_results is nonzero, and the hint when it is zero.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.custom.APICall;
import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentActivity extends Activity implements
		JSONObjectRequestListener
{
	/**
	 * Becomes true after the first reply parses without a JSONException, whatever its status, and
	 * from then on stops onStart from requesting again.
	 */
	private boolean isLoaded;
	private ImageButton back;
	private TextView title, score, num, hint;
	private ListView lv;
	private RatingBar total;
	private CommentAdapter adapter;
	/**
	 * Holds one map per comment with the keys user, score, credit, content, time and bar, all with
	 * String values; it is cleared and refilled on each success reply and read by CommentAdapter
	 * by position.
	 */
	private List<Map<String, Object>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_comment);
		init();
	}

	private void init()
	{
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		title = (TextView) findViewById(R.id.tv_header4_title);
		title.setText("用户点评");

		total = (RatingBar) findViewById(R.id.rb_usercomment_total);
		score = (TextView) findViewById(R.id.tv_usercomment_score);
		num = (TextView) findViewById(R.id.tv_usercomment_num);
		hint = (TextView) findViewById(R.id.tv_usercomment_no);
		// Both the hint and the list stay hidden until a reply decides which one to show.
		hint.setVisibility(View.GONE);
		lv = (ListView) findViewById(R.id.lv_usercomment_list);
		list = new ArrayList<Map<String, Object>>();
		adapter = new CommentAdapter();
		lv.setAdapter(adapter);
		lv.setVisibility(View.GONE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!isLoaded)
		{
			// Cancels requests under the "VOLLEY" tag, then asks for the comments of the current
			// goods id; this activity is passed as the listener for the reply.
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().comment_get_comment_bygoodsid(this,
					CustomApplication.getInstance().getGoodsId());
		}
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method)
	{
		try
		{
			String status = jsonObject.getString("status");
			if (status.equals("success"))
			{
				// total_results drives both the count label and the loop below. For example, 3
				// with items.level "4.5" shows "(3条)", "4.5分" and a 4.5 star rating.
				int length = jsonObject.getInt("total_results");
				if (length != 0)
				{
					num.setText("(" + length + "条)");
					float level = Float.parseFloat(jsonObject.getJSONObject(
							"items").getString("level"));
					score.setText(level + "分");
					total.setRating(level);

					JSONArray comment = jsonObject.getJSONObject("items")
							.getJSONArray("comment");

					list.clear();

					// Reads total_results entries, so the comment array must hold at least that
					// many. Otherwise getJSONObject throws, isLoaded stays false, and the next
					// onStart requests again.
					for (int i = 0; i < length; i++)
					{
						JSONObject item = comment.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("user", item.getString("member_id"));
						map.put("score", item.getString("level"));
						map.put("credit", item.getString("integral"));
						map.put("content",
								item.getString("comment_content"));
						// The raw time value is converted by CommonTools.TimeStamp2Date before it
						// is stored for display.
						map.put("time", CommonTools.TimeStamp2Date(item
								.getString("time")));
						// level is stored twice: as score, text for the label, and as bar, which
						// the adapter parses for the row's RatingBar.
						map.put("bar", item.getString("level"));
						list.add(map);
					}

					lv.setVisibility(View.VISIBLE);
					// Needed because list was changed in place, and the adapter reads it directly.
					adapter.notifyDataSetChanged();
				} else
					hint.setVisibility(View.VISIBLE);
			}

			isLoaded = true;
		} catch (JSONException e)
		{
			// The parse error goes to this class's empty onJSONException.
			onJSONException(e, method);
		}
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method)
	{

	}

	@Override
	public void onJSONException(JSONException e, String method)
	{

	}

	/**
	 * Serves list directly, so its count follows list.size(). Rows reuse a ViewHolder stored as
	 * the view's tag.
	 */
	private class CommentAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Child views are looked up only when a row is first inflated; recycled rows take
			// their holder from the tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(UserCommentActivity.this)
						.inflate(R.layout.comment_list_item, null);
				holder = new ViewHolder();
				holder.userName = (TextView) convertView
						.findViewById(R.id.tv_usercommentitem_user);
				holder.userScore = (TextView) convertView
						.findViewById(R.id.tv_usercommentitem_score);
				holder.userCredit = (TextView) convertView
						.findViewById(R.id.tv_usercommentitem_credit);
				holder.userComment = (TextView) convertView
						.findViewById(R.id.tv_usercommentitem_content);
				holder.userTime = (TextView) convertView
						.findViewById(R.id.tv_usercommentitem_time);
				holder.userRb = (RatingBar) convertView
						.findViewById(R.id.rb_usercommentitem_score);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = list.get(position);
			holder.userName.setText((String) map.get("user"));
			holder.userScore.setText((String) map.get("score"));
			holder.userCredit.setText((String) map.get("credit"));
			holder.userComment.setText((String) map.get("content"));
			holder.userTime.setText((String) map.get("time"));
			// bar holds the comment level as text and is parsed to a float here for the star
			// rating.
			holder.userRb.setRating(Float.parseFloat((String) map.get("bar")));
			return convertView;
		}
	}

	static class ViewHolder
	{
		TextView userName, userScore, userCredit, userComment, userTime;
		RatingBar userRb;
	}
}
