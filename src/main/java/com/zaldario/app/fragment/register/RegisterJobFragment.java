/*
 * Shows a grid of job names loaded from a string-array resource and records the user's pick in the
 * host activity's shared bundle under "regJob", then asks the activity to open the interest step.
 * Picking the entry equal to the play_type_other string opens a text dialog instead, and only a
 * non-empty trimmed entry from it is stored and advances the flow. Because init builds a new
 * adapter, coming back to this fragment after it was hidden rebuilds the grid from the resource
 * array.
 */
package com.zaldario.app.fragment.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.custom.adapter.JobGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择职业界面的Fragment
 */
public class RegisterJobFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private GridView mGridView;
	private JobGridAdapter mJobAdapter;

	/**
	 * Stays empty until a grid tap or a confirmed dialog entry sets it, and is read only by
	 * nextStep.
	 */
	private String mVocation = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.reg_select_job, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mGridView = (GridView) view.findViewById(R.id.job_gridview);
		init();
	}

	private void init() {
		// A new adapter is made on every call, so each showing starts from a grid freshly built
		// from the resource array.
		mJobAdapter = new JobGridAdapter(mActivity, getData());
		mGridView.setAdapter(mJobAdapter);
		mGridView.setOnItemClickListener(this);
	}

	private List<String> getData() {
		String[] jobValues = mActivity.getResources().getStringArray(R.array.job_type_value);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < jobValues.length; i++) {
			list.add(jobValues[i]);
		}
		return list;
	}

	private void nextStep() {
		mActivity.getmBundle().putString("regJob", mVocation);
		mActivity.createFragment(RegisterActivity.RegisterStep.STEP_SET_INTEREST.getValue(), null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked label is stored before the comparison below, so both the "other" check and
		// nextStep see the current pick.
		mVocation = (String) mJobAdapter.getItem(position);
		mJobAdapter.changeState(position);
		mJobAdapter.notifyDataSetChanged();
		// The "other" entry does not advance here; the flow waits for the dialog's positive
		// button.
		if (mVocation.equals(getString(R.string.play_type_other))) {
			showEditDialog();
		} else {
			nextStep();
		}
	}

	private void showEditDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("编辑职业");
		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.set_edit_other_job_layout, null);
		final EditText edit = (EditText) contentView.findViewById(R.id.edit_job);
		builder.setView(contentView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Trimming makes whitespace-only input count as empty, which leaves mVocation
				// holding the "other" label and does not call nextStep.
				String job = edit.getText().toString().trim();
				if (TextUtils.isEmpty(job)) {
					Toast.makeText(mActivity, "职业不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					mVocation = job;
					nextStep();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// init runs only when the fragment becomes visible again, not when it is hidden.
		if (!hidden) {
			init();
		}
	}

}
