/*
 * Builds one page of a visa detail view from the values kept in its arguments Bundle: a set of
 * text fields filled from a JSON object, or a WebView that loads a URL. onCreateView reads index
 * and object back from the arguments each time it runs, inflates a layout, and fills only the
 * views for that page. Each web page enables JavaScript, keeps link loads inside the WebView, and
 * attaches a touch listener that measures the drag to decide when the parent view may take over
 * the gesture. setObject writes to the same Bundle, so a new object shows only the next time the
 * view is built.
 */
package com.meldalix.vvtrip.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalix.vvtrip.activity.HolidayVisaDetailActivity;
import com.meldalix.vvtrip.activity.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * index selects the page this instance shows: 0 builds the visa info fields; 1 to 4 each build one
 * WebView. index and object are kept in the fragment's arguments Bundle, so a fragment the system
 * re-creates shows the same page.
 */
@SuppressLint("ValidFragment")
public class VisaDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Overwritten from the arguments in onCreateView, so the initial 0 matters only before the
	 * first view is built.
	 */
	private int index = 0;
	/**
	 * For index 0 this must be a JSONObject, kept in the arguments as its text. For 1 to 4, its
	 * toString() is loaded as a URL. null leaves the page unfilled.
	 */
	private Object object = null;
	
	/**
	 * These text fields are looked up only when index is 0 and stay null on the web pages.
	 */
	private TextView visaTypeTxt;//签证类型
	private TextView maximumStayTxt;//最长停留
	private TextView processTimeTxt;//办理时间
	private TextView acceptanceScopeTxt;//受理范围
	private TextView validityTermTxt;//有效期限
	private TextView interviewTxt;//面试
	private TextView entryNumberTxt;//进入次数
	
	/**
	 * Only the one WebView matching index is created per instance; the other three stay null.
	 */
	private WebView materialWebView;//材料
	private WebView flowWebView;//流程
	private WebView tipWebView;//提示
	private WebView refundWebView;//退签 
	
	// Touch tracking shared by the web view touch listeners
	private float xLast;
	private float yLast;
	private float xDistance;
	private float yDistance;
	
	/** The system re-creates the fragment through this constructor, with its saved arguments. */
	public VisaDetailFragment() {
		// Creating the Bundle here lets the other constructor and setObject write through
		// getArguments() without a null check.
		setArguments(new Bundle());
	}

	@SuppressLint("ValidFragment")
	public VisaDetailFragment(int index, Object object) {
		this();
		getArguments().putInt("index", index);
		setObject(object);
	}

	public void setObject(Object object) {
		// The value is stored as its toString text, so a JSONObject becomes its JSON text and a
		// String URL stays unchanged; null is stored as null and later leaves the page empty.
		getArguments().putString("object", object == null ? null : object.toString());
	}
	
	@SuppressLint({"SetJavaScriptEnabled", "CutPasteId"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// getInt returns 0 when no index was stored, so a fragment made with the no-argument
		// constructor shows the info page.
		index = getArguments().getInt("index");
		// object is now always a String or null, whatever type was passed in; the info page parses
		// it back into a JSONObject.
		object = getArguments().getString("object");
		switch (index) {
		case 0:
			// A null root means the layout's own root parameters are not applied to any container
			// here; the returned view is attached by the fragment framework.
			view = inflater.inflate(R.layout.holiday_visadetail_info, null);
			visaTypeTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_visatype);
			maximumStayTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_maximumstay);
			processTimeTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_processtime);
			acceptanceScopeTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_acceptancescope);
			validityTermTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_validityterm);
			interviewTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_interview);
			entryNumberTxt = (TextView) view.findViewById(R.id.tv_holiday_visadetail_entrynumber);
			
			if (object != null) {
				// The keys are read in order, so the first missing key throws and leaves the
				// remaining fields at their layout text, as does text that is no JSON object.
				try {
					object = new JSONObject(object.toString());
					// get throws JSONException for a missing key, and toString shows any value as
					// text; for example, a long_time of 30 shows as "30".
					visaTypeTxt.setText(((JSONObject)object).get("type").toString());
					maximumStayTxt.setText(((JSONObject)object).get("long_time").toString());
					processTimeTxt.setText(((JSONObject)object).get("handle_time").toString());
					acceptanceScopeTxt.setText(((JSONObject)object).get("place").toString());
					validityTermTxt.setText(((JSONObject)object).get("exp_date").toString());
					interviewTxt.setText(((JSONObject)object).get("audition").toString());
					// The key includes a trailing space, so the JSON text must use that exact key
					// for this field to be filled.
					entryNumberTxt.setText(((JSONObject)object).get("times ").toString());
				} catch (JSONException e) {
					// The cast requires the host to be a HolidayVisaDetailActivity, or it throws
					// ClassCastException; the toast shows the exception text.
					Toast.makeText((HolidayVisaDetailActivity)getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 1:
			view = inflater.inflate(R.layout.webview, null);
			materialWebView = (WebView) view.findViewById(R.id.webview);
			materialWebView.getSettings().setJavaScriptEnabled(true);
			// 100 sets the initial zoom to 100 percent, in place of the WebView's default scaling.
			materialWebView.setInitialScale(100); 
			materialWebView.setWebViewClient(new WebViewClient() {  
	              
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            	// Loading the clicked URL here and returning true keeps navigation inside this
	            	// WebView instead of leaving it to another app.
	            	view.loadUrl(url);  
	                return true;  
	            }  
	        });
			
			if (object != null) {
				materialWebView.loadUrl(object.toString());
			}
			
			materialWebView.setOnTouchListener(new View.OnTouchListener() {
                // Example of the drag test: down at (0,0), moves to (3,10) and (7,12) give
                // distances 7 and 12, so nothing happens; a move to (17,13) gives 17 and 13, and
                // the parent may then intercept the gesture.
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xLast = event.getX();
                        yLast = event.getY();
                        // Resetting on each new touch keeps the distances of an earlier drag from
                        // counting toward this one.
                        xDistance = yDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xCurrent = event.getX();
                        float yCurrent = event.getY();
                        xDistance += Math.abs(xCurrent - xLast);
                        yDistance += Math.abs(yCurrent - yLast);
                        // Moving the last point forward makes each move add only its own step
                        // since the previous event.
                        xLast = xCurrent;
                        yLast = yCurrent;
                        if (xDistance > yDistance) {
                            materialWebView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    // Returning false lets the WebView still handle every event for its own
                    // scrolling and links.
                    return false;
                }
			});
			break;
		case 2:
			// Same setup as page 1, differing only in the fields and the client.
			view = inflater.inflate(R.layout.webview, null);
			flowWebView = (WebView) view.findViewById(R.id.webview);
			flowWebView.getSettings().setJavaScriptEnabled(true);
			flowWebView.setInitialScale(100); 
			// The default client keeps link navigation inside this WebView, as on the other pages.
			flowWebView.setWebViewClient(new WebViewClient());
			if (object != null) {
				flowWebView.loadUrl(object.toString());
			}
			
			// Same drag tracking as page 1; only one WebView exists per instance, so sharing the
			// fields causes no overlap.
			flowWebView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xLast = event.getX();
                        yLast = event.getY();
                        xDistance = yDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xCurrent = event.getX();
                        float yCurrent = event.getY();
                        xDistance += Math.abs(xCurrent - xLast);
                        yDistance += Math.abs(yCurrent - yLast);
                        xLast = xCurrent;
                        yLast = yCurrent;
                        if (xDistance > yDistance) {
                            flowWebView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
			});
			break;
		case 3:
			// Same setup and link handling as page 1.
			view = inflater.inflate(R.layout.webview, null);
			tipWebView = (WebView) view.findViewById(R.id.webview);
			tipWebView.getSettings().setJavaScriptEnabled(true);
			tipWebView.setInitialScale(100); 
			tipWebView.setWebViewClient(new WebViewClient() {  
	              
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	                view.loadUrl(url);  
	                return true;  
	            }  
	        });
			
			if (object != null) {
				tipWebView.loadUrl(object.toString());
			}
			
			tipWebView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xLast = event.getX();
                        yLast = event.getY();
                        xDistance = yDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xCurrent = event.getX();
                        float yCurrent = event.getY();
                        xDistance += Math.abs(xCurrent - xLast);
                        yDistance += Math.abs(yCurrent - yLast);
                        xLast = xCurrent;
                        yLast = yCurrent;
                        if (xDistance > yDistance) {
                            tipWebView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
			});
			break;
		case 4:
			// Same setup and link handling as page 1.
			view = inflater.inflate(R.layout.webview, null);
			refundWebView = (WebView) view.findViewById(R.id.webview);
			refundWebView.getSettings().setJavaScriptEnabled(true);
			refundWebView.setInitialScale(100); 
			refundWebView.setWebViewClient(new WebViewClient() {  
	              
	            @Override  
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	                view.loadUrl(url);  
	                return true;  
	            }  
	        });
			
			if (object != null) {
				refundWebView.loadUrl(object.toString());
			}
			
			refundWebView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xLast = event.getX();
                        yLast = event.getY();
                        xDistance = yDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xCurrent = event.getX();
                        float yCurrent = event.getY();
                        xDistance += Math.abs(xCurrent - xLast);
                        yDistance += Math.abs(yCurrent - yLast);
                        xLast = xCurrent;
                        yLast = yCurrent;
                        if (xDistance > yDistance) {
                            refundWebView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    return false;
                }
			});
			break;
		// Any other index leaves view null, so the fragment shows no content.
		default:
			break;
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
	}

}
