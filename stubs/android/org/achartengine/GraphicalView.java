// Stand-in for the AChartEngine library, which no registry serves: only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws a pie chart. The first slice starts at 12 o'clock and slices follow clockwise in series
 * order, each sweeping 360 degrees times its share of the total. Slice i takes the colour of
 * series renderer i (wrapping round if there are fewer renderers than values). Nothing is drawn
 * while the total is zero.
 */
public class GraphicalView extends View {

	private final CategorySeries mDataset;
	private final DefaultRenderer mRenderer;
	private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mSlicePaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mDataset.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += Math.max(0, mDataset.getValue(i));
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		if (total <= 0 || width <= 0 || height <= 0) {
			return;
		}
		float radius = Math.min(width, height) * 0.45f;
		float cx = left + width / 2f;
		float cy = top + height / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mTextPaint.setColor(mRenderer.getLabelsColor());
		mTextPaint.setTextSize(mRenderer.getLabelsTextSize());

		int rendererCount = mRenderer.getSeriesRendererCount();
		float start = -90f;
		for (int i = 0; i < count; i++) {
			double value = Math.max(0, mDataset.getValue(i));
			if (value <= 0) {
				continue;
			}
			float sweep = (float) (360.0 * value / total);
			mSlicePaint.setColor(rendererCount > 0
					? mRenderer.getSeriesRendererAt(i % rendererCount).getColor() : Color.GRAY);
			canvas.drawArc(mOval, start, sweep, true, mSlicePaint);

			String label = label(i);
			if (label.length() > 0) {
				// Labels go inside the slice, at 0.6 of the radius along its middle angle;
				// AChartEngine's pie chart writes them outside the circle, each joined to its
				// slice by a line.
				double middle = Math.toRadians(start + sweep / 2f);
				float tx = (float) (cx + radius * 0.6 * Math.cos(middle));
				float ty = (float) (cy + radius * 0.6 * Math.sin(middle));
				// Centre the text vertically on the point.
				ty -= (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
				canvas.drawText(label, tx, ty, mTextPaint);
			}
			start += sweep;
		}
	}

	/** Text written on slice i: the category when labels are shown, the value when values are. */
	private String label(int index) {
		StringBuilder sb = new StringBuilder();
		if (mRenderer.isShowLabels()) {
			sb.append(mDataset.getCategory(index));
		}
		if (mRenderer.isDisplayValues()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			double value = mDataset.getValue(index);
			if (value == Math.rint(value) && !Double.isInfinite(value)) {
				sb.append((long) value);
			} else {
				sb.append(value);
			}
		}
		return sb.toString();
	}
}
