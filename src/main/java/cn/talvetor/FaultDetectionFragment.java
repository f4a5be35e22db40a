/*
 * Shows vehicle fault statistics for a chosen date range: a pie chart of serious, general and
 * no-effect fault counts, and a ranked list of vehicles for the selected fault type. onCreateView
 * binds the views, sets the range to the 30 days ending yesterday, selects the serious type and
 * calls updateData, which asks GbosWebService for the counts and then for the ranking. The fields
 * mListBreakdownRank and mListBreakdownDescription back the two inner adapters, so callbacks
 * replace or clear a list and then notify its adapter. Each ranked row can follow or unfollow its
 * vehicle or open an overlay to message it. A second overlay lists the fault descriptions of a
 * tapped vehicle.
 */
package cn.talvetor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.BreakdownDescription;
import cn.talvetor.bean.BreakdownRank;
import cn.talvetor.bean.BreakdownStat;
import cn.talvetor.bean.CarLastMsg;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;
import cn.talvetor.webservice.GbosWebService.CarSendMsgListener;
import cn.talvetor.webservice.GbosWebService.FollowCarListener;
import cn.talvetor.webservice.GbosWebService.QueryBreakdownRankListener;
import cn.talvetor.webservice.GbosWebService.QueryBreakdownStatListener;
import cn.talvetor.webservice.GbosWebService.QueryCarLastMsgListener;
import cn.talvetor.webservice.GbosWebService.UnfollowCarListener;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class FaultDetectionFragment extends Fragment{
	/**
	 * The three type codes are sent as the type argument of queryBreakdownRank, and
	 * updateTabButtonAppearance compares mType against them to pick the visible tab indicator.
	 */
	private final static String BREAKDOWN_TYPE_SERIOUS = "1";
	private final static String BREAKDOWN_TYPE_GENERL = "2";
	private final static String BREAKDOWN_TYPE_NOEFFECT = "3";
	/**
	 * The ranking is always fetched as page "1" with page size "10", so the list shows at most the
	 * first page the service returns for the type and range.
	 */
	private final static String BREAKDOWN_RANK_PAGE = "1";
	private final static String BREAKDOWN_RANK_PAGE_SIZE = "10";
	
	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private Button mSendMessageButton;
	
	/**
	 * Backs mListViewVehicle and reads mListBreakdownRank on every call, so any code that replaces
	 * or clears that list must call notifyDataSetChanged on this adapter.
	 */
	private MyAdapter mAdapter;
	private FaultDescsListAdapter mFaultDescsListAdapter;
	private ListView mListViewVehicle;
	/**
	 * The renderer is built once in onCreate and reused for every chart rebuilt in updatePieChart,
	 * so the slice colours stay fixed while the dataset is replaced.
	 */
	private DefaultRenderer mRenderer;
	private CategorySeries mDataset;
	private GraphicalView mChartView;
	private BreakdownStat mBreakdownStat;
	/**
	 * Starts as an empty list so MyAdapter.getCount works before the first reply. A successful
	 * ranking reply replaces the reference, and the tab handlers clear the list in place.
	 */
	private List<BreakdownRank> mListBreakdownRank = new ArrayList<BreakdownRank>();
	/**
	 * The list FaultDescsListAdapter reads. A row tap points it at that vehicle's own description
	 * list, and the close button swaps in a fresh empty list.
	 */
	private List<BreakdownDescription> mListBreakdownDescription = new ArrayList<BreakdownDescription>();
	/**
	 * Request dates in yyyy-MM-dd form, built from the year, month and day fields below. The query
	 * methods only send a request when both strings are non-null and non-empty.
	 */
	private String mStartDate;
	private String mEndDate;
	private Button mStartDateButton;
	private Button mEndDateButton;
	
	/**
	 * These hold the DatePicker's own values, with a zero-based month, so a reopened picker starts
	 * on the last chosen date. The literal defaults are overwritten in onCreateView before any
	 * picker can open.
	 */
	private int mStartDateYear = 2013;
	private int mStartDateMonthOfYear = 0;
	private int mStartDateDayOfMonth = 1;
	private int mEndDateYear = 2013;
	private int mEndDateMonthOfYear = 1;
	private int mEndDateDayOfMonth = 1;
	private String mType;
	private View mRootView;
	/**
	 * Set when a row's send-message icon opens the overlay. The send button reads it, so a message
	 * goes to the vehicle whose overlay was opened last.
	 */
	private String mSendMessageCarId;
	private RelativeLayout mFaultDescsLayout;
	private RelativeLayout mSendMessageLayout;
	private TextView mFaultInfoTitle;
	private Button mFaultInfoLayoutCloseButton;
	private Button mSendMessageLayoutCloseButton;
	private RelativeLayout mFaultDescsLayoutFull;
	private RelativeLayout mSendMessageLayoutFull;
	private ListView mListViewBreakdownDescription;
	private TextView mSendMessageLayoutTitle;
	private TextView mMessageLogTime;
	private TextView mMessageLogText;
	private EditText mMessage;
	private TextView mTextViewSerious;
	private TextView mTextViewGenerl;
	private TextView mTextViewNoEffect;
	private RelativeLayout mLayoutSerious;
	private RelativeLayout mLayoutGenerl;
	private RelativeLayout mLayoutNoEffect;
	private ImageView mIvSerious;
	private ImageView mIvGenerl;
	private ImageView mIvNoEffect;
	
	/**
	 * Refreshes both views in sequence: the counts request goes first and the ranking request is
	 * made only from its success callback. If the counts fail, the ranking is never asked for. A
	 * single non-cancelable progress dialog covers both calls and is dismissed by whichever
	 * callback ends the chain. Without both dates set, nothing is sent and no dialog appears.
	 */
	private void updateData(){
		if((mStartDate != null && !mStartDate.equals(""))
				&& (mEndDate != null && !mEndDate.equals(""))){
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			
			GbosWebService.queryBreakdownStat(mStartDate, mEndDate, new QueryBreakdownStatListener() {
				
				@Override
				public void onSuccess(BreakdownStat breakdownStat) {
					// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
					if (!isAdded()) return;
					mBreakdownStat = breakdownStat;
					updatePieChart();
					// The ranking is requested for the current mType. A tab tapped while the
					// counts are loading changes which type this nested call uses.
					GbosWebService.queryBreakdownRank(mStartDate, mEndDate, mType, BREAKDOWN_RANK_PAGE, BREAKDOWN_RANK_PAGE_SIZE, new QueryBreakdownRankListener() {
						
						@Override
						public void onSuccess(List<BreakdownRank> listBreakdownRank) {
							if (!isAdded()) return;
							mListBreakdownRank = listBreakdownRank;
							// The adapter reads the field directly, so the new reference is seen
							// once notifyDataSetChanged redraws the list.
							mAdapter.notifyDataSetChanged();
							
							// The dialog opened before the counts request is dismissed only here
							// or in one of the error callbacks, so it stays up across both network
							// calls.
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
						}
						
						@Override
						public void onError(String code, String msg) {
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
							
							// A "401" code opens LoginActivity and finishes all other activities
							// through ScreenManager. Any other code only shows the failure toast.
							if(code.equals("401")){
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
					
					if(code.equals("401")){
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		}
	}
	
	/**
	 * Refreshes only the pie chart and the three count labels, with its own progress dialog. It
	 * follows the same date guard and error handling as updateData.
	 */
	private void queryBreakdownStat(){
		if((mStartDate != null && !mStartDate.equals(""))
				&& (mEndDate != null && !mEndDate.equals(""))){
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			
			GbosWebService.queryBreakdownStat(mStartDate, mEndDate, new QueryBreakdownStatListener() {
				
				@Override
				public void onSuccess(BreakdownStat breakdownStat) {
					if (!isAdded()) return;
					mBreakdownStat = breakdownStat;
					updatePieChart();
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
				}
				
				@Override
				public void onError(String code, String msg) {
					if (!isAdded()) return;
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
					
					if(code.equals("401")){
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		}
	}
	
	/**
	 * Refreshes only the ranked list for the current mType. The tab handlers call it after
	 * clearing the list, so the empty view shows until the reply arrives.
	 */
	private void queryBreakdownRank(){
		if((mStartDate != null && !mStartDate.equals(""))
				&& (mEndDate != null && !mEndDate.equals(""))){
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			
			GbosWebService.queryBreakdownRank(mStartDate, mEndDate, mType, BREAKDOWN_RANK_PAGE, BREAKDOWN_RANK_PAGE_SIZE, new QueryBreakdownRankListener() {
				
				@Override
				public void onSuccess(List<BreakdownRank> listBreakdownRank) {
					if (!isAdded()) return;
					mListBreakdownRank = listBreakdownRank;
					mAdapter.notifyDataSetChanged();
					
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
				}
				
				@Override
				public void onError(String code, String msg) {
					if (!isAdded()) return;
					pd.dismiss();
					Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
					
					if(code.equals("401")){
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		}
	}

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this
	 * constructor must stay public and take no parameters.
	 */
	public FaultDetectionFragment(){
	}

	/**
	 * Creates the fragment without an arguments bundle, because all of its state is built in
	 * onCreate and onCreateView.
	 */
	public static FaultDetectionFragment newInstance() {
		FaultDetectionFragment fragment = new FaultDetectionFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// A zero-valued dataset lets onCreateView draw the pie before any counts arrive. The three
		// values map in order to the serious, generl and no_effect slices.
		mDataset = buildCategoryDataset("FaultDetection", new double[] { 0,
		    0, 0 });
		
		// The colours pair by index with the slices in buildCategoryDataset: red for serious,
		// light grey for generl and green for no_effect.
		mRenderer = buildCategoryRenderer(new int[] {
		    Color.RED, Color.LTGRAY, Color.GREEN });
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
		// The root view is kept in mRootView so updatePieChart can find the chart container again
		// when a reply arrives later.
		final View rootView = inflater.inflate(R.layout.fragment_fault_detection, container, false);
		mRootView = rootView;
		
		mButtonHome = (Button) rootView.findViewById(R.id.home);
		mRefresh = (Button) rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button) rootView.findViewById(R.id.followed_car);
		mStartDateButton = (Button) rootView.findViewById(R.id.start_date);
		mEndDateButton = (Button) rootView.findViewById(R.id.end_date);
		mListViewVehicle=(ListView)rootView.findViewById(R.id.listViewVehicle);
		mFaultDescsLayout = (RelativeLayout) rootView.findViewById(R.id.fault_descs_layout);
		mFaultInfoTitle = (TextView) rootView.findViewById(R.id.fault_info_title);
		mFaultDescsLayoutFull = (RelativeLayout) rootView.findViewById(R.id.fault_descs_layout_full);
		mFaultInfoLayoutCloseButton = (Button) rootView.findViewById(R.id.fault_info_layout_close);
		mListViewBreakdownDescription=(ListView)rootView.findViewById(R.id.list_fault_descs);
		mSendMessageLayout = (RelativeLayout) rootView.findViewById(R.id.send_message_layout);
		mSendMessageLayoutFull = (RelativeLayout) rootView.findViewById(R.id.send_message_layout_full);
		mSendMessageLayoutCloseButton = (Button) rootView.findViewById(R.id.layout_close);
		mSendMessageLayoutTitle = (TextView) rootView.findViewById(R.id.layout_title);
		mSendMessageButton = (Button) rootView.findViewById(R.id.send_message);
		mMessageLogTime = (TextView) rootView.findViewById(R.id.message_log_time);
		mMessageLogText = (TextView) rootView.findViewById(R.id.message_log_text);
		mMessage = (EditText) rootView.findViewById(R.id.message);
		mTextViewSerious = (TextView) rootView.findViewById(R.id.textview_serious);
		mTextViewGenerl = (TextView) rootView.findViewById(R.id.textview_generl);
		mTextViewNoEffect = (TextView) rootView.findViewById(R.id.textview_no_effect);
		mLayoutSerious = (RelativeLayout) rootView.findViewById(R.id.layout_serious);
		mLayoutGenerl = (RelativeLayout) rootView.findViewById(R.id.layout_generl);
		mLayoutNoEffect = (RelativeLayout) rootView.findViewById(R.id.layout_no_effect);
		mIvSerious = (ImageView) rootView.findViewById(R.id.iv_serious);
		mIvGenerl = (ImageView) rootView.findViewById(R.id.iv_generl);
		mIvNoEffect = (ImageView) rootView.findViewById(R.id.iv_no_effect);
		
		// The cast needs the host activity to be a SlidingFragmentActivity, and toggle opens or
		// closes its sliding menu.
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) getActivity()).toggle();
			}
		});
		
		mRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateData();
			}
		});
		
		mFollowedCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),FollowedVehiclesActivity.class);
				startActivity(intent);
			}
		});
		
		mFaultInfoLayoutCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hiding the overlay also empties the title and swaps in a fresh empty list. That
				// way a row with no description list opens to an empty list instead of the last
				// vehicle's entries.
				mFaultDescsLayoutFull.setVisibility(View.GONE);
				mFaultInfoTitle.setText("");
				
				mListBreakdownDescription = new ArrayList<BreakdownDescription>();
				mFaultDescsListAdapter.notifyDataSetChanged();
			}
		});
		
		mFaultDescsLayoutFull.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 拦截点击，避免传递到下层视图
			}
		});
		
		mSendMessageLayoutFull.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 拦截点击，避免传递到下层视图
			}
		});
		
		mLayoutSerious.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tab sets the type first, because updateTabButtonAppearance and
				// queryBreakdownRank both read mType. Clearing and notifying before the request
				// makes the list show its empty view while the reply is pending.
				mType = BREAKDOWN_TYPE_SERIOUS;
				updateTabButtonAppearance();
				mListBreakdownRank.clear();
				mAdapter.notifyDataSetChanged();
				queryBreakdownRank();
			}
		});
		
		mLayoutGenerl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mType = BREAKDOWN_TYPE_GENERL;
				updateTabButtonAppearance();
				mListBreakdownRank.clear();
				mAdapter.notifyDataSetChanged();
				queryBreakdownRank();
			}
		});
		
		mLayoutNoEffect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mType = BREAKDOWN_TYPE_NOEFFECT;
				updateTabButtonAppearance();
				mListBreakdownRank.clear();
				mAdapter.notifyDataSetChanged();
				queryBreakdownRank();
			}
		});
		
		mStartDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens on the stored start values. Choosing a date only updates the
				// fields and the button text; no new data is fetched until refresh is pressed.
				Dialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
										
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mStartDateYear = year;
						mStartDateMonthOfYear = monthOfYear;
						mStartDateDayOfMonth = dayOfMonth;
						// monthOfYear is zero-based, so one is added, and values under 10 get a
						// leading zero. For example, monthOfYear 0 and dayOfMonth 5 give "-01-05"
						// after the year.
						mStartDate = mStartDateYear + "-" + ((mStartDateMonthOfYear + 1) < 10 ? "0"+(mStartDateMonthOfYear + 1) : (mStartDateMonthOfYear + 1)) + "-" + ((mStartDateDayOfMonth < 10) ? "0" + mStartDateDayOfMonth : mStartDateDayOfMonth);
						mStartDateButton.setText(mStartDate);
					}
				}, mStartDateYear, mStartDateMonthOfYear, mStartDateDayOfMonth);
				
				dateDialog.show();
			}
		});
		
		mEndDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The end picker mirrors the start picker. Nothing here checks that the end date
				// falls on or after the start date.
				Dialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mEndDateYear = year;
						mEndDateMonthOfYear = monthOfYear;
						mEndDateDayOfMonth = dayOfMonth;
						mEndDate = mEndDateYear + "-" + ((mEndDateMonthOfYear + 1) < 10 ? "0"+(mEndDateMonthOfYear + 1) : (mEndDateMonthOfYear + 1)) + "-" + ((mEndDateDayOfMonth < 10) ? "0" + mEndDateDayOfMonth : mEndDateDayOfMonth);
						mEndDateButton.setText(mEndDate);
					}
				}, mEndDateYear, mEndDateMonthOfYear, mEndDateDayOfMonth);
								
				dateDialog.show();
			}
		});
		
		mSendMessageLayoutCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing clears the title, the last-message log and the input box, so the next
				// vehicle's overlay starts blank until its own last message loads.
				mSendMessageLayoutFull.setVisibility(View.GONE);
				mSendMessageLayoutTitle.setText("");
				mMessageLogTime.setText("");
				mMessageLogText.setText("");
				mMessage.setText("");
				
				closeInputMethod();
			}
		});
		
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.sending));
				pd.setCancelable(false);
				pd.show();
				
				// The target is mSendMessageCarId, set when the overlay was opened, and the text
				// is read from the input box at the moment of the tap.
				GbosWebService.sendMsgToCar(mSendMessageCarId, mMessage.getEditableText().toString(), "0", new CarSendMsgListener() {
					
					@Override
					public void onSuccess() {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity().getString(R.string.send_success), getActivity());
						
						// On success the log shows the local time of the reply in yyyy-MM-dd
						// HH:mm:ss form, not a time from the service.
						Calendar ca = Calendar.getInstance();//得到一个Calendar的实例   
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置时间格式
						String nowTime = format.format(ca.getTime());
						mMessageLogTime.setText(nowTime);
						// The text is read again when the reply arrives, then the input box is
						// cleared for the next message.
						mMessageLogText.setText(mMessage.getText().toString());
						mMessage.setText("");
					}
					
					@Override
					public void onError(String code, String msg) {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity().getString(R.string.send_fail), getActivity());
						if(code.equals("401")){
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							ScreenManager.getScreenManager().finishAllActivityExceptLogin();
						}
					}
				});
			}
		});
		
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.chart);
		
		// The first chart is drawn from the zero dataset built in onCreate. updatePieChart later
		// replaces this view with one drawn from real counts.
		mChartView = ChartFactory.getPieChartView(getActivity(), mDataset, mRenderer);
		layout.addView(mChartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//生成起始时间初始值，结束时间为当前日期的前一天，起始时间为结束时间前30天
		Calendar c = Calendar.getInstance();
		// The end date is yesterday. The calendar then moves back 30 more days, so the range spans
		// 31 days, and month and year boundaries are handled by Calendar.add.
		c.add(Calendar.DATE, -1);
		mEndDateYear = c.get(Calendar.YEAR);
		mEndDateMonthOfYear = c.get(Calendar.MONTH);
		mEndDateDayOfMonth = c.get(Calendar.DATE);
		c.add(Calendar.DATE, -30);
		mStartDateYear = c.get(Calendar.YEAR);
		mStartDateMonthOfYear = c.get(Calendar.MONTH);
		mStartDateDayOfMonth = c.get(Calendar.DATE);
		// Same zero-padded yyyy-MM-dd build as the date pickers, so the first request matches the
		// format of later picks.
		mStartDate = mStartDateYear + "-" + ((mStartDateMonthOfYear + 1) < 10 ? "0"+(mStartDateMonthOfYear + 1) : (mStartDateMonthOfYear + 1)) + "-" + ((mStartDateDayOfMonth < 10) ? "0" + mStartDateDayOfMonth : mStartDateDayOfMonth);
		mStartDateButton.setText(mStartDate);
		mEndDate = mEndDateYear + "-" + ((mEndDateMonthOfYear + 1) < 10 ? "0"+(mEndDateMonthOfYear + 1) : (mEndDateMonthOfYear + 1)) + "-" + ((mEndDateDayOfMonth < 10) ? "0" + mEndDateDayOfMonth : mEndDateDayOfMonth);
		mEndDateButton.setText(mEndDate);
		
		mAdapter=new MyAdapter(getActivity());
		mFaultDescsListAdapter = new FaultDescsListAdapter(getActivity());
		// With no ranking rows, the list shows the empty view instead, as it does after a tab
		// clears the list.
		mListViewVehicle.setEmptyView(rootView.findViewById(R.id.empty_view));
		mListViewVehicle.setAdapter(mAdapter);
		mListViewBreakdownDescription.setAdapter(mFaultDescsListAdapter);
		
		mListViewVehicle.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The overlay title shows the vehicle number. The list switches to this vehicle's
				// descriptions only when it has them; otherwise it keeps the list in place, which
				// is empty at start and after each close.
				mFaultDescsLayoutFull.setVisibility(View.VISIBLE);
				String car_no = mListBreakdownRank.get(position).getCar_no();			
				mFaultInfoTitle.setText(car_no);
				if(mListBreakdownRank.get(position).getDesc_list() != null){
					mListBreakdownDescription = mListBreakdownRank.get(position).getDesc_list();
					mFaultDescsListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// The serious tab is selected before the first load, so updateData asks for the serious
		// ranking and the matching indicator shows.
		mType = BREAKDOWN_TYPE_SERIOUS;
		updateTabButtonAppearance();
		updateData();
		
		return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	/**
	 * Exactly one of the three indicator images is made visible. If mType held any other value,
	 * the indicators would keep their previous state.
	 */
	private void updateTabButtonAppearance(){
		if(mType.equals(BREAKDOWN_TYPE_SERIOUS)){
    		mIvSerious.setVisibility(View.VISIBLE);
    		mIvGenerl.setVisibility(View.INVISIBLE);
    		mIvNoEffect.setVisibility(View.INVISIBLE);
    	}else if(mType.equals(BREAKDOWN_TYPE_GENERL)){
    		mIvSerious.setVisibility(View.INVISIBLE);
    		mIvGenerl.setVisibility(View.VISIBLE);
    		mIvNoEffect.setVisibility(View.INVISIBLE);
    	}else if(mType.equals(BREAKDOWN_TYPE_NOEFFECT)){
			mIvSerious.setVisibility(View.INVISIBLE);
    		mIvGenerl.setVisibility(View.INVISIBLE);
    		mIvNoEffect.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Parses all three counts before touching any view, so a bad value leaves both the labels and
	 * the chart as they were. A null count also throws NumberFormatException from Integer.parseInt
	 * and lands in the catch.
	 */
	private void updatePieChart(){
		try{
			int serious = Integer.parseInt(mBreakdownStat.getSerious_cnt());
			int generl = Integer.parseInt(mBreakdownStat.getGenerl_cnt());
			int no_effect = Integer.parseInt(mBreakdownStat.getNo_effect_cnt());
			
			double[] values = new double[]{serious, generl, no_effect};
			
			mTextViewSerious.setText(mBreakdownStat.getSerious_cnt());
			mTextViewGenerl.setText(mBreakdownStat.getGenerl_cnt());
			mTextViewNoEffect.setText(mBreakdownStat.getNo_effect_cnt());
			
			mDataset.clear();
			
			// A new dataset is built instead of updating the old one, and the new chart view must
			// be created from it, since the old view is bound to the previous dataset.
			mDataset = buildCategoryDataset("VehicleMonitoring", values);
			
			LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.chart);
			
			mChartView = ChartFactory.getPieChartView(getActivity(), mDataset, mRenderer);
			// Clearing the container first means only one chart is ever shown. Without it, each
			// refresh would stack another pie under the last.
			layout.removeAllViews();
			layout.addView(mChartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}catch(NumberFormatException e){
			Util.showToast(getActivity().getString(R.string.data_error), getActivity());
		}
	}

	/**
	 * Builds a category series using the provided values.
	 * 
	 * @param title
	 *            the series title
	 * @param values
	 *            the values
	 * @return the category series
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values) {
		CategorySeries series = new CategorySeries(title);
		// The category names are internal keys; labels and legend are turned off in
		// buildCategoryRenderer, so they are not drawn. values must hold at least three entries.
		series.add("serious", values[0]);
		series.add("generl", values[1]);
		series.add("no_effect", values[2]);

		return series;
	}

	/**
	 * Builds a category renderer to use the provided colors.
	 * 
	 * @param colors
	 *            the colors
	 * @return the category renderer
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		// Disables legend, labels, zoom, pan and clicks, so the pie is a static view. Each colour
		// adds one series renderer, in the order the slices are added.
		DefaultRenderer renderer = new DefaultRenderer();
		
		renderer.setShowLegend(false);
		renderer.setShowLabels(false);
		renderer.setLabelsColor(Color.BLACK);
		renderer.setZoomEnabled(false);
		renderer.setLabelsTextSize(25);
		renderer.setPanEnabled(false);
		renderer.setClickEnabled(false);
		
		for (int color : colors) {
		    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		    r.setColor(color);
		    renderer.addSeriesRenderer(r);
		}
		
		return renderer;
	}

	/**
	 * Binds each ranked vehicle row and wires its follow and send-message icons. Listeners are set
	 * again on every getView call, so a recycled row always acts on its current position's data.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyAdapter(Context context){
			this.inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListBreakdownRank.size();
		}

		@Override
		public Object getItem(int position) {
			return mListBreakdownRank.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// br, car_id and car_no are final so the click listeners below keep the entry for this
			// position, even after the list field is replaced.
			final BreakdownRank br = mListBreakdownRank.get(position);
			final String car_id = mListBreakdownRank.get(position).getCar_id();
			final String car_no = mListBreakdownRank.get(position).getCar_no();
			final Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView =inflater.inflate(R.layout.fault_detection_list_item,null);
				holder.textview_vehicle_number=(TextView)convertView.findViewById(R.id.textview_vehicle_number);
				holder.textview_fault=(TextView)convertView.findViewById(R.id.textview_fault);
				holder.imageview_sendmessage=(ImageView)convertView.findViewById(R.id.imageview_sendmessage);
				holder.imageview_follow=(ImageView)convertView.findViewById(R.id.imageview_follow);
				
				convertView.setTag(holder);
			}
			else{
				holder=(Holder)convertView.getTag();
			}
			holder.textview_vehicle_number.setText(mListBreakdownRank.get(position).getCar_no());
			holder.textview_fault.setText(mListBreakdownRank.get(position).getNumber());
			
			// is_followed "1" shows the followed icon and "0" the follow icon. Any other value
			// clears the image, and the click handler then does nothing.
			if(br.getIs_followed().equals("1")){
				holder.imageview_follow.setImageResource(R.drawable.ic_followed);
			}else if(br.getIs_followed().equals("0")){
				holder.imageview_follow.setImageResource(R.drawable.ic_follow);
			}else{
				holder.imageview_follow.setImageResource(0);
			}
			
			holder.imageview_follow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tap acts on the state stored in the bean, not on the icon. On success
					// the bean is changed as well, so a later rebind shows the same state as the
					// icon updated here.
					if(br.getIs_followed().equals("1")){
						final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.unfollowing_car));
						pd.setCancelable(false);
						pd.show();
						
						GbosWebService.unfollowCar(car_id, new UnfollowCarListener() {
							
							@Override
							public void onSuccess() {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.unfollow_car_success), getActivity());
								br.setIs_followed("0");
								holder.imageview_follow.setImageResource(R.drawable.ic_follow);
							}
							
							@Override
							public void onError(String code, String msg) {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.unfollow_car_fail), getActivity());
								if(code.equals("401")){
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().finishAllActivityExceptLogin();
								}
							}
						});
					}else if(br.getIs_followed().equals("0")){
						final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.following_car));
						pd.setCancelable(false);
						pd.show();
						GbosWebService.followCar(car_id, new FollowCarListener() {
							
							@Override
							public void onSuccess() {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.follow_car_success), getActivity());
								br.setIs_followed("1");
								holder.imageview_follow.setImageResource(R.drawable.ic_followed);
							}
							
							@Override
							public void onError(String code, String msg) {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.follow_car_fail), getActivity());
								if(code.equals("401")){
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().finishAllActivityExceptLogin();
								}
							}
						});
					}
				}
			});
			
			holder.imageview_sendmessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opening the overlay also records car_id as the send target before the
					// last-message request starts. The title is set even if that request fails.
					mSendMessageLayoutFull.setVisibility(View.VISIBLE);
					mSendMessageLayoutTitle.setText(car_no);
					mSendMessageCarId = car_id;
					
					final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
					pd.setCancelable(false);
					pd.show();
					GbosWebService.queryCarLastMsg(car_id, new QueryCarLastMsgListener() {
						
						@Override
						public void onSuccess(CarLastMsg carLastMsg) {
							if (!isAdded()) return;
							// The overlay's log fields show the service's last message for this
							// vehicle as given, until a successful send or the close button
							// replaces them.
							mMessageLogTime.setText(carLastMsg.getSend_time());
							mMessageLogText.setText(carLastMsg.getContent());
							
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
						}
						
						@Override
						public void onError(String code, String msg) {
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
							if(code.equals("401")){
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			});
			
			// Alternating backgrounds go by list position, so rows keep the same stripe pattern
			// when views are recycled.
			if (position % 2 == 0) {
				convertView
						.setBackgroundResource(R.drawable.common_list_item_background_1);
			} else {
				convertView
						.setBackgroundResource(R.drawable.common_list_item_background_2);
			}
			
			return convertView;
		}
		private class Holder{
			TextView textview_vehicle_number;
			TextView textview_fault;
			ImageView imageview_sendmessage;
			ImageView imageview_follow;
		}
	}
	
	/**
	 * Shows the time and description of each entry in mListBreakdownDescription, the list chosen
	 * by a tap on a ranked vehicle. It reads the shared field on each call, so swaps take effect
	 * after notifyDataSetChanged.
	 */
	private class FaultDescsListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public FaultDescsListAdapter(Context context){
			this.inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListBreakdownDescription.size();
		}

		@Override
		public Object getItem(int position) {
			return mListBreakdownDescription.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if(convertView==null){
				holder=new Holder();
				convertView =inflater.inflate(R.layout.fault_detection_fault_descs_list_item,null);
				holder.textview_date_time=(TextView)convertView.findViewById(R.id.textview_date_time);
				holder.textview_fault_description=(TextView)convertView.findViewById(R.id.textview_fault_description);
				
				convertView.setTag(holder);
			}
			else{
				holder=(Holder)convertView.getTag();
			}
			holder.textview_date_time.setText(mListBreakdownDescription.get(position).getTime());
			holder.textview_fault_description.setText(mListBreakdownDescription.get(position).getDesc());
			
			return convertView;
		}
		private class Holder{
			TextView textview_date_time;
			TextView textview_fault_description;
		}
	}
	
	/**
	 * Hides the soft keyboard attached to the message box's window. It is called when the
	 * send-message overlay closes, so the keyboard does not stay up over the list.
	 */
	private void closeInputMethod(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive with no argument reports whether the input method is in use at all. Hiding is
		// skipped when it is not.
		boolean isOpen = imm.isActive();
		if (isOpen) {
		  imm.hideSoftInputFromWindow(mMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏键盘
	}
}
}
