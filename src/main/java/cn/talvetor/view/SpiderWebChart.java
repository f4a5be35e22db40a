/*
 * Spider web chart view driven by three setters, each of which triggers a redraw; onDraw works out
 * all geometry from the current size. It sizes the web so the widest title and a gap fit beside it
 * and a text line fits above, draws rings and spokes, puts the first series' titles at the spoke
 * ends, then fills and outlines each series polygon in a colour picked by series index.
 */
package cn.talvetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.talvetor.entity.TitleValueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Radar chart: a web of latitudeNum rings and longitudeNum spokes, the first series' titles at the
 * spoke ends, and each series as a polygon whose i-th point lies on spoke i at value / max of the
 * spoke length (clamped to 0..1). Nothing is drawn with fewer than three spokes.
 */
public class SpiderWebChart extends View {
	/**
	 * Colours repeat after three: a fourth series reuses the first colour.
	 */
	private static final int[] SERIES_COLORS = { Color.rgb(230, 107, 27), Color.rgb(51, 153, 204),
			Color.rgb(102, 170, 51) };

	/**
	 * Number of rings; 0 or less draws none.
	 */
	private int mLatitudeNum = 5;
	/**
	 * Starts at 0, so nothing is drawn until setLongitudeNum gets 3 or more.
	 */
	private int mLongitudeNum = 0;
	private List<List<TitleValueEntity>> mData = new ArrayList<List<TitleValueEntity>>();
	private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSeriesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public SpiderWebChart(Context context) {
		this(context, null);
	}

	public SpiderWebChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mWebPaint.setColor(Color.LTGRAY);
		mWebPaint.setStyle(Paint.Style.STROKE);
		mSeriesPaint.setStrokeWidth(2 * density);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setLatitudeNum(int latitudeNum) {
		mLatitudeNum = latitudeNum;
		invalidate();
	}

	public void setLongitudeNum(int longitudeNum) {
		mLongitudeNum = longitudeNum;
		invalidate();
	}

	/**
	 * Keeps a copy of the list of series (null means none) and redraws.
	 */
	public void setData(List<List<TitleValueEntity>> data) {
		mData = data == null ? new ArrayList<List<TitleValueEntity>>() : new ArrayList<List<TitleValueEntity>>(data);
		invalidate();
	}

	/**
	 * Returns the internal outer list; the inner lists are still the caller's own.
	 */
	public List<List<TitleValueEntity>> getData() {
		return mData;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = mLongitudeNum;
		if (n < 3) {
			return;
		}
		// With no data the web is still drawn, just without titles or polygons.
		List<TitleValueEntity> titles = mData.isEmpty() ? Collections.<TitleValueEntity>emptyList() : mData.get(0);
		float titleWidth = 0;
		for (TitleValueEntity entity : titles) {
			titleWidth = Math.max(titleWidth, mTextPaint.measureText(entity.getTitle()));
		}
		float textSize = mTextPaint.getTextSize();
		float gap = textSize / 2;
		// Centre of the padded area, so cx minus the left padding is half its width.
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The smaller of the width left after the widest title and gap and the height left after
		// one text line and gap: with cx - paddingLeft 200, title width 60, text 16 and gap 8 the
		// first is 132, with cy - paddingTop 150 the second is 126, so radius is 126.
		float radius = Math.min(cx - getPaddingLeft() - titleWidth - gap, cy - getPaddingTop() - textSize - gap);
		if (radius <= 0) {
			return;
		}

		for (int ring = 1; ring <= mLatitudeNum; ring++) {
			mPath.reset();
			for (int i = 0; i < n; i++) {
				// Ring k has radius k / mLatitudeNum of the full radius: with 5 rings, 0.2, 0.4
				// and so on up to 1.0.
				addVertex(i, n, radius * ring / mLatitudeNum, cx, cy);
			}
			mPath.close();
			canvas.drawPath(mPath, mWebPaint);
		}
		for (int i = 0; i < n; i++) {
			canvas.drawLine(cx, cy, cx + radius * cos(i, n), cy + radius * sin(i, n), mWebPaint);
		}

		// Titles sit just past the spoke ends, aligned away from the centre.
		for (int i = 0; i < n && i < titles.size(); i++) {
			float cos = cos(i, n);
			float sin = sin(i, n);
			// The ±0.1 band treats near-vertical spokes as centred, so the top and bottom titles
			// sit over their spoke.
			mTextPaint.setTextAlign(cos > 0.1f ? Paint.Align.LEFT : (cos < -0.1f ? Paint.Align.RIGHT : Paint.Align.CENTER));
			// Titles below the centre move down a full text height so their top clears the web;
			// near-horizontal ones drop a third to centre on the spoke.
			float y = cy + (radius + gap) * sin + (sin > 0.1f ? textSize : (sin < -0.1f ? 0 : textSize / 3));
			canvas.drawText(titles.get(i).getTitle(), cx + (radius + gap) * cos, y, mTextPaint);
		}

		for (int s = 0; s < mData.size(); s++) {
			List<TitleValueEntity> series = mData.get(s);
			mPath.reset();
			// A series shorter than n closes over its own points only; entries past n are ignored.
			for (int i = 0; i < n && i < series.size(); i++) {
				addVertex(i, n, radius * ratio(series.get(i)), cx, cy);
			}
			mPath.close();
			int color = SERIES_COLORS[s % SERIES_COLORS.length];
			mSeriesPaint.setStyle(Paint.Style.FILL);
			// Filled at alpha 64 of 255 so overlapping series stay visible, then the same path is
			// outlined in the opaque colour.
			mSeriesPaint.setColor(Color.argb(64, Color.red(color), Color.green(color), Color.blue(color)));
			canvas.drawPath(mPath, mSeriesPaint);
			mSeriesPaint.setStyle(Paint.Style.STROKE);
			mSeriesPaint.setColor(color);
			canvas.drawPath(mPath, mSeriesPaint);
		}
	}

	/**
	 * Adds the point at distance r along spoke i to mPath, starting a new outline at spoke 0.
	 */
	private void addVertex(int i, int n, float r, float cx, float cy) {
		if (i == 0) {
			mPath.moveTo(cx + r * cos(i, n), cy + r * sin(i, n));
		} else {
			mPath.lineTo(cx + r * cos(i, n), cy + r * sin(i, n));
		}
	}

	/**
	 * Spoke i of n, starting straight up and going clockwise.
	 */
	private static float cos(int i, int n) {
		// The angle starts at −π/2, pointing up on screen, and since screen y grows downward, a
		// larger i turns clockwise; with n = 4 the spokes point up, right, down and left.
		return (float) Math.cos(-Math.PI / 2 + 2 * Math.PI * i / n);
	}

	private static float sin(int i, int n) {
		return (float) Math.sin(-Math.PI / 2 + 2 * Math.PI * i / n);
	}

	/**
	 * value / max, clamped to 0..1; 0 when max is not a positive number.
	 */
	private static float ratio(TitleValueEntity entity) {
		try {
			float max = entity.getMax() == null ? 0 : Float.parseFloat(entity.getMax());
			// E.g. value 30 with max "60" gives 0.5, value 90 is clamped to 1, and max "0" or
			// "abc" gives 0.
			return max > 0 ? Math.max(0, Math.min(1, entity.getValue() / max)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
