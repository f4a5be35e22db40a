/*
 * Sets up the main screen: the section list in the sliding menu behind, and a content frame in
 * front holding exactly one section fragment. A row tap uses its position as a MenuSection number,
 * swaps in a new fragment through showSection and slides the menu shut. The activity also holds
 * ScreenManager's main slot until it is destroyed.
 */
package cn.talvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.talvetor.app.ScreenManager;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Hosts one section fragment in content_frame, with the sliding menu listing the sections behind
 * it. Vehicle monitoring is shown first.
 */
public class MainActivity extends SlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().setMainActivity(this);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.menu_frame);

		// After a restore the fragment manager has already put the last section back.
		if (savedInstanceState == null) {
			showSection(MenuSection.VEHICLE_MONITORING);
		}

		// Rows are in MenuSection order, so a row's position is its section number.
		ListView menuList = (ListView) findViewById(R.id.menu_list);
		menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.menu_sections)));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The new section is committed first, then toggle closes the menu.
				showSection(position);
				toggle();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A newer main screen may already hold the slot; only our own entry is cleared.
		if (ScreenManager.getScreenManager().getMainActivity() == this) {
			ScreenManager.getScreenManager().setMainActivity(null);
		}
	}

	/**
	 * Replaces the content with a new fragment for the given MenuSection; unknown numbers are
	 * ignored.
	 */
	private void showSection(int section) {
		Fragment fragment;
		// Switching on MenuSection needs its values to be compile-time int constants.
		switch (section) {
		case MenuSection.VEHICLE_MONITORING:
			fragment = VehicleMonitoringFragment.newInstance();
			break;
		case MenuSection.DRIVING_BEHAVIOR:
			fragment = DrivingBehaviorFragment.newInstance();
			break;
		case MenuSection.ALERT_NOTIFICATION:
			fragment = AlertNotificationFragment.newInstance();
			break;
		case MenuSection.SYSTEM_SETTINGS:
			fragment = SystemSettingsFragment.newInstance();
			break;
		case MenuSection.FUEL_CONSUMPTION:
			fragment = FuelConsumptionFragment.newInstance();
			break;
		case MenuSection.FAULT_DETECTION:
			fragment = FaultDetectionFragment.newInstance();
			break;
		default:
			// Nothing is committed for an unknown number, so the current section stays on screen.
			return;
		}
		// replace drops whatever fragment content_frame holds, so choosing the shown section again
		// builds it afresh; commit applies the change on a later main-thread pass, not at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
}
