/*
 * Checks the fuel consumption section. Its eight figures show exactly as the server sent them, and
 * its savings ranking loads in descending or ascending order by arrow, with each row drawing a bar
 * from its rate. Negative rates use a second bar drawable. A rate that isn't a number still lists
 * the rows but raises a data error toast.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

public class FuelConsumptionTest extends StatsTestBase {

	/** Row i shows rate with "%" and a bar of progress out of max, drawn with drawable. */
	private static void assertBar(View root, int i, String rate, int progress, int max, int drawable) {
		assertEquals(rate + "%", text(row(root, i), R.id.textview_fuelsavingrate));
		ProgressBar bar = (ProgressBar) row(root, i).findViewById(R.id.progressBar);
		assertEquals(progress, bar.getProgress());
		assertEquals(max, bar.getMax());
		assertEquals(drawable, res(bar.getProgressDrawable()));
	}

	@Test
	public void refreshShowsFiguresAsReceivedAndRankingBars() {
		View root = open(MenuSection.FUEL_CONSUMPTION);
		int[] ids = { R.id.maximum_fuelsavingrate_value, R.id.milage_value, R.id.minimum_fuelsavingrate_value,
				R.id.fuelconsumption_value, R.id.maximum_fuelconsumption_value, R.id.minimum_fuelconsumption_value,
				R.id.average_fuelconsumption_value, R.id.cumulativedrivingtime_value };
		// These are strings, not numbers: a value such as 8.77 must show exactly as received, with
		// no rounding.
		String[] figures = { "440", "105", "275", "147.1", "57.6", "3.9", "8.77", "28.2" }; // hso tm lso oc hoc loc aoc ert
		for (int i = 0; i < ids.length; i++) {
			assertEquals(figures[i], text(root, ids[i]));
		}
		assertEquals("desc", server.lastParam("/oil/save/rank", "sort"));
		assertEquals(R.drawable.fuel_consumption_arrow_up_selected, res(root.findViewById(R.id.arrow_up).getBackground()));
		assertEquals("京B34567", text(row(root, 0), R.id.textview_vehicle_number));
		// A rate of 20.3 gives progress 20 on a bar of 100 with the first drawable; -4.2 gives 4,
		// drawn with the second.
		assertBar(root, 0, "20.3", 20, 100, R.drawable.progress_bar_color_1);
		assertBar(root, 2, "-4.2", 4, 100, R.drawable.progress_bar_color_2);

		press(root.findViewById(R.id.arrow_down));
		assertEquals("asc", server.lastParam("/oil/save/rank", "sort"));
		assertEquals(R.drawable.fuel_consumption_arrow_down_selected, res(root.findViewById(R.id.arrow_down).getBackground()));
		assertEquals(R.drawable.fuel_consumption_arrow_up, res(root.findViewById(R.id.arrow_up).getBackground()));
		assertEquals("京A23456", text(row(root, 0), R.id.textview_vehicle_number));
		assertBar(root, 0, "-4.2", 4, 100, R.drawable.progress_bar_color_2);
		assertBar(root, 1, "12.5", 12, 100, R.drawable.progress_bar_color_1);
	}

	@Test
	public void negativeBarScaleRoundsUpFromLowestRateInEitherOrder() {
		// The two cars have rates of -135 and 10, so the bar scale must grow past 100 to fit the
		// lowest rate.
		serve("{\"users\":[{\"user_name\":\"demo\",\"user_pwd\":\"demo123\"}],\"oil\":["
				+ "{\"car_no\":\"B\",\"date\":-1,\"rate\":-135},{\"car_no\":\"C\",\"date\":-1,\"rate\":10}]}");
		View root = open(MenuSection.FUEL_CONSUMPTION);
		// 135 shows on a bar of 140, and this still holds after switching to ascending and back,
		// as the row moves from index 1 to 0 and back.
		assertBar(root, 1, "-135", 135, 140, R.drawable.progress_bar_color_2);
		press(root.findViewById(R.id.arrow_down));
		assertBar(root, 0, "-135", 135, 140, R.drawable.progress_bar_color_2);
		press(root.findViewById(R.id.arrow_up));
		assertBar(root, 1, "-135", 135, 140, R.drawable.progress_bar_color_2);
	}

	@Test
	public void unparsableEndRateStillShowsTheNewRows() throws Exception {
		View root = open(MenuSection.FUEL_CONSUMPTION);
		// Only the ranking is replaced, after the section has loaded, and its first rate isn't a
		// number.
		answer("/oil/save/rank", "{\"ret\":0,\"token\":\"\",\"data\":[{\"car_no\":\"A\",\"rate\":\"x\"},{\"car_no\":\"B\",\"rate\":\"5\"}]}");
		press(root.findViewById(R.id.arrow_down));
		// Both rows still show, with the bad rate printed as received and followed by its percent
		// sign.
		assertRows(root, R.id.textview_fuelsavingrate, "A", "x%", "B", "5%");
		assertTrue(toasted(app.getString(R.string.data_error)));
	}

	@Test
	public void lateRepliesAfterRotationAreDropped() {
		View root = open(MenuSection.FUEL_CONSUMPTION);
		root.findViewById(R.id.refresh).performClick();
		rotateWhilePending(main);
	}
}
