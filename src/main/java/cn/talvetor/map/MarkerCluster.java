/*
 * Groups map markers for a clustered display: a caller builds a cluster from one marker and the
 * current Projection, tests other markers against getBounds, adds those inside, then calls
 * setPositionAndIcon and reads getOptions. The bounds are computed once from screen pixels, and
 * the MarkerOptions held are the caller's own objects, added by reference.
 */
package cn.talvetor.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Markers that fall in one gridSize-pixel square around the first marker's screen point. The
 * square is fixed at construction, so it does not follow later projection changes.
 */
public class MarkerCluster {
	private Activity mActivity;
	private MarkerOptions mOptions;
	/**
	 * Holds the first marker from construction on, so setPositionAndIcon never sees an empty list.
	 */
	private ArrayList<MarkerOptions> mIncludedMarkers = new ArrayList<MarkerOptions>();
	private LatLngBounds mBounds;

	public MarkerCluster(Activity activity, MarkerOptions firstMarker, Projection projection, int gridSize) {
		mActivity = activity;
		mIncludedMarkers.add(firstMarker);
		Point p = projection.toScreenLocation(firstMarker.getPosition());
		// Integer half-width: gridSize 60 gives a square from (x-30, y-30) to (x+30, y+30) pixels,
		// and an odd 61 also gives 30.
		int half = gridSize / 2;
		LatLng leftTop = projection.fromScreenLocation(new Point(p.x - half, p.y - half));
		LatLng rightBottom = projection.fromScreenLocation(new Point(p.x + half, p.y + half));
		// Building from the two opposite corners yields bounds spanning the whole square.
		mBounds = new LatLngBounds.Builder().include(leftTop).include(rightBottom).build();
	}

	public LatLngBounds getBounds() {
		return mBounds;
	}

	/**
	 * No bounds check here; membership is up to the caller.
	 */
	public void addMarker(MarkerOptions markerOptions) {
		mIncludedMarkers.add(markerOptions);
	}

	/**
	 * Returns the list itself, so changes made through it affect the mean computed later.
	 */
	public ArrayList<MarkerOptions> getIncludedMarkers() {
		return mIncludedMarkers;
	}

	/**
	 * A single member is shown as itself. Several members become one marker titled "Cluster" at
	 * their mean position, with an icon showing how many there are. Must run before getOptions.
	 */
	public void setPositionAndIcon() {
		int count = mIncludedMarkers.size();
		if (count == 1) {
			// The single member's own options object is used unchanged, keeping its icon and
			// title.
			mOptions = mIncludedMarkers.get(0);
			return;
		}
		double lat = 0;
		// A plain average of degrees, e.g. latitudes 30.0 and 30.2 give 30.1.
		double lng = 0;
		for (MarkerOptions mo : mIncludedMarkers) {
			lat += mo.getPosition().latitude;
			lng += mo.getPosition().longitude;
		}
		// Anchored at its centre so the round badge sits on the mean point.
		mOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(lat / count, lng / count))
				.title("Cluster").icon(BitmapDescriptorFactory.fromBitmap(getCountBitmap(count)));
	}

	public MarkerOptions getOptions() {
		return mOptions;
	}

	/**
	 * A round badge with the count in its centre, 40dp across.
	 */
	private Bitmap getCountBitmap(int count) {
		// Adding 0.5 rounds to the nearest pixel: density 2.0 gives 80 px and, below, text of 32
		// px.
		int size = (int) (40 * mActivity.getResources().getDisplayMetrics().density + 0.5f);
		// createBitmap rejects a size of 0 or less, so 40 px is used instead.
		if (size <= 0) {
			size = 40;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(17, 159, 51));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Shift by half the text height so the digits sit centred vertically.
		float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(String.valueOf(count), size / 2f, y, paint);
		return bitmap;
	}
}
