/*
 * Lets the user pick a birthday on three linked wheels (year, month, day) and saves it as epoch
 * milliseconds. onCreate reads an optional "regBirthday" extra. initView then presets the month
 * and year wheels from that value or from today, and updateDays sizes the day wheel to the chosen
 * month. Moving the year or month wheel calls updateDays again, which replaces dayAdapter, so
 * saveBirthday always reads the day label from the current adapter. Saving writes the value to the
 * user record and returns it under the same "regBirthday" key.
 */
package com.zaldario.app.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.wheel.OnWheelChangedListener;
import com.zaldario.app.custom.wheel.WheelView;
import com.zaldario.app.custom.wheel.adapter.ArrayWheelAdapter;
import com.zaldario.app.db.DBAccesser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingBirthdayActivity extends BaseActivity implements
		View.OnClickListener {
	private WheelView wheelYear, wheelMonth, wheelDay;
	private DateArrayAdapter dayAdapter;
	private DateArrayAdapter monthAdapter;
	private DateArrayAdapter yearAdapter;
	private long birthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_birthday_layout);
		// A missing extra yields 0, which every later branch treats as "no birthday set", falling
		// back to today's date.
		birthday = getIntent().getLongExtra("regBirthday", 0);
		initView();
	}

	private void initView() {
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);

		mTxtTitle.setText(R.string.mine_birthday);
		mTxtRight.setText(R.string.set_save);

		mViewRight.setVisibility(View.VISIBLE);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);

		wheelYear = (WheelView) findViewById(R.id.wheel_year);
		wheelMonth = (WheelView) findViewById(R.id.wheel_month);
		wheelDay = (WheelView) findViewById(R.id.wheel_day);
		Calendar calendar = Calendar.getInstance();

		int curMonth = calendar.get(Calendar.MONTH);
		if (birthday != 0) {
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(birthday);
			curMonth = mCalendar.get(Calendar.MONTH);
		}
		String months[] = new String[] { "1月", "2月", "3月", "4月", "5月", "6月", "7月",
				"8月", "9月", "10月", "11月", "12月" };
		monthAdapter = new DateArrayAdapter(this, months, wheelMonth);
		wheelMonth.setViewAdapter(monthAdapter);
		// Month indexes 0 to 11 line up with Calendar.MONTH, so the calendar value serves directly
		// as the wheel index.
		wheelMonth.setCurrentItem(curMonth);
		wheelMonth.addChangingListener(listener);

		int curYear = calendar.get(Calendar.YEAR);
		// Holds 121 labels: index 0 is the year 120 before now and index 120 is the current year,
		// which is why 120 is the offset used here and in updateDays.
		String[] yearArr = new String[121];
		for (int i = 0; i <= 120; i++) {
			yearArr[i] = String.valueOf(curYear - 120 + i) + "年";
		}

		yearAdapter = new DateArrayAdapter(this, yearArr, wheelYear);
		wheelYear.setViewAdapter(yearAdapter);
		if (birthday == 0) {
			wheelYear.setCurrentItem(120);
		} else {
			Calendar yCalendar = Calendar.getInstance();
			yCalendar.setTimeInMillis(birthday);
			// Maps a year to its index by subtracting the first listed year; a birthday 30 years
			// before now gives index 120 - 30 = 90.
			wheelYear.setCurrentItem(yCalendar.get(Calendar.YEAR)
					- (curYear - 120));
		}
		wheelYear.addChangingListener(listener);
		// Must run before the day is set, because the day wheel has no adapter until updateDays
		// builds one.
		updateDays(wheelYear, wheelMonth, wheelDay);
		if (birthday == 0) {
			wheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		} else {
			Calendar dCalendar = Calendar.getInstance();
			dCalendar.setTimeInMillis(birthday);
			wheelDay.setCurrentItem(dCalendar.get(Calendar.DAY_OF_MONTH) - 1);
		}
	}

	/**
	 * Field initialisers run before onCreate, so the listener exists when initView attaches it to
	 * the year and month wheels; the day wheel gets none since its own changes never alter the day
	 * count.
	 */
	private OnWheelChangedListener listener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			updateDays(wheelYear, wheelMonth, wheelDay);
		}
	};

	private void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		// Start from the first day so that changing year/month cannot roll over
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Turns the year index back into a year with the same 120 offset, e.g. index 90 gives the
		// current year minus 30.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)
				+ year.getCurrentItem() - 120);
		calendar.set(Calendar.MONTH, month.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		String[] daysArr = new String[maxDays];
		for (int i = 0; i < maxDays; i++) {
			daysArr[i] = String.valueOf(i + 1) + "日";
		}

		dayAdapter = new DateArrayAdapter(this, daysArr, wheelDay);
		day.setViewAdapter(dayAdapter);
		// Keeps the selected day when it still exists and clamps it otherwise: with the 31st
		// selected (index 30) and a switch to a 30-day month, min(30, 31) = 30, so index 29 is
		// selected.
		int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
		day.setCurrentItem(curDay - 1, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			saveBirthday();
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void saveBirthday() {
		// Labels are taken as shown, suffixes included, e.g. "1月"; concatenated, they must match
		// the pattern in the cn_birthday_format resource.
		String year = String.valueOf(yearAdapter.getItemText(wheelYear
				.getCurrentItem()));
		String month = String.valueOf(monthAdapter.getItemText(wheelMonth
				.getCurrentItem()));
		String day = String.valueOf(dayAdapter.getItemText(wheelDay
				.getCurrentItem()));

		Calendar c = Calendar.getInstance();
		try {
			// If the lookup or parse fails, the trace is printed and c still holds the current
			// time, which is then stored and returned.
			c.setTime(new SimpleDateFormat(
					getResources().getString(R.string.cn_birthday_format))
					.parse(year + month + day));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		DBAccesser.getInstance(this).updateUsreInfo("birthday", String.valueOf(c.getTimeInMillis()));

		Intent intent = new Intent();
		intent.putExtra("regBirthday", c.getTimeInMillis());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Wheel adapter that colours the row at the wheel's current index darker than the other rows.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Wheel whose current item is highlighted
		WheelView mWheelView;

		public DateArrayAdapter(Context context, String[] items,
				WheelView wheelView) {
			super(context, items);
			mWheelView = wheelView;
			setItemResource(R.layout.set_birthday_item);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Only a recycled TextView is recoloured here, before the base class fills it with the
			// label for this index.
			currentItem = index;
			if (currentItem == mWheelView.getCurrentItem()) {
				if (cachedView instanceof TextView) {
					((TextView) cachedView).setTextColor(Color
							.parseColor("#FF333333"));
				}
			} else {
				if (cachedView instanceof TextView) {
					((TextView) cachedView).setTextColor(Color
							.parseColor("#FF666666"));
				}
			}
			return super.getItem(index, cachedView, parent);
		}
	}
}
