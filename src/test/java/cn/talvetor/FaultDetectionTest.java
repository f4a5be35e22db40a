/*
 * Checks the fault detection section. The statistics fill three counts and a single pie, and the
 * serious, general and no-effect tabs each load their own ranking type. A tapped row opens a panel
 * with its fault descriptions, and each row's follow and message buttons call the server and
 * update the view. A count that isn't a number leaves the counts and the pie as they were.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.junit.Test;

public class FaultDetectionTest extends StatsTestBase {

	/** The three counts show the 3, 2 and 0 faults of the range, and the one pie draws them. */
	private static void assertDemoCounts(View root) throws Exception {
		assertEquals("3", text(root, R.id.textview_serious));
		assertEquals("2", text(root, R.id.textview_generl));
		assertEquals("0", text(root, R.id.textview_no_effect));
		// Only one child is allowed, so a reload that adds a second chart beside the first fails
		// here.
		ViewGroup chart = (ViewGroup) root.findViewById(R.id.chart);
		assertEquals(1, chart.getChildCount());
		// The pie's data is read by reflection from GraphicalView's private mDataset field.
		Field dataset = GraphicalView.class.getDeclaredField("mDataset");
		dataset.setAccessible(true);
		CategorySeries pie = (CategorySeries) dataset.get(chart.getChildAt(0));
		// CategorySeries holds doubles, so the counts 3, 2 and 0 print as 3.0, 2.0 and 0.0.
		assertEquals("3.0 2.0 0.0", pie.getValue(0) + " " + pie.getValue(1) + " " + pie.getValue(2));
	}

	@Test
	public void statFillsPieAndCountsThenSeriousRanking() throws Exception {
		View root = open(MenuSection.FAULT_DETECTION);
		assertDemoCounts(root);
		assertEquals("1", server.lastParam("/breakdown/rank", "type"));
		assertEquals(View.VISIBLE, root.findViewById(R.id.iv_serious).getVisibility());
		assertRows(root, R.id.textview_fault, "京A23456", "2", "京A12345", "1");
	}

	@Test
	public void tabsMoveIndicatorAndLoadTheirTypesRanking() {
		View root = open(MenuSection.FAULT_DETECTION);
		press(root.findViewById(R.id.layout_generl));
		assertEquals("2", server.lastParam("/breakdown/rank", "type"));
		assertEquals(View.VISIBLE, root.findViewById(R.id.iv_generl).getVisibility());
		// Only the selected tab's indicator is visible; the others are INVISIBLE, which keeps
		// their space in the layout.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.iv_serious).getVisibility());
		assertRows(root, R.id.textview_fault, "京A12345", "1", "京E67890", "1");
	}

	@Test
	public void rowShowsItsDescriptionsUntilClosed() {
		View root = open(MenuSection.FAULT_DETECTION);
		ListView list = (ListView) root.findViewById(R.id.listViewVehicle);
		ListView descs = (ListView) root.findViewById(R.id.list_fault_descs);
		// The click goes through the ListView so that its item click listener runs, as it would
		// for a tap.
		list.performItemClick(row(root, 0), 0, 0);
		settle();
		assertEquals(View.VISIBLE, root.findViewById(R.id.fault_descs_layout_full).getVisibility());
		assertEquals("京A23456", text(root, R.id.fault_info_title));
		assertEquals(2, descs.getCount());
		// The first description is dated two days before today, so the expected text is built at
		// run time.
		assertEquals(LocalDate.now().minusDays(2) + " 08:05:10", text(descs.getChildAt(0), R.id.textview_date_time));
		assertEquals("机油压力过低", text(descs.getChildAt(1), R.id.textview_fault_description));
		press(root.findViewById(R.id.fault_info_layout_close));
		assertEquals(View.GONE, root.findViewById(R.id.fault_descs_layout_full).getVisibility());
		assertEquals("", text(root, R.id.fault_info_title));
		assertEquals(0, descs.getCount());
		// Closing empties the panel, not the row's own list.
		list.performItemClick(row(root, 0), 0, 0);
		// There is no settle here: the descriptions appear at once, without waiting for a reply.
		assertEquals(2, descs.getCount());
	}

	@Test
	public void followTogglesWithServerAndMessageIsSentAndLogged() {
		View root = open(MenuSection.FAULT_DETECTION);
		ImageView follow = (ImageView) row(root, 0).findViewById(R.id.imageview_follow);
		press(follow);
		// The first row's car has id 2 on the server, and both follow and unfollow are sent with
		// that id.
		assertEquals("2", server.lastParam("/car/follow", "car_id"));
		assertEquals(R.drawable.ic_followed, res(follow.getDrawable()));
		press(follow);
		assertEquals("2", server.lastParam("/car/unfollow", "car_id"));
		assertEquals(R.drawable.ic_follow, res(follow.getDrawable()));

		View panel = root.findViewById(R.id.send_message_layout_full);
		press(row(root, 0).findViewById(R.id.imageview_sendmessage));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("京A23456", text(root, R.id.layout_title));
		((EditText) root.findViewById(R.id.message)).setText("请回电");
		press(root.findViewById(R.id.send_message));
		assertEquals("2", server.lastParam("/car/sendmsg", "car_id"));
		assertEquals("请回电", server.lastParam("/car/sendmsg", "content"));
		assertEquals("请回电", text(root, R.id.message_log_text));
		assertEquals("", text(root, R.id.message));
		press(root.findViewById(R.id.layout_close));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("", text(root, R.id.message_log_text));
		// Opened again, the panel shows the server's last message.
		press(row(root, 0).findViewById(R.id.imageview_sendmessage));
		assertEquals("请回电", text(root, R.id.message_log_text));
	}

	@Test
	public void nonNumericCountKeepsPieAndCounts() throws Exception {
		View root = open(MenuSection.FAULT_DETECTION);
		// The reply's only field isn't a number, so the counts and pie from the first load must
		// stay.
		refreshWithBadStat(root, "/breakdown/stat", "{\"serious_cnt\":\"x\"}");
		assertDemoCounts(root);
	}
}
