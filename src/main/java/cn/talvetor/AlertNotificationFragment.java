/*
 * Shows monthly vehicle alarm statistics for one alarm type at a time. It draws a line chart of
 * per-day counts and a ranked list of vehicles, both fetched from GbosWebService for the month in
 * mMonth and the type in mType. onCreateView wires every control, selects overspeed and the
 * current month, then calls updateData, which chains the statistics request into the ranking
 * request under one progress dialog. mListAlarmStat feeds updateChart and mListAlarmRank is read
 * live by MyAdapter, so replacing either field and then redrawing refreshes the screen. List rows
 * can follow or unfollow a car, or open an overlay panel that shows the car's last message and
 * sends a new one.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.AlarmRank;
import cn.talvetor.bean.AlarmStat;
import cn.talvetor.bean.CarLastMsg;
import cn.talvetor.entity.DayValueEntity;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.util.ScreenShot;
import cn.talvetor.util.Util;
import cn.talvetor.view.LineChart;
import cn.talvetor.webservice.GbosWebService;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlertNotificationFragment extends Fragment {

	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private Button mShare;
	private Button mDateMonthButton;
	private LineChart mChart;
	private ListView mListViewVehicle;
	private Button mButtonOverspeed;
	private Button mButtonOverrotate;
	private Button mButtonAccelerate;
	private Button mButtonDecelerate;
	
	/**
	 * The full layout is what gets shown and hidden; the send icon of a row makes it visible and
	 * the close button hides it again.
	 */
	private RelativeLayout mSendMessageLayoutFull;
	private RelativeLayout mSendMessageLayout;
	private Button mSendMessageLayoutCloseButton;
	private Button mSendMessageButton;
	private TextView mSendMessageLayoutTitle;
	private TextView mMessageLogTime;
	private TextView mMessageLogText;
	private EditText mMessage;	// 消息内容
	/**
	 * Holds the car of the row whose send icon was last tapped, and the send button passes it to
	 * sendMsgToCar; it is null until a row's send icon has been tapped.
	 */
	private String mSendMessageCarId;

    private static final String ALARM_TYPE_OVERSPEED = "1";	// 超速
    private static final String ALARM_TYPE_OVERROTATE = "2";// 超转
    private static final String ALARM_TYPE_ACCELERATE = "3";// 急加速
    private static final String ALARM_TYPE_DECELERATE = "4";// 急减速
    /**
     * Ranking always asks for page 1 with a page size of 10, so the list shows at most the first
     * ten rows the server returns.
     */
    private static final String ALARM_RANK_PAGE = "1";
    private static final String ALARM_RANK_PAGE_SIZE = "10";
	private String mType;	// 报警类型: 1 - 超速, 2 - 超转, 3 - 急加速, 4 - 急减速
	
	/**
	 * Starting values for the picker; onCreateView overwrites both with the current date before
	 * any dialog can open. The month is zero-based as in Calendar and DatePicker, so 0 is January.
	 */
	private int mDateYear = 2014;
	private int mDateMonthOfYear = 0;
	private String mMonth;	// 月份，如 2014-01
	
	/**
	 * Both lists start empty so the chart and adapter can draw before any reply arrives; a
	 * successful query replaces the field with the returned list instead of copying into it.
	 */
	private List<AlarmStat> mListAlarmStat = new ArrayList<AlarmStat>();
	private List<AlarmRank> mListAlarmRank = new ArrayList<AlarmRank>();
	
	private MyAdapter mAdapter;
	
	/**
	 * One social service instance, looked up by its descriptor string, whose config share() and
	 * addWXPlatform() change again on every share click.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
    /**
     * 通过months和alarmtype更新mListAlarmStat、mListAlarmRank和mAdapter.
     */
	private void updateData() {
		// A month and a type are both required; with either one null or empty, no request is made
		// and no dialog appears.
		if((mMonth == null) || (mMonth.equals(""))) return;
		if((mType == null) || (mType.equals(""))) return;
		
		// The dialog can't be cancelled and is dismissed only in the ranking callbacks or the
		// statistics error path, so on success it stays up across both requests.
		final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);	
		pd.show();
		GbosWebService.queryAlarmStat(mMonth, mType, new GbosWebService.QueryAlarmStatListener() {

			@Override
			public void onSuccess(List<AlarmStat> listAlarmStat) {
				// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
				if (!isAdded()) return;
				mListAlarmStat = listAlarmStat;
				// The chart is redrawn as soon as statistics arrive, before the ranking request is
				// sent.
				updateChart();
				// 查询报警排名
				GbosWebService.queryAlarmRank(mMonth, mType, ALARM_RANK_PAGE, ALARM_RANK_PAGE_SIZE, new GbosWebService.QueryAlarmRankListener() {

					@Override
					public void onSuccess(List<AlarmRank> listAlarmRank) {
						if (!isAdded()) return;
						mListAlarmRank = listAlarmRank;
						// The adapter reads mListAlarmRank through the field, so the new list
						// takes effect with this notify.
						mAdapter.notifyDataSetChanged();
						pd.dismiss();
						Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
					}

					@Override
					public void onError(String code, String msg) {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
						// 如果信息错误，回到登录界面
		                if (code.equals("401")) {
		                	Intent intent = new Intent(getActivity(), LoginActivity.class);
		                	startActivity(intent);
		                	// 结束除登录界面外的所有Activity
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
				// 如果信息错误，回到登录界面
                if (code.equals("401")) {
                	Intent intent = new Intent(getActivity(), LoginActivity.class);
                	startActivity(intent);
                	// 结束除登录界面外的所有Activity
                	ScreenManager.getScreenManager().finishAllActivityExceptLogin();
                }					
			}
			
		});		
	}

    /**
     * 更新mListAlarmStat数据.
     */
	private void queryAlarmStat() {
		// Same guards as updateData; this variant refreshes only the chart and dismisses its own
		// dialog on either outcome.
		if((mMonth == null) || (mMonth.equals(""))) return;
		if((mType == null) || (mType.equals(""))) return;
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);	
		pd.show();
		GbosWebService.queryAlarmStat(mMonth, mType, new GbosWebService.QueryAlarmStatListener() {

			@Override
			public void onSuccess(List<AlarmStat> listAlarmStat) {
				if (!isAdded()) return;
				mListAlarmStat = listAlarmStat;
				updateChart();
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
			}

			@Override
			public void onError(String code, String msg) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
				// 如果信息错误，回到登录界面
                if (code.equals("401")) {
                	Intent intent = new Intent(getActivity(), LoginActivity.class);
                	startActivity(intent);
                	// 结束除登录界面外的所有Activity
                	ScreenManager.getScreenManager().finishAllActivityExceptLogin();
                }									
			}
			
		});		
	}
	
	/**
     * 更新mListAlarmRank和mAdapter.
     */
	private void queryAlarmRank() {
		// Same guards again; refreshes only the ranking list, using the same fixed first page of
		// ten.
		if((mMonth == null) || (mMonth.equals(""))) return;
		if((mType == null) || (mType.equals(""))) return;
		
		final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);	
		pd.show();
		GbosWebService.queryAlarmRank(mMonth, mType, ALARM_RANK_PAGE, ALARM_RANK_PAGE_SIZE, new GbosWebService.QueryAlarmRankListener() {

			@Override
			public void onSuccess(List<AlarmRank> listAlarmRank) {
				if (!isAdded()) return;
				mListAlarmRank = listAlarmRank;
				mAdapter.notifyDataSetChanged();
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_success), getActivity());
			}

			@Override
			public void onError(String code, String msg) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(getActivity().getString(R.string.data_update_fail), getActivity());
				// 如果信息错误，回到登录界面
                if (code.equals("401")) {
                	Intent intent = new Intent(getActivity(), LoginActivity.class);
                	startActivity(intent);
                	// 结束除登录界面外的所有Activity
                	ScreenManager.getScreenManager().finishAllActivityExceptLogin();
                }									
			}
		});		
	}		
	
	/**
	 * Takes no arguments; all screen state is set up later in onCreateView.
	 */
	public static AlertNotificationFragment newInstance() {
		AlertNotificationFragment fragment = new AlertNotificationFragment();
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reconfigures the shared service on every call: it drops two platforms, registers SMS, WeChat
	 * and Tencent Weibo handlers, and then opens the share panel. addWXPlatform also attaches the
	 * screenshot, so it must run before openShare for the panel to carry the current screen.
	 */
	private void share() {
		// 隐藏人人和豆瓣分享选项
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
		
        // 短信分享
        SmsHandler smsHandler = new SmsHandler();
        mController.getConfig().setSsoHandler(smsHandler);		
		
        // 微信分享
        addWXPlatform();
        
        // 腾讯微博
        TencentWBSsoHandler tencentWBSsoHandler = new TencentWBSsoHandler();	
        mController.getConfig().setSsoHandler(tencentWBSsoHandler);

        mController.openShare(getActivity(), false);		
	}
	
	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		// 添加微信好友
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId);
		// This first handler is added without setToCircle, so it is the single-friend target.
		wxHandler.addToSocialSDK();
		// 添加屏幕截图

		UMImage umImage = new UMImage(getActivity(), ScreenShot.takeScreenShot(getActivity()));
		// Text content is cleared so that only the screenshot is posted.
		mController.setShareContent(null);
		mController.setShareMedia(umImage);


		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId);
		// A second handler with the same id, but with setToCircle(true), targets WeChat Moments
		// instead of a single friend.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the fragment framework adds rootView to container itself.
		View rootView = inflater.inflate(R.layout.fragment_alert_notification, container,
				false);
		mButtonHome = (Button) rootView.findViewById(R.id.home);
		mRefresh = (Button) rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button) rootView.findViewById(R.id.followed_car);
		mShare = (Button) rootView.findViewById(R.id.share);
		mDateMonthButton = (Button) rootView.findViewById(R.id.date_month);
		mChart = (LineChart) rootView.findViewById(R.id.linechart);
		mListViewVehicle = (ListView) rootView.findViewById(R.id.listViewVehicle);
		mButtonOverspeed = (Button) rootView.findViewById(R.id.overspeed);
		mButtonOverrotate = (Button) rootView.findViewById(R.id.overrotate);
		mButtonAccelerate = (Button) rootView.findViewById(R.id.accelerate);
		mButtonDecelerate = (Button) rootView.findViewById(R.id.decelerate);
		
		mSendMessageLayoutFull = (RelativeLayout) rootView.findViewById(R.id.send_message_layout_full);
		mSendMessageLayout = (RelativeLayout) rootView.findViewById(R.id.send_message_layout);
		mSendMessageLayoutCloseButton = (Button) rootView.findViewById(R.id.layout_close);
		mSendMessageLayoutTitle = (TextView) rootView.findViewById(R.id.layout_title);
		mSendMessageButton = (Button) rootView.findViewById(R.id.send_message);
		mMessageLogTime = (TextView) rootView.findViewById(R.id.message_log_time);
		mMessageLogText = (TextView) rootView.findViewById(R.id.message_log_text);
		mMessage = (EditText) rootView.findViewById(R.id.message);
		
		// Each tab sets mType, restyles the tabs, and empties and redraws both the chart and the
		// list before requesting, so data of the previous type never shows while the new request
		// runs.
		mButtonOverspeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = ALARM_TYPE_OVERSPEED;
				updateTabButtonAppearance();
				// 清空mListAlarmStat并更新图表
				mListAlarmStat.clear();
				updateChart();
				// 清空报警排名
				mListAlarmRank.clear();
				mAdapter.notifyDataSetChanged();
				updateData();
			}
			
		});
		
		mButtonOverrotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = ALARM_TYPE_OVERROTATE;
				updateTabButtonAppearance();
				// 清空mListAlarmStat并更新图表
				mListAlarmStat.clear();
				updateChart();
				// 清空报警排名
				mListAlarmRank.clear();
				mAdapter.notifyDataSetChanged();
				updateData();
			}
			
		});
		
		mButtonAccelerate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = ALARM_TYPE_ACCELERATE;
				updateTabButtonAppearance();
				// 清空mListAlarmStat并更新图表
				mListAlarmStat.clear();
				updateChart();
				// 清空报警排名
				mListAlarmRank.clear();
				mAdapter.notifyDataSetChanged();
				updateData();
			}
			
		});
		
		mButtonDecelerate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = ALARM_TYPE_DECELERATE;
				updateTabButtonAppearance();
				// 清空mListAlarmStat并更新图表
				mListAlarmStat.clear();
				updateChart();
				// 清空报警排名
				mListAlarmRank.clear();
				mAdapter.notifyDataSetChanged();				
				updateData();
			}
			
		});
		
		// The cast requires the hosting activity to be a SlidingFragmentActivity; toggle opens or
		// closes its side menu.
		mButtonHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) getActivity()).toggle();
			}
			
		});
		
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Reloads both chart and ranking for the month and type currently stored.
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
		
		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
			
		});		

		mDateMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a date only stores the month and relabels the button; nothing is
				// reloaded until a tab or the refresh button is pressed.
				Dialog dateDialog=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener(){

						@Override
						public void onDateSet(DatePicker view, int year,
											  int monthOfYear, int dayOfMonth) {
							mDateYear = year;
							mDateMonthOfYear = monthOfYear;
							// monthOfYear is zero-based, so one is added and single digits are
							// padded: year 2014 with monthOfYear 2 gives 2014-03, and monthOfYear
							// 10 gives 2014-11.
							mMonth = mDateYear + "-" + ((mDateMonthOfYear + 1) < 10 ? "0" + (mDateMonthOfYear + 1) : (mDateMonthOfYear + 1));
							
							mDateMonthButton.setText(mMonth);
						}
					},mDateYear,mDateMonthOfYear, 1) {
					@Override
					public void onDateChanged(DatePicker view, int year,
											  int month, int day) {
						super.onDateChanged(view, year, month, day);
						// Keeps the title on the month while the user scrolls, but without
						// padding, so March reads 2014-3 here while mMonth reads 2014-03.
						setTitle(year+"-"+(month+1));
					}
				};
				// The first title comes from mMonth; onDateChanged replaces it on the first
				// scroll.
				dateDialog.setTitle(mMonth);
				dateDialog.show();

				// 隐藏日期选择器中的“日”一栏
				DatePicker dp=findDatePicker((ViewGroup) dateDialog.getWindow().getDecorView());
				// The day column is found by its platform id, since the column order follows the
				// locale. Only a missing picker is checked for.
				if (dp != null) {
					dp.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
				}

			}

		});
		
		mSendMessageLayoutCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing clears the panel's title, last-message log and draft so the next car
				// opened starts blank; mSendMessageCarId is left as is and is replaced on the next
				// open.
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
				// The draft is read when the button is tapped and sent to the car last opened from
				// the list, with the third argument fixed at "0".
				GbosWebService.sendMsgToCar(mSendMessageCarId, mMessage.getEditableText().toString(), "0", new GbosWebService.CarSendMsgListener() {

					@Override
					public void onSuccess() {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity().getString(R.string.send_success), getActivity());
						
						// The log time is the device clock when the reply arrived, formatted like
						// 2014-03-05 14:07:09, not a time from the server.
						Calendar ca = Calendar.getInstance();//得到一个Calendar的实例       
				        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");         
				        String nowTime = format.format(ca.getTime());    
				        mMessageLogTime.setText(nowTime);
				        // The log text is read from the edit box at reply time, before the box is
				        // cleared, so it shows whatever the box holds at that moment.
				        mMessageLogText.setText(mMessage.getText().toString());
				        mMessage.setText("");
					}

					@Override
					public void onError(String code, String msg) {
						if (!isAdded()) return;
						pd.dismiss();	
						Util.showToast(getActivity().getString(R.string.send_fail), getActivity());
						// 如果信息错误，回到登录界面
						if (code.equals("401")) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							// 结束除登录界面外的所有Activity
							ScreenManager.getScreenManager().finishAllActivityExceptLogin();
						}
					}
					
				});
			}
			
		});

		// Defaults are the overspeed tab and the current month; both must be set before
		// updateData, or its guards return early.
		mType = ALARM_TYPE_OVERSPEED;
		updateTabButtonAppearance();

		// 默认为当前月份
		Calendar c=Calendar.getInstance();
		mDateYear = c.get(Calendar.YEAR);
		mDateMonthOfYear = c.get(Calendar.MONTH);
		// Same formatting as in the picker: a Calendar month of 0 in 2014 gives 2014-01.
		mMonth = mDateYear + "-" + ((mDateMonthOfYear + 1) < 10 ? "0" + (mDateMonthOfYear + 1) : (mDateMonthOfYear + 1));

		mDateMonthButton.setText(mMonth);

		// The adapter must exist before updateData runs, because the ranking callbacks call
		// mAdapter.notifyDataSetChanged.
		mAdapter = new MyAdapter(getActivity());

		// The empty view shows while the ranking has no rows, for example right after a tab switch
		// clears it.
		mListViewVehicle.setEmptyView(rootView.findViewById(R.id.empty_view));
		mListViewVehicle.setAdapter(mAdapter);
		
		// 查询报警统计
		updateData();

		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Converts each statistic's day and day-count strings to integers: day "05" with count "3"
	 * becomes day 5 with value 3. If any string is not an integer, setData is never reached, so
	 * the chart keeps its earlier data and a data-error toast is shown.
	 */
	private void updateChart() {
		List<DayValueEntity> data = new ArrayList<DayValueEntity>(); 	
		try {
			for(AlarmStat as : mListAlarmStat) {
					DayValueEntity entity = new DayValueEntity();
					entity.setDay(Integer.parseInt(as.getDay()));
					entity.setValue(Integer.parseInt(as.getDay_number()));
					data.add(entity);
			}
			mChart.setData(data);
			mChart.invalidate();
		} catch(NumberFormatException e) {
			data.clear();
			Util.showToast(getActivity().getString(R.string.data_error), getActivity());
		}
	}
	
	/**
	 * Exactly one tab gets a selected drawable and black text; the other three get background
	 * resource 0 and white text. The left, middle and right drawables follow the tab's position. A
	 * type outside the four constants leaves every tab as it was.
	 */
	private void updateTabButtonAppearance() {
		if(mType.equals(ALARM_TYPE_OVERSPEED)) {
			mButtonOverspeed.setBackgroundResource(R.drawable.alert_notification_menuitem_left_selected);
			mButtonOverspeed.setTextColor(Color.BLACK);
			mButtonOverrotate.setBackgroundResource(0);
			mButtonOverrotate.setTextColor(Color.WHITE);
			mButtonAccelerate.setBackgroundResource(0);
			mButtonAccelerate.setTextColor(Color.WHITE);
			mButtonDecelerate.setBackgroundResource(0);
			mButtonDecelerate.setTextColor(Color.WHITE);
		} else if(mType.equals(ALARM_TYPE_OVERROTATE)) {
			mButtonOverspeed.setBackgroundResource(0);
			mButtonOverspeed.setTextColor(Color.WHITE);
			mButtonOverrotate.setBackgroundResource(R.drawable.alert_notification_menuitem_middle_selected);
			mButtonOverrotate.setTextColor(Color.BLACK);
			mButtonAccelerate.setBackgroundResource(0);
			mButtonAccelerate.setTextColor(Color.WHITE);
			mButtonDecelerate.setBackgroundResource(0);
			mButtonDecelerate.setTextColor(Color.WHITE);
		} else if(mType.equals(ALARM_TYPE_ACCELERATE)) {
			mButtonOverspeed.setBackgroundResource(0);
			mButtonOverspeed.setTextColor(Color.WHITE);
			mButtonOverrotate.setBackgroundResource(0);
			mButtonOverrotate.setTextColor(Color.WHITE);
			mButtonAccelerate.setBackgroundResource(R.drawable.alert_notification_menuitem_middle_selected);
			mButtonAccelerate.setTextColor(Color.BLACK);
			mButtonDecelerate.setBackgroundResource(0);
			mButtonDecelerate.setTextColor(Color.WHITE);
		} else if(mType.equals(ALARM_TYPE_DECELERATE)) {
			mButtonOverspeed.setBackgroundResource(0);
			mButtonOverspeed.setTextColor(Color.WHITE);
			mButtonOverrotate.setBackgroundResource(0);
			mButtonOverrotate.setTextColor(Color.WHITE);
			mButtonAccelerate.setBackgroundResource(0);
			mButtonAccelerate.setTextColor(Color.WHITE);
			mButtonDecelerate.setBackgroundResource(R.drawable.alert_notification_menuitem_right_selected);
			mButtonDecelerate.setTextColor(Color.BLACK);
		}		
	}
    
    /**
     * 查找日期控件
     */
    private DatePicker findDatePicker(ViewGroup group) {
		// Depth-first search through the view tree. It returns the first DatePicker found, or null
		// when group is null or contains none.
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				}else if(child instanceof ViewGroup){
					DatePicker result=findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
    
    /**
     * 关闭软键盘
     */
    private void closeInputMethod() {
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no argument, isActive reports whether any view is the input method's current
		// target; only then is the keyboard hidden through the message field's window.
		boolean isOpen = imm.isActive();
		if (isOpen) {
			imm.hideSoftInputFromWindow(mMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
	
	/**
	 * Reads mListAlarmRank through the outer field on every call, so it needs no setter when a
	 * query replaces the list.
	 */
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListAlarmRank.size();
		}

		@Override
		public Object getItem(int position) {
			return mListAlarmRank.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows carry no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ar, car_id and car_no are final so this row's click listeners capture the data at
			// this position.
			final AlarmRank ar = mListAlarmRank.get(position);
			final String car_id = mListAlarmRank.get(position).getCar_id();
			final String car_no = mListAlarmRank.get(position).getCar_no();
			Holder holder;
			final Holder clickHolder;
			// Recycled rows reuse their Holder from the tag; text, icon and both listeners are set
			// again on every bind because a recycled view may have shown another car.
			if(convertView == null) {
				holder = new Holder();
				// Inflated with a null parent, so the item layout is built without a parent view.
				convertView = inflater.inflate(R.layout.alert_notification_list_item, null);
				holder.textview_vehicle_number = (TextView) convertView.findViewById(R.id.textview_vehicle_number);
				holder.textview_violation = (TextView) convertView.findViewById(R.id.textview_violation);
				holder.imageview_sendmessage = (ImageView) convertView.findViewById(R.id.imageview_sendmessage);
				holder.imageview_follow = (ImageView) convertView.findViewById(R.id.imageview_follow);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			holder.textview_vehicle_number.setText(mListAlarmRank.get(position).getCar_no());
			holder.textview_violation.setText(mListAlarmRank.get(position).getNumber());
			// 根据是否关注显示不同的图片; 1 - 已关注，0 - 未关注
			if(ar.getIs_followed().equals("1")) {
				holder.imageview_follow.setImageResource(R.drawable.ic_followed);
			} else if(ar.getIs_followed().equals("0")) {
				holder.imageview_follow.setImageResource(R.drawable.ic_follow);
			} else {
				holder.imageview_follow.setImageResource(0);
			}
			// 使clickHolder变量等于holder使得在内部类中可以引用
			clickHolder = holder;
			holder.imageview_follow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(ar.getIs_followed().equals("1")) {	// 如果是已关注，则调用取消关注接口
						final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.unfollowing_car));
						pd.setCancelable(false);	
						pd.show();
						GbosWebService.unfollowCar(car_id, new GbosWebService.UnfollowCarListener() {
							
							@Override
							public void onSuccess() {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.unfollow_car_success), getActivity());
								ar.setIs_followed("0");
								clickHolder.imageview_follow.setImageResource(R.drawable.ic_follow);
							}
							
							@Override
							public void onError(String code, String msg) {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.unfollow_car_fail), getActivity());
								// 如果信息错误，回到登录界面
			                    if (code.equals("401")) {
			                    	Intent intent = new Intent(getActivity(), LoginActivity.class);
			                    	startActivity(intent);
			                    	// 结束除登录界面外的所有Activity
			                    	ScreenManager.getScreenManager().finishAllActivityExceptLogin();
			                    }								
							}
						});
					} else if(ar.getIs_followed().equals("0")) {	// 如果未关注，则调用关注接口
						final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.following_car));
						pd.setCancelable(false);	
						pd.show();
						GbosWebService.followCar(car_id, new GbosWebService.FollowCarListener() {
							
							@Override
							public void onSuccess() {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.follow_car_success), getActivity());
								ar.setIs_followed("1");
								clickHolder.imageview_follow.setImageResource(R.drawable.ic_followed);
							}
							
							@Override
							public void onError(String code, String msg) {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity().getString(R.string.follow_car_fail), getActivity());
								// 如果信息错误，回到登录界面
			                    if (code.equals("401")) {
			                    	Intent intent = new Intent(getActivity(), LoginActivity.class);
			                    	startActivity(intent);
			                    	// 结束除登录界面外的所有Activity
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
					// Opening the panel stores car_id for the send button, then fetches the car's
					// last message to fill the log fields.
					mSendMessageLayoutFull.setVisibility(View.VISIBLE);
					mSendMessageLayoutTitle.setText(car_no);
					mSendMessageCarId = car_id;
					// 更新车上最后一条信息
					final MyProgressDialog pd = new MyProgressDialog(getActivity(), getActivity().getResources().getString(R.string.data_updating));
					pd.setCancelable(false);	
					pd.show();
					GbosWebService.queryCarLastMsg(car_id, new GbosWebService.QueryCarLastMsgListener() {

						@Override
						public void onSuccess(CarLastMsg carLastMsg) {
							if (!isAdded()) return;
							// The log is filled only on success; on error the fields keep what
							// they held before.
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
							// 如果信息错误，回到登录界面
			                if (code.equals("401")) {
			                	Intent intent = new Intent(getActivity(), LoginActivity.class);
			                	startActivity(intent);
			                	// 结束除登录界面外的所有Activity
			                	ScreenManager.getScreenManager().finishAllActivityExceptLogin();
			                }									
						}
					});		
				}
				
			});
			// Even positions get the first background and odd positions the second: rows 0, 2 and
			// 4 use background_1, and rows 1 and 3 use background_2.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.common_list_item_background_1);
			} else {
				convertView.setBackgroundResource(R.drawable.common_list_item_background_2);
			}
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views in the tag so that recycled rows skip findViewById.
		 */
		private class Holder {
			TextView textview_vehicle_number;
			TextView textview_violation;
			ImageView imageview_follow;
			ImageView imageview_sendmessage;
		}
		
	}

}
