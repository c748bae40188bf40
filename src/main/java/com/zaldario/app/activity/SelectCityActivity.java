/*
 * Lets the user pick a city from one list: common cities first, then every city sorted by pinyin.
 * Typing filters the list, and a letter side bar jumps to a section while a floating letter
 * overlay shows for one second. Picking an entry returns its name as an RESULT_OK result under
 * "cityName" and closes the screen. initView must run before initData, because initData wires
 * listeners onto the views that initView finds. The overlay is added to the WindowManager in
 * initView and removed in onDestroy.
 */
package com.zaldario.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.custom.city.MyLetterAlistView;
import com.zaldario.app.custom.city.MyLetterAlistView.OnTouchingLetterChangedListener;
import com.zaldario.app.custom.city.PinyinComparator;
import com.zaldario.app.custom.city.SortAdapter;
import com.zaldario.app.custom.city.SortModel;
import com.zaldario.util.Gb2312ToPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SelectCityActivity extends BaseActivity implements OnClickListener, OnItemClickListener{

	private EditText mEdtCity;
	private ListView mListView;
	private TextView overlay;
	private OverlayThread overlayThread;
	private Handler handler;
	private SortAdapter adapter;
	private MyLetterAlistView letterListView;
	private List<SortModel> allDataList;//存放所有城市名及拼音信息
	private List<SortModel> sourceDataList;//存放所有城市数据，包括常用城市
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city_layout);
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		if (overlay != null) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Pairs with the addView in initOverlay; the overlay lives in its own window, so it
			// must be removed explicitly when the activity goes away.
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}
	
	private void initView(){
		mTxtTitle=(TextView)findViewById(R.id.txt_title);
		mViewBack=findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.change_city);
		mViewBack.setOnClickListener(this);
		mEdtCity=(EditText)findViewById(R.id.edt_change_city);
		mListView=(ListView)findViewById(R.id.city_list);
		letterListView=(MyLetterAlistView)findViewById(R.id.cityLetterListView);
		initOverlay();
	}
	
	private void initData(){
		handler=new Handler();
		overlayThread=new OverlayThread();
		// Created before the first sort and before any filtering, since both use it.
		pinyinComparator=new PinyinComparator();
		allDataList=filledData(getResources().getStringArray(R.array.city_name));
		Collections.sort(allDataList, pinyinComparator);
		sourceDataList=new ArrayList<SortModel>();
		// Common cities go before the sorted list and sourceDataList is never re-sorted, so they
		// stay at the top under their shared section label.
		sourceDataList.addAll(getCommonCityList());
		sourceDataList.addAll(allDataList);
		adapter=new SortAdapter(this, sourceDataList);
		mListView.setAdapter(adapter);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		mListView.setOnItemClickListener(this);
		mEdtCity.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke rebuilds the shown list from scratch.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.toast_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the overlay never takes input; touches pass through
		// to the activity beneath.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	private PinyinComparator pinyinComparator;
	private List<SortModel> getCommonCityList(){
		String[] comCity=getResources().getStringArray(R.array.common_city);
		List<SortModel> mSortList=new ArrayList<SortModel>();
		for(int i=0;i<comCity.length;i++){
			SortModel sortModel=new SortModel();
			sortModel.setName(comCity[i]);
			// All common cities share one section label string, so they form a single group.
			sortModel.setSortLetters(getString(R.string.common_cities));
			mSortList.add(sortModel);
		}
		return mSortList;
	}
	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(String[] date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			// 汉字转换成拼音
			String pinyin = Gb2312ToPinyin.cn2Pinyin(date[i]);
			// sortLetters keeps the whole uppercased pinyin, not just its first letter. For
			// example, if cn2Pinyin returns "beijing", sortLetters becomes "BEIJING".
			String sortString = pinyin.toUpperCase(Locale.US);
			// 正则表达式，判断拼音是否全是英文字母
			if (sortString.matches("[A-Z]+")) {
				sortModel.setSortLetters(sortString);
			} else {
				// Any character outside A–Z, such as a digit, a space or an unconverted character,
				// puts the city in the "#" group.
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;
	}
	
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// Empty input restores the full list, including the common cities, in its original
			// order.
			filterDateList = sourceDataList;
		} else {
			filterDateList.clear();
			// Searches only allDataList, so common cities never appear twice in results. A city
			// matches if its name contains the input or its uppercased pinyin contains the
			// uppercased input. For example, "jing" matches "BEIJING", but "bj" does not; "#"
			// entries can match only by name.
			for (SortModel sortModel : allDataList) {
				String name = sortModel.getName();
				String pinyin=sortModel.getSortLetters();
				if (name.indexOf(filterStr.toString()) != -1
						|| pinyin.indexOf(filterStr.toString().toUpperCase()) != -1) {
					filterDateList.add(sortModel);
				}
			}
			Collections.sort(filterDateList, pinyinComparator);
		}
		adapter.updateListView(filterDateList);
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.lay_back:
   			finish();
   			break;
		}
		
	}

	private class LetterListViewListener implements OnTouchingLetterChangedListener{

		@Override
		public void onTouchingLetterChanged(String s) {
			// Uses only the first character of the touched label; -1 means no section starts with
			// it, and then nothing happens.
			int position = adapter.getPositionForSection(s.charAt(0));
			if(position != -1){
				mListView.setSelection(position);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Dropping the pending hide before reposting restarts the 1000 ms timer, so the
				// overlay hides one second after the last letter change.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1000);
			}
		}
		
	}
	
	private class OverlayThread implements Runnable{

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
		
	}
	
	private void saveCityData(){
		Intent intent=new Intent();
		// Reads the city back from the edit text that onItemClick just filled, trimmed of
		// surrounding whitespace.
		intent.putExtra("cityName", mEdtCity.getText().toString().trim());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 String city = ((SortModel)adapter.getItem(position)).getName();
		 Toast.makeText(getApplication(), city, Toast.LENGTH_SHORT).show();
		 // setText also fires the TextWatcher, which refilters the list just before the screen
		 // finishes.
		 mEdtCity.setText(city);
		 saveCityData();
	}
}
