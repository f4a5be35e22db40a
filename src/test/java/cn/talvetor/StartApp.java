/*
 * Finds the launcher activity through the package manager instead of naming it, signs in through
 * its form, and prints the login class, the vehicle total and the menu entries to standard output.
 * Apart from its waits completing, it asserts nothing.
 */
package cn.talvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (see README): launches the manifest's launcher activity under Robolectric, with the
 * fleet server stand-in on its demo data, signs in with the demo account as a user would, and
 * reports what the main screen then shows.
 */
public class StartApp extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume so its views exist. The cast
		// is unchecked because Class.forName returns Class<?>.
		Activity login = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		System.out.println("Started " + login.getClass().getSimpleName() + "; signing in as demo");
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.login).performClick();
		until(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		Activity main = start(MainActivity.class, next);
		// "0" is the total shown before the counts arrive, so the wait ends once real data is on
		// screen.
		until(() -> !"0".equals(text(main.getWindow().getDecorView(), R.id.number)));
		System.out.println("Main screen: " + main.getClass().getSimpleName() + ", vehicles in all: " + text(main.getWindow().getDecorView(), R.id.number));
		ListAdapter menu = ((ListView) main.findViewById(R.id.menu_list)).getAdapter();
		StringBuilder sections = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			// A separator goes before every entry but the first, and each entry is printed through
			// its toString.
			sections.append(i == 0 ? "" : ", ").append(menu.getItem(i));
		}
		System.out.println("Menu: " + sections);
	}
}
