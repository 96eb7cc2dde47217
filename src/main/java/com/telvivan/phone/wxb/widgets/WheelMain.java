/*
 * Builds a date-time picker from five WheelView widgets found in a given layout: year, month, day,
 * hour and minute. initDateTimePicker gives each wheel a numeric adapter and a starting position.
 * It then makes any change on the year or month wheel rebuild the day range through updateDays.
 * Each wheel's current index is an offset from its adapter's first value, so yMd and getHm add
 * those offsets back to turn indices into calendar values. screenheight must be set before
 * initDateTimePicker to scale the text; if it is left at zero, the wheels keep their own text
 * size.
 */
package com.telvivan.phone.wxb.widgets;

import android.view.View;

import com.telvivan.phone.wxb.R;

import java.util.Calendar;

/**
 * 年、月、日、时、分五个滚轮组成的日期时间选择器，view 为包含这些滚轮的布局
 */
public class WheelMain {
	/**
	 * Year index 0 is START_YEAR, so a year maps to index year - 1900; for example, 2024 is index
	 * 124.
	 */
	private static final int START_YEAR = 1900, END_YEAR = 2100;

	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	public int screenheight;

	public WheelMain(View view) {
		wv_year = (WheelView) view.findViewById(R.id.wheel_year);
		wv_month = (WheelView) view.findViewById(R.id.wheel_month);
		wv_day = (WheelView) view.findViewById(R.id.wheel_day);
		wv_hours = (WheelView) view.findViewById(R.id.wheel_hour);
		wv_mins = (WheelView) view.findViewById(R.id.wheel_min);
	}

	/**
	 * @param month 0-11, 同 Calendar.MONTH
	 * @param h 0-23
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR, "%d年"));
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12, "%d月"));
		wv_month.setCurrentItem(month);
		// This must run after the month is set and before the day is chosen. Until it runs, the
		// day wheel has no adapter, and setCurrentItem on it would return without effect.
		updateDays();
		wv_day.setCurrentItem(day - 1);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23, "%02d时"));
		wv_hours.setCurrentItem(h);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d分"));
		wv_mins.setCurrentItem(m);

		// 年、月变化时，日的范围随之变化
		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wv_year.addChangingListener(dateListener);
		wv_month.addChangingListener(dateListener);

		// The division is done first, in integers: a height of 1920 gives 19 * 4 = 76, while any
		// height below 100 gives 0 and the default size stays.
		int textSize = screenheight / 100 * 4;
		if (textSize > 0) {
			wv_year.setTextSize(textSize);
			wv_month.setTextSize(textSize);
			wv_day.setTextSize(textSize);
			wv_hours.setTextSize(textSize);
			wv_mins.setTextSize(textSize);
		}
	}

	/**
	 * Rebuilds the day adapter with the actual length of the selected month and clamps the day
	 * index to it. For example, day index 30 (the 31st) moved to February 2023 gets max 28, so the
	 * index becomes 27.
	 */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear drops the current time fields, so only the year, the month and day 1 decide the
		// month length; day 1 keeps the date from rolling into the next month.
		c.clear();
		c.set(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem(), 1);
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = wv_day.getCurrentItem();
		wv_day.setAdapter(new NumericWheelAdapter(1, max, "%d日"));
		if (day > max - 1) {
			wv_day.setCurrentItem(max - 1);
		}
	}

	public void setYearVisiable(boolean visiable) {
		wv_year.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	public void setMonthVisiable(boolean visiable) {
		wv_month.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	public void setDateVisiable(boolean visiable) {
		wv_day.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	public void setHourVisiable(boolean visiable) {
		wv_hours.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	public void setMinVisiable(boolean visiable) {
		wv_mins.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	/** yyyy-MM-dd */
	public String yMd() {
		// The month and day wheels hold zero-based indices, hence the + 1 on each.
		return String.format("%d-%02d-%02d", wv_year.getCurrentItem() + START_YEAR,
				wv_month.getCurrentItem() + 1, wv_day.getCurrentItem() + 1);
	}

	/** HH:mm */
	public String getHm() {
		return String.format("%02d:%02d", wv_hours.getCurrentItem(), wv_mins.getCurrentItem());
	}

	/**
	 * Index i shows min + i through the format; the range is inclusive, so 1..12 gives 12 items.
	 */
	private static class NumericWheelAdapter implements WheelAdapter {
		private int min;
		private int max;
		private String format;

		NumericWheelAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			return String.format(format, min + index);
		}

		@Override
		public int getMaximumLength() {
			// Measures the last item's text, for example "2100年" for the year wheel, to size the
			// wheel's width.
			return getItem(getItemsCount() - 1).length();
		}
	}
}
