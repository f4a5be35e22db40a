/*
 * Robolectric tests of the vehicle map screen. Each test signs in, opens
 * VehicleMonitoringMapActivity with openMap (optionally naming cars in the car_ids extra) and
 * waits until the map's on-screen markers match an expected set. It then checks the request
 * parameters the server last received for each action. Markers are identified by their title, such
 * as "3,京B34567", and a group of nearby cars shows as one marker titled "Cluster". The static
 * helpers map, titles, marker and corrected are also used by VehicleMonitoringTraceTest.
 */
package cn.talvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvetor.map.GpsCorrect;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringTraceActivity;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class VehicleMonitoringMapTest extends AppTestBase {

	/**
	 * Every marker lookup in both test classes goes through the AMap held by the layout's R.id.map
	 * MapView.
	 */
	static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.map)).getMap();
	}

	/** The sorted titles of the markers on screen. */
	static List<String> titles(Activity a) {
		List<String> out = new ArrayList<String>();
		for (Marker m : map(a).getMapScreenMarkers()) {
			out.add(m.getTitle());
		}
		// Sorting makes the result independent of marker order, so it can be compared with fixed
		// lists such as ALL. ALL is written already sorted: digits sort before 'C', so "Cluster"
		// comes last.
		Collections.sort(out);
		return out;
	}

	/**
	 * Matches only markers currently on screen. If none has the title, it throws an AssertionError
	 * carrying that title, so the failing test names the missing marker.
	 */
	static Marker marker(Activity a, String title) {
		for (Marker m : map(a).getMapScreenMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		throw new AssertionError(title);
	}

	/**
	 * Expected positions go through the same GpsCorrect.transform the marker positions do, which
	 * writes the corrected latitude to out[0] and the longitude to out[1].
	 */
	static LatLng corrected(double lat, double lng) {
		double[] out = new double[2];
		GpsCorrect.transform(lat, lng, out);
		return new LatLng(out[0], out[1]);
	}

	/**
	 * Scans the first icon's bitmap pixel by pixel. Index i maps to x = i % width and y = i /
	 * width, so for a width of 4, i = 9 reads pixel (1, 2). A match must be the exact ARGB value.
	 */
	private static boolean iconHas(Marker m, int colour) {
		Bitmap b = m.getIcons().get(0).getBitmap();
		for (int i = 0; i < b.getWidth() * b.getHeight(); i++) {
			if (b.getPixel(i % b.getWidth(), i / b.getWidth()) == colour) {
				return true;
			}
		}
		return false;
	}

	static VehicleMonitoringMapActivity openMap(String... carIds) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleMonitoringMapActivity.class);
		// With no ids the extra is left out entirely. The first test shows the server then
		// receives car_ids "0".
		if (carIds.length > 0) {
			intent.putExtra("car_ids", carIds);
		}
		return start(VehicleMonitoringMapActivity.class, intent);
	}

	/**
	 * The expected sorted titles when every car fits on screen: four single cars plus one cluster.
	 * After the cluster is tapped, cars 1 and 2 appear, so those two form it.
	 */
	private static final List<String> ALL = Arrays.asList("3,京B34567", "4,京C45678", "5,京D56789", "6,京E67890", "Cluster");

	@Test
	public void carsBecomeMarkersAndNearbyOnesACluster() {
		signIn();
		VehicleMonitoringMapActivity a = openMap();
		// Every car on screen: the camera fits them.
		until(() -> ALL.equals(titles(a)));
		assertEquals("0", server.lastParam("/car/position", "car_ids"));
		assertEquals(corrected(39.9502, 116.3504), marker(a, "3,京B34567").getPosition());
		assertTrue(iconHas(marker(a, "3,京B34567"), Color.RED));
		assertTrue(iconHas(marker(a, "4,京C45678"), Color.BLACK));
		Marker cluster = marker(a, "Cluster");
		// A cluster marker carries the list of the cars it groups as its object.
		assertEquals(2, ((List<?>) cluster.getObject()).size());
		// Tapping the cluster zooms to its two cars, which then stand apart.
		a.onMarkerClick(cluster);
		// Runs the main-looper tasks the click posted, so the markers are read only after they
		// have been regrouped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1,京A12345", "2,京A23456"), titles(a));
		// A camera move regroups through the handler.
		map(a).moveCamera(CameraUpdateFactory.zoomTo(11));
		until(() -> titles(a).contains("Cluster"));
	}

	@Test
	public void searchBoxAndRefreshReload() {
		signIn();
		VehicleMonitoringMapActivity a = openMap("6");
		until(() -> titles(a).equals(Arrays.asList("6,京E67890")));
		// The single id passed to openMap is sent as car_ids unchanged.
		assertEquals("6", server.lastParam("/car/position", "car_ids"));
		EditText box = (EditText) a.findViewById(R.id.searchtext_search);
		// Enter with an empty box loads every car. With text, the request goes to
		// /car/position/search with that text as search_text.
		pressEnter(box);
		until(() -> ALL.equals(titles(a)));
		box.setText("京B");
		pressEnter(box);
		until(() -> titles(a).equals(Arrays.asList("3,京B34567")));
		assertEquals("京B", server.lastParam("/car/position/search", "search_text"));
		// Refresh goes back to showing only car 6, the id the screen was opened with, even after a
		// search.
		a.findViewById(R.id.refresh).performClick();
		until(() -> titles(a).equals(Arrays.asList("6,京E67890")));
	}

	/**
	 * Sends both the down and the up event, so a key listener that acts on either one sees Enter.
	 */
	private static void pressEnter(View v) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void vehicleMarkerOpensInfoWindowWithItsActions() {
		signIn();
		VehicleMonitoringMapActivity a = openMap("1");
		until(() -> titles(a).size() == 1);
		a.onMarkerClick(marker(a, "1,京A12345"));
		View w = a.getWindow().getDecorView();
		// The info window is looked up in the whole decor view. The wait covers both its
		// appearance and its fields being filled after the click's work runs.
		until(() -> w.findViewById(R.id.speed_value) != null && text(w, R.id.speed_value).length() > 0);
		assertEquals("京A12345", text(w, R.id.title));
		assertEquals("45", text(w, R.id.speed_value));
		assertEquals("1800", text(w, R.id.rpm_value));
		assertEquals("86.5", text(w, R.id.mileage_value));
		assertEquals("行驶中", text(w, R.id.status_value));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The report time shown is today's date followed by 00:05:00.
		assertEquals(today + " 00:05:00", text(w, R.id.report_time_value));

		ImageView follow = (ImageView) w.findViewById(R.id.imageview_follow);
		// The first tap unfollows, so car 1 starts out followed. The second tap follows it again,
		// and the icon is ic_followed.
		follow.performClick();
		until(() -> toasted(a.getString(R.string.unfollow_car_success)));
		assertEquals("1", server.lastParam("/car/unfollow", "car_id"));
		follow.performClick();
		until(() -> toasted(a.getString(R.string.follow_car_success)));
		assertEquals("1", server.lastParam("/car/follow", "car_id"));
		assertEquals(R.drawable.ic_followed, shadowOf(follow.getDrawable()).getCreatedFromResId());

		w.findViewById(R.id.send).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.sendMessagePanel).getVisibility());
		// Opening the message panel requests /car/lastmsg for car 1.
		until(() -> "1".equals(server.lastParam("/car/lastmsg", "car_id")));
		((EditText) w.findViewById(R.id.message)).setText("请回电");
		w.findViewById(R.id.send_message).performClick();
		until(() -> toasted(a.getString(R.string.send_success)));
		assertEquals("请回电", server.lastParam("/car/sendmsg", "content"));
		assertEquals("请回电", text(w, R.id.message_log_text));
		assertTrue(text(w, R.id.message_log_time).startsWith(today + " "));
		assertEquals("", text(w, R.id.message));
		// Opening the panel again shows the last message as the server keeps it.
		((TextView) w.findViewById(R.id.message_log_text)).setText("");
		w.findViewById(R.id.send).performClick();
		until(() -> "请回电".equals(text(w, R.id.message_log_text)));

		w.findViewById(R.id.takePicture).performClick();
		until(() -> toasted(a.getString(R.string.take_pics_success)));
		assertEquals("1", server.lastParam("/car/takephoto", "car_id"));

		w.findViewById(R.id.trace).performClick();
		// Robolectric records the started intent instead of launching the trace screen, so its
		// target class and extra can be read here.
		Intent trace = shadowOf(a).getNextStartedActivity();
		assertEquals(VehicleMonitoringTraceActivity.class.getName(), trace.getComponent().getClassName());
		assertEquals("1", trace.getStringExtra("car_id"));

		w.findViewById(R.id.close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The info window is checked as hidden only after idle has run the close.
		assertFalse(marker(a, "1,京A12345").isInfoWindowShown());
	}

	@Test
	public void shareOpensPanelWithPlatforms() {
		signIn();
		VehicleMonitoringMapActivity a = openMap("1");
		until(() -> titles(a).size() == 1);
		a.findViewById(R.id.share).performClick();
		ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("分享", panel.getTitle().toString());
		// The exact array proves these four platforms are listed in this order and that no others
		// appear.
		assertArrayEquals(new CharSequence[] { "短信", "微信", "微信朋友圈", "腾讯微博" }, panel.getItems());
	}
}
