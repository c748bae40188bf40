/*
 * Shows a grid of personality tags whose list depends on the gender number stored in the activity
 * bundle under "regSex": male gets the boy tag array and any other value gets the girl tag array.
 * Tapping a tag stores it, toggles its state in the adapter, swaps the hint for the next button
 * and immediately writes the tag under "regTag" and opens the job step; the next button repeats
 * that write and step. init reruns each time the fragment is shown again, so the gender is read
 * afresh and the selection is reset.
 */
package com.zaldario.app.fragment.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.custom.adapter.TagGridAdapter;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 *个性标签界面的Fragment
 */
public class RegisterTagFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GridView mGridView;
    private TagGridAdapter mTagAdapter;
    private TextView mTxtTagRemind;
    private Button mBtnTagCommit;

    /**
     * Holds only the most recently tapped tag, not a set of tags.
     */
    private String mStrTag = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View newView = inflater.inflate(R.layout.reg_set_tag, container, false);
        initView(newView);
        return newView;
    }

    private void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.tag_gridview);
        mTxtTagRemind = (TextView) view.findViewById(R.id.tag_remind);
        mBtnTagCommit = (Button) view.findViewById(R.id.tag_next);

        mBtnTagCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextFragment();
            }
        });
        init();
    }

    private void gotoNextFragment() {
        mActivity.getmBundle().putString("regTag", mStrTag);
        // Opens the same job step that RegisterSexFragment opens.
        mActivity.createFragment(RegisterActivity.RegisterStep.STEP_SELECT_JOB.getValue(), null);
    }

    private void init() {
        // With no "regSex" key the male number is used, so a missing gender shows the boy tags.
        int flag = mActivity.getmBundle().getInt("regSex", CsProtocol.GenderType.GENDER_MALE.getNumber());
        List<String> data;
        // Any number other than male's, including one valueOf does not map to male, takes the girl
        // list.
        if (CsProtocol.GenderType.valueOf(flag) == CsProtocol.GenderType.GENDER_MALE) {
            data = getData(false);
        } else {
            data = getData(true);
        }
        // The selection list matches the data size with every entry false, so nothing starts
        // selected.
        mTagAdapter = new TagGridAdapter(mActivity, data, false, initSelectedList(data.size()));
        mGridView.setAdapter(mTagAdapter);
        mGridView.setOnItemClickListener(this);
        mTxtTagRemind.setVisibility(View.VISIBLE);
        // The next button stays hidden until a tag is tapped.
        mBtnTagCommit.setVisibility(View.GONE);
    }

    private List<String> getData(boolean isGirl) {
        List<String> list = new ArrayList<String>();
        String[] values;
        if (isGirl) {
            values = getResources().getStringArray(R.array.girl_tag_value);
        } else {
            values = getResources().getStringArray(R.array.boy_tag_value);
        }
        for (int i = 0; i < values.length; i++) {
            list.add(values[i]);
        }
        return list;
    }

    private List<Boolean> initSelectedList(int length) {
        List<Boolean> list = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
            list.add(false);
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mStrTag = (String) mTagAdapter.getItem(position);
        mTagAdapter.changeState(position);
        mTagAdapter.notifyDataSetChanged();
        showViewAfterSelect();
    }

    private void showViewAfterSelect() {
        mTxtTagRemind.setVisibility(View.GONE);
        mBtnTagCommit.setVisibility(View.VISIBLE);
        // Every tap advances at once, so the next button is reached mainly after coming back to
        // this fragment.
        gotoNextFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            init();
        }
    }

}
