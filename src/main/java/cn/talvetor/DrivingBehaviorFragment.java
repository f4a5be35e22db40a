/*
 * Shows a driving-behavior report for a date range: a spider-web chart of nine scores and a ranked
 * list of vehicles, both fetched through GbosWebService. onCreateView wires the buttons, sets a
 * default date range and sort, and then calls updateData, which fetches the stats first and only
 * then the ranking. The date strings, mSort and mListBehaviorRank are shared between the click
 * handlers, the web-service callbacks and MyAdapter, which reads the list and sort live on every
 * redraw. Failed requests show a toast, and a "401" error code sends the user to LoginActivity.
 * The share button opens a social share panel with a screenshot of the activity attached.
 */
package cn.talvetor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.BehaviorRank;
import cn.talvetor.bean.BehaviorStat;
import cn.talvetor.entity.TitleValueEntity;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.util.ScreenShot;
import cn.talvetor.util.Util;
import cn.talvetor.view.SpiderWebChart;
import cn.talvetor.webservice.GbosWebService;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DrivingBehaviorFragment extends Fragment
{
	
	/**
	 * Page and page size are passed to the ranking query as strings, so each query asks for the
	 * first page of up to 10 ranked vehicles.
	 */
	private static final String BEHAVIOR_RANK_PAGE = "1";
	private static final String BEHAVIOR_RANK_PAGE_SIZE = "10";
	private static final String BEHAVIOR_RANK_SORT_ASC = "asc";
	private static final String BEHAVIOR_RANK_SORT_DESC = "desc";
	
	
	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private Button mShare;
	private SpiderWebChart mSpiderWebChart;
	private Button mStartDateButton;
	private Button mEndDateButton;
	private Button mButtonRankTop;
	private Button mButtonRankBottom;
	private ListView mListViewVehicle;
	private MyAdapter mAdapter;
	
	/**
	 * Holds "asc" or "desc". It is passed to the ranking query, picks which tab looks selected,
	 * and sets the row colors in MyAdapter. It must be set before updateTabButtonAppearance or
	 * getView runs, because both call equals on it.
	 */
	private String mSort;
	/**
	 * Both date strings use the yyyy-MM-dd form built from the picker fields; while either is null
	 * or empty, every query method does nothing.
	 */
	private String mStartDate;
	private String mEndDate;
	/**
	 * These year, month and day fields seed the date pickers; the month is zero-based, as in
	 * Calendar and DatePicker. onCreateView overwrites these initial values before any picker can
	 * open.
	 */
	private int mStartDateYear = 2014;
	private int mStartDateMonthOfYear = 0;
	private int mStartDateDayOfMonth = 1;
	private int mEndDateYear = 2014;
	private int mEndDateMonthOfYear = 0;
	private int mEndDateDayOfMonth = 1;
	
	/**
	 * Backs MyAdapter; a successful ranking query replaces the whole reference rather than adding
	 * to it.
	 */
	private List<BehaviorRank> mListBehaviorRank;
	
	/**
	 * Refreshes both views in sequence: the stat query first, then the ranking query from inside
	 * its success callback, so the chart is drawn before the list is requested. One progress
	 * dialog covers both requests.
	 */
	private void updateData()
	{
		if (mStartDate != null
				&& !mStartDate.equals("")
				&& mEndDate != null
				&& !mEndDate.equals(""))
		{
			// The dialog can't be cancelled by the user, so it stays until a callback below
			// dismisses it.
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService
					.queryBehaviorStat(mStartDate, mEndDate, new GbosWebService.QueryBehaviorStatListener()
					{
						@Override
						public void onSuccess(BehaviorStat behaviorStat)
						{
							// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
							if (!isAdded()) return;
							updateSpiderWebChart(behaviorStat);
							// The ranking query reuses the same dates and the current mSort. If
							// the stat query fails, the ranking query is never sent.
							GbosWebService
									.queryBehaviorRank(mStartDate, mEndDate, mSort, BEHAVIOR_RANK_PAGE, BEHAVIOR_RANK_PAGE_SIZE,
											new GbosWebService.QueryBehaviorRankListener()
											{
												@Override
												public void onSuccess(List<BehaviorRank> listBehaviorRank)
												{
													if (!isAdded()) return;
													mListBehaviorRank = listBehaviorRank;
													mAdapter.notifyDataSetChanged();
													// On the success path the dialog is dismissed only
													// here, after both replies have arrived.
													pd.dismiss();
													Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
												}
												
												@Override
												public void onError(String code, String msg)
												{
													if (!isAdded()) return;
													pd.dismiss();
													Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
													// A "401" code opens the login screen and then
													// closes every other screen the ScreenManager
													// tracks. Any other code only shows the failure
													// toast.
													if (code.equals("401"))
													{
														Intent intent = new Intent(getActivity(), LoginActivity.class);
														startActivity(intent);
														ScreenManager.getScreenManager().finishAllActivityExceptLogin();
													}
												}
											});
						}
						
						@Override
						public void onError(String code, String msg)
						{
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
							if (code.equals("401"))
							{
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
		}
	}
	/**
	 * Runs only the stat half of updateData, redrawing the chart without touching the ranked list.
	 * It follows the same dialog, toast and "401" handling.
	 */
	private void queryBehaviorStat()
	{
		if (mStartDate != null
				&& !mStartDate.equals("")
				&& mEndDate != null
				&& !mEndDate.equals(""))
		{
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService
					.queryBehaviorStat(mStartDate, mEndDate, new GbosWebService.QueryBehaviorStatListener()
					{
						@Override
						public void onSuccess(BehaviorStat behaviorStat)
						{
							if (!isAdded()) return;
							updateSpiderWebChart(behaviorStat);
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
						}
						
						@Override
						public void onError(String code, String msg)
						{
							if (!isAdded()) return;
							pd.dismiss();
							Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
							if (code.equals("401"))
							{
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
		}
	}
	
	/**
	 * Runs only the ranking half of updateData, using the current mSort. The tab click handlers
	 * call it after switching the sort order.
	 */
	private void queryBehaviorRank()
	{
		if (mStartDate != null
				&& !mStartDate.equals("")
				&& mEndDate != null
				&& !mEndDate.equals(""))
		{
			final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			GbosWebService
					.queryBehaviorRank(mStartDate, mEndDate, mSort, BEHAVIOR_RANK_PAGE, BEHAVIOR_RANK_PAGE_SIZE,
							new GbosWebService.QueryBehaviorRankListener()
							{
								@Override
								public void onSuccess(List<BehaviorRank> listBehaviorRank)
								{
									if (!isAdded()) return;
									mListBehaviorRank = listBehaviorRank;
									mAdapter.notifyDataSetChanged();
									pd.dismiss();
									Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
								}
								
								@Override
								public void onError(String code, String msg)
								{
									if (!isAdded()) return;
									pd.dismiss();
									Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
									if (code.equals("401"))
									{
										Intent intent = new Intent(getActivity(), LoginActivity.class);
										startActivity(intent);
										ScreenManager.getScreenManager().finishAllActivityExceptLogin();
									}
								}
							});
		}
	}
	
	/**
	 * Creates the fragment with no arguments; all state is set up in onCreateView.
	 */
	public static DrivingBehaviorFragment newInstance()
	{
		DrivingBehaviorFragment fragment = new DrivingBehaviorFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The social share controller is created when the fragment instance is built and reused on
	 * every share.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Configures the share panel on every click: it drops two platforms, registers SMS, WeChat and
	 * Tencent Weibo handlers, and then opens the panel. Because addWXPlatform runs each time, a
	 * fresh screenshot is attached to every share.
	 */
	private void share()
	{
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
		mController.getConfig().setSsoHandler(new SmsHandler());
		addWXPlatform();
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.openShare(getActivity(), false);
	}
	
	/**
	 * Registers two WeChat handlers built from the same app id: one for chats, and one with
	 * setToCircle(true) for the moments feed.
	 */
	private void addWXPlatform()
	{
		String appId = "WECHAT_APP_ID";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId);
		wxHandler.addToSocialSDK();
		
		// 支持微信朋友圈
		UMImage umImage = new UMImage(getActivity(), ScreenShot.takeScreenShot(getActivity()));
		// The text content is cleared so that the shared item is only the screenshot image.
		mController.setShareContent(null);
		mController.setShareMedia(umImage);
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * Inflates the layout and binds every button. It then fills both date buttons with a default
	 * range, sets up the list and adapter, selects the descending tab, and starts the first
	 * refresh. The order matters: the list, the adapter and mSort must all exist before updateData
	 * or updateTabButtonAppearance runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_driving_behavior, container, false);
		mButtonHome = (Button) rootView.findViewById(R.id.home);
		mRefresh = (Button) rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button) rootView.findViewById(R.id.followed_car);
		mShare = (Button) rootView.findViewById(R.id.share);
		mStartDateButton = (Button) rootView.findViewById(R.id.start_date);
		mEndDateButton = (Button) rootView.findViewById(R.id.end_date);
		mButtonRankTop = (Button) rootView.findViewById(R.id.rankTop);
		mButtonRankBottom = (Button) rootView.findViewById(R.id.rankBottom);
		mSpiderWebChart = (SpiderWebChart) rootView.findViewById(R.id.spiderwebchart);
		mListViewVehicle = (ListView) rootView.findViewById(R.id.listViewVehicle);
		
		mButtonHome.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((SlidingFragmentActivity) getActivity()).toggle();
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				updateData();
			}
		});
		mFollowedCar.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), FollowedVehiclesActivity.class);
				startActivity(intent);
			}
		});
		mShare.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				share();
			}
		});
		mStartDateButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Dialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
				{
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						mStartDateYear = year;
						mStartDateMonthOfYear = monthOfYear;
						mStartDateDayOfMonth = dayOfMonth;
						// Picker months are zero-based, so one is added, and single-digit months
						// and days are zero-padded. For example, year 2014 with month index 8 and
						// day 5 becomes "2014-09-05". Picking a date only updates the string and
						// button text; no query runs until refresh or a tab is pressed.
						mStartDate = mStartDateYear + "-"
								+ ((mStartDateMonthOfYear + 1) < 10 ? ("0" + (mStartDateMonthOfYear + 1))
										: (mStartDateMonthOfYear + 1)) + "-"
								+ (mStartDateDayOfMonth < 10 ? ("0" + mStartDateDayOfMonth) : mStartDateDayOfMonth);
						mStartDateButton.setText(mStartDate);
					}
				}, mStartDateYear, mStartDateMonthOfYear, mStartDateDayOfMonth);
				dateDialog.show();
			}
		});
		mEndDateButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Dialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
				{
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						mEndDateYear = year;
						mEndDateMonthOfYear = monthOfYear;
						mEndDateDayOfMonth = dayOfMonth;
						mEndDate = mEndDateYear + "-"
								+ ((mEndDateMonthOfYear + 1) < 10 ? ("0" + (mEndDateMonthOfYear + 1)) : (mEndDateMonthOfYear + 1)) + "-"
								+ (mEndDateDayOfMonth < 10 ? ("0" + mEndDateDayOfMonth) : mEndDateDayOfMonth);
						mEndDateButton.setText(mEndDate);
					}
				}, mEndDateYear, mEndDateMonthOfYear, mEndDateDayOfMonth);
				dateDialog.show();
			}
		});
		
		mButtonRankTop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The top tab asks the service for a descending order and the bottom tab for an
				// ascending one; the adapter colors rows green or red to match.
				mSort = BEHAVIOR_RANK_SORT_DESC;
				updateTabButtonAppearance();
				// The old rows are cleared and redrawn before the query is sent, so the previous
				// order isn't shown while the new one loads.
				mListBehaviorRank.clear();
				mAdapter.notifyDataSetChanged();
				queryBehaviorRank();
			}
		});
		
		mButtonRankBottom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSort = BEHAVIOR_RANK_SORT_ASC;
				updateTabButtonAppearance();
				mListBehaviorRank.clear();
				mAdapter.notifyDataSetChanged();
				queryBehaviorRank();
			}
		});
		
		// default range: the 30 days ending yesterday
		Calendar c = Calendar.getInstance();
		// The end date is yesterday. The start date is found by moving the same calendar back 30
		// more days, so the range runs 30 days past the start. For example, yesterday as the 14th
		// of a 31-day month gives a start date on the 14th of the month before.
		c.add(Calendar.DAY_OF_MONTH, -1);
		mEndDateYear = c.get(Calendar.YEAR);
		mEndDateMonthOfYear = c.get(Calendar.MONTH);
		mEndDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		c.add(Calendar.DAY_OF_MONTH, -30);
		mStartDateYear = c.get(Calendar.YEAR);
		mStartDateMonthOfYear = c.get(Calendar.MONTH);
		mStartDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mStartDate = mStartDateYear + "-"
				+ ((mStartDateMonthOfYear + 1) < 10 ? ("0" + (mStartDateMonthOfYear + 1)) : (mStartDateMonthOfYear + 1)) + "-"
				+ (mStartDateDayOfMonth < 10 ? ("0" + mStartDateDayOfMonth) : mStartDateDayOfMonth);
		mStartDateButton.setText(mStartDate);
		mEndDate = mEndDateYear + "-"
				+ ((mEndDateMonthOfYear + 1) < 10 ? ("0" + (mEndDateMonthOfYear + 1)) : (mEndDateMonthOfYear + 1)) + "-"
				+ (mEndDateDayOfMonth < 10 ? ("0" + mEndDateDayOfMonth) : mEndDateDayOfMonth);
		mEndDateButton.setText(mEndDate);
		
		// The list and adapter must exist before updateData runs, because its callbacks and
		// getCount both use them.
		mListBehaviorRank = new ArrayList<BehaviorRank>();
		mAdapter = new MyAdapter(getActivity());
		mListViewVehicle.setEmptyView(rootView.findViewById(R.id.empty_view));
		mListViewVehicle.setAdapter(mAdapter);
		
		mSort = BEHAVIOR_RANK_SORT_DESC;
		updateTabButtonAppearance();
		updateData();
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Builds one series of nine chart points, each with a maximum label of "100" and a value
	 * parsed from one BehaviorStat field. If any field fails to parse, a data-error toast is shown
	 * and the chart keeps its previous data.
	 */
	private void updateSpiderWebChart(BehaviorStat behaviorStat)
	{
		Resources res = getResources();
		List<TitleValueEntity> data1 = new ArrayList<TitleValueEntity>();
		try
		{
			// Each value is parsed as a double and then truncated toward zero by the int cast, so
			// "87.9" plots as 87.
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title1), "100", (int) Double.parseDouble(behaviorStat
					.getOin())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title2), "100", (int) Double.parseDouble(behaviorStat
					.getIan())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title3), "100", (int) Double.parseDouble(behaviorStat
					.getSun())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title4), "100", (int) Double.parseDouble(behaviorStat
					.getSdn())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title5), "100", (int) Double.parseDouble(behaviorStat
					.getCn())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title6), "100", (int) Double.parseDouble(behaviorStat
					.getMden())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title7), "100", (int) Double.parseDouble(behaviorStat
					.getFden())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title8), "100", (int) Double.parseDouble(behaviorStat
					.getOrn())));
			data1.add(new TitleValueEntity(res.getString(R.string.spiderwebchart_title9), "100", (int) Double.parseDouble(behaviorStat
					.getOsn())));
		}
		catch (NumberFormatException e)
		{
			// Any points added before the bad field are discarded, so a partial series is never
			// drawn.
			data1.clear();
			Util.showToast(getActivity().getString(R.string.data_error), getActivity());
			return;
		}
		// The chart takes a list of series; only one series is supplied here.
		List<List<TitleValueEntity>> data = new ArrayList<List<TitleValueEntity>>();
		data.add(data1);
		// 属性初始化
		mSpiderWebChart.setLatitudeNum(10);
		// The nine longitude lines match the nine entries added above.
		mSpiderWebChart.setLongitudeNum(9);
		mSpiderWebChart.setData(data);
		mSpiderWebChart.invalidate();
	}
	
	/**
	 * Marks the tab that matches mSort as selected and the other as unselected. Any other value of
	 * mSort leaves both backgrounds as they are.
	 */
	private void updateTabButtonAppearance()
	{
		if (mSort.equals(BEHAVIOR_RANK_SORT_ASC))
		{
			mButtonRankTop.setBackgroundResource(R.drawable.driving_behavior_rank_button_background);
			mButtonRankBottom.setBackgroundResource(R.drawable.driving_behavior_rank_button_background_selected);
		}
		else if (mSort.equals(BEHAVIOR_RANK_SORT_DESC))
		{
			mButtonRankTop.setBackgroundResource(R.drawable.driving_behavior_rank_button_background_selected);
			mButtonRankBottom.setBackgroundResource(R.drawable.driving_behavior_rank_button_background);
		}
	}
	/**
	 * Adapts mListBehaviorRank to list rows. It holds no copy of the data, so callers must call
	 * notifyDataSetChanged whenever the list reference or its contents change.
	 */
	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public MyAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mListBehaviorRank.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mListBehaviorRank.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Reuses recycled rows through a Holder stored as the view's tag, so findViewById runs
		 * only when a row is first inflated. Every field is set on every call, because a recycled
		 * row still shows whatever its previous position set.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			if (convertView == null)
			{
				holder = new Holder();
				convertView = inflater.inflate(R.layout.driving_behavior_list_item, null);
				holder.imageview_item = (ImageView) convertView.findViewById(R.id.imageview_item);
				holder.textview_rank = (TextView) convertView.findViewById(R.id.textview_rank);
				holder.textview_vehicle_number = (TextView) convertView.findViewById(R.id.textview_vehicle_number);
				holder.textview_score = (TextView) convertView.findViewById(R.id.textview_score);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			
			holder.textview_vehicle_number.setText(mListBehaviorRank.get(position).getCar_no());
			holder.textview_score.setText(mListBehaviorRank.get(position).getScore());
			// Descending rank rows get green scores and green badges; ascending rank rows get red
			// ones.
			if (mSort.equals(BEHAVIOR_RANK_SORT_DESC))
			{
				holder.textview_score.setTextColor(Color.GREEN);
				// Only positions 0 to 2 get a badge and a visible rank number, 1 to 3.
				if(position<3)
				{
					holder.imageview_item.setImageResource(R.drawable.driving_behavior_list_item_green);
					holder.textview_rank.setText(String.valueOf(position+1));
				}
				else
				{
					// Resource id 0 clears the badge, and the empty text clears the rank number,
					// so a recycled top-three row doesn't carry them to a lower position.
					holder.imageview_item.setImageResource(0);
					holder.textview_rank.setText("");
				}
			}
			else if (mSort.equals(BEHAVIOR_RANK_SORT_ASC))
			{
				holder.textview_score.setTextColor(Color.RED);
				if(position<3)
				{
					holder.imageview_item.setImageResource(R.drawable.driving_behavior_list_item_red);
					holder.textview_rank.setText(String.valueOf(position+1));
				}
				else
				{
					holder.imageview_item.setImageResource(0);
					holder.textview_rank.setText("");
				}
			}
			// Rows alternate backgrounds by position parity: even positions use the first
			// background and odd positions the second.
			if (position % 2 == 0)
			{
				convertView.setBackgroundResource(R.drawable.common_list_item_background_1);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.common_list_item_background_2);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the four child views of one row so that later getView calls can reach them
		 * without a lookup.
		 */
		private class Holder
		{
			public TextView textview_rank;
			public ImageView imageview_item;
			public TextView textview_vehicle_number;
			public TextView textview_score;
		}
	}
	
}
