/*
 * Shows a vehicle-status dashboard: the vehicle count and a pie chart of four status counts
 * fetched from GbosWebService, plus a plate search, all leading into VehicleMonitoringMapActivity.
 * onCreate builds the chart's dataset and renderer once, and onCreateView binds the views and
 * starts the first status query. Each successful reply is stored in mCarStat, and updatePieChart
 * redraws from it. Clicks on the status rows, the monitor button and the search results start the
 * map activity with different extras. A "401" error code from either web call sends the user to
 * LoginActivity.
 */
package cn.talvetor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarPosition;
import cn.talvetor.bean.CarStat;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.util.Util;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;
import cn.talvetor.webservice.GbosWebService;

import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;

public class VehicleMonitoringFragment extends Fragment {
	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private EditText mEditTextSearch;
	private Button mButtonMonitor;
	private TextView mTextViewNumber;
	private LinearLayout mMovingVehiclesLayout;
	private LinearLayout mStoppingVehiclesLayout;
	private LinearLayout mOfflineVehiclesLayout;
	private LinearLayout mNeverOnlineVehiclesLayout;
	private DefaultRenderer mRenderer; // 渲染器
	private CategorySeries mDataset; // 绘制的点
	private View mRootView;
	private LinearLayout mLinearLayoutChart;
	private GraphicalView mChartView;
	/**
	 * Holds the last successful status reply; it stays null until the first query succeeds, and
	 * updatePieChart reads it.
	 */
	private CarStat mCarStat; // 车辆状态

	/**
	 * 查询车辆状态
	 */
	private void queryCarStat() {
		// The dialog cannot be cancelled, so the screen stays blocked until a callback dismisses
		// it; every callback shown does so once the fragment is still added.
		final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.queryCarStat(new GbosWebService.QueryCarStatListener() {
			@Override
			public void onSuccess(CarStat carStat) {
				// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
				if (!isAdded()) return;
				mCarStat = carStat;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
				updatePieChart();
			}

			@Override
			public void onError(String code, String msg) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
				// A "401" code opens the login screen and asks ScreenManager to finish every other
				// activity, after the failure toast has been shown.
				if (code.equals("401")) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					ScreenManager.getScreenManager().finishAllActivityExceptLogin();
				}
			}

			@Override
			public void onError() {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
			}

			@Override
			public void onError(JSONException e) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
			}

