/*
 * Robolectric tests of the track playback screen for car 1. openTrace signs in, starts
 * VehicleMonitoringTraceActivity with car_id "1" and waits for the info line; the tests then read
 * the polyline, markers, progress bar and labels. Playback runs on the paused main looper's clock:
 * idle runs only what is due now, and advance moves the clock forward, so the timing of each tick
 * can be asserted exactly. TRACK and POINTS describe, in order, the five reported points of the
 * served track. Picking a date and times on the calendar panel sends a new history query and
 * resets the player.
 */
package cn.talvetor;

import static cn.talvetor.VehicleMonitoringMapTest.corrected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import cn.talvetor.vehiclemonitoring.VehicleMonitoringTraceActivity;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VehicleMonitoringTraceTest extends AppTestBase {
	/**
	 * The local date as yyyy-MM-dd. It is computed once at class load and is the prefix of every
	 * time the tests expect to be sent or shown.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * The expected polyline vertices, in playback order. They are compared with near, never with
	 * equals.
	 */
	private static final List<LatLng> TRACK = Arrays.asList(new LatLng(39.903, 116.39), new LatLng(39.9045, 116.392),
			new LatLng(39.906, 116.394), new LatLng(39.9075, 116.396), new LatLng(39.9087, 116.3975));

	private VehicleMonitoringTraceActivity trace;
	private View root;

	private void openTrace() {
		signIn();
		trace = start(VehicleMonitoringTraceActivity.class, new Intent(app, VehicleMonitoringTraceActivity.class).putExtra("car_id", "1"));
		root = trace.getWindow().getDecorView();
		// Tests start inspecting the screen only once the info line has text, which means the
		// track has been loaded.
		until(() -> text(root, R.id.vehicleInfoText).length() > 0);
	}

	/**
	 * Row i holds the speed in km/h, the rpm and the report time of point i. For example, info(2)
	 * gives "速度：78km/h   转速：2600转/分   上报时间：" followed by today's date and 00:03:00.
	 */
	private static final String[][] POINTS = { { "30", "1500", "00:01:00" }, { "42", "1750", "00:02:00" },
			{ "78", "2600", "00:03:00" }, { "50", "1900", "00:04:00" }, { "45", "1800", "00:05:00" } };

	private static String info(int i) {
		return "速度：" + POINTS[i][0] + "km/h   转速：" + POINTS[i][1] + "转/分   上报时间：" + TODAY + " " + POINTS[i][2];
	}

	/** AMap keeps positions as floats: near is within 1e-5 degrees. */
	private static boolean near(LatLng a, LatLng b) {
		// 1e-5 degrees of latitude is about 1.1 m.
		return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
	}

	/**
	 * Only on-screen markers count, so the camera must show the point for this to find it.
	 */
	private boolean markerAt(LatLng p) {
		for (Marker m : VehicleMonitoringMapTest.map(trace).getMapScreenMarkers()) {
			if (near(m.getPosition(), p)) {
				return true;
			}
		}
		return false;
	}

	/** Asserts the player stands at point i: progress, time label, info line and the blue dot. */
	private void assertAtPoint(int i) {
		assertEquals(i, ((ProgressBar) root.findViewById(R.id.progressBar)).getProgress());
		// The label shows the index as seconds: point 3 reads "0:00:03". The string is built by
		// concatenation, so it only holds for i ≤ 9.
		assertEquals("0:00:0" + i, text(root, R.id.start_time));
		assertEquals(info(i), text(root, R.id.vehicleInfoText));
		assertTrue(markerAt(TRACK.get(i)));
	}

	private static void advance(long millis) {
		// Moves the paused main-looper clock forward and runs every task that falls due within
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void todaysTrackIsDrawnAndPlayedAPointPerTick() throws Exception {
		openTrace();
		assertEquals("1", server.lastParam("/car/position", "car_ids"));
		assertEquals(TODAY + " 00:00:00", server.lastParam("/car/historytack", "start_time"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ":00", server.lastParam("/car/historytack", "end_time"));
		// Reads the activity's private polyline field by reflection. Renaming that field breaks
		// this test.
		Field f = VehicleMonitoringTraceActivity.class.getDeclaredField("polyline");
		f.setAccessible(true);
		List<LatLng> line = ((Polyline) f.get(trace)).getPoints();
		assertEquals(TRACK.size(), line.size());
		for (int i = 0; i < line.size(); i++) {
			assertTrue(near(TRACK.get(i), line.get(i)));
		}
		// The alarm dot (GpsCorrect) lies off the fitted track: zoom out to see it.
		VehicleMonitoringMapTest.map(trace).moveCamera(CameraUpdateFactory.zoomTo(14));
		assertTrue(markerAt(corrected(39.906, 116.394)));
		// The end label is the last index, 4 for five points, shown in the same seconds form.
		assertEquals("0:00:04", text(root, R.id.end_time));
		assertAtPoint(0);
		View play = root.findViewById(R.id.ib_play);
		assertTrue(play.isEnabled());

		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertAtPoint(1);
		// At normal speed the player takes one point per 1000 ms: point 1 at once, point 2 one
		// second later.
		advance(1000);
		assertAtPoint(2);
		// Forward: the next point at once, then one per 0.5 s; past the last, back to the first.
		root.findViewById(R.id.ib_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertAtPoint(3);
		advance(500);
		assertAtPoint(4);
		advance(500);
		assertAtPoint(0);
		// Wrapping past the last point returns the button to the play icon.
		assertEquals(R.drawable.ic_play, shadowOf(((ImageButton) play).getDrawable()).getCreatedFromResId());
		// Backward: one per 2 s; pause holds the point.
		play.performClick();
		root.findViewById(R.id.ib_backward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertAtPoint(1);
		advance(1000);
		assertAtPoint(1);
		advance(1000);
		assertAtPoint(2);
		// A tap while playing pauses, so 5000 ms later the player is still at point 2.
		play.performClick();
		advance(5000);
		assertAtPoint(2);
	}

	/**
	 * Opens the picker behind the button. A date dialog takes (year, 0-based month, day); a time
	 * dialog takes (hour, minute) and ignores c, so pick(..., 0, 2, 0) sets 00:02. Idling after
	 * the positive button lets its listener run before the next step.
	 */
	private void pick(int button, int a, int b, int c) {
		root.findViewById(button).performClick();
		// The cast holds for both kinds of picker, since DatePickerDialog and TimePickerDialog
		// both extend AlertDialog.
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog) {
			((DatePickerDialog) d).updateDate(a, b, c);
		} else {
			((TimePickerDialog) d).updateTime(a, b);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedRangeIsQueriedAndResetsPlayer() {
		openTrace();
		// Playback is started first, so the reset checked after OK is shown to undo it.
		root.findViewById(R.id.ib_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		root.findViewById(R.id.calendar).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.calendar_panel).getVisibility());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Calendar.MONTH is 0-based, the same convention DatePickerDialog.updateDate uses, so the
		// value passes straight through.
		pick(R.id.button_date, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		pick(R.id.button_time_start, 0, 2, 0);
		pick(R.id.button_time_end, 0, 3, 0);
		root.findViewById(R.id.button_ok).performClick();
		assertEquals(View.GONE, root.findViewById(R.id.calendar_panel).getVisibility());
		assertEquals(0, ((ProgressBar) root.findViewById(R.id.progressBar)).getProgress());
		assertEquals("0:00:00", text(root, R.id.start_time));
		// Play is disabled as soon as OK is tapped, before the new track arrives.
		assertFalse(root.findViewById(R.id.ib_play).isEnabled());
		// The query parameters are read only after the most recently shown dialog has closed.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(yesterday + " 00:03:00", server.lastParam("/car/historytack", "end_time"));
		// The picked hours and minutes are sent with ":00" seconds, for example yesterday's date
		// followed by 00:02:00 and 00:03:00.
		assertEquals(yesterday + " 00:02:00", server.lastParam("/car/historytack", "start_time"));
		// A single point: shown, but nothing to play.
		Calendar now = Calendar.getInstance();
		// Start and end are both 00:04, so the query covers only the 00:04:00 report. That report
		// is POINTS[3], so info(3) is shown and play stays disabled.
		pick(R.id.button_date, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		pick(R.id.button_time_start, 0, 4, 0);
		pick(R.id.button_time_end, 0, 4, 0);
		root.findViewById(R.id.button_ok).performClick();
		until(() -> info(3).equals(text(root, R.id.vehicleInfoText)));
		assertEquals(TODAY + " 00:04:00", server.lastParam("/car/historytack", "end_time"));
		assertFalse(root.findViewById(R.id.ib_play).isEnabled());
	}

	@Test
	public void rangeAfterAFailedPositionAsksForThePositionFirst() throws Exception {
		signIn();
		// The position request is answered with ret -1, so the screen opens without the car's
		// position and shows data_update_fail.
		answer("/car/position", "{\"ret\":-1,\"code\":\"500\",\"msg\":\"\"}");
		trace = start(VehicleMonitoringTraceActivity.class, new Intent(app, VehicleMonitoringTraceActivity.class).putExtra("car_id", "1"));
		root = trace.getWindow().getDecorView();
		until(() -> toasted(app.getString(R.string.data_update_fail)));
		// From here on, requests get the demo data again.
		serve(demoData());
		signIn();
		root.findViewById(R.id.calendar).performClick();
		// Tapping OK without picking anything queries the default range, whose first point gives
		// info(0).
		root.findViewById(R.id.button_ok).performClick();
		until(() -> info(0).equals(text(root, R.id.vehicleInfoText)));
		// The range query is preceded by a new position request for car 1.
		assertEquals("1", server.lastParam("/car/position", "car_ids"));
	}

	@Test
	public void lateTrackAfterRotationIsDropped() {
		openTrace();
		root.findViewById(R.id.calendar).performClick();
		root.findViewById(R.id.button_ok).performClick();
		// The track query started by OK is still pending when the activity is rotated.
		// rotateWhilePending, inherited from AppTestBase, performs the checks.
		rotateWhilePending(trace);
	}
}
