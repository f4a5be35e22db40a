/*
 * Tests the vehicle monitoring home that MainActivity shows first. It checks the total and pie
 * chart filled from the status counts, refresh results dropped after a rotation, a non-numeric
 * count leaving the old display in place, status rows and plate search opening the map with the
 * right extras, and the followed-car and home buttons. openHome signs in, starts MainActivity and
 * waits for the total of 6. nextStarted takes the next started activity off the queue and checks
 * its class.
 */
package cn.talvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.junit.Test;

public class VehicleMonitoringHomeTest extends AppTestBase {
	/**
	 * Both fields are set by openHome, which every test calls first.
	 */
	private MainActivity main;
	private View root;

	private void openHome() {
		signIn();
		main = start(MainActivity.class, new Intent(app, MainActivity.class));
		root = main.getWindow().getDecorView();
		until(() -> "6".equals(text(root, R.id.number)));
	}

	private Intent nextStarted(Class<?> type) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void statusCountsFillChartAndTotal() throws Exception {
		openHome();
		LinearLayout chart = (LinearLayout) root.findViewById(R.id.chart);
		assertEquals(1, chart.getChildCount());
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
		// The slices, on, off, outline, never online: the fragment keeps them (no public way).
		Field f = VehicleMonitoringFragment.class.getDeclaredField("mDataset");
		f.setAccessible(true);
		// The fragment in content_frame is the monitoring fragment that holds mDataset.
		CategorySeries s = (CategorySeries) f.get(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertEquals(4, s.getItemCount());
		// The slices are doubles, hence "2.0", and 2 + 2 + 1 + 1 matches the total of 6.
		assertEquals("2.0 2.0 1.0 1.0", s.getValue(0) + " " + s.getValue(1) + " " + s.getValue(2) + " " + s.getValue(3));
	}

	@Test
	public void lateCountsAfterRotationAreDropped() {
		openHome();
		root.findViewById(R.id.refresh).performClick();
		rotateWhilePending(main);
	}

	@Test
	public void nonNumericCountGivesDataErrorAndKeepsChart() throws Exception {
		openHome();
		View chart = ((LinearLayout) root.findViewById(R.id.chart)).getChildAt(0);
		// on_cnt "x" is not a number, so the answer is rejected even though the other counts are
		// valid.
		answer("/car/stat", "{\"ret\":0,\"token\":\"\",\"data\":{\"total_cnt\":\"7\",\"on_cnt\":\"x\",\"off_cnt\":\"2\","
				+ "\"outline_cnt\":\"1\",\"neverOnline_cnt\":\"1\"}}");
		root.findViewById(R.id.refresh).performClick();
		until(() -> toasted(app.getString(R.string.data_error)));
		assertEquals("6", text(root, R.id.number));
		// The same chart view instance is still in place, so the chart was not rebuilt.
		assertSame(chart, ((LinearLayout) root.findViewById(R.id.chart)).getChildAt(0));
	}

	@Test
	public void statusRowsOpenMapWithThatStatusCars() {
		openHome();
		root.findViewById(R.id.moving_vehicles).performClick();
		assertEquals("1001", nextStarted(VehicleMonitoringMapActivity.class).getStringExtra("car_status"));
		root.findViewById(R.id.offline_vehicles).performClick();
		assertEquals("1003", nextStarted(VehicleMonitoringMapActivity.class).getStringExtra("car_status"));
		root.findViewById(R.id.stopping_vehicles).performClick();
		Intent stopping = nextStarted(VehicleMonitoringMapActivity.class);
		assertEquals("1002", stopping.getStringExtra("car_status"));
		VehicleMonitoringMapActivity map = start(VehicleMonitoringMapActivity.class, stopping);
		// The map for status 1002 lists cars 3 and 6, and it fetches them with that status.
		until(() -> VehicleMonitoringMapTest.titles(map).equals(Arrays.asList("3,京B34567", "6,京E67890")));
		assertEquals("1002", server.lastParam("/car/positionByStatus", "car_status"));
	}

	@Test
	public void plateSearchOpensMapWithFoundCarsOrToastsNone() {
		openHome();
		EditText box = (EditText) root.findViewById(R.id.searchtext_search);
		assertEquals(app.getString(R.string.monitor_all_vehicle), text(root, R.id.monitor));
		root.findViewById(R.id.monitor).performClick();
		// With an empty box, the button starts the map with no extras at all.
		assertNull(nextStarted(VehicleMonitoringMapActivity.class).getExtras());
		box.setText("京A");
		assertEquals(app.getString(R.string.monitor_vehicle), text(root, R.id.monitor));
		root.findViewById(R.id.monitor).performClick();
		// A search first asks the server, so the start is awaited. peekNextStartedActivity leaves
		// the intent queued for nextStarted.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("京A", server.lastParam("/car/position/search", "search_text"));
		Intent found = nextStarted(VehicleMonitoringMapActivity.class);
		assertArrayEquals(new String[] { "1", "2" }, found.getStringArrayExtra("car_ids"));
		VehicleMonitoringMapActivity map = start(VehicleMonitoringMapActivity.class, found);
		until(() -> VehicleMonitoringMapTest.titles(map).equals(Arrays.asList("1,京A12345", "2,京A23456")));
		// The map requests positions for the found ids, joined with commas.
		assertEquals("1,2", server.lastParam("/car/position", "car_ids"));
		box.setText("沪Z");
		root.findViewById(R.id.monitor).performClick();
		// A plate with no matches only shows a toast and starts nothing.
		until(() -> toasted(app.getString(R.string.inexistent_car)));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void followedCarOpensListAndHomeTogglesMenu() {
		openHome();
		root.findViewById(R.id.followed_car).performClick();
		nextStarted(FollowedVehiclesActivity.class);
		root.findViewById(R.id.home).performClick();
		// Each press of home toggles the sliding menu.
		assertTrue(main.isMenuShowing());
		root.findViewById(R.id.home).performClick();
		assertFalse(main.isMenuShowing());
	}
}
