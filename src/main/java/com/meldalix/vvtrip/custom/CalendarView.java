/*
 * Draws a Monday-first month calendar as a grid of six rows and seven columns (42 cells) under a
 * weekday header, labels today and the next two days, and turns taps on cells into selected dates.
 * curDate drives calculateDate, which fills the day numbers and the grid's first and last real
 * dates. onDraw, the touch lookup and the price reply all read those results through the one
 * shared Calendar field. For product types other than 3, a price request is sent at creation and
 * after each arrow-method month change. Its reply fills two maps keyed by cell index, and these
 * maps decide which cells show a price and can be chosen. A tap whose down and up fall on the same
 * eligible date stores a ticket list in the application object for types 1 and 2, then calls the
 * registered OnItemClickListener.
 */
package com.meldalix.vvtrip.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldalix.vvtrip.listener.JSONObjectRequestListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own touch events and the price replies through the two interfaces it implements.
 */
public class CalendarView extends View implements JSONObjectRequestListener, View.OnTouchListener {
	private Surface surface;// 控件属性
	private Calendar calendar;// 日历
	private OnItemClickListener onItemClickListener;// 监听器
	private Date curDate;// 当前日历显示的月
	/**
	 * Day-of-month number for each cell, with index = row * 7 + column, rows top to bottom and
	 * columns Monday to Sunday; cells before curStartIndex hold the previous month's tail and
	 * cells from curEndIndex on hold the next month's start.
	 */
	private int[] date = new int[42];// 当前日历显示的内容
	private int curStartIndex;// 当前月开始日期在42天内的索引
	/**
	 * Holds the index one past the month's last day, that is the first next-month cell;
	 * isNextMonth relies on this with >=.
	 */
	private int curEndIndex;// 当前月结束日期在42天内的索引
	/**
	 * Both are set by calculateDate at the time of day of curDate, which init cuts to midnight, so
	 * they compare exactly with dates parsed by format.
	 */
	private Date showFirstDate;// 当前日历的第一天实际日期
	private Date showLastDate;// 当前日历的最后一天实际日期
	private Date todayDate;// 今天日期
	private Date downDate;// 按下的日期
	private Date upDate;// 抬起的日期
	/**
	 * Internal codes passed to getSelectedDateByCoor, separate from the MotionEvent constants;
	 * ACTION_MOVE records nothing.
	 */
	private static final int ACTION_DOWN = 1;
	private static final int ACTION_MOVE = 2;
	private static final int ACTION_UP = 3;
	/**
	 * Set only when a touch lands inside a cell; -1 after construction or a month change matches
	 * no cell, since the draw loops only visit 0 to 41.
	 */
	private int downIndex = -1;// 按下的方格索引
	private int upIndex = -1;// 抬起的方格索引
	/**
	 * Day offset from showFirstDate to the application's play-time date; a value outside 0..41
	 * matches no cell and so highlights nothing.
	 */
	private int playtimeIndex = -1;// 发团日期的方格索引
	/**
	 * These three are recomputed on every draw, and -1 marks a day that falls outside the grid.
	 */
	private int todayIndex;// 今天的索引
	private int tomorrowIndex;// 明天的索引
	private int aftertomorrowIndex;// 后天的索引
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Read once in init: 1 draws per-date server prices, 2 draws one application-wide price once a
	 * reply has arrived, other values draw no prices; only 3 skips the price request.
	 */
	private int type;// 产品类型
	/**
	 * Items object of the last reply with a non-zero total; onTouch reads type 1 ticket prices
	 * from it.
	 */
	private JSONObject jsonObjectItems = null;// 后台返回的数据
	/**
	 * True after a successful price reply; month changes clear it so the unpriced layout is drawn
	 * until the next reply.
	 */
	private boolean isLoaded;
	private Context mContext;
	/**
	 * Geometry in pixels plus the paints; text sizes are fractions of weekHeight and cellSize, so
	 * init must run after those are set.
	 */
	private class Surface {// 控件属性
		private float width;
		private float height;
		private float surfaceMargin;// 控件外边距
		private float cellMargin;// 方格之间的素间距
		private float cellSize;// 方格大小
		private float weekHeight;// 顶端显示周数的高度
		/**
		 * Monday-first order, matching the column mapping in calculateDate.
		 */
		private String[] weekText = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };// 顶端显示周数文字
		private Paint weekTextPaint;
		private Paint cell1BgPaint;// 01方格背景
		private Paint cell2BgPaint;// 02方格背景
		private Paint greyTextPaint;// 无价格日期字体
		private Paint blueTextPaint;// 今天/明天/后天字体
		private Paint redTextPaint;// 价格字体
		private Paint blackTextPaint;// 有价格日期字体
		private Paint cellDownPaint;// 按下方格背景
		private Paint cellSelectedPaint;// 选中方格背景
		
