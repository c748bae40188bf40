/*
 * Lets the user pick the event day on a month calendar, stores it as formatted text in the
 * activity's shared bundle and opens the STEP_ACT_TIME_TIME step. The header text and the previous
 * and next month buttons follow the calendar's displayed month. The previous button is disabled
 * again once the view returns to today's month. Tapping a day moves on at once, while the
 * right-hand action moves on with the day already held, which is today by default.
 */
package com.zaldario.app.fragment.postact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.custom.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActDateFragment extends BaseFragment implements OnClickListener{

	private CalendarView mCalendarView;
    
    private TextView mTxtDate;
	
	private View mViewPreMonth;
    
    private View mViewNextMonth;
    
    private SimpleDateFormat format;
    
    /**
     * Holds the selected day as formatted text. initView replaces the empty default with today, so
     * nextStep has a value once the view is built.
     */
    private String mSelectedDate = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_set_date, container, false);
		initView(newView);
		return newView;
	}
	
	
	private void initView(View view) {
		// Writes the year, month and day with their Chinese unit characters. ActTimeFragment
		// displays this same text.
		format = new SimpleDateFormat("yyyy年MM月dd日");
		
		mCalendarView = (CalendarView) view.findViewById(R.id.calendar);
		
		mTxtDate = (TextView) view.findViewById(R.id.show_sel_date);
		
		mViewPreMonth = view.findViewById(R.id.pre_month);
		mViewNextMonth = view.findViewById(R.id.next_month);
		
		// The calendar reports its month as year and month text joined by a dash, and the two
		// parts rebuild the header.
		String[] ym = mCalendarView.getYearAndmonth().split("-");
        mTxtDate.setText(ym[0] + "年" + ym[1] + "月");
        
        // Only the next-month button starts enabled, which matches gotoPreMonth disabling the way
        // back at today's month.
        mViewNextMonth.setSelected(true);
        mViewPreMonth.setSelected(false);
        mViewPreMonth.setEnabled(false);
        
        mViewNextMonth.setOnClickListener(this);
        mViewPreMonth.setOnClickListener(this);
		
		mCalendarView.setOnItemClickListener(new CalendarView.OnItemClickListener() {
			
			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
				// In multi-select mode a tap does not move on. Otherwise the tapped day becomes
				// the selection and the flow advances.
				if(!mCalendarView.isSelectMore()) {
					mSelectedDate = format.format(downDate);
					nextStep();
				}
			}
		});
		
		mSelectedDate = format.format(new Date());
	}
	
	private void nextStep() {
		mActivity.getmBundle().putString("postActDate", mSelectedDate);
		mActivity.createFragment(PostActStep.STEP_ACT_TIME_TIME.getValue(),null);
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		nextStep();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre_month:
			gotoPreMonth();
			break;
			
		case R.id.next_month:
			gotoNextMonth();
			break;
			
		default:
			break;
		}
	}
	
	/**
     * 点击上月图标
     */
    private void gotoPreMonth() {
        String ya[] = mCalendarView.clickLeftMonth().split("-");
        mTxtDate.setText(ya[0] + "年" + ya[1] + "月");
        Date date = mCalendarView.getCalendatData();
        Date now = mCalendarView.getTodayData();
        // java.util.Date counts months from 0 and years from 1900, but the comparison only needs
        // their order. Reaching today's month and year disables the back button again.
        if (date.getMonth() <= now.getMonth() && date.getYear() <= now.getYear()) {
            mViewPreMonth.setSelected(false);
            mViewPreMonth.setEnabled(false);
        }
    }
    
    /**
     * 点击下月图标
     */
    private void gotoNextMonth() {
        String yearAndmonth = mCalendarView.clickRightMonth();
        mViewPreMonth.setSelected(true);
        // After any forward move there is an earlier month to return to, so the back button is
        // enabled again.
        mViewPreMonth.setEnabled(true);
        String ya[] = yearAndmonth.split("-");
        mTxtDate.setText(ya[0] + "年" + ya[1] + "月");
    }
}
