/*
 * Edits the user's school, with a suggestion list that follows the typing. The value from the
 * intent seeds the text field. Each edit runs afterTextChanged, then showListView, then
 * getMatchedData against the school map loaded by initData; picking a suggestion copies it into
 * the field. The save button writes the trimmed text to the local database and returns it as the
 * regUniversity result, while focus changes and destruction only hide the list.
 */
package com.zaldario.app.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.adapter.SearchAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.util.InitDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 添加学校
 */
public class SettingUniversityActivity extends BaseActivity implements View.OnClickListener,
                                                           AdapterView.OnItemClickListener, TextWatcher,
                                                           View.OnFocusChangeListener {

    /**
     * School map from InitDataUtil. getMatchedData searches its keys for letter-only queries and
     * its values otherwise, and it always collects values.
     */
    private Map<String, String> map;

    private SearchAdapter mAdapter;
    private EditText mEdtKey;
    private ListView mListView;
    private String mUniversity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_select_university);
        mUniversity = getIntent().getStringExtra("regUniversity");
        initView();
        initData();
    }

    /***
     * 初始化View
     * 
     */
    private void initView() {
        // title
        mViewRight = findViewById(R.id.lay_right);
        mTxtRight = (TextView) findViewById(R.id.txt_right);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle.setText(R.string.set_university);
        mTxtRight.setText(R.string.set_save);
        mViewRight.setVisibility(View.VISIBLE);

        mViewBack.setOnClickListener(this);
        mViewRight.setOnClickListener(this);

        // body
        mEdtKey = (EditText) findViewById(R.id.set_edt_university);
        mListView = (ListView) findViewById(R.id.search_list);
        // The text is set before the text watcher is attached, so the initial value does not open
        // the suggestion list.
        mEdtKey.setText(mUniversity);
        mEdtKey.setOnClickListener(this);
        mEdtKey.addTextChangedListener(this);
        mEdtKey.setOnFocusChangeListener(this);
        mListView.setOnItemClickListener(this);
    }

    private void initData() {
        map = InitDataUtil.getInstance(this).getSchoolMap();
        // An empty or missing map triggers one full data initialisation and a second lookup. If
        // that still yields nothing, every search returns an empty list.
        if (map == null || map.size() == 0) {
            InitDataUtil.getInstance(this).initData();
            map = InitDataUtil.getInstance(this).getSchoolMap();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_back:
                finish();
                break;

            case R.id.lay_right:
                saveUniversity();
                break;
            case R.id.set_edt_university:
                // Tapping the field moves the cursor to the end. Non-empty text reruns the search
                // for that text, and empty text hides the list.
                if (setEditCursor() != 0) {
                    showListView(mEdtKey.getText().toString());
                } else {
                    showListView("");
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeListView();
    }

    /**
     * 保存学校
     * 
     */
    private void saveUniversity() {
        // The trimmed text is stored even when it is empty, and the same value goes back to the
        // caller.
        String str = mEdtKey.getText().toString().trim();
        DBAccesser.getInstance(this).updateState("university", str);
        closeListView();
        Intent intent = new Intent();
        intent.putExtra("regUniversity", str);
        setResult(RESULT_OK, intent);
        finish();
    }

    /***
     * 设置EditText的光标位置
     * 
     * @return
     */
    private int setEditCursor() {
        int len = 0;
        CharSequence text = mEdtKey.getText();
        if ((text instanceof Spannable) && text.length() != 0) {
            Spannable spanText = (Spannable) text;
            // Collapses the selection to the end of the text. Empty text is left alone and
            // reported as length 0, which the click handler treats as nothing to search.
            Selection.setSelection(spanText, text.length());
            len = text.length();
        }
        return len;
    }

    /***
     * 设置显示EditText中的内容
     * 
     */
    private void showListView(String str) {
        // Empty queries and queries with no match both hide the list instead of showing an empty
        // one.
        if (TextUtils.isEmpty(str)) {
            closeListView();
        } else {
            List<String> temp = getMatchedData(str);
            if (temp != null && temp.size() != 0) {
                setListViewAdapter(temp);
                mListView.setVisibility(View.VISIBLE);
            } else {
                closeListView();
            }
        }
    }

    /***
     * 设置ListView对应的Adapter
     * 
     * @param list
     */
    private void setListViewAdapter(List<String> list) {
        // The adapter is created and attached once. Later searches swap its list and notify it, so
        // the ListView keeps the same adapter.
        if (mAdapter == null) {
            mAdapter = new SearchAdapter(this, list);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    /***
     * 检索匹配的内容
     * 
     * @param str
     * @return
     */
    private List<String> getMatchedData(String str) {
        List<String> list = new ArrayList<String>();
        if (map == null || map.size() == 0) {
            return list;
        }
        list = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            String key = "";
            String value = "";
            // matches() needs the whole string to be ASCII letters, and an empty string also
            // qualifies. Such queries are compared against keys and any other query against
            // values; either way the entry's value is collected, in map iteration order. Example:
            // query "Ab" is lowered to "ab", a key "xaby" contains it, and that entry's value is
            // added.
            if (str.matches("^[a-zA-Z]*")) {
                key = entry.getKey();
                value = entry.getValue();
            } else {
                key = entry.getValue();
                value = entry.getValue();
            }
            String str1 = str.toLowerCase();
            String str2 = key.toLowerCase();
            if (str2.indexOf(str1) != -1) {
                list.add(value);
            }
        }
        return list;
    }

    /***
     * 关闭ListView
     * 
     */
    private void closeListView() {
        mListView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String str = (String) mAdapter.getItem(position);
        // Setting the text fires afterTextChanged, which may reopen the list. Clearing focus
        // afterwards lets onFocusChange hide the list again when the field held focus.
        mEdtKey.setText(str);
        mEdtKey.clearFocus();
        // Only the hide path is used here; passing true would force the keyboard open.
        showOrHideKeyBoard(false);
    }

    /***
     * 打开或关闭键盘
     * 
     * @param flag true：打开 false：关闭
     */
    private void showOrHideKeyBoard(boolean flag) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (flag) {
            imm.showSoftInput(mEdtKey, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(mEdtKey.getWindowToken(), 0);
        }
    }

    @Override
    public void afterTextChanged(Editable str) {
        // Every edit reruns the search, including edits made by setText.
        showListView(str.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining and losing focus both hide the list; only typing or tapping the field shows it.
        closeListView();

    }

}
