/*
 * Captures what the activity's window shows by drawing its decor view onto a new offscreen bitmap,
 * which the caller then owns.
 */
package cn.talvetor.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenShot {

	/**
	 * Draws the activity's decor view into a new bitmap of its size. A view not laid out yet has
	 * no size and gives a 1x1 bitmap.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, hence the clamp.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		// ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 window costs about 8.3 million bytes.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
