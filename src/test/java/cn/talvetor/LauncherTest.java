/*
 * Resolves the activity the launcher would start from the package's launch intent, builds it
 * through resume, and expects the login screen to be showing rather than finishing at once.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherActivityStarts() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		assertEquals(LoginActivity.class, activity.getClass());
		assertFalse(activity.isFinishing());
	}
}
