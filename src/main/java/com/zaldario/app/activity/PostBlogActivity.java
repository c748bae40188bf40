/*
 * Hosts a single MainLogFragment in the post_blog container and routes the title bar's clicks.
 * Back finishes the activity, and the right-hand text is forwarded to the fragment's onRightClick.
 * createFragment records the fragment in mReferenceMap under mCurrentPosition, and onClick reads
 * it from there, so createFragment has to run in onCreate before any click can arrive.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.fragment.main.MainLogFragment;

/**
 * Host of the quick post (MainLogFragment): the title bar's right text is the post button that
 * the fragment enables and disables.
 */
public class PostBlogActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_blog);
		mViewBack = findViewById(R.id.lay_back);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mViewBack.setOnClickListener(this);
		mTxtRight.setOnClickListener(this);
		createFragment(0, null);
	}

	@Override
	public void createFragment(int position, Bundle bundle) {
		// If the fragment manager has already restored a fragment into the container, for example
		// after the activity is recreated, that one is reused instead of adding a second.
		BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.post_blog);
		if (fragment == null) {
			fragment = new MainLogFragment();
			fragmentManager.beginTransaction().add(R.id.post_blog, fragment).commit();
		}
		mReferenceMap.put(position, fragment);
		mCurrentPosition = position;
	}

	@Override
	public void onClick(View v) {
		if (v == mViewBack) {
			finish();
		} else {
			// Any view other than the back area counts as the right text. The map entry exists
			// because onCreate called createFragment(0).
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
		}
	}
}
