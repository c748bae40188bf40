/*
 * Reply bar that pairs a text field with a paged emoji panel. After inflation it takes the emoji
 * page lists from the FaceHandlerUtil singleton. It then builds one grid page and one indicator
 * dot per list and wires the pager so that the current page index drives both the dot highlight
 * and which adapter answers grid taps. Tapping an emoji appends its styled span to the text field,
 * while the delete entry removes the bracketed token or single character before the cursor. The
 * face button, taps on the text field, the Back key and hideFaceView all switch the panel between
 * visible and gone.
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

import java.util.ArrayList;
import java.util.List;

public class TopicReplyLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * 保存动画表情集合的集合
	 */
	private List<List<ChatEmoji>> emojis;

	/**
	 * 表情页界面集合
	 */
	private List<View> pageViews;

	/**
	 * 游动显示表情的小圆点集合
	 */
	private ArrayList<ImageView> pointViews;

	/**
	 * 游动显示表情的小圆点的布局
	 */
	private LinearLayout mLayPoint;

	/**
	 * 表情选项
	 */
	private ViewPager mViewPager;

	/**
	 * 当前表情页
	 */
	private int current = 0;

	/**
	 * 表情
	 */
	private ImageView mImgView;

	/**
	 * 表情布局
	 */
	private View mFaceLay;

	/**
	 * 文本输入框
	 */
	private EditText mEdtTxt;

	/**
	 * 显示发送图片的小图片布局
	 */
	private LinearLayout mLayImages;
	
	/**
	 * One adapter per emoji page, in the same order as pageViews, so the index held in current
	 * picks the adapter for a grid tap.
	 */
	private List<FaceAdapter> faceAdapters;

	private TextView mTxtSend;

	/**
	 * Context given to the constructor, used to inflate pages, create dots and reach the input
	 * method service.
	 */
	private Context mContext;
	
	public TopicReplyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public TopicReplyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public TopicReplyLayout(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The emoji lists must be set before init, since initViewPager builds one page per list.
		emojis = FaceHandlerUtil.getInstace().emojiLists;
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here whether or not the panel was open, so it never reaches super
			// for this view.
			if(mFaceLay.getVisibility()==View.VISIBLE){
				mFaceLay.setVisibility(View.GONE);
			}
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_face:
			if(mFaceLay.getVisibility()==View.VISIBLE){
				mFaceLay.setVisibility(View.GONE);
			}else{
				mFaceLay.setVisibility(View.VISIBLE);
				// Opening the panel also hides the soft keyboard for the text field's window.
				hideSoftForce();
			}
			break;
		case R.id.comment_edit:
			// Tapping the text field closes the emoji panel if it is open.
			if(mFaceLay.getVisibility()==View.VISIBLE){
				mFaceLay.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}


	/**
	 * 隐藏系统键盘
	 */
	private void hideSoftForce(){
		InputMethodManager imm = (InputMethodManager)
				mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdtTxt.getWindowToken(), 0); 
	}

	/**
	 * Order matters: initView finds the child views the later steps use, and initPoint creates one
	 * dot per page built by initViewPager.
	 */
	private void init() {
		initView();
		initViewPager();
		initPoint();
		initData();
	}

	/**
	 * 隐藏 faceView,返回true,如果没有隐藏
	 */
	public boolean hideFaceView(){
		// Returns true only when the panel was visible and this call hid it; false means nothing
		// changed.
		boolean visible = false;
		if (mFaceLay.getVisibility() == View.VISIBLE) {
			mFaceLay.setVisibility(View.GONE);
			visible = true;
		}
		return visible;
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager_face);
		mImgView = (ImageView) findViewById(R.id.img_face);
		mEdtTxt = (EditText) findViewById(R.id.comment_edit);
		mTxtSend = (TextView) findViewById(R.id.btn_send);
		mLayPoint = (LinearLayout) findViewById(R.id.lay_point);
		mFaceLay = findViewById(R.id.lay_face);
		mLayImages = (LinearLayout) findViewById(R.id.lay_images);
		mImgView.setOnClickListener(this);
		mEdtTxt.setOnClickListener(this);
	}

	/**
	 * 初始化显示表情的viewpager
	 */
	private void initViewPager() {
		pageViews = new ArrayList<View>();
		faceAdapters = new ArrayList<FaceAdapter>();

		// 添加表情页
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < emojis.size(); i++) {
			// Every grid shares this view as its item listener, so onItemClick relies on current
			// to find the tapped page's adapter.
			View view = inflater.inflate(R.layout.face_gridview_layout, null);
			GridView gridView = (GridView) view.findViewById(R.id.face_gridview);
			FaceAdapter adapter = new FaceAdapter(mContext, emojis.get(i));
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			faceAdapters.add(adapter);
			pageViews.add(view);
		}
	}

	/**
	 * 初始化游动的小圆点
	 */
	private void initPoint() {
		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(mContext);
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			// These sizes are raw pixels: each dot is 8 by 8 with a margin of 10 on each side.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			mLayPoint.addView(imageView, layoutParams);
			// The first dot starts highlighted to match page 0, which initData selects.
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(imageView);

		}
	}

	/**
	 * 填充数据
	 */
	private void initData() {

		mViewPager.setAdapter(new FaceViewPageAdapter(pageViews));

		mViewPager.setCurrentItem(0);
		current = 0;
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Keeping current in step with the shown page lets onItemClick read the matching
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
	 * 绘制游标背景
	 */
	public void drawPoint(int index) {
		// Highlights only the dot at index and resets the rest; an index outside the list leaves
		// every dot plain.
		for (int i = 0; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
		// The delete entry is recognised by its drawable id rather than by its character.
		if (emoji.getId() == R.drawable.face_del_icon) {
			int selection = mEdtTxt.getSelectionStart();
			String text = mEdtTxt.getText().toString();
			if (selection > 0) {
				// 光标前的一个字符
				String text2 = text.substring(selection - 1, selection);
				// A closing bracket before the cursor removes the whole token: for "hi[smile]"
				// with the cursor at 9, lastIndexOf("[", 8) gives 2 and delete(2, 9) leaves "hi".
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[", selection - 1);
					int end = selection;
					if (start >= 0) {
						mEdtTxt.getText().delete(start, end);
						return;
					}
				}
				// Reached when the previous character is not "]" or no "[" precedes it; then only
				// one character goes, and a cursor at 0 deletes nothing.
				mEdtTxt.getText().delete(selection - 1, selection);
			}
		}
		// The delete entry also reaches this step, so it inserts text only if its character is
		// non-empty; the span is appended at the end of the text, not at the cursor.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			SpannableString spannableString = FaceHandlerUtil.getInstace().addFace(getContext(),
					emoji.getId(), emoji.getCharacter());
			mEdtTxt.append(spannableString);
		}
		
	}
}
