/*
 * Runs a voice query: the user speaks into the speech SDK's RecognizerDialog, and the recognized
 * text is added to a chat-style list and then used as a search keyword. A tap on the speak button
 * sets up and shows the dialog. Its listener collects partial results into one string. When
 * recognition ends, the listener adds that string to mData through addMsg, sets shared filter
 * values on CustomApplication and starts FilterActivity.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.meldalix.vvtrip.R;
import com.meldalix.vvtrip.adapter.VoiceListAdapter;
import com.meldalix.vvtrip.custom.Constant;
import com.meldalix.vvtrip.custom.CustomApplication;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.entity.VoiceMsgEntity;

import java.util.ArrayList;
import java.util.List;

public class VoiceActivity extends Activity implements OnClickListener
{
	private ImageButton back;
	private TextView title, hint;
	private Button speak;
	private ListView lv;
	private VoiceListAdapter mAdapter = null;
	/**
	 * Backs the list; greeting entries have msgType true and the user's recognized speech has
	 * msgType false.
	 */
	private List<VoiceMsgEntity> mData = new ArrayList<VoiceMsgEntity>();
	private String[] msgArray = new String[] { "欢迎来到示例旅行语音查询！", };
	private RecognizerDialog recognizerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_voice);
		// getMsg must run before the next line because it creates mAdapter; the selection then
		// scrolls to the last greeting.
		initView();
		getMsg();
		lv.setSelection(mAdapter.getCount() - 1);
	}

	private void initView()
	{
		back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		title = (TextView) findViewById(R.id.tv_header4_title);
		hint = (TextView) findViewById(R.id.tv_voice_hint);
		speak = (Button) findViewById(R.id.btn_voice_speak);
		lv = (ListView) findViewById(R.id.lv_voice_list);

		title.setText("语音查询");
		hint.setText("点击开始说话");

		back.setOnClickListener(this);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		speak.setOnClickListener(this);
		speak.setOnTouchListener(TouchedAnimation.TouchDark);

		recognizerDialog = new RecognizerDialog(VoiceActivity.this, "appid=YOUR_APP_ID");
	}

	private void getMsg()
	{
		// Each entry of msgArray becomes one greeting row.
		for (int i = 0; i < msgArray.length; i++)
		{
			VoiceMsgEntity entity = new VoiceMsgEntity();
			entity.setMessage(msgArray[i]);
			entity.setMsgType(true);
			mData.add(entity);
		}

		mAdapter = new VoiceListAdapter(this, mData);
		lv.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_voice_speak:
			showRecognizerDialog();
			break;
		case R.id.imgbtn_header4_back:
			finish();
			break;
		}
	}

	private void showRecognizerDialog()
	{
		recognizerDialog.setEngine("sms", null, null);
		recognizerDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		// A new builder for each showing of the dialog, so text from an earlier query does not
		// carry into this one.
		final StringBuilder sb = new StringBuilder();
		recognizerDialog.setListener(new RecognizerDialogListener()
		{

			@Override
			public void onResults(ArrayList<RecognizerResult> result,
					boolean isLast)
			{
				// Results can arrive over several calls; each one is appended in order to build
				// the full text.
				for (RecognizerResult recognizerResult : result)
				{
					sb.append(recognizerResult.text);
				}
			}

			@Override
			public void onEnd(SpeechError error)
			{
				// Runs whatever the error value, so FilterActivity opens with an empty keyword
				// when nothing was recognized.
				String resultText = sb.toString();
				// The chat row shows the full recognized text; only the keyword set below is
				// shortened.
				addMsg(resultText);

				// Sets the shared filter type, header type, first category and subject 0 before
				// the keyword is set and FilterActivity starts.
				CustomApplication.getInstance().setProductFilterType(8);
				CustomApplication.getInstance().setHeaderType(2);
				CustomApplication.getInstance().setCategoryIdStr(
						Constant.CATEGORY_ID_STR[0]);
				CustomApplication.getInstance().setSubjectId(0);
				// drop the last character of the recognized text
				if (!resultText.equals(""))
					resultText = resultText.substring(0,
							resultText.length() - 1);
				CustomApplication.getInstance().setKeyword(resultText);

				Intent filter = new Intent(VoiceActivity.this,
						FilterActivity.class);
				startActivity(filter);
			}
		});
		recognizerDialog.show();

	}

	private void addMsg(String content)
	{
		// Empty text adds no row. Otherwise the row is appended, the adapter refreshed and the
		// list scrolled to it.
		if (content.length() > 0)
		{
			VoiceMsgEntity entity = new VoiceMsgEntity();
			entity.setMessage(content);
			entity.setMsgType(false);
			mData.add(entity);
			mAdapter.notifyDataSetChanged();
			lv.setSelection(lv.getCount() - 1);
		}
	}

}