			@Override
			public void onError(VolleyError error) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
			}
		});
	}

	/**
	 * Takes no arguments and attaches no bundle, so the fragment needs nothing from its creator.
	 */
	public static VehicleMonitoringFragment newInstance() {
		VehicleMonitoringFragment fragment = new VehicleMonitoringFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with four zero slices so the series has one entry per renderer colour before any
		// data arrives.
		mDataset = buildCategoryDataset("VehicleMonitoring", new double[] { 0.0f, 0.0f, 0.0f, 0.0f });
		// Colours map to slices by index: on is green, off is orange, outline is light grey and
		// never-online is grey.
		int[] colors = new int[] { Color.GREEN, Color.rgb(230, 107, 27), Color.LTGRAY, Color.GRAY };
		mRenderer = buildCategoryRenderer(colors);
	}

	private void updatePieChart() {
		try {
			// The counts arrive as strings; a missing or non-numeric value makes parseInt throw
			// NumberFormatException, which is caught below.
			int total = Integer.parseInt(mCarStat.getTotal_cnt());
			int on = Integer.parseInt(mCarStat.getOn_cnt());
			int off = Integer.parseInt(mCarStat.getOff_cnt());
			int outline = Integer.parseInt(mCarStat.getOutline_cnt());
			int neveronline = Integer.parseInt(mCarStat.getNeverOnline_cnt());
			// Slice sizes are the four status counts, for example on=5, off=3, outline=2,
			// neveronline=0 gives slices 5, 3, 2 and 0, drawn as shares of their sum 10; the total
			// shown in the text view comes from its own field and is not derived from these.
			double[] values = new double[] { on, off, outline, neveronline };
			mTextViewNumber.setText(String.valueOf(total));
			mDataset.clear();
			// The field is reassigned to a fresh series, so the chart built next sees only the new
			// values.
			mDataset = buildCategoryDataset("VehicleMonitoring", values);
			// A new chart view is built on every refresh, and clearing the container first keeps
			// only one chart on screen.
			mChartView = ChartFactory.getPieChartView(getActivity(), mDataset, mRenderer);
			mLinearLayoutChart.removeAllViews();
			mLinearLayoutChart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} catch (NumberFormatException e) {
			// On bad data the toast is shown, and the number text and the previous chart are left
			// as they were.
			Util.showToast(getActivity().getString(R.string.data_error), getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicle_monitoring, container, false);
		mRootView = rootView;
		mButtonHome = (Button) rootView.findViewById(R.id.home);
		mRefresh = (Button) rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button) rootView.findViewById(R.id.followed_car);
		mEditTextSearch = (EditText) rootView.findViewById(R.id.searchtext_search);
		mButtonMonitor = (Button) rootView.findViewById(R.id.monitor);
		mTextViewNumber = (TextView) rootView.findViewById(R.id.number);
		mMovingVehiclesLayout = (LinearLayout) rootView.findViewById(R.id.moving_vehicles);
		mStoppingVehiclesLayout = (LinearLayout) rootView.findViewById(R.id.stopping_vehicles);
		mOfflineVehiclesLayout = (LinearLayout) rootView.findViewById(R.id.offline_vehicles);
		mNeverOnlineVehiclesLayout = (LinearLayout) rootView.findViewById(R.id.never_online_vehicles);
		// 设置监听器
		mMovingVehiclesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VehicleMonitoringMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("car_status", "1001"); // 传递车辆状态
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mStoppingVehiclesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VehicleMonitoringMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("car_status", "1002"); // 传递车辆状态
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mOfflineVehiclesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VehicleMonitoringMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("car_status", "1003"); // 传递车辆状态
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Only onTextChanged does anything: an empty box labels the button as monitoring all
		// vehicles, and any text labels it as monitoring one vehicle.
		mEditTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					mButtonMonitor.setText(R.string.monitor_all_vehicle);
				}
				else {
					mButtonMonitor.setText(R.string.monitor_vehicle);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) getActivity()).toggle();
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCarStat();
			}
		});
		mFollowedCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FollowedVehiclesActivity.class);
				startActivity(intent);
			}
		});
		mButtonMonitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is used exactly as typed; empty text skips the web call and opens the
				// map with no extras.
				final String car_no = mEditTextSearch.getText().toString();
				if (TextUtils.isEmpty(car_no)) {
					// 打开VehicleMonitoringMapActivity，显示全部车辆
					Intent intent = new Intent(getActivity(), VehicleMonitoringMapActivity.class);
					startActivity(intent);
				}
				else {
					// 按车牌号搜索，再打开VehicleMonitoringMapActivity显示搜索到的车辆
					final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.searching));
					pd.setCancelable(false);
					pd.show();
					GbosWebService.searchCarPosition(car_no, new GbosWebService.SearchCarPositionListener() {
						@Override
						public void onSuccess(List<CarPosition> listCarPosition) {
							if (!isAdded()) return;
							pd.dismiss();
							// A null or empty result list counts as no matching car, and the map
							// is not opened.
							if (listCarPosition == null || listCarPosition.size() == 0) {
								Util.showToast(getActivity().getString(R.string.inexistent_car), getActivity());
							}
							else {
								// Car ids are copied in the order the service returned them, one
								// per position, and passed as "car_ids".
								String[] car_ids = new String[listCarPosition.size()];
								for (int i = 0; i < listCarPosition.size(); i++) {
									CarPosition p = listCarPosition.get(i);
									car_ids[i] = p.getCar_id();
								}
								Intent intent = new Intent(getActivity(), VehicleMonitoringMapActivity.class);
								Bundle bundle = new Bundle();
								bundle.putStringArray("car_ids", car_ids); // 传递搜索得到的车辆id数组
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}

						@Override
						public void onError(String code, String msg) {
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.search_fail), getActivity());
							if (code.equals("401")) {
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			}
		});
		// The chart container must be bound before queryCarStat runs, because its success path
		// hands the reply to updatePieChart, which writes into this layout and into
		// mTextViewNumber.
		mLinearLayoutChart = (LinearLayout) rootView.findViewById(R.id.chart);
		// A status query is sent each time the view is created, in addition to any taps on the
		// refresh button.
		queryCarStat(); // 查询车辆状态
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 构造绘制的点
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values) {
		// Reads exactly the first four entries of values, so the array must hold at least four;
		// any further entries are ignored, and the category order must match the colour order
		// given to the renderer.
		CategorySeries series = new CategorySeries(title);
		series.add("on", values[0]);
		series.add("off", values[1]);
		series.add("outline", values[2]);
		series.add("neveronline", values[3]);
		return series;
	}

	/**
	 * 构造渲染器
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		// Labels and legend are hidden, and zoom and pan are off, so the pie stays fixed; values
		// are still drawn on the slices.
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setShowLabels(false);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(false);
		renderer.setChartTitleTextSize(50);
		renderer.setLabelsColor(Color.WHITE);
		renderer.setLabelsTextSize(25);
		renderer.setPanEnabled(false);
		renderer.setClickEnabled(true);
		renderer.setDisplayValues(true);
		// Adds one series renderer per colour, in array order, and slice i of the dataset takes
		// the colour of renderer i.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
