/*
 * Checks the alert notification section against the FleetServer's demo alarms. On opening, the
 * section asks for this month's statistics and the overspeed ranking, and each tab reloads its own
 * alarm type. A picked month is sent only on the next refresh, and a day that isn't a number
 * leaves the chart as it was. Expected chart points are built from days-back offsets, so they hold
 * on any day of the month.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import cn.talvetor.entity.DayValueEntity;
import cn.talvetor.view.LineChart;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class AlertNotificationTest extends StatsTestBase {
	/**
	 * LocalDate prints as yyyy-MM-dd, so the first seven characters are the year and month, the
	 * form the month parameter is sent in.
	 */
	private static final String MONTH = LocalDate.now().toString().substring(0, 7);

	/** Alarms are asked for by month: the stand-in's own dating keeps the demo alarms in this one. */
	@Override
	public void serveDemoDays() {
	}

	/** The chart's points as day to count. */
	private static Map<Integer, Integer> points(View root) {
		// A TreeMap makes the comparison independent of the chart's order; a day seen twice keeps
		// its last value.
		Map<Integer, Integer> points = new TreeMap<Integer, Integer>();
		for (DayValueEntity e : ((LineChart) root.findViewById(R.id.linechart)).getData()) {
			points.put(e.getDay(), e.getValue());
		}
		return points;
	}

	/** One alarm per given number of days back, each counted on its day (the 1st at the earliest). */
	private static Map<Integer, Integer> alarms(int... daysBack) {
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (int back : daysBack) {
			// Days before the 1st clamp to it, and merge adds up repeats: on the 10th, alarms(0,
			// 1, 1, 2, 2) gives {8=2, 9=2, 10=1}; on the 1st, all five fall on day 1.
			counts.merge(Math.max(1, LocalDate.now().getDayOfMonth() - back), 1, Integer::sum);
		}
		return counts;
	}

	private static void assertTab(View root, int id, int background) {
		Button tab = (Button) root.findViewById(id);
		assertEquals(background, res(tab.getBackground()));
		// A tab with no background resource counts as unselected and must show white text; a
		// selected tab shows black.
		assertEquals(background == 0 ? Color.WHITE : Color.BLACK, tab.getCurrentTextColor());
	}

	@Test
	public void opensOnThisMonthsOverspeedCountsPerDayThenRanking() {
		View root = open(MenuSection.ALERT_NOTIFICATION);
		assertEquals(MONTH, server.lastParam("/alarm/stat", "month"));
		assertEquals("1", server.lastParam("/alarm/rank", "type"));
		assertTab(root, R.id.overspeed, R.drawable.alert_notification_menuitem_left_selected);
		assertEquals(alarms(0, 1, 1, 2, 2), points(root));
		assertRows(root, R.id.textview_violation, "京A23456", "3", "京A12345", "2");
	}

	@Test
	public void tabHighlightsItselfClearsAndLoadsItsType() {
		View root = open(MenuSection.ALERT_NOTIFICATION);
		press(root.findViewById(R.id.overrotate));
		assertEquals("2", server.lastParam("/alarm/rank", "type"));
		assertTab(root, R.id.overrotate, R.drawable.alert_notification_menuitem_middle_selected);
		assertTab(root, R.id.overspeed, 0);
		assertEquals(alarms(3), points(root));
		assertRows(root, R.id.textview_violation, "京B34567", "1");
		// With the server gone nothing loads, and nothing of the last type stays.
		server.stop();
		press(root.findViewById(R.id.decelerate));
		assertTab(root, R.id.decelerate, R.drawable.alert_notification_menuitem_right_selected);
		assertTrue(points(root).isEmpty());
		assertRows(root, R.id.textview_violation);
	}

	@Test
	public void monthPickedWithoutDayIsSentOnNextLoad() {
		View root = open(MenuSection.ALERT_NOTIFICATION);
		// Month index 2 is March because the picker counts months from 0; the day 28 is dropped
		// from the displayed yyyy-MM.
		DatePickerDialog picker = pick(root.findViewById(R.id.date_month), 2025, 2, 28);
		Resources system = Resources.getSystem();
		// The picker's own day spinner, found by its platform id, is hidden, while the year
		// spinner stays shown.
		assertEquals(View.GONE, picker.getDatePicker().findViewById(system.getIdentifier("day", "id", "android")).getVisibility());
		assertEquals(View.VISIBLE, picker.getDatePicker().findViewById(system.getIdentifier("year", "id", "android")).getVisibility());
		assertEquals("2025-03", text(root, R.id.date_month));
		// Picking alone sends nothing: the last request still carries the current month until
		// refresh is pressed.
		assertEquals(MONTH, server.lastParam("/alarm/stat", "month"));
		press(root.findViewById(R.id.refresh));
		assertEquals("2025-03", server.lastParam("/alarm/stat", "month"));
		assertEquals("2025-03", server.lastParam("/alarm/rank", "month"));
	}

	@Test
	public void shareOpensPanel() {
		assertEquals(4, share(open(MenuSection.ALERT_NOTIFICATION)));
	}

	@Test
	public void nonNumericDayKeepsChart() throws Exception {
		View root = open(MenuSection.ALERT_NOTIFICATION);
		List<DayValueEntity> before = ((LineChart) root.findViewById(R.id.linechart)).getData();
		refreshWithBadStat(root, "/alarm/stat", "[{\"day\":\"1\",\"day_number\":\"1\"},{\"day\":\"x\",\"day_number\":\"1\"}]");
		// assertSame rather than equals: the chart must keep the very list it had, not a rebuilt
		// one with the same points.
		assertSame(before, ((LineChart) root.findViewById(R.id.linechart)).getData());
	}
}
