/*
 * Comment input bar with a paged emoji panel. Once inflated it finds its children and builds one
 * grid page per emoji group from FaceHandlerUtil. It adds a dot indicator per page and wires the
 * pager so the current page index and the dots follow swipes. Tapping the face icon toggles the
 * panel and hides the soft keyboard, while tapping the edit text closes the panel. Picking an
 * emoji inserts its span at the cursor, and the delete entry removes a whole emoji tag or one
 * character before the cursor; initPostView can redirect all of this to an outside edit text.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.bean.ChatEmoji;
import com.zaldario.app.custom.adapter.FaceAdapter;
import com.zaldario.app.custom.adapter.FaceViewPageAdapter;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class InputRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText mEdtTxt;
    private TextView mTxtSend;
    private LinearLayout mLayPoint;
    private ViewPager mViewPager;
    private View mFaceLay;
    /**
     * One inflated grid per emoji group, in the same order as emojis and faceAdapters.
     */
    private List<View> pageViews;
    private ImageView mImgView;
    private List<FaceAdapter> faceAdapters;
    private List<List<ChatEmoji>> emojis;
    private ArrayList<ImageView> pointViews;
    /**
     * Index of the visible pager page; onItemClick uses it to pick the adapter the tapped position
     * belongs to.
     */
    private int current = 0;
    private Context mContext;
    private OnCorpusSelectedListener mListener;

    public InputRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public InputRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public InputRelativeLayout(Context context) {
        super(context);
        mContext = context;
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    public interface OnCorpusSelectedListener {
        void onCorpusSelected(ChatEmoji emoji);

        void onCorpusDeleted();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be looked up after inflation, so setup waits for this callback.
        emojis = FaceHandlerUtil.getInstace().emojiLists;
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, even when the panel is already hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFaceLay.getVisibility() == View.VISIBLE) {
                mFaceLay.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_face:
                if (mFaceLay.getVisibility() == View.VISIBLE) {
                    mFaceLay.setVisibility(View.GONE);
                } else {
                    mFaceLay.setVisibility(View.VISIBLE);
                    // The keyboard is hidden when the panel opens so it does not cover the emoji
                    // grid.
                    hideSoftForce();
                }
                break;
            case R.id.comment_edit:
                if (mFaceLay.getVisibility() == View.VISIBLE) {
                    mFaceLay.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void hideSoftForce(){
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtTxt.getWindowToken(), 0);
    }

    private void init() {
        // Order matters: the dots need pageViews from initViewPager, and initData hands those same
        // pages to the pager.
        initView();
        initViewPager();
        initPoint();
        initData();
    }

    /**
     * Swaps in the given edit text: the own edit field and send button are hidden, and the whole
     * bar stays hidden until that field is tapped. Later emoji insertions and deletions go to the
     * new field.
     */
    public void initPostView(EditText edt) {
        mEdtTxt.setVisibility(View.GONE);
        mTxtSend.setVisibility(View.GONE);
        mEdtTxt = edt;
        setVisibility(View.GONE);
        mEdtTxt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFaceLay.getVisibility() == View.VISIBLE) {
                    mFaceLay.setVisibility(View.GONE);
                }
                setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Returns true only when the panel was open and has now been closed, so a caller can tell
     * whether the event was used.
     */
    public boolean hideFaceView() {
        boolean ret = false;
        if (mFaceLay.getVisibility() == View.VISIBLE) {
            mFaceLay.setVisibility(View.GONE);
            ret = true;
        }
        return ret;
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager_face);
        mImgView = (ImageView) findViewById(R.id.img_face);
        mEdtTxt = (EditText) findViewById(R.id.comment_edit);
        mTxtSend = (TextView) findViewById(R.id.btn_send);
        mLayPoint = (LinearLayout) findViewById(R.id.lay_point);
        mFaceLay = findViewById(R.id.lay_face);
        mImgView.setOnClickListener(this);
        mEdtTxt.setOnClickListener(this);
    }

    private void initViewPager() {
        pageViews = new ArrayList<View>();
        faceAdapters = new ArrayList<FaceAdapter>();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < emojis.size(); i++) {
            View view = inflater.inflate(
                    R.layout.face_gridview_layout, null);
            GridView grid = (GridView) view.findViewById(R.id.face_gridview);
            FaceAdapter adapter = new FaceAdapter(mContext, emojis.get(i));
            grid.setAdapter(adapter);
            // Every grid shares this view as its click listener; onItemClick tells the pages apart
            // through current.
            grid.setOnItemClickListener(this);
            faceAdapters.add(adapter);
            pageViews.add(view);
        }
    }

    private void initPoint() {
        pointViews = new ArrayList<ImageView>();

        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            // Dots are 8 by 8 with 10 on each side, in raw pixels not scaled for density.
            layoutParams.width = 8;
            layoutParams.height = 8;
            mLayPoint.addView(imageView, layoutParams);
            // The first dot starts selected, matching setCurrentItem(0) in initData; drawPoint
            // uses the same d2/d1 scheme later.
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);
        }

    }

    private void initData() {
        mViewPager.setAdapter(new FaceViewPageAdapter(pageViews));

        mViewPager.setCurrentItem(0);
        current = 0;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Keeps current in step with swipes so taps resolve against the visible page's
                // adapter.
                current = arg0;
                drawPoint(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * 绘制小红点
     *
     * @param index 当前页码
     */
    public void drawPoint(int index) {
        // Only the dot at index gets d2; an index outside the list leaves every dot d1.
        for (int i = 0; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(arg2);
        if (emoji.getId() == R.drawable.face_del_icon) {                    //删除事件处理
            //先获取当前光标位置,然后再判断前面字符串是否是有效的表情标签,是则删除，不是就正常删除
            int selection = mEdtTxt.getSelectionStart();
            String text = mEdtTxt.getText().toString();
            // Nothing is deleted when the cursor is at the start of the text.
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                LogUtil.d("all:" + text + " selection:" + selection + " text2:" + text2);
                //添加对有效表情删除的处理
                if ("]".equals(text2)) {                                    //可能是表情字符串尾,需要进行判断
                    // lastIndexOf with a start index searches backward from the cursor, finding
                    // the nearest [ before the ]. Example: text "hi[ab]" with the cursor at 6
                    // gives text2 "]", start 2 and subStr "[ab]"; if that is a valid emoji tag,
                    // characters 2 to 6 are removed, otherwise only the ] goes.
                    int start = text.lastIndexOf("[", selection);           //获取最后个'['位置
                    if (start >= 0) {                                       //如果是表情字符串
                        int end = selection;                                //光标结束位置即为表情字符串结束位置
                        String subStr = text.substring(start, end);         //截取该字符串
                        if (FaceHandlerUtil.getInstace().isValidEmoji(subStr)) {
                            LogUtil.d("isValidEmoji:true");
                            mEdtTxt.getText().delete(start, end);           //删除起始和结束区间内的字符
                            return;
                        }
                    }
                }
                LogUtil.d("isValidEmoji:false");
                mEdtTxt.getText().delete(selection - 1, selection);
            }
        }
        // The delete entry also reaches this check after a single-character delete; insertion
        // happens only for items with a non-empty character.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (mListener != null) {
                // The listener is told before the span is inserted.
                mListener.onCorpusSelected(emoji);
            }
            SpannableString spannableString = FaceHandlerUtil.getInstace().addFace(
                    getContext(), emoji.getId(), emoji.getCharacter());  //使用Utils将它转换成Span对象,再将它设置给文本
            // The span goes in at the cursor, leaving the text after it in place.
            mEdtTxt.getText().insert(mEdtTxt.getSelectionStart(), spannableString);
        }
    }

}