		/**
		 * The paints stay null until this runs from onLayout, and onDraw uses them.
		 */
		private void init() {
			weekTextPaint = new Paint();
			weekTextPaint.setColor(Color.DKGRAY);
			weekTextPaint.setTextSize(weekHeight * 0.6f);
			weekTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			cell1BgPaint = new Paint();
			cell1BgPaint.setColor(Color.WHITE);
			cell2BgPaint = new Paint();
			cell2BgPaint.setColor(Color.parseColor("#EEEEEE"));
			greyTextPaint = new Paint();
			greyTextPaint.setColor(Color.GRAY);
			greyTextPaint.setTextSize(cellSize * 0.4f);
			greyTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			blueTextPaint = new Paint();
			blueTextPaint.setColor(Color.BLUE);
			blueTextPaint.setTextSize(cellSize * 0.3f);
			redTextPaint = new Paint();
			redTextPaint.setColor(Color.RED);
			redTextPaint.setTextSize(cellSize * 0.25f);
			redTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			blackTextPaint = new Paint();
			blackTextPaint.setColor(Color.BLACK);
			blackTextPaint.setTextSize(cellSize * 0.4f);
			blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			cellDownPaint = new Paint();
			cellDownPaint.setColor(Color.GREEN);
			cellSelectedPaint = new Paint();
			cellSelectedPaint.setColor(Color.GREEN);
		}
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CalendarView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Shared by both constructors: strips the time from the dates, sizes the cells from the screen
	 * width, registers the view as its own touch listener and, except for type 3, starts the first
	 * price request behind a loading indicator.
	 */
	private void init() {
		// 初始化时间
		curDate = new Date();
		todayDate = new Date();
		try {
			// The round trip through format drops the time of day, so these dates compare equal to
			// parsed server dates and to touch results; if parsing fails, the full current time is
			// kept.
			curDate = format.parse(format.format(curDate));
			todayDate = format.parse(format.format(todayDate));
		} catch (ParseException e) {
		}
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// 初始化控件属性
		surface = new Surface();
		surface.surfaceMargin = 10;
		surface.cellMargin = 10;
		// Seven cells and eight gaps fill the screen width less the two outer margins; on a
		// 1080-pixel-wide screen that is (1080 - 20 - 80) / 7 = 140 pixels, giving a 70-pixel
		// header.
		surface.cellSize = (getResources().getDisplayMetrics().widthPixels - surface.surfaceMargin * 2 - surface.cellMargin * 8) / 7;
		surface.weekHeight = surface.cellSize / 2;
		setBackgroundColor(Color.LTGRAY);
		setOnTouchListener(this);
		// 判断产品类型
		type = CustomApplication.getInstance().getCalendarType();
		// 加载后台发团数据
		if (type != 3) {
			LoadingView.startLoading(mContext, 1);
			LoadingView.setMessage("正在加载");
			// Pending calls are cancelled before the new request; the view passes itself as
			// listener, so the reply lands in onJSONObjectRequestSucceed.
			APICall.getInstance().cancelAll("VOLLEY");
			APICall.getInstance().lvyou_get_goods_change_price(this, CustomApplication.getInstance().getGoodsId());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Parent specs are ignored: width is the screen width less both outer margins, height is
		// the header plus six rows and six gaps; with 140-pixel cells that gives 1060 by 70 + 840
		// + 60 = 970.
		surface.width = (getResources().getDisplayMetrics().widthPixels - surface.surfaceMargin * 2);
		surface.height = surface.weekHeight + surface.cellSize * 6 + surface.cellMargin * 6;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) surface.width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) surface.height, MeasureSpec.EXACTLY);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// The super call sets the measured size again from these EXACTLY specs, so the final size
		// is the one computed above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The paints are built on the first layout and rebuilt only when the bounds change.
		if (changed)
			surface.init();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制周数
		Paint.FontMetrics fontMetrics = surface.weekTextPaint.getFontMetrics();
		// Ascent is negative, so subtracting ascent and descent and halving puts the baseline
		// where the text is vertically centred in the header strip.
		float baseHeight = (surface.weekHeight - fontMetrics.ascent - fontMetrics.descent) / 2;
		float tx = 0f;
		for (int i = 0, len = surface.weekText.length; i < len; i++) {
			// Each weekday label is centred in a column one seventh of the view width wide.
			tx = i * (surface.width / 7) + (surface.width / 7 - surface.weekTextPaint.measureText(surface.weekText[i])) / 2;
			canvas.drawText(surface.weekText[i], tx, baseHeight, surface.weekTextPaint);
		}
		// 绘制日期
		calculateDate();
		// Offset of today from the grid's first cell; the cases below map today, tomorrow and the
		// day after to cell indices or -1. If today is one day before the grid, tomorrow is cell 0
		// and the day after is cell 1; if two days before, only the day after is cell 0.
		todayIndex = getIntervalDays(showFirstDate, todayDate);
		if (todayIndex < 0) {
			if ((todayIndex + 1) < 0) {
				tomorrowIndex = -1;
				if ((todayIndex + 2) == 0) {
					aftertomorrowIndex = 0;
				} else {
					aftertomorrowIndex = -1;
				}
			} else if ((todayIndex + 1) == 0) {
				tomorrowIndex = 0;
				aftertomorrowIndex = 1;
			}
			// Today itself lies before the grid, so it matches no cell.
			todayIndex = -1;
		} else if (todayIndex >= 0) {
			// Near the end of the grid the later days drop off: today at 40 leaves tomorrow at 41
			// and no day after, today at 41 leaves neither, and today past 41 means the grid shows
			// an earlier month.
			if (todayIndex <= 39) {
				tomorrowIndex = todayIndex + 1;
				aftertomorrowIndex = tomorrowIndex + 1;
			} else if (todayIndex == 40) {
				tomorrowIndex = 41;
				aftertomorrowIndex = -1;
			} else if (todayIndex == 41) {
				tomorrowIndex = -1;
				aftertomorrowIndex = -1;
			} else {
				todayIndex = -1;
				tomorrowIndex = -1;
				aftertomorrowIndex = -1;
			}
		}
		playtimeIndex = getIntervalDays(showFirstDate, CustomApplication.getInstance().getPlaytimeDate());
		// 判断产品类型
		if (type == 1) {
			if (isLoaded) {
				// Cells with a server price are white, others grey; green marks the application's
				// play-time cell and any priced cell where the last touch went down and came up.
				for (int i = 0; i < 42; i++) {
					// 绘制方格背景
					if (playtimeDateHashMap.containsKey(i)) {
						drawCellBg(canvas, i, surface.cell1BgPaint);
					} else {
						drawCellBg(canvas, i, surface.cell2BgPaint);
					}
					if (i == playtimeIndex) {
						drawCellBg(canvas, i, surface.cellSelectedPaint);
					}
					// downIndex == upIndex means the last touch went down and up in the same cell;
					// only priced cells get the selection colour.
					if ((i == upIndex && downIndex == upIndex && playtimeDateHashMap.containsKey(i))) {
						drawCellBg(canvas, i, surface.cellSelectedPaint);
					}
					// 绘制方格文字
					if (i == todayIndex) {
						if (playtimeDateHashMap.keySet().contains(i)) {
							// Element 0 of the price list is the adult new_price; mode 3 puts the
							// blue label above the red price.
							drawCellText(canvas, i, new String[] { "今天", "￥"+String.valueOf(playtimePriceHashMap.get(i).get(0)) }, 3);
						} else {
							drawCellText(canvas, i, new String[] { "今天" }, 2);
						}
					} else if (i == tomorrowIndex) {
						if (playtimeDateHashMap.keySet().contains(i)) {
							drawCellText(canvas, i, new String[] { "明天", "￥"+String.valueOf(playtimePriceHashMap.get(i).get(0)) }, 3);
						} else {
							drawCellText(canvas, i, new String[] { "明天" }, 2);
						}
					}  else if (i == aftertomorrowIndex) {
						if (playtimeDateHashMap.keySet().contains(i)) {
							drawCellText(canvas, i, new String[] { "后天", "￥"+String.valueOf(playtimePriceHashMap.get(i).get(0)) }, 3);
						} else {
							drawCellText(canvas, i, new String[] { "后天" }, 2);
						}
					} else {
						if (playtimeDateHashMap.keySet().contains(i)) {
							drawCellText(canvas, i, new String[] { String.valueOf(date[i]), "￥"+String.valueOf(playtimePriceHashMap.get(i).get(0)) }, 4);
						} else {
							drawCellText(canvas, i, new String[] { String.valueOf(date[i]) }, 1);
						}
					}
				}
			} else {
				// Before the reply arrives, only today, tomorrow and the day after are white, and
				// each cell shows its label or plain day number.
				for (int i = 0; i < 42; i++) {
					// 绘制方格背景
					if (i == todayIndex || i == tomorrowIndex || i == aftertomorrowIndex) {
						drawCellBg(canvas, i, surface.cell1BgPaint);
					} else {
						drawCellBg(canvas, i, surface.cell2BgPaint);
					}
					// 绘制方格文字
					if (i == todayIndex) {
						drawCellText(canvas, i, new String[] { "今天" }, 2);
					} else if (i == tomorrowIndex) {
						drawCellText(canvas, i, new String[] { "明天" }, 2);
					}  else if (i == aftertomorrowIndex) {
						drawCellText(canvas, i, new String[] { "后天" }, 2);
					} else {
						drawCellText(canvas, i, new String[] { String.valueOf(date[i]) }, 1);
					}
				}
			}
		} else if (type == 2) {
			if (isLoaded) {
				for (int i = 0; i < 42; i++) {
					// 绘制方格背景
					if (i >= todayIndex && getIntervalDays(todayDate, showLastDate) >= 0) {
						drawCellBg(canvas, i, surface.cell1BgPaint);
					} else {
						drawCellBg(canvas, i, surface.cell2BgPaint);
					}
					if (i == playtimeIndex) {
						drawCellBg(canvas, i, surface.cellSelectedPaint);
					}
					if ((i == upIndex && downIndex == upIndex && i >= todayIndex && getIntervalDays(todayDate, showLastDate) >= 0)) {
						drawCellBg(canvas, i, surface.cellSelectedPaint);
					}
					// 绘制方格文字
					if (i == todayIndex) {
						// Type 2 has one price for every date, taken from the application object,
						// and the three label cells always show it.
						drawCellText(canvas, i, new String[] { "今天", "￥"+CustomApplication.getInstance().getWeiweiPrice().toString() }, 3);
					} else if (i == tomorrowIndex) {
						drawCellText(canvas, i, new String[] { "明天", "￥"+CustomApplication.getInstance().getWeiweiPrice().toString() }, 3);
					}  else if (i == aftertomorrowIndex) {
						drawCellText(canvas, i, new String[] { "后天", "￥"+CustomApplication.getInstance().getWeiweiPrice().toString() }, 3);
					}  else {
						// Later dates repeat the background test, so the priced text matches the
						// white cells.
						if (i >= todayIndex && getIntervalDays(todayDate, showLastDate) >= 0) {
							drawCellText(canvas, i, new String[] { String.valueOf(date[i]), "￥"+CustomApplication.getInstance().getWeiweiPrice().toString() }, 4);
						} else {
							drawCellText(canvas, i, new String[] { String.valueOf(date[i]) }, 1);
						}
					}
				}
			} else {
				for (int i = 0; i < 42; i++) {
					// 绘制方格背景
					if (i == todayIndex || i == tomorrowIndex || i == aftertomorrowIndex) {
						drawCellBg(canvas, i, surface.cell1BgPaint);
					} else {
						drawCellBg(canvas, i, surface.cell2BgPaint);
					}
					// 绘制方格文字
					if (i == todayIndex) {
						drawCellText(canvas, i, new String[] { "今天" }, 2);
					} else if (i == tomorrowIndex) {
						drawCellText(canvas, i, new String[] { "明天" }, 2);
					}  else if (i == aftertomorrowIndex) {
						drawCellText(canvas, i, new String[] { "后天" }, 2);
					} else {
						drawCellText(canvas, i, new String[] { String.valueOf(date[i]) }, 1);
					}
				}
			}
		} else {
			// Other types draw the same today-onward pattern with no prices and without waiting
			// for a reply.
			for (int i = 0; i < 42; i++) {
				// 绘制方格背景
				if (i >= todayIndex && getIntervalDays(todayDate, showLastDate) >= 0) {
					drawCellBg(canvas, i, surface.cell1BgPaint);
				} else {
					drawCellBg(canvas, i, surface.cell2BgPaint);
				}
				if (i == playtimeIndex) {
					drawCellBg(canvas, i, surface.cellSelectedPaint);
				}
				if ((i == upIndex && downIndex == upIndex && i >= todayIndex && getIntervalDays(todayDate, showLastDate) >= 0)) {
					drawCellBg(canvas, i, surface.cellSelectedPaint);
				}
				// 绘制方格文字
				if (i == todayIndex) {
					drawCellText(canvas, i, new String[] { "今天" }, 2);
				} else if (i == tomorrowIndex) {
					drawCellText(canvas, i, new String[] { "明天" }, 2);
				}  else if (i == aftertomorrowIndex) {
					drawCellText(canvas, i, new String[] { "后天" }, 2);
				} else {
					drawCellText(canvas, i, new String[] { String.valueOf(date[i]) }, 1);
				}
			}
		}

		super.onDraw(canvas);
	}

	// 计算当月日期
	private void calculateDate() {
		// The calendar field is shared with the touch lookup and the month methods, so each resets
		// it with setTime before use.
		calendar.setTime(curDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; mapping Sunday to 8 and subtracting 2
		// gives Monday = 0 through Sunday = 6, the column of day 1. A month starting on a
		// Wednesday gets dayInWeek 2, so cells 0 and 1 hold the previous month's last two days.
		int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (dayInWeek == Calendar.SUNDAY) {
			dayInWeek = 8;
		}
		dayInWeek = dayInWeek - 2;
		curStartIndex = dayInWeek;// 记录当月开始日期
		date[dayInWeek] = 1;
		if (dayInWeek > 0) {
			// Day 0 is taken by the lenient calendar as the previous month's last day, whose
			// number seeds the backward fill.
			calendar.set(Calendar.DAY_OF_MONTH, 0);
			int dayInmonth = calendar.get(Calendar.DAY_OF_MONTH);
			for (int i = dayInWeek - 1; i >= 0; i--) {
				date[i] = dayInmonth;
				dayInmonth--;
			}
			// Leaves the calendar on the date in cell 0; when the month starts on a Monday it
			// still points at day 1, which is then cell 0.
			calendar.set(Calendar.DAY_OF_MONTH, date[0]);
		}
		
		showFirstDate = calendar.getTime();
		
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, 1);
		// Moving to the next month and setting day 0 lands on this month's last day, so monthDay
		// is the month's length.
		calendar.set(Calendar.DAY_OF_MONTH, 0);
		int monthDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Starts at 1 because day 1 is already placed, so this fills days 2 to monthDay.
		for (int i = 1; i < monthDay; i++) {
			date[dayInWeek + i] = i + 1;
		}
		curEndIndex = dayInWeek + monthDay;// 记录当月结束日期
		// The remaining cells count up from 1 for the next month. As dayInWeek is at most 6 and
		// monthDay at most 31, curEndIndex is at most 37; for a 31-day month starting on Sunday,
		// cells 37 to 41 hold 1 to 5.
		for (int i = dayInWeek + monthDay; i < 42; i++) {
			date[i] = i - (dayInWeek + monthDay) + 1;
		}
		// Given that range this always holds, moving the calendar from this month's last day into
		// the next month before day date[41] is set.
		if (curEndIndex < 42) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		calendar.set(Calendar.DAY_OF_MONTH, date[41]);
		showLastDate = calendar.getTime();
	}

	// 绘制方格背景
	private void drawCellBg(Canvas canvas, int index, Paint paint) {
		int x = getXByIndex(index);
		int y = getYByIndex(index);
		// Every column has a gap on its left, so column 1 starts at cellMargin; the first row has
		// no gap above it. With 140-pixel cells and 10-pixel gaps, index 8 (column 2, row 2)
		// starts at tx = 140 + 20 = 160 and ty = 70 + 150 = 220.
		float tx = surface.cellSize * (x - 1) + surface.cellMargin * x;
		float ty = surface.weekHeight + surface.cellSize * (y - 1) + surface.cellMargin * (y - 1);
		canvas.drawRect(tx, ty, tx + surface.cellSize, ty + surface.cellSize, paint);
	}

	// 绘制方格文字
	private void drawCellText(Canvas canvas, int index, String[] text, int type) {
		// The mode parameter shadows the type field. Mode 1 is a grey centred number, 2 a blue
		// label, 3 a blue label over a red price, 4 a black number over a red price; modes 3 and 4
		// read text[1], so callers must pass two strings.
		switch (type) {
		case 1:
			int x1 = getXByIndex(index);
			int y1 = getYByIndex(index);

			Paint.FontMetrics fontMetrics = surface.greyTextPaint.getFontMetrics();
			// Same centring as the header: cell size minus the negative ascent and the descent,
			// halved, centres the glyphs in the cell.
			float ty1 = surface.weekHeight + surface.cellSize * (y1 - 1) + surface.cellMargin * (y1 - 1) + (surface.cellSize - fontMetrics.ascent - fontMetrics.descent) / 2;
			float tx1 = surface.cellSize * (x1 - 1) + surface.cellMargin * x1 + (surface.cellSize - surface.greyTextPaint.measureText(text[0])) / 2;
			canvas.drawText(text[0], tx1, ty1, surface.greyTextPaint);

			break;
		case 2:
			int x2 = getXByIndex(index);
			int y2 = getYByIndex(index);

			Paint.FontMetrics fontMetrics2 = surface.blueTextPaint.getFontMetrics();
			// A factor of 2/5 instead of 1/2 lifts the label into the upper part of the cell,
			// leaving room for a price.
			float ty2 = surface.weekHeight + surface.cellSize * (y2 - 1) + surface.cellMargin * (y2 - 1) + (surface.cellSize - fontMetrics2.ascent - fontMetrics2.descent) * 2 / 5;
			float tx2 = surface.cellSize * (x2 - 1) + surface.cellMargin * x2 + (surface.cellSize - surface.blueTextPaint.measureText(text[0])) / 2;
			canvas.drawText(text[0], tx2, ty2, surface.blueTextPaint);

			break;
		case 3:
			int x3 = getXByIndex(index);
			int y3 = getYByIndex(index);

			Paint.FontMetrics fontMetrics3 = surface.blueTextPaint.getFontMetrics();
			float ty3 = surface.weekHeight + surface.cellSize * (y3 - 1) + surface.cellMargin * (y3 - 1) + (surface.cellSize - fontMetrics3.ascent - fontMetrics3.descent) * 2 / 5;
			float tx3 = surface.cellSize * (x3 - 1) + surface.cellMargin * x3 + (surface.cellSize - surface.blueTextPaint.measureText(text[0])) / 2;
			canvas.drawText(text[0], tx3, ty3, surface.blueTextPaint);
			
			Paint.FontMetrics fontMetrics4 = surface.redTextPaint.getFontMetrics();
			// The price baseline uses 7/9 of the same span, placing it in the lower part of the
			// cell.
			float ty4 = surface.weekHeight + surface.cellSize * (y3 - 1) + surface.cellMargin * (y3 - 1) + (surface.cellSize - fontMetrics4.ascent - fontMetrics4.descent) * 7 / 9;
			float tx4 = surface.cellSize * (x3 - 1) + surface.cellMargin * x3 + (surface.cellSize - surface.redTextPaint.measureText(text[1])) / 2;
			canvas.drawText(text[1], tx4, ty4, surface.redTextPaint);

			break;
		case 4:
			int x4 = getXByIndex(index);
			int y4 = getYByIndex(index);

			Paint.FontMetrics fontMetrics5 = surface.blackTextPaint.getFontMetrics();
			float ty5 = surface.weekHeight + surface.cellSize * (y4 - 1) + surface.cellMargin * (y4 - 1) + (surface.cellSize - fontMetrics5.ascent - fontMetrics5.descent) / 2;
			float tx5 = surface.cellSize * (x4 - 1) + surface.cellMargin * x4 + (surface.cellSize - surface.blackTextPaint.measureText(text[0])) / 2;
			canvas.drawText(text[0], tx5, ty5, surface.blackTextPaint);
			
			Paint.FontMetrics fontMetrics6 = surface.redTextPaint.getFontMetrics();
			float ty6 = surface.weekHeight + surface.cellSize * (y4 - 1) + surface.cellMargin * (y4 - 1) + (surface.cellSize - fontMetrics6.ascent - fontMetrics6.descent) * 7 / 9;
			float tx6 = surface.cellSize * (x4 - 1) + surface.cellMargin * x4 + (surface.cellSize - surface.redTextPaint.measureText(text[1])) / 2;
			canvas.drawText(text[1], tx6, ty6, surface.redTextPaint);
			
			break;
		}
	}

	// 根据索引取x,y坐标
	private int getXByIndex(int i) {
		// Indices run row by row, so index 9 is column 3 of row 2.
		return (i % 7) + 1;
	}

	private int getYByIndex(int i) {
		return (i / 7) + 1;
	}

	// 根据触摸坐标取date
	private Date getSelectedDateByCoor(float x, float y, int action) {
		Date date = null;
		int m = 0;
		int n = 0;

		// Column i spans from its left gap to the end of the cell, as in drawCellBg; a touch in a
		// gap or the header leaves m or n at 0, so null is returned and the stored indices stay as
		// they were.
		if (y > surface.weekHeight) {// 在日期方格内
			for (int i = 0; i < 7; i++) {
				if (x >= (surface.cellSize * i + surface.cellMargin * (i + 1)) && x <= (surface.cellMargin + surface.cellSize) * (i + 1)) {
					m = (i + 1);
					break;
				}
			}
			for (int i = 0; i < 6; i++) {
				if (y >= (surface.weekHeight + (surface.cellSize + surface.cellMargin) * i) && y <= (surface.weekHeight + surface.cellSize * (i + 1) + surface.cellMargin * i)) {
					n = (i + 1);
					break;
				}
			}
			if (n != 0 && m != 0) {
				// 记录方格索引
				if (action == ACTION_DOWN) {
					this.downIndex = (n - 1) * 7 + m - 1;
				} else if (action == ACTION_MOVE) {

				} else if (action == ACTION_UP) {
					this.upIndex = (n - 1) * 7 + m - 1;
				}
				// 取日期
				int index = (n - 1) * 7 + m - 1;
				// Cells before curStartIndex belong to the previous month and cells from
				// curEndIndex on belong to the next, so the month shift comes before the day is
				// set. Since curDate is at midnight the result is too, so it can equal parsed
				// server dates.
				calendar.setTime(curDate);
				if (isLastMonth(index)) {
					calendar.add(Calendar.MONTH, -1);
				} else if (isNextMonth(index)) {
					calendar.add(Calendar.MONTH, 1);
				}
				calendar.set(Calendar.DAY_OF_MONTH, this.date[index]);
				date = calendar.getTime();
			}
		}

		return date;
	}

	// 判断是否为上月日期
	private boolean isLastMonth(int i) {
		return i < this.curStartIndex;
	}

	// 判断是否为下月日期
	private boolean isNextMonth(int i) {
		return i >= this.curEndIndex;
	}

	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}
	
	/**
	 * Adding zero months leaves curDate unchanged; this only clears isLoaded, redraws and returns
	 * the title. Unlike the arrow methods, it sends no request and keeps the touched cells and
	 * price maps.
	 */
	public String currentMonth() {
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, 0);
		curDate = calendar.getTime();
		isLoaded = false;
		invalidate();
		calendar.setTime(curDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, hence the + 1.
		String strTitle = year + "年 " + (month + 1) + "月";
		return strTitle;
	}

	/**
	 * Steps curDate back a month, redraws, clears the touched cells and, except for type 3,
	 * empties both price maps and requests prices again; the maps must be emptied because their
	 * keys are offsets from the old grid's first date.
	 */
	public String clickLeftMonth() {
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, -1);
		curDate = calendar.getTime();
		isLoaded = false;
		invalidate();
		calendar.setTime(curDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		String strTitle = year + "年 " + (month + 1) + "月";
		downIndex = -1;
		upIndex = -1;
		if (!(type == 3)) {
			LoadingView.startLoading(mContext, 1);
			LoadingView.setMessage("正在加载");
			playtimeDateHashMap.clear();
			playtimePriceHashMap.clear();
			APICall.getInstance().lvyou_get_goods_change_price(this, CustomApplication.getInstance().getGoodsId());
		}
		return strTitle;
	}

	/**
	 * Same steps as clickLeftMonth, one month forward.
	 */
	public String clickRightMonth() {
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, 1);
		curDate = calendar.getTime();
		isLoaded = false;
		invalidate();
		calendar.setTime(curDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		String strTitle = year + "年 " + (month + 1) + "月";
		downIndex = -1;
		upIndex = -1;
		if (!(type == 3)) {
			LoadingView.startLoading(mContext, 1);
			LoadingView.setMessage("正在加载");
			playtimeDateHashMap.clear();
			playtimePriceHashMap.clear();
			APICall.getInstance().lvyou_get_goods_change_price(this, CustomApplication.getInstance().getGoodsId());
		}
		return strTitle;
	}

	/**
	 * Returns late minus early in whole days, negative when late is earlier; showFirstDate to a
	 * date ten days later gives 864000 / 86400 = 10. Milliseconds are not cleared but drop out in
	 * the division by 1000.
	 */
	private int getIntervalDays(Date early, Date late) {
		Calendar calst = Calendar.getInstance();
		Calendar caled = Calendar.getInstance();
		calst.setTime(early);
		caled.setTime(late);
		// 设置时间为0时
		calst.set(Calendar.HOUR_OF_DAY, 0);
		calst.set(Calendar.MINUTE, 0);
		calst.set(Calendar.SECOND, 0);
		caled.set(Calendar.HOUR_OF_DAY, 0);
		caled.set(Calendar.MINUTE, 0);
		caled.set(Calendar.SECOND, 0);
		// 得到两个日期相差的天数
		// Rounded, as a day across a daylight-saving change is 23 or 25 hours long.
		int days = (int) Math.round((((int) (caled.getTime().getTime() / 1000)) - ((int) (calst.getTime().getTime() / 1000))) / 3600.0 / 24);

		return days;
	}

	@Override
	public void onJSONObjectRequestSucceed(JSONObject jsonObject, String method) {
		try {
			if (jsonObject.getString("status").equals("success")) {
				if (jsonObject.getInt("total_results") != 0) {
					// 保存item数据
					jsonObjectItems = jsonObject.getJSONObject("items");

					// 保存所有日期，都是xxxx-xx-xx格式
					Iterator<String> it = jsonObjectItems.keys();
					// 去除无效日期，取月日期
					List<Date> playtimeDateList = new ArrayList<Date>();
					List<String> timeTextList = new ArrayList<String>();
					// Keys are copied to a list first, then parsed; keys that do not parse are
					// dropped.
					while (it.hasNext()) {
						String key = it.next().toString();
						timeTextList.add(key);
					}
					for (String timeText : timeTextList) {
						try {
							playtimeDateList.add(format.parse(timeText));
						} catch (ParseException e) {
						}
					}
					// 排序
					for (int len = playtimeDateList.size(), m = len - 1; m > 0; m--) {
						for (int n = 0; n < m; n++) {
							if (playtimeDateList.get(n + 1).before(playtimeDateList.get(n))) {
								Date date = playtimeDateList.get(n);
								playtimeDateList.set(n, playtimeDateList.get(n + 1));
								playtimeDateList.set(n + 1, date);
							}
						}
					}
					// 初始化
					calculateDate(); // the grid bounds for curDate: the reply may come before the first onDraw
					for (int len = playtimeDateList.size(), m = 0; m < len; m++) {
						Date date = playtimeDateList.get(m);
						// Only dates inside the shown grid, inclusive at both ends, are kept.
						// showFirstDate and showLastDate come from the calculateDate run above.
						if ((date.equals(CalendarView.this.showFirstDate) || date.after(CalendarView.this.showFirstDate)) && (date.before(CalendarView.this.showLastDate) || date.equals(CalendarView.this.showLastDate))) {
							List<Integer> priceList = new ArrayList<Integer>();
							// The lookup re-formats the date, so it finds the entry only if the
							// key was written exactly as yyyy-MM-dd. Like a key that does not
							// parse, an entry not found or without both prices is skipped.
							try {
								priceList.add(jsonObjectItems.getJSONObject(format.format(date)).getInt("new_price"));
								priceList.add(jsonObjectItems.getJSONObject(format.format(date)).getInt("new_child_price"));
							} catch (JSONException e) {
								continue;
							}
							// Both maps use the same key, the day offset from the grid's first
							// date, which equals the drawn cell index; the price list holds the
							// adult price, then the child price.
							playtimeDateHashMap.put(getIntervalDays(CalendarView.this.showFirstDate, date), date);
							playtimePriceHashMap.put(getIntervalDays(CalendarView.this.showFirstDate, date), priceList);
						}
					}
				}
				isLoaded = true;
				invalidate();
				LoadingView.stopLoading();
			}
		} catch (JSONException e1) {
			// A missing or mistyped top-level field is handled like a request error: the loading
			// indicator stops and isLoaded stays as it was.
			onJSONException(e1, method);
		}	
	}

	@Override
	public void onJSONException(JSONException e, String method) {
		// Errors only hide the loading indicator, so the view keeps drawing whichever layout
		// isLoaded selects.
		LoadingView.stopLoading();
	}

	@Override
	public void onJSONObjectRequestFailed(String error, String method) {
		LoadingView.stopLoading();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true below claims the gesture, so its later MOVE and UP events reach this
		// listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downDate = getSelectedDateByCoor(event.getX(), event.getY(), ACTION_DOWN);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap counts only if down and up resolve to the same date; an UP in a gap or the
			// header gives null and never matches.
			upDate = getSelectedDateByCoor(event.getX(), event.getY(), ACTION_UP);
			if (type == 1) {// 判断产品类型
				if (isLoaded) {
					invalidate();
				}
				// 当且仅当playtimeDateHashMap包含downDate，且downDate与upDate相等时才触发onItemClickListener
				if (downDate != null && playtimeDateHashMap.containsValue(downDate) && downDate.equals(upDate)) {
					try {
						// Adds an adult entry with the server's new_price and the application's
						// count, plus a child entry with new_child_price and count 0 when the
						// application reports a child price; a JSON error skips storing, but the
						// listener is still called.
						JSONObject jsonObjectPrice = jsonObjectItems.getJSONObject(format.format(downDate));
						List<Map<String, Object>> ticketList = new ArrayList<Map<String, Object>>();
						Map<String, Object> adultTicket = new HashMap<String, Object>();
						adultTicket.put("name", "成人");
						adultTicket.put("price", jsonObjectPrice.get("new_price"));
						adultTicket.put("number", CustomApplication.getInstance().getTaocanNum());
						ticketList.add(adultTicket);
						if (CustomApplication.getInstance().isHasChildPrice()) {
							Map<String, Object> childTicket = new HashMap<String, Object>();
							childTicket.put("name", "儿童");
							childTicket.put("price", jsonObjectPrice.get("new_child_price"));
							childTicket.put("number", 0);
							ticketList.add(childTicket);
						}
						CustomApplication.getInstance().setTicketList(ticketList);
					} catch (JSONException e) {
					}
					onItemClickListener.OnItemClick(downDate);
					downDate = null;// 防止重复触发onClick
				}
			} else if (type == 2) {
				if (isLoaded) {
					invalidate();
				}
				// Type 2 accepts today or any later date and always stores two tickets: the
				// application's price for adults and 0 for children.
				if (downDate != null && getIntervalDays(todayDate, downDate) >= 0 && downDate.equals(upDate)) {
					try {
						JSONObject jsonObjectPrice = new JSONObject();
						jsonObjectPrice.put("new_price", CustomApplication.getInstance().getWeiweiPrice());
						jsonObjectPrice.put("new_child_price", 0);
						List<Map<String, Object>> ticketList = new ArrayList<Map<String, Object>>();
						Map<String, Object> adultTicket = new HashMap<String, Object>();
						adultTicket.put("name", "成人");
						adultTicket.put("price", jsonObjectPrice.get("new_price"));
						adultTicket.put("number", CustomApplication.getInstance().getTaocanNum());
						ticketList.add(adultTicket);
						Map<String, Object> childTicket = new HashMap<String, Object>();
						childTicket.put("name", "儿童");
						childTicket.put("price", jsonObjectPrice.get("new_child_price"));
						childTicket.put("number", 0);
						ticketList.add(childTicket);
						CustomApplication.getInstance().setTicketList(ticketList);
					} catch (JSONException e) {
					}
					onItemClickListener.OnItemClick(downDate);
					downDate = null;
				}
			} else {
				// Other types redraw on every release and accept today or later without storing
				// tickets.
				invalidate();
				// 选择今天之后的日期进行跳转，不可跳转至今天之前的日期
				if (downDate != null && getIntervalDays(todayDate, downDate) >= 0 && downDate.equals(upDate)) {
					onItemClickListener.OnItemClick(downDate);
					downDate = null;
				}
			}
		}
		return true;
	}

	/**
	 * The listener is called without a null check, so it must be set before a qualifying tap.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {// 自定义监听器
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Filled by the price reply and emptied by the arrow methods; keys are cell indices of the
	 * grid at load time, so entries only hold for that month.
	 */
	private HashMap<Integer, Date> playtimeDateHashMap = new HashMap<Integer, Date>();
	private HashMap<Integer, List<Integer>> playtimePriceHashMap = new HashMap<Integer, List<Integer>>();
}
