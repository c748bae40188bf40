/*
 * Shows the bitmap for a URL by checking an in-memory cache, then a file cache, and otherwise
 * starting a background download. While downloading, it paints a pie-shaped cover and a percentage
 * label over the image. setUrl starts this lookup. The download task reports back through
 * onProgressUpdate and onPostExecute, which share mDownloadTask and mDownloadPercent with the
 * drawing code. A value of -1 in mDownloadPercent hides the overlay.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ImageDownloadTask;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.ImageMemoryCache;
import com.zaldario.app.util.LogUtil;

public class NetImageView extends ImageView implements IAsyncTaskBinder<Integer, Bitmap>  {
    private static final String TAG = UserImageView.class.getCanonicalName();
    private String mUrl;
    private boolean mDrawCover;
    private int mCoverColor;
    private boolean mDrawText;
    private int mTextColor;
    protected RectF mArcOval;
    private Paint mPaint;
    private float mTextSize;
    private ImageDownloadTask mDownloadTask;
    // 如果为负数，说明没有进行下载
    private int mDownloadPercent = -1;
    // 是否使用内存缓存
    private boolean mMemoryCache;
    private Config mConfig;

    public NetImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typeArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.NetImageView, defStyle, 0);

        mUrl = typeArray.getString(0);
        mCoverColor = typeArray.getColor(2, Color.GRAY);
        mTextColor = typeArray.getColor(4, Color.BLACK);
        mTextSize = typeArray.getDimension(5, 12);
        mDrawCover = typeArray.getBoolean(1, true);
        mDrawText = typeArray.getBoolean(3, true);
        mMemoryCache = typeArray.getBoolean(7, true);
        String config = typeArray.getString(6);
        typeArray.recycle();

        // A missing config defaults to ALPHA_8, and a name that Config.valueOf rejects, such as a
        // lowercase one, is logged and also falls back to ALPHA_8.
        if (config == null) {
            config = "ALPHA_8";
        }
        try {
            mConfig = Config.valueOf(config);
        } catch (Exception e) {
            LogUtil.e(TAG, "Wrong NetImageView attr config:" + config
                    + ", maybe you should use uppercase.");
            mConfig = Config.ALPHA_8;
        }
        LogUtil.d(TAG, "mConfig:" + mConfig.name());

        mArcOval = new RectF();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mTextSize);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
        // The radius is half the diagonal of a w-by-w square, so the oval passes through that
        // square's corners and the pie covers the whole square. For w = 100, radius ≈ 70.7 and the
        // oval spans about -20.7 to 120.7 on both axes.
        float radius = (float) Math.sqrt(w * w + w * w) / 2;
        mArcOval.left = w / 2.0F - radius;
        mArcOval.top = w / 2.0F - radius;
        mArcOval.right = w / 2.0F + radius;
        mArcOval.bottom = w / 2.0F + radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
    }

    protected void drawProgress(Canvas canvas) {
        if (mDownloadPercent >= 0) {
            if (mDrawCover) {
                mPaint.setColor(mCoverColor);
                // Canvas angles run clockwise from three o'clock, so 270 is twelve o'clock. The
                // arc starts after the finished share and sweeps the remainder. At 25% it starts
                // at 360 and sweeps 270 degrees, leaving the top-right quarter uncovered.
                canvas.drawArc(mArcOval, 270 + 360.0F * mDownloadPercent / 100, 360 - 360.0F * mDownloadPercent / 100, true,
                        mPaint);
            }

            if (mDrawText) {
                mPaint.setColor(mTextColor);
                String text = mDownloadPercent + "%";
                float textWidth = mPaint.measureText(text);
                // The label is centred horizontally by its measured width, and a baseline at half
                // of height plus text size puts it roughly in the vertical middle.
                canvas.drawText(text, (getWidth() - textWidth) / 2, (getHeight() + mTextSize) / 2,
                        mPaint);
            }
        }
    }

    /**
     * 需要使用{@link #setImageBitmap(Bitmap)}或者{@link #setImageResource(int)}来设置默认图片。
     */
    public void setUrl(String url) {
        // 不需要加载任何图片
        if (url == null) {
            // Cancelling drops the task and hides the overlay, but the current drawable stays, so
            // callers set any placeholder themselves.
            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
                mDownloadTask = null;
                mDownloadPercent = -1;
            }
            mUrl = url;

        } else if (!url.equals(mUrl)) {

            // mUrl is updated first because onPostExecute uses it as the memory-cache key for the
            // download started below.
            mUrl = url;

            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
                mDownloadTask = null;
                mDownloadPercent = -1;
            }

            if (mMemoryCache) {
                Bitmap bmp = ImageMemoryCache.INSTANCE.get(url);
                if (bmp != null) {
                    // 从内存中加载的缓存图片，无需下载
                    this.setImageBitmap(bmp);
                    return;
                }
            }
            Bitmap bmp = ImageFileCache.get(url, mConfig);
            if (bmp != null) {
                if (mMemoryCache) {
                    ImageMemoryCache.INSTANCE.put(url, bmp);
                }
                this.setImageBitmap(scaleToFit(bmp));
            } else {
                // The task gets this view as its binder, so progress and results arrive through
                // the callbacks below.
                mDownloadTask = new ImageDownloadTask(mUrl, mConfig, this);
                mDownloadTask.execute();
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... percent) {
        // Only the first value is used, read as a 0–100 percentage by drawProgress.
        mDownloadPercent = percent[0];
        if (mDrawCover || mDrawText) {
            invalidate();
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
        // On a null result the image and mDownloadPercent stay unchanged, and only the task
        // reference is cleared.
        if (result != null) {

            LogUtil.d(TAG, mUrl + " height:" + result.getHeight() + " width:" + result.getWidth());
            if (mMemoryCache) {
                ImageMemoryCache.INSTANCE.put(mUrl, result);
            }
            this.setImageBitmap(scaleToFit(result));
            mDownloadPercent = -1;
        }
        mDownloadTask = null;
    }

    @Override
    public void onCancelled() {

    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
        super.onDetachedFromWindow();
    }

    // 缩放比例不大于0.6时，按该比例缩放图片
    private Bitmap scaleToFit(Bitmap bmp) {

        // The larger ratio is used, so the result still covers the view both ways. Scaling happens
        // only when 0 < scale ≤ 0.6: a 100×100 view and a 400×300 bitmap give max(0.333, 0.25) =
        // 0.333, which yields 133×100. Before layout the size is 0, so scale is 0 and the bitmap
        // is returned unchanged.
        float scale = Math.max((float) getHeight() / bmp.getHeight(),
                (float) getWidth() / bmp.getWidth());
        if (scale > 0 && !(scale > 0.6)) {
            LogUtil.d(TAG, "scale image to " + scale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                    matrix, true);
            return resizeBmp;
        }
        return bmp;
    }
}
