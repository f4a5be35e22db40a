/*
 * Line chart view fed through setData, which copies and sorts the entries; onDraw then draws
 * everything. onDraw derives a plot box from padding and text size, picks an integer step so
 * Y_LINES steps cover the largest value, draws grid and labels, and plots each entry as a dot
 * joined by one path. Days outside 1 to 31 map beyond the box edges, since dayToX does not clamp.
 */
package cn.talvetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.talvetor.entity.DayValueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a count per day of month as a polyline over days 1 to 31, with a y axis scaled to the
 * largest value and split into Y_LINES steps.
 */
public class LineChart extends View {
	private static final int DAYS = 31;
	private static final int Y_LINES = 4;

	/**
	 * Held in day order, so the polyline runs left to right.
	 */
	private List<DayValueEntity> mData = new ArrayList<DayValueEntity>();
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	/**
	 * Read once; every margin and stroke width below is a dp count multiplied by it.
	 */
	private final float mDensity;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mAxisPaint.setColor(Color.GRAY);
		mAxisPaint.setStrokeWidth(mDensity);
		mGridPaint.setColor(Color.LTGRAY);
		mLinePaint.setColor(Color.rgb(230, 107, 27));
		mLinePaint.setStrokeWidth(2 * mDensity);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Keeps a copy of the entries sorted by day (null means none) and redraws.
	 */
	public void setData(List<DayValueEntity> data) {
		mData = data == null ? new ArrayList<DayValueEntity>() : new ArrayList<DayValueEntity>(data);
		Collections.sort(mData, new Comparator<DayValueEntity>() {
			@Override
			public int compare(DayValueEntity lhs, DayValueEntity rhs) {
				// Day numbers are small, so subtraction cannot overflow; entries with equal days
				// keep their input order because Collections.sort is stable.
				return lhs.getDay() - rhs.getDay();
			}
		});
		invalidate();
	}

	/**
	 * Returns the sorted internal copy, not the list passed to setData.
	 */
	public List<DayValueEntity> getData() {
		return mData;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = mTextPaint.getTextSize();
		// Leaves 32 dp on the left for the y labels, one text height above and two below for the
		// day labels.
		float left = getPaddingLeft() + 32 * mDensity;
		float top = getPaddingTop() + textSize;
		float right = getWidth() - getPaddingRight() - 8 * mDensity;
		float bottom = getHeight() - getPaddingBottom() - 2 * textSize;
		// A view too small for a plot box draws nothing.
		if (right <= left || bottom <= top) {
			return;
		}

		// The top line is the smallest multiple of Y_LINES at or above the largest value.
		int max = 0;
		for (DayValueEntity entity : mData) {
			max = Math.max(max, entity.getValue());
		}
		// Rounds up: a largest value of 10 gives step 3 and yMax 12, labelled 0, 3, 6, 9, 12; no
		// data, or only values of 0 or less, gives step 1 and yMax 4.
		int step = Math.max(1, (max + Y_LINES - 1) / Y_LINES);
		float yMax = step * Y_LINES;

		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= Y_LINES; i++) {
			float y = bottom - (bottom - top) * i / Y_LINES;
			canvas.drawLine(left, y, right, y, i == 0 ? mAxisPaint : mGridPaint);
			// Adding a third of the text size lowers the label so it roughly centres on its line.
			canvas.drawText(String.valueOf(step * i), left - 4 * mDensity, y + textSize / 3, mTextPaint);
		}
		canvas.drawLine(left, top, left, bottom, mAxisPaint);

		mTextPaint.setTextAlign(Paint.Align.CENTER);
		for (int day = 1; day <= DAYS; day++) {
			// Day labels only at 1, 5, 10, 15, 20, 25 and 30, to avoid crowding.
			if (day == 1 || day % 5 == 0) {
				canvas.drawText(String.valueOf(day), dayToX(day, left, right), bottom + 1.5f * textSize, mTextPaint);
			}
		}

		mPath.reset();
		// Dots use FILL, then the path is drawn with STROKE, so one paint serves both.
		mLinePaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < mData.size(); i++) {
			float x = dayToX(mData.get(i).getDay(), left, right);
			// Negative values plot below the x axis, since nothing clamps them.
			float y = bottom - (bottom - top) * mData.get(i).getValue() / yMax;
			if (i == 0) {
				mPath.moveTo(x, y);
			} else {
				mPath.lineTo(x, y);
			}
			canvas.drawCircle(x, y, 2.5f * mDensity, mLinePaint);
		}
		mLinePaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mPath, mLinePaint);
	}

	private float dayToX(int day, float left, float right) {
		// Day 1 lands on left and day 31 on right, each day 1/30 of the width apart, so day 16
		// sits in the middle.
		return left + (right - left) * (day - 1) / (DAYS - 1);
	}
}
