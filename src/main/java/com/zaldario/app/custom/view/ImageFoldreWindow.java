/*
 * Bottom-anchored popup listing image folders, whose selection is forwarded to a listener. The
 * constructor builds the list and a popup 70% of the screen tall. show places it just above a
 * parent view and slides the content up, revealing a background view when done. Dismissing,
 * through hide or an outside touch, slides the content down, hides that background and only then
 * closes the window. The adapter's selected position is the shared state that keeps repeated taps
 * on the current folder from firing the listener again.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zaldario.app.R;
import com.zaldario.app.custom.adapter.ImageFolderAdapter;
import com.zaldario.app.local.image.ImageBucket;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;

import java.util.List;

public class ImageFoldreWindow {

    private final String TAG = "ImageFoldreWindow";
    private PopupWindow mPopupWindow;
    private List<ImageBucket> mFolderList;
    private Context mContext;
    private View mPopView;
    private ListView mListView;
    private ImageFolderAdapter mAdapter;
    private OnFolderSelectedChangeListener mFolderChangeListener;
    private View mViewBackground;
    /**
     * Length of both the opening and the closing slide, in milliseconds.
     */
    private long durationMillis = 400;



    public OnFolderSelectedChangeListener getFolderChangeListener() {
        return mFolderChangeListener;
    }

    public void setFolderChangeListener(OnFolderSelectedChangeListener mFolderChangeListener) {
        this.mFolderChangeListener = mFolderChangeListener;
    }

    public interface OnFolderSelectedChangeListener {
        void onFolderChange(int position);
    }

    public ImageFoldreWindow(Context context, List<ImageBucket> folder, View popView,
                             View viewBackground) {
        mContext = context;
        mPopView = popView;
        mFolderList = folder;
        mViewBackground = viewBackground;
        init();
    }

    private void init() {
        // Measuring with zero specs (UNSPECIFIED) gives the content's natural height, which both
        // animations use as their slide distance.
        mPopView.measure(0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopView.setLayoutParams(lp);

        mListView = (ListView) mPopView.findViewById(R.id.list_dir);
        mAdapter = new ImageFolderAdapter(mContext, mFolderList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Taps on the already selected folder are ignored, so the listener fires only on a
                // real change.
                if (mAdapter.getSelectPos() != position) {
                    mAdapter.setSelectPos(position);
                    mAdapter.notifyDataSetChanged();

                    if (mFolderChangeListener != null) {
                        mFolderChangeListener.onFolderChange(position);
                    }
                }
            }
        });
        int[] screenSize = CommonUtil.getScreenWH(mContext);
        // Example: a 1920-pixel-tall screen gives a 1344-pixel popup.
        int height = (int) (screenSize[1] * 0.7);
        mPopupWindow = new MyPopWindow(mPopView, ViewGroup.LayoutParams.FILL_PARENT, height, true);
        // A transparent background is set together with outside touchable so touches outside the
        // popup can dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
    }


    public void show(View parent) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Moves the window up by its own height so its bottom edge meets the parent's top; a
        // parent at y = 1500 with a 1344-pixel popup shows it at y = 156.
        mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] - mPopupWindow.getHeight());
        mPopupWindow.update();

        // Starts the content one measured height below its resting place and slides it up into
        // view.
        TranslateAnimation ta = new TranslateAnimation(0, 0, mPopView.getMeasuredHeight(), 0);
        ta.setDuration(durationMillis);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                LogUtil.i(TAG, "---open--onAnimationStart()---");
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
                LogUtil.i(TAG, "---open--onAnimationRepeat()---");
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                // The background view appears only after the slide finishes.
                mViewBackground.setVisibility(View.VISIBLE);
            }
        });
        mPopView.startAnimation(ta);

    }

    public void hide() {
        mPopupWindow.dismiss();
    }


    /**
     * Overrides dismiss so every close path, outside touches included, plays the slide-out first.
     */
    class MyPopWindow extends PopupWindow {
        public MyPopWindow(View contentView, int width, int height, boolean focusable) {
            super(contentView, width, height, focusable);
        }

        @Override
        public void dismiss() {

            LogUtil.i(TAG, "----dismiss()----");

            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, mPopView.getMeasuredHeight());
            ta.setDuration(durationMillis);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {

                }

                @Override
                public void onAnimationRepeat(Animation anim) {

                }

                @Override
                public void onAnimationEnd(Animation anim) {

                    mViewBackground.setVisibility(View.GONE);
                    // The handler binds to the thread running the animation callback; posting
                    // defers the real dismiss until that callback has returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Calls PopupWindow's own dismiss, bypassing this override so the
                            // animation does not run again.
                            MyPopWindow.super.dismiss();
                        }
                    });


                }
            });
            mPopView.startAnimation(ta);
        }
    }


}
