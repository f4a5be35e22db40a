// Stand-in for the AChartEngine library, which no registry serves: only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart-wide settings plus one SimpleSeriesRenderer per slice. The pie view reads the labels
 * colour and size, whether labels and values are written, and the series renderers. Legend,
 * title size, zoom, pan and click have no effect in this stand-in.
 */
public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mShowLabels = true;
	private boolean mDisplayValues = false;
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setShowLabels(boolean showLabels) {
		mShowLabels = showLabels;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	/**
	 * AChartEngine uses these for the legend, zoom, pan, click and title size; here they store
	 * nothing, and the view draws no legend or title.
	 */
	public void setShowLegend(boolean showLegend) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setChartTitleTextSize(float textSize) {
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setDisplayValues(boolean display) {
		mDisplayValues = display;
	}

	public boolean isDisplayValues() {
		return mDisplayValues;
	}
}
