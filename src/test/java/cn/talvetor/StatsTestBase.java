/*
 * A base for statistics tests. Every served document has its numeric "date" offsets rewritten as
 * real dates relative to today. The helpers sign in, open a menu section, wait out loading
 * dialogs, pick dates, read list rows, count share targets and force a malformed stat answer.
 * Subclasses call open, or open followed by show, and then press, pick and assertRows. The main
 * field holds the MainActivity from the most recent open.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Opens the statistics sections from MainActivity's menu, on a screen tall enough for their lists. */
@Config(qualifiers = "h800dp")
public abstract class StatsTestBase extends AppTestBase {
	/**
	 * Null until open() runs; show and the tests read it afterwards.
	 */
	protected MainActivity main;

	/** The stand-in dates no record before this month's 1st; here each keeps its days back. */
	@Before
	public void serveDemoDays() throws Exception {
		serve(demoData());
	}

	@Override
	protected void serve(String json) {
		// "date": -3 becomes a quoted ISO date three days before today, and "date":0 becomes
		// today. Values already in quotes do not match, because the pattern needs digits straight
		// after the colon.
		super.serve(Pattern.compile("\"date\": ?(-?\\d+)").matcher(json)
				.replaceAll(m -> "\"date\": \"" + LocalDate.now().plusDays(Long.parseLong(m.group(1))) + "\""));
	}

	protected View open(int section) {
		open();
		return show(section);
	}

	/** Signs in and lets the first section load; show then opens a section from the menu. */
	protected void open() {
		signIn();
		main = startMain(new Intent(app, MainActivity.class));
		settle();
	}

	protected View show(int section) {
		((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, section, section);
		settle();
		return main.findViewById(R.id.content_frame);
	}

	/** Clicks v and waits until the progress dialog it opened is gone. */
	protected static void press(View v) {
		v.performClick();
		settle();
	}

	protected static void settle() {
		// Idling first runs the work the click posted, so the dialog is already showing before the
		// wait. A screen that has never shown a dialog would make getLatestDialog null here.
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The extra 50 ms lets delayed posts made after the dialog closes come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Opens the date picker behind button and picks the date (month 0-based) with OK. */
	protected static DatePickerDialog pick(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date is set before OK is pressed so the listener sees it; the idle then runs
		// whatever the listener posted.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	protected static View row(View root, int i) {
		return ((ListView) root.findViewById(R.id.listViewVehicle)).getChildAt(i);
	}

	/** The list shows just these cars, in order, each with its figure in the view figureId. */
	protected static void assertRows(View root, int figureId, String... carsAndFigures) {
		// Arguments alternate plate and figure, so 4 arguments mean 2 rows; with an odd count, the
		// last argument is ignored by the integer division.
		assertEquals(carsAndFigures.length / 2, ((ListView) root.findViewById(R.id.listViewVehicle)).getCount());
		for (int i = 0; i < carsAndFigures.length / 2; i++) {
			assertEquals(carsAndFigures[2 * i], text(row(root, i), R.id.textview_vehicle_number));
			assertEquals(carsAndFigures[2 * i + 1], text(row(root, i), figureId));
		}
	}

	protected static int res(Drawable d) {
		// A null drawable gives 0, which matches no resource id.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Presses share and returns the number of targets the share panel then offers. */
	protected static int share(View root) {
		root.findViewById(R.id.share).performClick();
		AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		return panel.getListView().getAdapter().getCount();
	}

	/** Refreshes with the stat at path answered by body, and sees the data_error toast. */
	protected void refreshWithBadStat(View root, String path, String body) throws Exception {
		// The envelope reports success with ret 0, so only the data part is malformed.
		answer(path, "{\"ret\":0,\"token\":\"\",\"data\":" + body + "}");
		press(root.findViewById(R.id.refresh));
		assertTrue(toasted(app.getString(R.string.data_error)));
	}
}
