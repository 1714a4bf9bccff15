/*
 * Shows a form for adding or editing one visa applicant and reports the result back to
 * FillPeopleActivity. The "ADD_OR_EDIT" intent extra picks the mode. In edit mode the form is
 * prefilled from the static FillPeopleActivity.peopleExistedList at the "ITEM_POSITION" index.
 * Done validates the fields and passes a map to the UpdateFillPeopleListener taken from
 * FillPeopleActivity.mContext. Delete passes only the index to that listener.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.custom.CommonTools;
import com.meldalix.vvtrip.custom.TouchedAnimation;
import com.meldalix.vvtrip.listener.UpdateFillPeopleListener;

import java.util.HashMap;
import java.util.Map;

public class AddEditVisaPeopleActivity extends Activity implements View.OnClickListener {

	/**************************************************************控件**************************************************************/
	private ImageButton back;
	private TextView title;
	private Button right;
	private EditText nameEditText;
	private Spinner cardtypeSpinner;
	private EditText cardnumberEditText;
	private Button deleteBtn;
	/**************************************************************变量**************************************************************/
	private String mMethod;
	/**
	 * Index into FillPeopleActivity.peopleExistedList. It is read only in EDIT mode and stays 0 in
	 * ADD mode, where the delete button that uses it is hidden.
	 */
	private int mItemPosition;
	/**************************************************************监听器**************************************************************/
	private UpdateFillPeopleListener mUpdateFillPeopleListener;
	/**************************************************************重写父类**************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addedit_visapeople);
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_header3_title);
		title.setText("");
		right = (Button) findViewById(R.id.btn_header3_right);
		right.setText("完成");
		right.setOnTouchListener(TouchedAnimation.TouchDark);
		right.setOnClickListener(this);
		nameEditText = (EditText) findViewById(R.id.et_addedit_visapeople_name);
		cardtypeSpinner = (Spinner) findViewById(R.id.sp_addedit_visapeople_cardtype);
		cardnumberEditText = (EditText) findViewById(R.id.et_addedit_visapeople_cardnumber);
		deleteBtn = (Button) findViewById(R.id.btn_addedit_visapeople_delete);
		deleteBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		deleteBtn.setOnClickListener(this);
		mMethod = getIntent().getStringExtra("ADD_OR_EDIT");
		// ADD hides delete because there is no list entry yet to remove. EDIT shows it and loads
		// the entry's current values.
		if (mMethod.equals("ADD")) {
			title.setText("新增签证人");
			deleteBtn.setVisibility(View.GONE);
		} else if (mMethod.equals("EDIT")) {
			title.setText("编辑签证人");
			deleteBtn.setVisibility(View.VISIBLE);
			mItemPosition = getIntent().getIntExtra("ITEM_POSITION", 0);
			// The keys read here ("name", "cardtype_position", "cardnumber") are the same ones
			// onClick writes, so a saved entry can be reopened and edited.
			nameEditText.setText(FillPeopleActivity.peopleExistedList.get(mItemPosition).get("name").toString());
			// The cast needs an Integer under "cardtype_position". onClick stores one by
			// autoboxing the spinner position.
			cardtypeSpinner.setSelection((Integer) FillPeopleActivity.peopleExistedList.get(mItemPosition).get("cardtype_position"));
			cardnumberEditText.setText(FillPeopleActivity.peopleExistedList.get(mItemPosition).get("cardnumber").toString());
		}
		// FillPeopleActivity must implement UpdateFillPeopleListener and must have set its static
		// mContext before this screen opens. Otherwise this cast or the later callbacks fail.
		mUpdateFillPeopleListener = (UpdateFillPeopleListener) FillPeopleActivity.mContext;
	}
	/**************************************************************自定义私有方法**************************************************************/
	private boolean checkFilledInfo() {
		boolean result = false;
		String[] cardType = getResources().getStringArray(R.array.array_cardtype);
		int cardPos = cardtypeSpinner.getSelectedItemPosition();
		if (nameEditText.getText().toString().equals("")) {
			Toast.makeText(this, "请填写签证人姓名", Toast.LENGTH_SHORT).show();
		} else if (cardnumberEditText.getText().toString().equals("")) {
			// The spinner position indexes R.array.array_cardtype, so the spinner must list the
			// same entries in the same order.
			Toast.makeText(this, "请填写" + cardType[cardPos] + "号码", Toast.LENGTH_SHORT).show();
		} else if ((cardPos == 0 && !CommonTools.isValidID(cardnumberEditText.getText().toString())) || 
				  (cardPos == 1 && !CommonTools.isValidPassport(cardnumberEditText.getText().toString()))) {
			Toast.makeText(this, cardType[cardPos] + "号码格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	/**************************************************************回调监听**************************************************************/
	//OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header3_back:
			this.finish();
			break;
		case R.id.btn_header3_right:
			if (checkFilledInfo()) {
				// finish() only schedules the close, so the field values read below are still
				// available.
				this.finish();
				Map<String, Object> person = new HashMap<String, Object>();
				person.put("name", nameEditText.getText().toString());
				person.put("cardtype_position", cardtypeSpinner.getSelectedItemPosition());
				person.put("cardnumber", cardnumberEditText.getText().toString());
				if (mMethod.equals("ADD")) {
					// New entries start with relative position 0 and unchecked. Edits send a map
					// without these two keys, so onEdit receives only name, card type and number.
					person.put("relative_peopleneedfill_position", 0);
					person.put("isChecked", false);
					mUpdateFillPeopleListener.onAdd(person);
				} else if (mMethod.equals("EDIT")) {
					mUpdateFillPeopleListener.onEdit(person, mItemPosition);
				}
			}
			break;
		case R.id.btn_addedit_visapeople_delete:
			// Delete needs no validation and reports the index loaded when the screen opened.
			this.finish();
			mUpdateFillPeopleListener.onDelete(mItemPosition);
			break;
		}
	}
}
