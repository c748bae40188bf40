/*
 * Draws the current drawable as a centre-cropped circle inside the padding, then an optional ring,
 * and calls the superclass's drawProgress last. The drawable is turned into a bitmap and a clamped
 * BitmapShader only when getDrawable returns a different object than at the last draw. Each draw
 * then fits the shader's matrix to the current size. Border width and colour come from styled
 * attributes; the defaults are no ring and white.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.zaldario.app.R;

/**
 * NetImageView drawn as a circle (centre-cropped), with an optional ring of borderWidth/borderColor.
 */
public class CircleImageView extends NetImageView {
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private int mBorderWidth;
    // The drawable the shader was built from, so a new image rebuilds it.
    private Drawable mShaderDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // With null attrs, as from the one-argument constructor, the defaults apply: a width of 0,
        // so no ring is drawn.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_borderWidth, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_borderColor, Color.WHITE));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Compared by reference, so a new drawable rebuilds the bitmap and the shader, and a null
        // drawable clears the shader.
        if (drawable != mShaderDrawable) {
            mShaderDrawable = drawable;
            mBitmap = toBitmap(drawable);
            mBitmapPaint.setShader(mBitmap == null ? null
                    : new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        // Before layout the size is zero, which would make the scale below zero, so nothing is
        // drawn until the view has a size.
        if (mBitmap != null && radius > 0) {
            // Centre-crop: the shorter bitmap side fills the circle's diameter.
            float scale = 2 * radius / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            mShaderMatrix.setScale(scale, scale);
            // Example: a 400x200 bitmap and radius 50 give scale 0.5, a 200x100 image shifted by
            // (cx-100, cy-50). Its centre sits on the circle's centre and the side strips fall
            // outside.
            mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2, cy - mBitmap.getHeight() * scale / 2);
            mBitmapPaint.getShader().setLocalMatrix(mShaderMatrix);
            canvas.drawCircle(cx, cy, radius, mBitmapPaint);
        }
        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so drawing at radius minus half the width keeps the
            // ring inside the circle: width 4 and radius 50 paint from 46 to 50.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
        drawProgress(canvas);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, which is raised to 1 here. When both
        // sides end at 1, the 64x64 size below is used, and this also applies to a real 1x1
        // drawable.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        if (w == 1 && h == 1) {
            // Colour or shape drawables without a size are drawn at a fixed size.
            w = h = 64;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
