package kr.co.torrorex.ipcamViewer.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The live view's texture. A pinch zooms the picture between 1x and 4x around the fingers, one
 * finger pans it while zoomed, and a single tap is reported to the NotifyTapped set with
 * setTapNotify. Zoom and pan go through the view's transform matrix, kept inside the view's bounds.
 */
public class ZoomableTextureView extends TextureView {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private NotifyTapped mTapNotify;

    private float mScale = MIN_SCALE;
    private float mTransX = 0;
    private float mTransY = 0;

    public ZoomableTextureView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // The point under the fingers stays where it is: t' = f - (f - t) * (s' / s).
                float factor = scale / mScale;
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                mScale = scale;
                applyTransform();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapNotify != null)
                    mTapNotify.onTappedNotify();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only means something while zoomed, and not in the middle of a pinch.
                if (mScale <= MIN_SCALE || mScaleDetector.isInProgress())
                    return false;
                mTransX -= distanceX;
                mTransY -= distanceY;
                applyTransform();
                return true;
            }
        });
    }

    public void setTapNotify(NotifyTapped tapNotify) {
        mTapNotify = tapNotify;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTransform();
    }

    /**
     * Keeps the scaled picture covering the view: at 2x on a 100 px wide view the x offset stays
     * between -100 and 0.
     */
    private void applyTransform() {
        float minX = getWidth() - getWidth() * mScale;
        float minY = getHeight() - getHeight() * mScale;
        mTransX = Math.max(minX, Math.min(0, mTransX));
        mTransY = Math.max(minY, Math.min(0, mTransY));

        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTransX, mTransY);
        setTransform(mMatrix);
        invalidate();
    }
}
