/*
 * Lets the user pick a gender or a vocation from a string-array list, chosen by the "set_from"
 * extra: 3003 shows the gender list and 3004 the vocation list. The current value from "set_key"
 * preselects the matching row. A tap saves the choice to the user record through DBAccesser,
 * returns it as "regSex" or "regJob" with RESULT_OK, and finishes. Picking the "other" vocation
 * instead opens a dialog for free text, which is saved and returned the same way.
 */
package com.zaldario.app.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.adapter.SelectedAdapter;
import com.zaldario.app.db.DBAccesser;

import java.util.ArrayList;
import java.util.List;

public class SelectedActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView mListView;
	private SelectedAdapter mSelectedAdapter;
	//选择回来的性别或职业
	private String mTypeKey = "";
	/**
	 * -1 means no entry matched the incoming value; the list builders update it as a side effect
	 * while filling the list.
	 */
	private int mInitPos = -1;
	private int fromTag = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_select_gender);
		fromTag = getIntent().getIntExtra("set_from", 0);
		mTypeKey = getIntent().getStringExtra("set_key");
		initView();
	}

	private void initView() {
		
		mTxtTitle = (TextView)findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.listview_gender);
		
		if(fromTag == 3003){
			mTxtTitle.setText(R.string.set_gender);
			// Java evaluates arguments left to right, so getGenderData runs and updates mInitPos
			// before mInitPos is read for the adapter; the vocation branch relies on the same
			// order.
			mSelectedAdapter = new SelectedAdapter(this, getGenderData(mTypeKey), mInitPos);	
		}else if(fromTag == 3004){
			mTxtTitle.setText(R.string.set_vocation);
			mSelectedAdapter = new SelectedAdapter(this, getVocationData(mTypeKey), mInitPos);	
		}
		
		mListView.setAdapter(mSelectedAdapter);
		mListView.setOnItemClickListener(this);
	}
	
   //性别初始值
	private List<String> getGenderData(String gender) {
		List<String> list = new ArrayList<String>();
		String[] values = getResources().getStringArray(R.array.gender_type_value);
		for (int i = 0; i < values.length; i++) {
			// mTypeKey must be non-null here; if several entries match, the last one wins.
			if(gender.equals(values[i])){
				mInitPos = i;
			}
			list.add(values[i]);
		}
		return list;
	}
	//职业初始值
	private List<String> getVocationData(String job) {
		List<String> list = new ArrayList<String>();
		String[] values = getResources().getStringArray(R.array.job_type_value);
		for (int i = 0; i < values.length; i++) {
			if(job.equals(values[i])){
				mInitPos = i;
			}
			list.add(values[i]);
		}
		return list;
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int gender =0;
		mTypeKey  = (String) mSelectedAdapter.getItem(position);
		mSelectedAdapter.setSelectGender(position);
		Intent intent = new Intent();
		if(fromTag == 3003){
			// The stored value is 1 when the tapped text equals the boy string and 2 for any other
			// entry, while the result extra carries the displayed text.
			if(mTypeKey.equals(getString(R.string.gender_boy))){
				gender = 1;
			}else{
				gender = 2;
			}
			DBAccesser.getInstance(this).updateUsreInfo("gender", String.valueOf(gender));
			intent.putExtra("regSex", mTypeKey);
		}else if(fromTag == 3004){
			if(mTypeKey.equals(getString(R.string.play_type_other))){
				// Returns without setting a result, so the screen stays open until the dialog
				// saves a custom value or the user leaves.
				showEditDialog();
				return ;
			}
			//保存职业
			DBAccesser.getInstance(this).updateUsreInfo("vocation", mTypeKey);
			intent.putExtra("regJob", mTypeKey);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
    /**
     * 弹出编辑职业框
     */
    private void showEditDialog() {
    	AlertDialog.Builder builder = new  AlertDialog.Builder(this);
    	builder.setTitle("编辑职业");
    	View contentView = LayoutInflater.from(this).inflate(R.layout.set_edit_other_job_layout, null);
    	final EditText edit = (EditText) contentView.findViewById(R.id.edit_job);
    	builder.setView(contentView);
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String job = edit.getText().toString().trim();
				// Input is trimmed first, so whitespace-only text counts as empty and is rejected
				// with a toast.
				if(TextUtils.isEmpty(job)){
					Toast.makeText(SelectedActivity.this, "职业不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					 saveCustomJobInfo(job);//自定义职业
					dialog.dismiss();
				}
			}
		});
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	 Dialog noticeDialog = builder.create();
    	 noticeDialog.show();
	}
    
    //自定义职业
	private void saveCustomJobInfo(String jobValue) {
	    Intent intent = new Intent();
	    // Mirrors the list path: saves under "vocation", returns the value as "regJob" and
	    // finishes.
	    DBAccesser.getInstance(this).updateUsreInfo("vocation", jobValue);
	    intent.putExtra("regJob", jobValue);
	    setResult(RESULT_OK, intent);
	    finish();
	}

	@Override
	public void onClick(View v) {
		int res = v.getId();
		switch (res) {
		case R.id.lay_back:
			finish();
			break;

		default:
			break;
		}
		
	}
}
