/*
 * Drives the vehicle photo screens against the served demo data: the photo list, the details
 * flipper with its title and wrap-around swiping, the error images for bad URLs, push
 * notifications that open the list, and the byte accounting of the Volley bitmap cache. The
 * details helper starts the details screen and pumps the main looper until every photo view exists
 * and the loading dialog has closed, so later checks see final drawables. swipe sends a down, move
 * and up sequence through the activity, and shown reads which flipper child is on screen so it can
 * be matched against the title.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.systemsettings.VehiclesPhotoActivity;
import cn.talvetor.systemsettings.VehiclesPhotoDetailsActivity;
import cn.talvetor.volley.BitmapLruCache;
import cn.talvetor.webservice.GbosWebService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhotoTest extends AppTestBase {

	/** Opens the details of car carId and waits until every photo is final (Volley batches image answers 100 ms). */
	private VehiclesPhotoDetailsActivity details(String carId, int photos) {
		// The details screen is chosen only by the car_id extra; a car with no photos gives zero
		// flipper children, which the last title test relies on.
		Intent intent = new Intent(app, VehiclesPhotoDetailsActivity.class);
		intent.putExtra("car_id", carId);
		VehiclesPhotoDetailsActivity d = start(VehiclesPhotoDetailsActivity.class, intent);
		ViewFlipper flipper = (ViewFlipper) d.findViewById(R.id.viewflipper_photo);
		until(() -> {
			// idleFor moves the paused main looper's clock forward as well as running ready tasks,
			// so posts delayed by up to 100 ms come due each round; idle() alone would leave them
			// queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The child count alone could be reached while the progress dialog is still up, so
			// both are awaited; getLatestDialog must be non-null here, so the screen has to have
			// shown a dialog.
			return flipper.getChildCount() == photos && !ShadowDialog.getLatestDialog().isShowing();
		});
		return d;
	}

	private static String title(VehiclesPhotoDetailsActivity d) {
		return text(d.getWindow().getDecorView(), R.id.title);
	}

	/** A finger drawn from fromX to toX across the photo. */
	private static void swipe(VehiclesPhotoDetailsActivity d, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t and a fixed y of 200, so only horizontal travel
		// counts: 300 to 100 is a 200-pixel move to the left.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static int shown(VehiclesPhotoDetailsActivity d) {
		return ((ViewFlipper) d.findViewById(R.id.viewflipper_photo)).getDisplayedChild();
	}

	@Test
	public void photoListOpensDetailsWithTitleAndFlingWrap() {
		signIn();
		VehiclesPhotoActivity list = start(VehiclesPhotoActivity.class, new Intent(app, VehiclesPhotoActivity.class));
		ListView rows = (ListView) list.findViewById(R.id.listViewVehicle);
		// Two rows means two cars in the demo data have photos; the first has 2 and the second 1.
		until(() -> rows.getChildCount() == 2);
		assertEquals("京A12345", text(rows.getChildAt(0), R.id.textview_vehicle_number));
		assertEquals("2", text(rows.getChildAt(0), R.id.textview_photo_number));
		assertEquals("1", text(rows.getChildAt(1), R.id.textview_photo_number));
		// Clicking the first row queues a start of the details screen, which the shadow records
		// instead of launching.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("car_id"));
		VehiclesPhotoDetailsActivity d = details(next.getStringExtra("car_id"), 2);
		assertEquals("1 / 2", title(d));
		ImageView photo = (ImageView) ((ViewFlipper) d.findViewById(R.id.viewflipper_photo)).getChildAt(0);
		// The first photo holds the decoded 8-pixel-wide bitmap from the server, not a placeholder
		// resource.
		assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// With 2 photos, a left swipe moves 0 to 1 ("2 / 2"), a second left swipe wraps 1 back to
		// 0 ("1 / 2"), and a right swipe from 0 wraps to the last photo, 1.
		swipe(d, 300, 100);
		assertEquals("2 / 2", title(d));
		assertEquals(1, shown(d));
		swipe(d, 300, 100);
		assertEquals("1 / 2", title(d));
		assertEquals(0, shown(d));
		swipe(d, 100, 300);
		assertEquals("2 / 2", title(d));
		assertEquals(1, shown(d));
	}

	@Test
	public void invalidUrlShowsNoImageAndFailedLoadErrorImage() throws Exception {
		// Car 3's single photo becomes two entries: a value with no scheme, shown as no_image, and
		// a URL the server cannot find, shown as error_image.
		serve(demoData().replace("\"3\": [\"http://photo.example.com/photos/3/1.png\"]", "\"3\": [\"photo 1.png\", \"http://photo.example.com/missing/2.png\"]"));
		signIn();
		ViewFlipper flipper = (ViewFlipper) details("3", 2).findViewById(R.id.viewflipper_photo);
		assertEquals(R.drawable.no_image, shadowOf(((ImageView) flipper.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.error_image, shadowOf(((ImageView) flipper.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void titleWrapsBackwardAndShortOrEmptyChangesNothing() {
		signIn();
		// A one-slot array lets the anonymous listener count successes, since a captured local
		// must be effectively final.
		int[] taken = new int[1];
		for (int i = 0; i < 2; i++) {
			// Two photos taken for car 3, which starts with one, leave it with 3, which the
			// details wait below expects.
			GbosWebService.takeCarPhoto("3", new GbosWebService.CarTakePhotoListener() {
				public void onSuccess() { taken[0]++; }
				public void onError(String code, String msg) { throw new AssertionError(code); }
			});
		}
		until(() -> taken[0] == 2);
		VehiclesPhotoDetailsActivity d = details("3", 3);
		// A 100-pixel move leaves the title at "1 / 3", so moves that short do not change the
		// photo.
		swipe(d, 300, 200);
		assertEquals("1 / 3", title(d));
		swipe(d, 100, 300);
		// A right swipe from the first of 3 wraps to index 2, shown as "3 / 3".
		assertEquals("3 / 3", title(d));
		assertEquals(2, shown(d));
		// Car 2 has no photos, so the title keeps the screen's plain text instead of an index.
		assertEquals("车辆照片", title(details("2", 0)));
	}

	@Test
	public void pushOpensPhotoListOnceUnlessOneIsOpen() {
		signIn();
		// ScreenManager lives as long as the process: no photo list from an earlier test is open.
		ScreenManager.getScreenManager().setVehiclesPhotoActivity(null);
		// The category and package match the app, so the receiver registered for this action gets
		// the broadcast.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("cn.talvetor").setPackage("cn.talvetor");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VehiclesPhotoActivity.class.getName(), started.getComponent().getClassName());
		// Exactly one activity was started for the push.
		assertNull(shadowOf(app).getNextStartedActivity());
		// With a photo list now open, the same push starts nothing more.
		start(VehiclesPhotoActivity.class, started);
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		ScreenManager.getScreenManager().setVehiclesPhotoActivity(null);
		// A received (not opened) notification, delivered straight to the receiver, starts nothing
		// even when no list is open.
		new JPushReceiver().onReceive(app, new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bitmapCacheCountsBytesAndEvictsLeastRecent() {
		// Both bitmaps are 256 bytes: 8×8 at 4 bytes per pixel and 16×8 at 2 bytes per pixel.
		Bitmap a = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), b = Bitmap.createBitmap(16, 8, Bitmap.Config.RGB_565);
		BitmapLruCache cache = new BitmapLruCache(600);
		cache.putBitmap("a", a);
		cache.putBitmap("b", b);
		assertEquals(512, cache.size());
		// Reading "a" makes "b" the least recently used. Adding "c" (256 bytes) would bring the
		// total to 768, over 600, so "b" is evicted and 512 remains.
		cache.getBitmap("a");
		cache.putBitmap("c", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertNull(cache.getBitmap("b"));
		assertSame(a, cache.getBitmap("a"));
		assertEquals(512, cache.size());
	}
}
