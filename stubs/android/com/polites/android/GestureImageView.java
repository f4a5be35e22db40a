// Stand-in for the GestureImageView library, which no registry serves: only the members this app calls.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a two-finger pinch. The zoom is relative to the image as first
 * fitted in the view (1 = fitted) and is kept between the minimum and maximum scale. The first
 * pinch switches the view to ScaleType.MATRIX; setting a new image resets the zoom.
 */
public class GestureImageView extends ImageView {

	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mZoomMatrix = new Matrix();
	private float mMinScale = 0.5f;
	private float mMaxScale = 5.0f;
	private float mScale = 1.0f;
	private boolean mZooming;

	public GestureImageView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
		reclamp();
	}

	public void setMinScale(float minScale) {
		mMinScale = minScale;
		reclamp();
	}

	/**
	 * Pinches are seen here, before any OnTouchListener, so a listener that consumes events (the
	 * photo screen hands them to its fling detector) does not stop the zoom. The view keeps the
	 * whole gesture so the second finger reaches it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	/**
	 * Only pinch scaling happens here. The library's view also pans and flings the zoomed image
	 * with one finger.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		float target = clamp(mScale * factor);
		if (!mZooming) {
			mZoomMatrix.set(fitMatrix());
			mZooming = true;
			setScaleType(ScaleType.MATRIX);
		}
		float applied = target / mScale;
		mZoomMatrix.postScale(applied, applied, focusX - getPaddingLeft(), focusY - getPaddingTop());
		mScale = target;
		setImageMatrix(mZoomMatrix);
		invalidate();
	}

	/** After a bound changes, brings the current zoom back inside it. */
	private void reclamp() {
		if (mScaleDetector == null) {
			return;
		}
		float clamped = clamp(mScale);
		if (clamped != mScale) {
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			zoomBy(clamped / mScale, cx, cy);
		}
	}

	private float clamp(float scale) {
		float low = Math.min(mMinScale, mMaxScale);
		float high = Math.max(mMinScale, mMaxScale);
		return Math.max(low, Math.min(high, scale));
	}

	private void resetZoom() {
		// Called from ImageView's own constructor too, before this class's fields are set.
		if (mScaleDetector == null) {
			return;
		}
		mScale = 1.0f;
		if (mZooming) {
			mZooming = false;
			mZoomMatrix.reset();
			setImageMatrix(null);
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	/** The matrix that fits the image in the view, centred, as ScaleType.FIT_CENTER does. */
	private Matrix fitMatrix() {
		Matrix m = new Matrix();
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
			m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		return m;
	}
}
