/*
 * Checks rules of the vehicle monitoring screens. The GPS correction shifts a point in China and
 * leaves one outside China exactly as given. A marker cluster covers a square around its first
 * marker and turns into one averaged "Cluster" marker once it holds two. Coordinates that aren't
 * numbers bring a data error toast instead of markers.
 */
package cn.talvetor;

import static cn.talvetor.VehicleMonitoringMapTest.corrected;
import static cn.talvetor.VehicleMonitoringMapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;

import cn.talvetor.map.MarkerCluster;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringTraceActivity;

import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

import org.junit.Test;

public class MonitoringRulesTest extends AppTestBase {

	@Test
	public void gpsCorrectShiftsPointsInChinaOnly() {
		LatLng beijing = corrected(39.9087, 116.3975);
		// The degree differences are scaled by 111320, and the longitude one also by the cosine of
		// the latitude, so both axes share one unit.
		double north = (beijing.latitude - 39.9087) * 111320;
		double east = (beijing.longitude - 116.3975) * 111320 * Math.cos(Math.toRadians(39.9087));
		assertTrue(north > 100 && east > 400 && Math.hypot(north, east) < 700);
		LatLng paris = corrected(48.8566, 2.3522);
		// The delta is 0: outside China the coordinates must come back unchanged.
		assertEquals(48.8566, paris.latitude, 0);
		assertEquals(2.3522, paris.longitude, 0);
	}

	@Test
	public void markerClusterCoversItsGridAndNamesSeveralCluster() {
		signIn();
		VehicleMonitoringMapActivity a = VehicleMonitoringMapTest.openMap("3");
		// Waits until the map screen shows one marker title before its projection is used.
		until(() -> VehicleMonitoringMapTest.titles(a).size() == 1);
		Projection projection = map(a).getProjection();
		MarkerOptions first = new MarkerOptions().position(projection.fromScreenLocation(new Point(160, 160))).title("7,沪A00001");
		MarkerCluster cluster = new MarkerCluster(a, first, projection, 50);
		// With 50 passed, a point 20 pixels right of and above the first is inside the bounds, and
		// a point 30 pixels to the right is not.
		assertTrue(cluster.getBounds().contains(projection.fromScreenLocation(new Point(180, 140))));
		assertFalse(cluster.getBounds().contains(projection.fromScreenLocation(new Point(190, 160))));
		cluster.setPositionAndIcon();
		// With one marker, the cluster keeps the very options object it was made with.
		assertSame(first, cluster.getOptions());
		MarkerOptions second = new MarkerOptions().position(projection.fromScreenLocation(new Point(180, 180))).title("8,沪A00002");
		cluster.addMarker(second);
		cluster.setPositionAndIcon();
		assertEquals("Cluster", cluster.getOptions().getTitle());
		LatLng p = first.getPosition(), q = second.getPosition();
		// With two markers, the position is the mean of both latitudes and of both longitudes.
		assertEquals(new LatLng((p.latitude + q.latitude) / 2, (p.longitude + q.longitude) / 2), cluster.getOptions().getPosition());
	}

	@Test
	public void unparsableCoordinatesGiveDataError() throws Exception {
		// Car 1 and the last point of its track lose their latitude.
		serve(demoData().replace("39.908700", "x"));
		signIn();
		VehicleMonitoringMapActivity a = VehicleMonitoringMapTest.openMap();
		until(() -> toasted(app.getString(R.string.data_error)));
		assertTrue(map(a).getMapScreenMarkers().isEmpty());
		// The reset means the next wait needs a new data error toast, not the one the map screen
		// already showed.
		org.robolectric.shadows.ShadowToast.reset();
		VehicleMonitoringTraceActivity trace = start(VehicleMonitoringTraceActivity.class, new Intent(app, VehicleMonitoringTraceActivity.class).putExtra("car_id", "1"));
		until(() -> toasted(app.getString(R.string.data_error)));
		assertTrue(map(trace).getMapScreenMarkers().isEmpty());
		assertEquals("", text(trace.getWindow().getDecorView(), R.id.vehicleInfoText));
		assertFalse(trace.findViewById(R.id.ib_play).isEnabled());
	}
}
