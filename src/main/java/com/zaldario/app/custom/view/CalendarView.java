package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month grid (a week-day row, then six weeks starting on Sunday) for picking a day. It opens on
 * the current month; a tap on a day of the shown month from today on selects it and is reported
 * to the listener. Months are given as "yyyy-M".
 */
public class CalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int SELECTED_COLOR = 0xFF3FA9F5;

	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// First day of the month shown.
	private final Calendar mMonth = Calendar.getInstance();
	private final Calendar mToday = Calendar.getInstance();
	private Date mDownDate;
	private boolean isSelectMore = false;
	private OnItemClickListener mListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mToday.set(Calendar.HOUR_OF_DAY, 0);
		mToday.set(Calendar.MINUTE, 0);
		mToday.set(Calendar.SECOND, 0);
		mToday.set(Calendar.MILLISECOND, 0);
		mMonth.setTime(mToday.getTime());
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public boolean isSelectMore() {
		return isSelectMore;
	}

	public String getYearAndmonth() {
		return mMonth.get(Calendar.YEAR) + "-" + (mMonth.get(Calendar.MONTH) + 1);
	}

	public String clickLeftMonth() {
		mMonth.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		mMonth.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	/** The first day of the month shown. */
	public Date getCalendatData() {
		return mMonth.getTime();
	}

	public Date getTodayData() {
		return mToday.getTime();
	}

	/** Day of cell 0..41: the Sunday on or before the first of the month, plus the cell. */
	private Calendar dayOfCell(int cell) {
		Calendar day = (Calendar) mMonth.clone();
		day.add(Calendar.DAY_OF_MONTH, cell - (mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		return day;
	}

	private float cellSize() {
		return getWidth() / 7f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A short week-day row and six square week rows.
		setMeasuredDimension(width, resolveSize((int) (width / 7f * 6.6f), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellSize();
		float header = cell * 0.6f;
		mPaint.setTextSize(cell * 0.35f);
		mPaint.setColor(Color.GRAY);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cell * (i + 0.5f), header * 0.65f, mPaint);
		}
		for (int i = 0; i < 42; i++) {
			Calendar day = dayOfCell(i);
			float cx = cell * (i % 7 + 0.5f);
			float cy = header + cell * (i / 7 + 0.5f);
			boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
			if (inMonth && day.getTime().equals(mDownDate)) {
				mPaint.setColor(SELECTED_COLOR);
				canvas.drawCircle(cx, cy, cell * 0.4f, mPaint);
				mPaint.setColor(Color.WHITE);
			} else if (!inMonth || day.before(mToday)) {
				mPaint.setColor(Color.LTGRAY);
			} else if (day.getTimeInMillis() == mToday.getTimeInMillis()) {
				mPaint.setColor(SELECTED_COLOR);
			} else {
				mPaint.setColor(Color.DKGRAY);
			}
			canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx,
					cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float cell = cellSize();
			int row = (int) ((event.getY() - cell * 0.6f) / cell);
			int col = (int) (event.getX() / cell);
			if (event.getY() < cell * 0.6f || row > 5 || col < 0 || col > 6) {
				return true;
			}
			Calendar day = dayOfCell(row * 7 + col);
			if (day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH) && !day.before(mToday)) {
				mDownDate = day.getTime();
				invalidate();
				if (mListener != null) {
					mListener.OnItemClick(mDownDate, mDownDate, mDownDate);
				}
			}
		}
		return true;
	}
}
