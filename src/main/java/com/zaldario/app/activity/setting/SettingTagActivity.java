/*
 * Lets the user pick one tag from a sex-specific list and returns it right away. onCreate reads
 * the current tag and the sex from the launching intent. initView builds the tag list along with a
 * parallel list of selection flags, and the grid adapter receives the same flag list. A grid click
 * takes the first flagged tag, stores it in the user record and finishes with it as the result.
 * The back button finishes without setting a result.
 */
package com.zaldario.app.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.adapter.SetTagAdapter;
import com.zaldario.app.db.DBAccesser;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择标签
 * 
 */
public class SettingTagActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private GridView mGridView;
    private SetTagAdapter mGridAdapter;
    /**
     * Holds one flag per entry of mEntityList at the same index. The adapter shares this list, so
     * the click handler reads the state the adapter changes.
     */
    private List<Boolean> mSelectedList;
    private List<String> mEntityList;
    private String mUserTag = "";
    private boolean isGirl = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_user_tag_layout);
        mUserTag = getIntent().getStringExtra("set_key");
        // A missing extra defaults to true, which selects the girl_tag_value array.
        isGirl = getIntent().getBooleanExtra("regSex", true);
        initView();
    }

    private void initView() {
        // Must exist before getUserTagData runs, because that method fills it.
        mSelectedList = new ArrayList<Boolean>();
        mGridView = (GridView) findViewById(R.id.set_tag_gridview);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle.setText(R.string.set_tag);
        mEntityList = getUserTagData(isGirl);
        mGridAdapter = new SetTagAdapter(this, mEntityList, false, mSelectedList);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(this);
        mViewBack.setOnClickListener(this);
    }

    /***
     * 初始化Grid数据
     * 
     */
    private List<String> getUserTagData(boolean isGirl) {
        List<String> list = new ArrayList<String>();
        String[] values;
        if (isGirl) {
            values = getResources().getStringArray(R.array.girl_tag_value);
        } else {
            values = getResources().getStringArray(R.array.boy_tag_value);
        }
        for (int i = 0; i < values.length; i++) {
            list.add(values[i]);
            // Flags every entry equal to the current tag, so an array with duplicate entries gets
            // each copy flagged.
            if (mUserTag.equals(values[i])) {
                mSelectedList.add(true);
            } else {
                mSelectedList.add(false);
            }
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 标记Holder选中状态
        mGridAdapter.changeState(position);
        // 刷新Grid
        mGridAdapter.notifyDataSetChanged();
      // Reset so that an empty tag is saved and returned when no flag remains set after the click.
      mUserTag ="";
      for (int i = 0; i < mSelectedList.size(); i++) {
          if (mSelectedList.get(i)) {
          // Only the first flagged index counts: with flags [false, true, true], the tag at index
          // 1 is used.
          mUserTag =  mEntityList.get(i);
          break;
          }
      }
      // Every grid click saves and closes the screen, so each visit takes one selection.
      saveTag();
    }
    
    private void saveTag() {
        DBAccesser.getInstance(this).updateUsreInfo("tags", mUserTag);
        Intent intent = new Intent();
        intent.putExtra("regTag", mUserTag);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_back:
                // 返回
                finish();
                break;
            default:
                break;
        }
    }

}
