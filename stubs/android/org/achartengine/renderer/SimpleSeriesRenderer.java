// Stand-in for the AChartEngine library, which no registry serves: only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

/** Display settings of one series: here only its colour. */
public class SimpleSeriesRenderer {

	private int mColor = Color.BLUE;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
