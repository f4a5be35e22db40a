/*
 * Checks the driving behaviour section. Its statistics fill a nine-axis spider chart, and its
 * ranking loads in descending or ascending score order by tab, with green or red colouring. Picked
 * dates are sent on refresh, and bad or late replies leave the screen as it was. Rankings are
 * given as car and score pairs and checked row by row.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvetor.entity.TitleValueEntity;
import cn.talvetor.view.SpiderWebChart;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class DrivingBehaviorTest extends StatsTestBase {

	/** The ranking shows these cars and scores in color, the first three rows with badge and rank. */
	private static void assertRanking(View root, int color, int badge, String... carsAndScores) {
		assertRows(root, R.id.textview_score, carsAndScores);
		// Pairs make rows, so six strings mean three rows.
		for (int i = 0; i < carsAndScores.length / 2; i++) {
			View row = row(root, i);
			assertEquals(color, ((TextView) row.findViewById(R.id.textview_score)).getCurrentTextColor());
			// Only the first three rows carry the badge image and a rank from 1 to 3; later rows
			// show no drawable and an empty rank.
			assertEquals(i < 3 ? badge : 0, res(((ImageView) row.findViewById(R.id.imageview_item)).getDrawable()));
			assertEquals(i < 3 ? String.valueOf(i + 1) : "", text(row, R.id.textview_rank));
		}
	}

	private static final String[] TOP = { "京A12345", "86", "京E67890", "77", "京A23456", "68" };

	@Test
	public void statFillsNineAxesThenTopRanking() {
		View root = open(MenuSection.DRIVING_BEHAVIOR);
		List<TitleValueEntity> axes = ((SpiderWebChart) root.findViewById(R.id.spiderwebchart)).getData().get(0);
		// These are the expected values per axis, in the order of the title resources
		// spiderwebchart_title1 to spiderwebchart_title9.
		int[] sums = { 1, 0, 7, 6, 0, 2, 2, 4, 11 }; // oin ian sun sdn cn mden fden orn osn
		assertEquals(9, axes.size());
		for (int i = 0; i < 9; i++) {
			// Titles are looked up by resource name, so renaming any of the nine strings fails
			// here.
			assertEquals(app.getString(app.getResources().getIdentifier("spiderwebchart_title" + (i + 1), "string", app.getPackageName())), axes.get(i).getTitle());
			assertEquals("100", axes.get(i).getMax());
			assertEquals(sums[i], axes.get(i).getValue());
		}
		assertEquals("desc", server.lastParam("/behavior/rank", "sort"));
		assertRanking(root, Color.GREEN, R.drawable.driving_behavior_list_item_green, TOP);
	}

	@Test
	public void tabsReloadRankingInTheirOrderAndColour() {
		View root = open(MenuSection.DRIVING_BEHAVIOR);
		press(root.findViewById(R.id.rankBottom));
		assertEquals("asc", server.lastParam("/behavior/rank", "sort"));
		assertEquals(R.drawable.driving_behavior_rank_button_background_selected, res(root.findViewById(R.id.rankBottom).getBackground()));
		// Ascending order reverses TOP, with red text and the red badge.
		assertRanking(root, Color.RED, R.drawable.driving_behavior_list_item_red, "京A23456", "68", "京E67890", "77", "京A12345", "86");
		press(root.findViewById(R.id.rankTop));
		assertEquals(R.drawable.driving_behavior_rank_button_background_selected, res(root.findViewById(R.id.rankTop).getBackground()));
		assertRanking(root, Color.GREEN, R.drawable.driving_behavior_list_item_green, TOP);
	}

	@Test
	public void pickedDatesAreSentOnRefresh() {
		View root = open(MenuSection.DRIVING_BEHAVIOR);
		LocalDate today = LocalDate.now(), from = today.minusDays(10);
		// LocalDate counts months from 1 but the picker counts from 0, hence the minus one.
		pick(root.findViewById(R.id.start_date), from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		pick(root.findViewById(R.id.end_date), today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
		assertEquals(from.toString(), text(root, R.id.start_date));
		assertEquals(today.toString(), text(root, R.id.end_date));
		press(root.findViewById(R.id.refresh));
		assertEquals(from.toString(), server.lastParam("/behavior/stat", "start_date"));
		assertEquals(today.toString(), server.lastParam("/behavior/rank", "end_date"));
		// Today's record brings a fourth car, which has no badge.
		assertRanking(root, Color.GREEN, R.drawable.driving_behavior_list_item_green, "京B34567", "95", "京A12345", "86", "京E67890", "77", "京A23456", "68");
	}

	@Test
	public void lateRepliesAfterRotationAreDropped() {
		View root = open(MenuSection.DRIVING_BEHAVIOR);
		// performClick starts the refresh without waiting, so its requests are still queued when
		// the activity is recreated; the test passes if their late replies raise nothing.
		root.findViewById(R.id.refresh).performClick();
		rotateWhilePending(main);
	}

	@Test
	public void shareOpensPanel() {
		assertEquals(4, share(open(MenuSection.DRIVING_BEHAVIOR)));
	}

	@Test
	public void nonNumericStatKeepsChart() throws Exception {
		View root = open(MenuSection.DRIVING_BEHAVIOR);
		SpiderWebChart chart = (SpiderWebChart) root.findViewById(R.id.spiderwebchart);
		List<List<TitleValueEntity>> before = chart.getData();
		refreshWithBadStat(root, "/behavior/stat", "{\"oin\":\"x\"}");
		// assertSame: a stat value that isn't a number must leave the chart's data list untouched
		// rather than replace it.
		assertSame(before, chart.getData());
	}
}
