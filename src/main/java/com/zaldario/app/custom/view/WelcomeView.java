/*
 * Card that inflates reg_welcome_view into itself and exposes setters for a large image, a small
 * icon and a title string resource. setViewWidth makes the large image a square of the given width
 * and gives the linear layout the same width.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldario.app.R;

public class WelcomeView extends FrameLayout {
	private ImageView imageBig;
	private ImageView imageSmall;
	private TextView txtType;
	private LinearLayout mlayView;

	public WelcomeView(Context context) {
		this(context, null);
		// Only inflated views get onFinishInflate, so a view built in code fills its children here.
		onFinishInflate();
	}

	public WelcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflating with this view as root attaches the layout's views as children, so the lookups
		// below find them; every setter needs these fields filled first.
		LayoutInflater.from(getContext()).inflate(R.layout.reg_welcome_view, this);
		imageBig = (ImageView)findViewById(R.id.welcome_img);
		imageSmall = (ImageView)findViewById(R.id.small_icon);
		txtType = (TextView)findViewById(R.id.txt_title);
		mlayView = (LinearLayout)findViewById(R.id.linearLayout);
	}


	public void setViewWidth(int width) {
		// Both casts assume the image and the linear layout sit directly inside a FrameLayout in
		// reg_welcome_view.
		FrameLayout.LayoutParams mdataLp = (FrameLayout.LayoutParams) imageBig.getLayoutParams();
		mdataLp.width = width;
		mdataLp.height = width;
		imageBig.setLayoutParams(mdataLp);

		FrameLayout.LayoutParams mdataLp2 = (FrameLayout.LayoutParams)mlayView.getLayoutParams();
		mdataLp2.width = width;
		mlayView.setLayoutParams(mdataLp2);
		invalidate();
	}

	public void setBigImage(int resId) {
		imageBig.setImageResource(resId);
	}

	public void setSmallImage(int resId) {
		imageSmall.setImageResource(resId);
	}

	public void setTypeName(int resId) {
		txtType.setText(resId);
	}
}
