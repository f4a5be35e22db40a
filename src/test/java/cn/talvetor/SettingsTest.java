/*
 * Exercises the settings section of MainActivity and the followed-vehicles screen. It checks the
 * user name, version and counts shown after sign-in, a refresh that picks up changes made on the
 * server, the links to other screens, and each row action on a followed car: map, status, follow
 * toggle, message panel and take photo. next checks the class of the next started activity and
 * returns its intent, and res reads which drawable resource an ImageView shows. followed is the
 * shared setup that signs in, opens the followed list and waits for its single row.
 */
package cn.talvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.talvetor.storage.UserNameStorage;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.systemsettings.VehicleStatusActivity;
import cn.talvetor.systemsettings.VehiclesPhotoActivity;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;
import cn.talvetor.webservice.GbosWebService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

	private static Intent next(Activity a, Class<?> type) {
		// Takes the intent off the shadow's queue, so repeated calls check starts in the order
		// they happened.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static int res(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsShowUserVersionCountsAndOpenLists() {
		signIn();
		UserNameStorage.saveUserName("demo");
		MainActivity main = startMain(new Intent(app, MainActivity.class));
		((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, MenuSection.SYSTEM_SETTINGS, MenuSection.SYSTEM_SETTINGS);
		View root = main.getWindow().getDecorView();
		// The view is looked up before its text is read because the settings content appears only
		// after the menu click is handled.
		until(() -> main.findViewById(R.id.vehicle_photo_number) != null && "3".equals(text(root, R.id.vehicle_photo_number)));
		assertEquals("demo", text(root, R.id.username));
		assertEquals("1.0", text(root, R.id.version_name));
		assertEquals("1", text(root, R.id.vehicleCount_value));
		assertEquals("2", text(root, R.id.vehicle_number));
		// A photo taken by car 6 shows after refresh.
		GbosWebService.takeCarPhoto("6", new GbosWebService.CarTakePhotoListener() {
			public void onSuccess() {}
			public void onError(String code, String msg) { throw new AssertionError(code); }
		});
		// The listener does nothing on success, so the wait is on the server's request record
		// instead.
		until(() -> "6".equals(server.lastParam("/car/takephoto", "car_id")));
		main.findViewById(R.id.refresh).performClick();
		// After refresh, the photo total goes from 3 to 4 and the number of cars counted goes from
		// 2 to 3.
		until(() -> "4".equals(text(root, R.id.vehicle_photo_number)));
		assertEquals("3", text(root, R.id.vehicle_number));
		main.findViewById(R.id.followed_vehicles).performClick();
		next(main, FollowedVehiclesActivity.class);
		main.findViewById(R.id.vehicles_photo).performClick();
		next(main, VehiclesPhotoActivity.class);
		// A refresh still under way when the device turns is dropped with the old screen.
		main.findViewById(R.id.refresh).performClick();
		rotateWhilePending(main);
	}

	private FollowedVehiclesActivity followed(ListView[] list) {
		signIn();
		FollowedVehiclesActivity f = start(FollowedVehiclesActivity.class, new Intent(app, FollowedVehiclesActivity.class));
		list[0] = (ListView) f.findViewById(R.id.listViewVehicle);
		// The demo data has exactly one followed car.
		until(() -> list[0].getChildCount() == 1);
		assertEquals("京A12345", text(list[0].getChildAt(0), R.id.textview_vehicle_number));
		return f;
	}

	@Test
	public void followedRowOpensMapAndStatusAndTogglesFollow() {
		ListView[] list = new ListView[1];
		FollowedVehiclesActivity f = followed(list);
		View row = list[0].getChildAt(0);
		row.findViewById(R.id.imageview_map).performClick();
		// The map button passes the car as a one-element car_ids array rather than a single id.
		assertArrayEquals(new String[] {"1"}, next(f, VehicleMonitoringMapActivity.class).getStringArrayExtra("car_ids"));
		list[0].performItemClick(row, 0, 0);
		assertEquals("1", next(f, VehicleStatusActivity.class).getStringExtra("car_id"));
		View follow = row.findViewById(R.id.imageview_follow);
		// Toggling sends unfollow and then follow, with the icon changing only after each answer
		// arrives. The third press leaves the car unfollowed, so the refresh below empties the
		// list.
		assertEquals(R.drawable.ic_followed, res(follow));
		follow.performClick();
		until(() -> res(follow) == R.drawable.ic_follow);
		assertEquals("1", server.lastParam("/car/unfollow", "car_id"));
		follow.performClick();
		until(() -> res(follow) == R.drawable.ic_followed);
		assertEquals("1", server.lastParam("/car/follow", "car_id"));
		follow.performClick();
		until(() -> res(follow) == R.drawable.ic_follow);
		f.findViewById(R.id.refresh).performClick();
		until(() -> list[0].getAdapter().getCount() == 0);
		// With no rows left, the empty view is shown in place of the list.
		assertEquals(View.VISIBLE, f.findViewById(R.id.empty_view).getVisibility());
		f.findViewById(R.id.back).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void followedRowSendsMessageShowsLastOneAndTakesPhoto() {
		ListView[] list = new ListView[1];
		FollowedVehiclesActivity f = followed(list);
		View row = list[0].getChildAt(0), root = f.getWindow().getDecorView();
		row.findViewById(R.id.imageview_sendmessage).performClick();
		assertEquals(View.VISIBLE, f.findViewById(R.id.send_message_layout_full).getVisibility());
		assertEquals("京A12345", text(root, R.id.layout_title));
		// Opening the panel shows a dialog; typing waits until it has closed.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) f.findViewById(R.id.message)).setText("请回电");
		f.findViewById(R.id.send_message).performClick();
		until(() -> "请回电".equals(text(root, R.id.message_log_text)));
		assertEquals("1", server.lastParam("/car/sendmsg", "car_id"));
		assertEquals("请回电", server.lastParam("/car/sendmsg", "content"));
		// The message box is cleared once the message has been sent.
		assertEquals("", text(root, R.id.message));
		f.findViewById(R.id.layout_close).performClick();
		assertEquals(View.GONE, f.findViewById(R.id.send_message_layout_full).getVisibility());
		// Opened again, the panel shows the last message as the server has it.
		row.findViewById(R.id.imageview_sendmessage).performClick();
		until(() -> "请回电".equals(text(root, R.id.message_log_text)));
		row.findViewById(R.id.imageview_takepicture).performClick();
		// Taking a picture reports only through a toast, so the test waits on that toast's text.
		until(() -> toasted("拍照成功"));
		assertEquals("1", server.lastParam("/car/takephoto", "car_id"));
	}
}
