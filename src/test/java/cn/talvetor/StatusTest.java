/*
 * Checks the vehicle status screen. It covers the report time and address from the served data,
 * the speed and rpm pointer images turned by an angle, the 5000 rpm cap, a data error toast for a
 * non-numeric speed, pointers that are not turned keeping their bitmap, and a share panel carrying
 * a screenshot of the window. status opens a car and waits until its address is filled in. angle
 * recovers the rotation from the matrix the pointer bitmap was created with.
 */
package cn.talvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.talvetor.systemsettings.VehicleStatusActivity;

import com.umeng.socialize.controller.UMServiceFactory;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatusTest extends AppTestBase {

	private VehicleStatusActivity status(String carId) {
		Intent intent = new Intent(app, VehicleStatusActivity.class);
		intent.putExtra("car_id", carId);
		VehicleStatusActivity status = start(VehicleStatusActivity.class, intent);
		until(() -> text(status.getWindow().getDecorView(), R.id.location_value).length() > 0);
		return status;
	}

	/** The degrees the pointer image was turned by. */
	private static long angle(VehicleStatusActivity status, int pointer) {
		Bitmap b = ((BitmapDrawable) ((ImageView) status.findViewById(pointer)).getDrawable()).getBitmap();
		float[] m = new float[9];
		shadowOf(b).getCreatedFromMatrix().getValues(m);
		// A rotation matrix holds cos θ in MSCALE_X and sin θ in MSKEW_Y, so atan2 returns θ:
		// 0.966 and 0.259 give 15 degrees.
		return Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
	}

	@Test
	public void statusShowsTimeAddressAndTurnsPointers() {
		signIn();
		VehicleStatusActivity status = status("1");
		// The report time is today at 00:05:00.
		assertEquals(LocalDate.now() + " 00:05:00", text(status.getWindow().getDecorView(), R.id.report_time_value));
		assertEquals("北京市东城区天安门广场", text(status.getWindow().getDecorView(), R.id.location_value));
		assertEquals(15, angle(status, R.id.imageview_speed_pointer));
		assertEquals(-4, angle(status, R.id.imageview_rpm_pointer));
	}

	@Test
	public void rpmStopsAt5000AndNonNumberGivesDataError() throws Exception {
		// Car 1's rpm becomes 9000 and car 3's speed becomes "-", a value that is not a number.
		serve(demoData().replace("\"rev\": \"1800\"", "\"rev\": \"9000\"").replace("\"gps_speed\": \"0\", \"rev\": \"0\", \"tick\": \"00:04:00\"", "\"gps_speed\": \"-\", \"rev\": \"0\", \"tick\": \"00:04:00\""));
		signIn();
		// 9000 rpm turns the pointer no further than 60 degrees.
		assertEquals(60, angle(status("1"), R.id.imageview_rpm_pointer));
		status("3");
		until(() -> toasted("数据错误"));
	}

	@Test
	public void unturnedPointersKeepTheirImage() throws Exception {
		// With these values the pointers are not turned, so their original bitmaps must still be
		// usable.
		serve(demoData().replace("\"gps_speed\": \"45\", \"rev\": \"1800\"", "\"gps_speed\": \"30\", \"rev\": \"2000\""));
		signIn();
		VehicleStatusActivity status = status("1");
		for (int pointer : new int[] { R.id.imageview_speed_pointer, R.id.imageview_rpm_pointer }) {
			assertFalse(((BitmapDrawable) ((ImageView) status.findViewById(pointer)).getDrawable()).getBitmap().isRecycled());
		}
	}

	@Test
	public void shareOpensPanelWithPlatformsAndScreenshot() throws Exception {
		signIn();
		VehicleStatusActivity status = status("1");
		status.findViewById(R.id.share).performClick();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(panel.isShowing());
		assertEquals("分享", shadowOf(panel).getTitle());
		assertArrayEquals(new CharSequence[] {"短信", "微信", "微信朋友圈", "腾讯微博"}, shadowOf(panel).getItems());
		// The screenshot is read through reflection from the share service's mShareMedia.mBitmap.
		Bitmap shot = (Bitmap) field(field(UMServiceFactory.getUMSocialService("com.umeng.share"), "mShareMedia"), "mBitmap");
		View screen = status.getWindow().getDecorView();
		assertEquals(screen.getWidth(), shot.getWidth());
		assertEquals(screen.getHeight(), shot.getHeight());
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass would not be found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
