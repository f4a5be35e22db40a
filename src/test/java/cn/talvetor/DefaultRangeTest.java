/*
 * Checks the statistics sections' default dates by pinning the day that Calendar.getInstance()
 * reports. A custom runner adds an interceptor that sends the no-argument getInstance() in the
 * fragment classes listed in @Config to Today.now, which reads the system property today. Each
 * check sets the property, shows the sections and compares their date fields.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/** The sections' default dates on chosen days, told to the screens by Calendar.getInstance(). */
@RunWith(DefaultRangeTest.Clock.class)
@Config(instrumentedPackages = { "cn.talvetor.DrivingBehaviorFragment", "cn.talvetor.FuelConsumptionFragment",
		"cn.talvetor.FaultDetectionFragment", "cn.talvetor.AlertNotificationFragment" })
public class DefaultRangeTest extends StatsTestBase {

	/** Runs the tests with Today in place of Calendar.getInstance() in the instrumented classes. */
	public static class Clock extends RobolectricTestRunner {
		public Clock(Class<?> type) throws InitializationError {
			super(type);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			// Robolectric's default interceptors are kept and Today is added to them, so the
			// runner's own interception still works.
			List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
			all.add(new Today());
			return all;
		}
	}

	/** Calendar.getInstance() answers now on the day in system property "today" (yyyy-MM-dd), if set. */
	public static class Today extends Interceptor {
		public Today() {
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			// Every intercepted call answers now(), whatever arguments it was given.
			return (type, self, params) -> now();
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// Only the no-argument form is redirected; overloads taking a time zone or locale go
			// to the real Calendar method with the same name and type.
			return type.parameterCount() == 0 ? MethodHandles.lookup().findStatic(Today.class, "now", type)
					: MethodHandles.lookup().findStatic(Calendar.class, name, type);
		}

		public static Calendar now() {
			Calendar now = new GregorianCalendar();
			String day = System.getProperty("today");
			if (day != null) {
				// Calendar months count from 0, hence the minus one; a value ending in -01-15 sets
				// month 0 and day 15, and the time of day stays the current one.
				now.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1, Integer.parseInt(day.substring(8)));
			}
			return now;
		}
	}

	@After
	public void realToday() {
		// The property is cleared so that later tests see the real date again.
		System.clearProperty("today");
	}

	private void assertDefaults(String today, String from, String to, String month) {
		// The property is set before the sections are shown, so their defaults are computed from
		// the chosen day.
		System.setProperty("today", today);
		int[] sections = { MenuSection.DRIVING_BEHAVIOR, MenuSection.FUEL_CONSUMPTION, MenuSection.FAULT_DETECTION };
		for (int section : sections) {
			View root = show(section);
			assertEquals(from, text(root, R.id.start_date));
			assertEquals(to, text(root, R.id.end_date));
		}
		assertEquals(month, text(show(MenuSection.ALERT_NOTIFICATION), R.id.date_month));
	}

	@Test
	public void thirtyDaysEndingYesterdayAcrossYearAndMonthEnds() {
		open();
		assertDefaults("2027-01-15", "2026-12-15", "2027-01-14", "2027-01");
		// The expected start is 31 days before today and the end is the day before today, so the
		// first case crosses a year end and the second crosses a leap February.
		assertDefaults("2028-03-01", "2028-01-30", "2028-02-29", "2028-03");
	}
}
