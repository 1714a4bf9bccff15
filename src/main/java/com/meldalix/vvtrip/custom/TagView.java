/*
 * A clickable text label that, when tapped, stores filter settings on the application singleton
 * and opens the filter screen. Callers must set a category id and a subject id first. onClick
 * reads both, plus the label's own text, and writes header type, subject, filter type, tab texts
 * and header text to the singleton. The filter screen therefore gets most of its input from shared
 * state; only category 67 also adds an extra to the intent.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meldalix.vvtrip.activity.FilterActivity;

public class TagView extends TextView implements	View.OnClickListener{

	private int categoryId;
	private int subjectId;
	private Intent intent;
	private Context context;
	public TagView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public TagView(Context context) {
		this(context,null);
		this.context = context;
	}
	
	/**
	 * The other two constructors chain into this one, so every instance listens for its own clicks
	 * and gets the shared alpha touch animation.
	 */
	public TagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.setOnClickListener(this);
		this.setOnTouchListener(TouchedAnimation.AlphaChanged);
	}

	public void setCategoryId(int categoryId){
		this.categoryId = categoryId;
	}
	
	public int getCategoryId(){
		return this.categoryId;
	}
	
	private int getSubjectId(){
		return this.subjectId;
	}
	
	public void setSubjectId(int subjectId){
		this.subjectId = subjectId;
	}
	
	@Override
	public void onClick(View v) {
		intent = new Intent(context, FilterActivity.class);
		CustomApplication.getInstance().setHeaderType(1);
		CustomApplication.getInstance().setSubjectId(getSubjectId());
		// Category 67 takes its own path: filter type 5, the label text as the first tab, and the
		// IS_TAG extra. The category id itself is not stored on the singleton in this case.
		if(getCategoryId()==67){
			CustomApplication.getInstance().setProductFilterType(5);
			CustomApplication.getInstance().setFilterTab1Text(getText().toString());
			CustomApplication.getInstance().setHeaderText("签证");
			intent.putExtra("IS_TAG", true);
		}else{
			// Any other category is stored and uses filter type 1. Category 34 picks one tab and
			// header text, and every other id picks the second. The label text goes to the second
			// tab.
			CustomApplication.getInstance().setCategoryId(getCategoryId());
			CustomApplication.getInstance().setProductFilterType(1);
			if(getCategoryId()==34){
				CustomApplication.getInstance().setFilterTab1Text("自由行");
				CustomApplication.getInstance().setHeaderText("自由行");
			}else{
				CustomApplication.getInstance().setFilterTab1Text("跟团游");
				CustomApplication.getInstance().setHeaderText("跟团游");
			}
			CustomApplication.getInstance().setFilterTab2Text(getText().toString());
		}
		context.startActivity(intent);
	}

}
