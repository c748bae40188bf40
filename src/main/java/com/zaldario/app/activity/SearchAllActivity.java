/*
 * A search screen that sends both a user search and a topic search for one typed keyword, then
 * shows the replies in one list. Releasing Enter checks and trims the keyword, hides the keyboard
 * and locks the field, and gotoSearch clears old results and sends the two requests. It also sets
 * mWaitingResult to 2. handleCsMessage passes each reply to setListView, which unlocks the field,
 * lowers the count and appends any results to the adapter. The "nothing found" text is shown only
 * once both replies are in.
 */
package com.zaldario.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.bean.SearchResult;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.custom.adapter.SearchResultAdapter;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

public class SearchAllActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEdtContent;
    private TextView mTxtCancel;
    private ListView mListView;
    private View mViewDel;
    private TextView mTxtSearchMore;
    private SearchResultAdapter mAdapter;

    /**
     * Trimmed keyword of the last search started by the Enter key; it stays empty until then.
     */
    private String mStrKey = "";


    private int mWaitingResult; //尚未返回的搜索结果数，为0则都已经返回结果了。

    private View mFootView;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;
    /**
     * While false, handleCsMessage sends search replies to setListView rather than
     * setListViewMoreData.
     */
    private boolean isLoadMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_topic_layout);
        initView();

        // Created after initView because setAdapter needs mListView to be found first.
        mAdapter = new SearchResultAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    private void initView() {
        mEdtContent = (EditText) findViewById(R.id.edt_search);
        mTxtCancel = (TextView) findViewById(R.id.txt_cancle);
        mTxtSearchMore = (TextView) findViewById(R.id.search_more_topic);

        mListView = (ListView) findViewById(R.id.search_result_list);
        mViewDel = findViewById(R.id.lay_del);

        mTxtSearchMore.setVisibility(View.VISIBLE);


        mTxtCancel.setOnClickListener(this);
        mViewDel.setOnClickListener(this);
        // Builds the load-more footer: its progress bar starts hidden and its button starts
        // disabled, and both are given to the click listener.
        initRootView();
        mEdtContent.addTextChangedListener(new DefaultTextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear-text area is shown only while the field holds text, so clearing it in
                // onClick hides the area again.
                if(!TextUtils.isEmpty(s)){
                    mViewDel.setVisibility(View.VISIBLE);
                }else{
                    mViewDel.setVisibility(View.GONE);
                }
            }
        });
        mEdtContent.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Start the search when the "enter" key is released
                boolean handled = false;
                // Only the release of Enter starts a search; that release is always consumed, even
                // with an empty key, while Enter's press returns false and is passed on.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {

                    if(isValidKey()){
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The search starts only inside this check, so if isActive() is false the
                        // Enter release is consumed and nothing else happens.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                            mStrKey = mEdtContent.getText().toString().trim();
                            // The field stays locked until the first reply reaches setListView, so
                            // the key cannot change while the requests are sent.
                            mEdtContent.setEnabled(false);
                            gotoSearch(mStrKey);
                        }
                    }

                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initRootView(){
        mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(SearchAllActivity.this,mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        mBtnLoadmore.setEnabled(false);
    }

    /**
     * Returns true only for a non-empty string and shows a toast otherwise; it does not trim, so
     * callers pass an already trimmed key.
     */
    private boolean checkKeyValid(String strKey) {
        boolean result = false;

        if (TextUtils.isEmpty(strKey)) {
            Toast.makeText(SearchAllActivity.this, "关键字不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Reads and trims the field, so input of only spaces counts as empty and shows the toast.
     */
    private boolean isValidKey() {
        boolean result = false;
        String key = mEdtContent.getText().toString().trim();

        if (TextUtils.isEmpty(key)) {
            Toast.makeText(SearchAllActivity.this, "搜索关键字不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }
    private void gotoSearch(String strkey) {

        if (checkKeyValid(strkey)) {
            // Old results are cleared and the list is hidden first, so replies to this search fill
            // an empty adapter.
            mAdapter.clearResult();
            mListView.setVisibility(View.GONE);
            mTxtSearchMore.setVisibility(View.VISIBLE);
            mTxtSearchMore.setText("查找中...");
            // The same keyword goes into the user request as opts and into the topic request as
            // topicName.
            CsProtocol.CsMessage.Builder request = newCsMessageBuilder(CsProtocol.Command.SEARCH_USER_REQ);
            request.getSearchUserReqBuilder().setOpts(strkey);
            sendMessage(request);

            request = newCsMessageBuilder(CsProtocol.Command.SEARCH_TOPIC_REQ);
            request.getSearchTopicReqBuilder().setTopicName(strkey);
            sendMessage(request);

            // Set after both sends and lowered once by each successful reply. Example: an empty
            // topic reply takes it to 1 and leaves the text as is; a user reply with items then
            // takes it to 0 and shows the list.
            mWaitingResult =2; //初始化计数。
        }
    }

    private void setListView(CsProtocol.CsMessage csMessage) {

        // Unlocked on any reply, failed or not, so the user can type again while the second reply
        // is still pending.
        mEdtContent.setEnabled(true);
        // A failed reply is logged and its error replaces the searching text; it does not touch
        // mWaitingResult, so the count stays above 0 after it.
        if (csMessage.hasCommonResp() && csMessage.getCommonResp().getResult() != CsProtocol.ErrorCode.SUCCEED) {
            printLoadFailLog(csMessage);
            mTxtSearchMore.setText(getErrorString(csMessage.getCommonResp().getResult()));
        } else {
            if (csMessage.hasSearchTopicResp()) {
                    // Lowered before the list is checked, so an empty reply still counts as
                    // returned.
                    mWaitingResult--;

                List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(csMessage.getSearchTopicResp().getTopicList());

                if (list == null || list.size() == 0){
                    if (mWaitingResult == 0){
                        mTxtSearchMore.setText("很抱歉，什么都没找到。");
                    }
                    return;
                }
                // A last entry with topic id 0 is dropped. Example: three topics whose last id is
                // 0 show two, while one topic with id 0 leaves an empty list and goes to the else
                // branch.
                LocalTopicDetail topicDetail = list.get(list.size() - 1);

                if (topicDetail.getTopicId() == 0) {
                    list.remove(topicDetail);
                }

                if (list != null && list.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mTxtSearchMore.setVisibility(View.GONE);
                    // Topic results are added as type 3 and user results as type 1, each as a new
                    // ArrayList copy.
                    mAdapter.addResult(new SearchResult(3, new ArrayList<>(list)));
                    mAdapter.notifyDataSetChanged();
                } else if (mWaitingResult == 0) {
                    mTxtSearchMore.setText("很抱歉，什么都没找到。");
                }
            }

            // If the topic branch returns early on an empty list, a user part in the same message
            // is not read.
            if (csMessage.hasSearchUserResp()) {
                mWaitingResult--;
                List<LocalGeneral> list = ClassTransFormUtil.registerGeneralList(csMessage.getSearchUserResp().getUserList());

                if (list == null || list.size() == 0){
                    if (mWaitingResult == 0){
                        mTxtSearchMore.setText("很抱歉，什么都没找到。");
                    }
                    return;
                }

                LocalGeneral general = list.get(list.size() - 1);

                if (general.getId() == 0) {
                    list.remove(general);
                }

                if (list!=null && list.size()>0) {
                    mListView.setVisibility(View.VISIBLE);
                    mTxtSearchMore.setVisibility(View.GONE);
                    mAdapter.addResult(new SearchResult(1, new ArrayList<>(list)));
                    mAdapter.notifyDataSetChanged();
                } else if (mWaitingResult == 0) {
                    // If an earlier reply already showed results, this text view is GONE, so
                    // setting the text here leaves the list on screen.
                    mTxtSearchMore.setText("很抱歉，什么都没找到。");
                }
            }
        }

    }
    private void setListViewMoreData(CsProtocol.CsMessage csMessage) {

    }

    /**
     * Switches on the message's own command rather than the cmd argument; other commands do
     * nothing here after super has run.
     */
    @Override
    public void handleCsMessage(int cmd, int result, CsProtocol.CsMessage csMessage) {
        super.handleCsMessage(cmd, result, csMessage);
        CsProtocol.Command putCmd = csMessage.getCmd();

        switch (putCmd) {
            case CLIENT_ERROR:
                doClientError(csMessage);
                break;
            case SEARCH_TOPIC_RESP:
            case SEARCH_USER_RESP:
                if (isLoadMore) setListViewMoreData(csMessage);
                else setListView(csMessage);
                break;
        }
    }

    private void doClientError(CsProtocol.CsMessage csMessage) {
        if (!CommonUtil.isNetworkConnected(this)) {
            printLoadFailLog(csMessage);
        } else {
            printLoadFailLog(csMessage);
        }

    }

    /**
     * The cancel text closes the screen; the clear area empties the field, and the text watcher
     * then hides that area.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_cancle:
                finish();
                break;
            case R.id.lay_del:
                mEdtContent.setText("");
                break;
        }
    }
}
