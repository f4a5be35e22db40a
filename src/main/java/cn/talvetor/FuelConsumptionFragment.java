/*
 * Shows fuel statistics for a date range and a ranked list of vehicles by fuel-saving rate, drawn
 * as text plus a progress bar per row. onCreateView wires the buttons, sets a default range ending
 * yesterday, picks descending sort and calls updateData, which requests the statistics and then,
 * only on success, the ranking. Picking a date only updates mStartDate/mEndDate and the button
 * text; data reloads on refresh or when a sort arrow is pressed. The adapter reads
 * mListOilSaveRank and mNegativeProgressMax directly, so updateOilSaveRank sets both before asking
 * the list to redraw.
 */
package cn.talvetor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.OilSaveRank;
import cn.talvetor.bean.OilStat;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FuelConsumptionFragment extends Fragment {
	
	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private TextView mMaximumFuelSavingRateValue;
	private TextView mMilageValue;
	private TextView mMinimumFuelSavingRateValue;
	private TextView mFuelConsumptionValue;
	private TextView mMaximumFuelConsumptionValue;
	private TextView mMinimumFuelConsumptionValue;
	private TextView mAverageFuelConsumptionValue;
	private TextView mCumulativeDrivingTimeValue;
	private Button mStartDateButton;
	private Button mEndDateButton;
	private ListView mListViewVehicle;
	private Button mArrowUp;
	private Button mArrowDown;
	
	/**
	 * Seed values for the date pickers; onCreateView overwrites all six before any dialog can
	 * open. Months are zero-based, as Calendar and DatePickerDialog use them.
	 */
	private int mStartDateYear = 2013;
	private int mStartDateMonthOfYear = 0;
	private int mStartDateDayOfMonth = 1;
	private int mEndDateYear = 2013;
	private int mEndDateMonthOfYear = 1;
	private int mEndDateDayOfMonth = 1;
	/**
	 * Zero-padded year-month-day strings sent to the web service; while either is null or empty,
	 * every query method does nothing.
	 */
	private String mStartDate;
	private String mEndDate;
	
	/**
	 * Shared with MyAdapter; a successful rank query replaces it by reference with the returned
	 * list.
	 */
	private List<OilSaveRank> mListOilSaveRank;
	private MyAdapter mAdapter;
	private static final String OILSAVE_RANK_SORT_ASC = "asc";
	private static final String OILSAVE_RANK_SORT_DESC = "desc";
	/**
	 * Only the first page of at most ten rows is ever requested.
	 */
	private static final String OILSAVE_RANK_PAGE = "1";
	private static final String OILSAVE_RANK_PAGE_SIZE = "10";
	private String mSort;
	/**
	 * Lower of the first and last rates of the current ranking, computed in updateOilSaveRank.
	 */
	private double mMinRate;
	/**
	 * Max of the bars for negative rates; only changed when mMinRate is negative, so otherwise it
	 * keeps its previous value.
	 */
	private int mNegativeProgressMax = 100;
	
	/**
	 * Runs both queries in sequence under one non-cancelable progress dialog, which is dismissed
	 * only after the ranking arrives or either request fails. Each callback returns early if the
	 * fragment is no longer added, because getActivity would then be null.
	 */
	private void updateData() {
		if (mStartDate != null && !mStartDate.equals("") && mEndDate != null && !mEndDate.equals("")) {
			final MyProgressDialog pd = new MyProgressDialog(getActivity(),
					getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService.queryOilStat(mStartDate, mEndDate, new GbosWebService.QueryOilStatListener() {

				@Override
				public void onSuccess(OilStat oilStat) {
					// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
					if (!isAdded()) return;
					updateOilStat(oilStat);
					// The ranking request starts only after the statistics succeed, with the same
					// dates and whatever mSort holds at that moment.
					GbosWebService.queryOilSaveRank(mStartDate, mEndDate, mSort, OILSAVE_RANK_PAGE, OILSAVE_RANK_PAGE_SIZE, new GbosWebService.QueryOilSaveRankListener() {

						@Override
						public void onSuccess(List<OilSaveRank> listOilSaveRank) {
							if (!isAdded()) return;
							mListOilSaveRank = listOilSaveRank;
							updateOilSaveRank();
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
						}

						@Override
						public void onError(String code, String msg) {
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
							// A 401 code sends the user to LoginActivity and closes every other
							// tracked activity.
							if (code.equals("401")) {
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
						
					});
				}

				@Override
				public void onError(String code, String msg) {
					if (!isAdded()) return;
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
					if (code.equals("401")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
				
			});
		}
	}
	
	/**
	 * Same guard and error handling as updateData, but loads only the statistics panel.
	 */
	private void queryOilStat() {
		if (mStartDate != null && !mStartDate.equals("") && mEndDate != null && !mEndDate.equals("")) {
			final MyProgressDialog pd = new MyProgressDialog(getActivity(),
					getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService.queryOilStat(mStartDate, mEndDate, new GbosWebService.QueryOilStatListener() {

				@Override
				public void onSuccess(OilStat oilStat) {
					if (!isAdded()) return;
					updateOilStat(oilStat);
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
				}

				@Override
				public void onError(String code, String msg) {
					if (!isAdded()) return;
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
					if (code.equals("401")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
				
			});
		}
	}
	
	/**
	 * Loads only the ranking; the sort arrows call this after changing mSort.
	 */
	private void queryOilSaveRank() {
		if (mStartDate != null && !mStartDate.equals("") && mEndDate != null && !mEndDate.equals("")) {
			final MyProgressDialog pd = new MyProgressDialog(getActivity(),
					getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService.queryOilSaveRank(mStartDate, mEndDate, mSort, OILSAVE_RANK_PAGE, OILSAVE_RANK_PAGE_SIZE, new GbosWebService.QueryOilSaveRankListener() {

				@Override
				public void onSuccess(List<OilSaveRank> listOilSaveRank) {
					if (!isAdded()) return;
					mListOilSaveRank = listOilSaveRank;
					updateOilSaveRank();
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
				}

				@Override
				public void onError(String code, String msg) {
					if (!isAdded()) return;
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
					if (code.equals("401")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
				
			});
		}
	}
	
	public static FuelConsumptionFragment newInstance() {
		FuelConsumptionFragment fragment = new FuelConsumptionFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.fragment_fuel_consumption, container, false);
		
		mButtonHome = (Button)rootView.findViewById(R.id.home);
		mRefresh = (Button)rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button)rootView.findViewById(R.id.followed_car);
		mStartDateButton = (Button)rootView.findViewById(R.id.start_date);
		mEndDateButton = (Button)rootView.findViewById(R.id.end_date);
		mListViewVehicle = (ListView)rootView.findViewById(R.id.listViewVehicle);
		mMaximumFuelSavingRateValue = (TextView)rootView.findViewById(R.id.maximum_fuelsavingrate_value);
		mMilageValue = (TextView)rootView.findViewById(R.id.milage_value);
		mMinimumFuelSavingRateValue = (TextView)rootView.findViewById(R.id.minimum_fuelsavingrate_value);
		mFuelConsumptionValue = (TextView)rootView.findViewById(R.id.fuelconsumption_value);
		mMaximumFuelConsumptionValue = (TextView)rootView.findViewById(R.id.maximum_fuelconsumption_value);
		mMinimumFuelConsumptionValue = (TextView)rootView.findViewById(R.id.minimum_fuelconsumption_value);
		mAverageFuelConsumptionValue = (TextView)rootView.findViewById(R.id.average_fuelconsumption_value);
		mCumulativeDrivingTimeValue = (TextView)rootView.findViewById(R.id.cumulativedrivingtime_value);
		mArrowUp = (Button)rootView.findViewById(R.id.arrow_up);
		mArrowDown = (Button)rootView.findViewById(R.id.arrow_down);
		
		mButtonHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity)getActivity()).toggle();
			}
			
		});
		
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the dates currently shown on the buttons, including any picked since the
				// last load.
				updateData();
			}
			
		});
		
		mFollowedCar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FollowedVehiclesActivity.class);
				startActivity(intent);
			}
			
		});
		
		mStartDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the last chosen start date; choosing one updates fields and
				// button text but starts no query.
				Dialog dateDialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year, int monthOfYear,
									int dayOfMonth) {
								mStartDateYear = year;
								mStartDateMonthOfYear = monthOfYear;
								mStartDateDayOfMonth = dayOfMonth;
								// monthOfYear is zero-based, so index 2 becomes "03"; values below
								// 10 get a leading zero, and day 5 becomes "05".
								mStartDate = mStartDateYear + "-" +
									(((mStartDateMonthOfYear + 1) < 10) ? ("0" + (mStartDateMonthOfYear + 1)) : (mStartDateMonthOfYear + 1)) + "-" +
									((mStartDateDayOfMonth < 10) ? ("0" + mStartDateDayOfMonth) : mStartDateDayOfMonth);
								mStartDateButton.setText(mStartDate);
							}
						}, mStartDateYear, mStartDateMonthOfYear, mStartDateDayOfMonth);
				dateDialog.show();
			}
			
		});
		
		mEndDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog dateDialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year, int monthOfYear,
									int dayOfMonth) {
								mEndDateYear = year;
								mEndDateMonthOfYear = monthOfYear;
								mEndDateDayOfMonth = dayOfMonth;
								// Same formatting as the start date, applied to the end fields.
								mEndDate = mEndDateYear + "-" +
										(((mEndDateMonthOfYear + 1) < 10) ? ("0" + (mEndDateMonthOfYear + 1)) : (mEndDateMonthOfYear + 1)) + "-" +
										((mEndDateDayOfMonth < 10) ? ("0" + mEndDateDayOfMonth) : mEndDateDayOfMonth);
								mEndDateButton.setText(mEndDate);
							}
						}, mEndDateYear, mEndDateMonthOfYear, mEndDateDayOfMonth);
				dateDialog.show();
			}
			
		});
		
		mArrowUp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The up arrow selects descending order.
				mSort = OILSAVE_RANK_SORT_DESC;
				updateArrowButtonAppearance();
				// Emptying the list and redrawing first removes the old rows while the new request
				// is pending.
				mListOilSaveRank.clear();
				updateOilSaveRank();
				queryOilSaveRank();
			}
			
		});
		
		mArrowDown.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The down arrow selects ascending order.
				mSort = OILSAVE_RANK_SORT_ASC;
				updateArrowButtonAppearance();
				mListOilSaveRank.clear();
				updateOilSaveRank();
				queryOilSaveRank();
			}
			
		});
		
		// Default range: ends yesterday, starts 30 days before that
		Calendar c = Calendar.getInstance();
		// The end date is yesterday.
		c.add(Calendar.DATE, -1);
		mEndDateYear = c.get(Calendar.YEAR);
		mEndDateMonthOfYear = c.get(Calendar.MONTH);
		mEndDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		// Moving back 30 more days from the end gives the start date, so the range spans 31
		// calendar days.
		c.add(Calendar.DATE, -30);
		mStartDateYear = c.get(Calendar.YEAR);
		mStartDateMonthOfYear = c.get(Calendar.MONTH);
		mStartDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mStartDate = mStartDateYear + "-" +
				(((mStartDateMonthOfYear + 1) < 10) ? ("0" + (mStartDateMonthOfYear + 1)) : (mStartDateMonthOfYear + 1)) + "-" +
				((mStartDateDayOfMonth < 10) ? ("0" + mStartDateDayOfMonth) : mStartDateDayOfMonth);
		mStartDateButton.setText(mStartDate);
		mEndDate = mEndDateYear + "-" +
				(((mEndDateMonthOfYear + 1) < 10) ? ("0" + (mEndDateMonthOfYear + 1)) : (mEndDateMonthOfYear + 1)) + "-" +
				((mEndDateDayOfMonth < 10) ? ("0" + mEndDateDayOfMonth) : mEndDateDayOfMonth);
		mEndDateButton.setText(mEndDate);
		
		// Must exist before the adapter is set, since getCount reads it as soon as the list view
		// asks.
		mListOilSaveRank = new ArrayList<OilSaveRank>();
		
		mAdapter = new MyAdapter(getActivity());
		mListViewVehicle.setAdapter(mAdapter);
		
		// Set before updateData so the first ranking request is descending and the up arrow shows
		// as selected.
		mSort = OILSAVE_RANK_SORT_DESC;
		updateArrowButtonAppearance();
		
		// Initial load with the default range.
		updateData();
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Copies the service's string fields straight into the statistics views with no formatting.
	 */
	private void updateOilStat(OilStat oilStat) {
		mMaximumFuelSavingRateValue.setText(oilStat.getHso());
		mMilageValue.setText(oilStat.getTm());
		mMinimumFuelSavingRateValue.setText(oilStat.getLso());
		mFuelConsumptionValue.setText(oilStat.getOc());
		mMaximumFuelConsumptionValue.setText(oilStat.getHoc());
		mMinimumFuelConsumptionValue.setText(oilStat.getLoc());
		mAverageFuelConsumptionValue.setText(oilStat.getAoc());
		mCumulativeDrivingTimeValue.setText(oilStat.getErt());
	}
	
	/**
	 * Recomputes the negative-bar scale, then redraws the list. mMinRate is the lower of the first
	 * and last rates, so either sort order gives the lowest rate.
	 */
	private void updateOilSaveRank() {
		// With no rows there is no rate to scale, so mNegativeProgressMax is left unchanged.
		if (mListOilSaveRank.size() == 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			try {
				// Looking only at both ends relies on the list arriving sorted by rate.
				double rate_first = Double.parseDouble(mListOilSaveRank.get(0).getRate());
				double rate_last = Double.parseDouble(mListOilSaveRank.get(mListOilSaveRank.size() - 1).getRate());
				mMinRate = Math.min(rate_first, rate_last);
				// Scale negative bars to the lowest rate, rounded up to a multiple of 10
				if (mMinRate < 0) {
					// Any minimum down to just above -100 keeps the default scale of 100.
					if (mMinRate * -1 < 100) {
						mNegativeProgressMax = 100;
					} else {
						// Rounds the magnitude up to the next multiple of 10, for example -123.4
						// gives 12 + 1 = 13 and a max of 130; exactly -100 gives 110.
						mNegativeProgressMax = ((int)(-mMinRate / 10) + 1) * 10;
					}
				}
			} catch (NumberFormatException e) {
				// The list has already been replaced; its rows show data_error when drawn.
				mAdapter.notifyDataSetChanged();
				return;
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row data comes straight from mListOilSaveRank, and each row's position doubles as its id.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListOilSaveRank.size();
		}

		@Override
		public Object getItem(int position) {
			return mListOilSaveRank.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;	
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A recycled row keeps its Holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.fuel_consumption_list_item, null);
				holder.textViewVehicleNumber = (TextView) convertView.findViewById(R.id.textview_vehicle_number);
				holder.textViewFuelSavingRate = (TextView) convertView.findViewById(R.id.textview_fuelsavingrate);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			holder.textViewVehicleNumber.setText(mListOilSaveRank.get(position).getCar_no());
			// The raw rate string is shown with "%" appended, even when it cannot be parsed.
			holder.textViewFuelSavingRate.setText(mListOilSaveRank.get(position).getRate() + "%");
			try {
				double rate = Double.parseDouble(mListOilSaveRank.get(position).getRate());
				// Non-negative rates use a fixed max of 100, so 37.8 draws as 37 of 100; fractions
				// are truncated by the cast.
				if (rate >= 0) {
					holder.progressBar.setMax(100);
					holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_color_1));
					holder.progressBar.setProgress((int) rate);
				} else {
					// The max is set before the progress because ProgressBar clamps progress to
					// the current max; a rate of -125.6 with max 130 draws 125 of 130.
					holder.progressBar.setMax(mNegativeProgressMax);
					holder.progressBar.setProgress((int) -rate);
					holder.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_color_2));
				}
			} catch(NumberFormatException e) {
				// An unparseable rate shows a toast each time that row is drawn; the bar is not
				// reset.
				Util.showToast(getActivity().getString(R.string.data_error), getActivity());
			}
			
			return convertView;
		}
		
		private class Holder {
			public TextView textViewVehicleNumber;
			public ProgressBar progressBar;
			public TextView textViewFuelSavingRate;
		}
	}
	
	/**
	 * The selected drawable marks the current order, so descending highlights the up arrow; any
	 * other mSort value leaves both backgrounds unchanged.
	 */
	private void updateArrowButtonAppearance() {
		if (mSort.equals(OILSAVE_RANK_SORT_ASC)) {
			mArrowUp.setBackgroundResource(R.drawable.fuel_consumption_arrow_up);
			mArrowDown.setBackgroundResource(R.drawable.fuel_consumption_arrow_down_selected);
		} else if (mSort.equals(OILSAVE_RANK_SORT_DESC)) {
			mArrowUp.setBackgroundResource(R.drawable.fuel_consumption_arrow_up_selected);
			mArrowDown.setBackgroundResource(R.drawable.fuel_consumption_arrow_down);
		}
	}

}
