/*
 * Presents a form for adding or editing one player. The mode comes from the "ADD_OR_EDIT" extra,
 * and in EDIT mode the fields are prefilled from FillPeopleActivity.peopleExistedList at
 * ITEM_POSITION. A contact button lets the user pick a system contact to fill name and phone. On
 * completion, checkFilledInfo validates the form, and the entry is handed back through
 * FillPeopleActivity.mContext as an UpdateFillPeopleListener via onAdd, onEdit or onDelete.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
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

public class AddEditPlayerActivity extends Activity implements OnClickListener{
	
	private ImageButton back;//返回按钮
	private TextView title;//标题栏标题
	private Button right,contactBtn,deleteBtn;//右侧按钮、联系人按钮、删除按钮
	private EditText nameEditText,phoneEditText,cardnumberEditText;//填写信息
	private Spinner cardtypeSpinner;//证件类型下拉列表
	
	/**
	 * Set only in EDIT mode and stays 0 in ADD mode, where the delete button that uses it is
	 * hidden.
	 */
	private int mItemPosition;
	private String mMethod;
	private UpdateFillPeopleListener mUpdateFillPeopleListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addedit_player);
		
		back = (ImageButton) findViewById(R.id.imgbtn_header3_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.tv_header3_title);
		right = (Button) findViewById(R.id.btn_header3_right);
		right.setText("完成");
		right.setOnTouchListener(TouchedAnimation.TouchDark);
		right.setOnClickListener(this);
		
		nameEditText = (EditText) findViewById(R.id.et_addedit_player_name);
		phoneEditText = (EditText) findViewById(R.id.et_addedit_player_phone);
		contactBtn = (Button) findViewById(R.id.btn_addedit_player_contact);
		contactBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		contactBtn.setOnClickListener(this);
		
		cardtypeSpinner = (Spinner) findViewById(R.id.sp_addedit_player_cardtype);
		cardnumberEditText = (EditText) findViewById(R.id.et_addedit_player_cardnumber);
		
		deleteBtn = (Button) findViewById(R.id.btn_addedit_player_delete);
		deleteBtn.setOnTouchListener(TouchedAnimation.TouchDark);
		deleteBtn.setOnClickListener(this);
		
		// Callers must supply this extra. A value other than ADD or EDIT sets no title and leaves
		// the delete button as the layout defines it.
		mMethod = getIntent().getStringExtra("ADD_OR_EDIT");
		if(mMethod.equals("ADD")){
			title.setText("新增游玩人");
			deleteBtn.setVisibility(View.GONE);
		}
		else if(mMethod.equals("EDIT")){
			title.setText("编辑游玩人");
			deleteBtn.setVisibility(View.VISIBLE);
			mItemPosition = getIntent().getIntExtra("ITEM_POSITION", 0);
			// Reads the same keys that onClick writes: name, phone, cardtype_position and
			// cardnumber.
			nameEditText.setText(FillPeopleActivity.peopleExistedList.get(mItemPosition).get("name").toString());
			phoneEditText.setText(FillPeopleActivity.peopleExistedList.get(mItemPosition).get("phone").toString());
			// The cast requires cardtype_position to be stored as an Integer, which the autoboxed
			// getSelectedItemPosition() in onClick provides.
			cardtypeSpinner.setSelection((Integer) FillPeopleActivity.peopleExistedList.get(mItemPosition).get("cardtype_position"));
			cardnumberEditText.setText(FillPeopleActivity.peopleExistedList.get(mItemPosition).get("cardnumber").toString());
		}
		// FillPeopleActivity.mContext must implement UpdateFillPeopleListener, or this cast throws
		// ClassCastException.
		mUpdateFillPeopleListener = (UpdateFillPeopleListener) FillPeopleActivity.mContext;
	}
	
	//返回从打开系统的联系人管理返回的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the fields untouched.
		if(resultCode == RESULT_OK){
			ContentResolver contentResolver = getContentResolver();
			//返回的数据放在intent中
			Uri contactData = data.getData();  
			// managedQuery ties the cursor's lifecycle to this activity, which is why only the
			// phones cursor is closed below.
			Cursor cursor = managedQuery(contactData, null, null, null, null);  
			cursor.moveToFirst();  
			//联系人姓名  
			String username = cursor.getString(cursor.getColumnIndex("display_name"));
			//获得联系人的ID号  
			String contactId = cursor.getString(cursor.getColumnIndex("_id"));  
			//获得联系人的电话号码的cursor;  
			Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);  
			// Each phone row overwrites both fields, so for a contact with two numbers the second
			// is shown. A contact with no phone rows leaves the fields unchanged.
			while(phones.moveToNext()){  
			       String usernumber = phones.getString(phones.getColumnIndex("data1"));
			       nameEditText.setText(username);
			       phoneEditText.setText(usernumber);
			}  
			phones.close();
		}
	}
	
	//点击完成时，检查填写信息是否填写且格式正确
	private boolean checkFilledInfo(){
		// The spinner position indexes this array to name the card type in the messages below.
		String[] cardType = getResources().getStringArray(R.array.array_cardtype);
		int cardPos = cardtypeSpinner.getSelectedItemPosition();
		// 游玩人姓名
		if (nameEditText.getText().toString().equals("")) {
			Toast.makeText(AddEditPlayerActivity.this, "请填写游玩人姓名", Toast.LENGTH_SHORT)
					.show();
		}
		// 游玩人手机号
		else if (phoneEditText.getText().toString().equals("")) {
			Toast.makeText(AddEditPlayerActivity.this, "请填写游玩人手机号", Toast.LENGTH_SHORT)
					.show();
		}
		else if (!CommonTools.isValidPhone(phoneEditText.getText().toString())) {
			Toast.makeText(AddEditPlayerActivity.this, "游玩人手机号格式不正确", Toast.LENGTH_SHORT)
					.show();
		}
		// 证件号码
		else if (cardnumberEditText.getText().toString().equals("")) {
			Toast.makeText(AddEditPlayerActivity.this, "请填写" + cardType[cardPos] + "号码", Toast.LENGTH_SHORT)
					.show();
		}
		// 证件号码格式不正确
		else if ((cardPos == 0)
				&& (CommonTools.isValidID(cardnumberEditText.getText()
						.toString()) == false)
				|| (cardPos == 1)
				&& (CommonTools.isValidPassport(cardnumberEditText.getText()
						.toString()) == false)) {
			Toast.makeText(AddEditPlayerActivity.this, cardType[cardPos] + "号码格式不正确", Toast.LENGTH_SHORT)
					.show();
		}

		else {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_header3_back:
			finish();
			break;
		case R.id.btn_header3_right:
			if(checkFilledInfo()){
				// finish() only schedules the close, so the rest of this case still runs and
				// delivers the entry to the listener.
				finish();
				Map<String, Object> person = new HashMap<String, Object>();
				person.put("name", nameEditText.getText().toString());
				person.put("phone", phoneEditText.getText().toString());
				person.put("cardtype_position", cardtypeSpinner.getSelectedItemPosition());
				person.put("cardnumber", cardnumberEditText.getText().toString());
				if(mMethod.equals("ADD")){
					// Only new entries get relative_peopleneedfill_position 0 and isChecked false.
					// EDIT sends just the four form fields plus the position.
					person.put("relative_peopleneedfill_position", 0);
					person.put("isChecked", false);					
					mUpdateFillPeopleListener.onAdd(person);
				}
				else if(mMethod.equals("EDIT")){					
					mUpdateFillPeopleListener.onEdit(person, mItemPosition);					
				}
			}
			break;
		case R.id.btn_addedit_player_contact:
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Request code 0 is not checked in onActivityResult, which handles any RESULT_OK reply
			// as a contact pick.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_addedit_player_delete:
			finish();
			// Deletes the entry at mItemPosition, which is meaningful only in EDIT mode.
			mUpdateFillPeopleListener.onDelete(mItemPosition);
			break;
		default:
			break;
		}
	}
}
