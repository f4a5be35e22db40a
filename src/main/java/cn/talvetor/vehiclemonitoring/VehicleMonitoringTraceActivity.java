/*
 * Shows a vehicle's recorded route for a chosen day and time range on an AMap, and replays it
 * point by point. onCreate reads the car id, wires the calendar panel and player buttons, and
 * fills today's date with a range from midnight to now. It then calls updateData, which queries
 * the car's current position and then its history track. A successful reply stores the track and
 * alarm lists and calls updateMap, which draws the route, alarm dots, a car marker and a playback
 * dot, and sizes the progress bar to the number of points. Playback is a chain of runnables on
 * timer that send messages to handler; each message moves the playback dot one point and reposts
 * its own runnable. The progress bar's value is the shared index into both the position list and
 * the LatLng list, so the two must keep the same length and order.
 */
package cn.talvetor.vehiclemonitoring;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarHistoryTrack;
import cn.talvetor.bean.CarHistoryTrackAlarmPosition;
import cn.talvetor.bean.CarHistoryTrackPosition;
import cn.talvetor.bean.CarPosition;
import cn.talvetor.map.GpsCorrect;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;
import cn.talvetor.webservice.GbosWebService.QueryCarHistoryTrackListener;
import cn.talvetor.webservice.GbosWebService.QueryCarPositionListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class VehicleMonitoringTraceActivity extends SherlockActivity implements
		OnMapLoadedListener, OnMarkerClickListener, OnInfoWindowClickListener,
		InfoWindowAdapter,OnCameraChangeListener  {
	
	/**
	 * Marker styles passed to getMarkerView; updateMap picks one from the status string of
	 * mCarPosition.
	 */
	private static final int ON_CAR = 1;
	private static final int OFF_CAR = 2;
	private static final int OUTLINE_CAR = 3;
	
	private Button mButtonBack;
	private Button mButtonCalendar;
	private RelativeLayout mCalendarPanel;
	private TextView mVehicleInfoText;
	private Button mButtonDate;
	private Button mButtonTimeStart;
	private Button mButtonTimeEnd;
	private Button mButtonOk;
	private String mDate;
	private String mStartTime;
	private String mEndTime;
	private String mStartDateTime;
	private String mEndDateTime;
	/**
	 * True while the calendar panel is shown and the vehicle info text is hidden; the calendar
	 * button flips both views together with this flag.
	 */
	private boolean mIsCalendarOpened = false;
	/**
	 * Elapsed and total playback times as shown in the two time labels; updateMap derives the
	 * total from the point count, and the OK button resets both to zero.
	 */
	private String mPlayerPlayingTime = "0:00:00";
	private String mPlayerEndTime = "0:00:00";
	/**
	 * Set by the play button and cleared on finish, stop or a new query; the backward and forward
	 * buttons do nothing unless it is true.
	 */
	private boolean mIsPlaying = false;
	private TextView mTvStartTime;
	private TextView mTvEndTime;
	private ImageButton mIbPlay;
    private ImageButton mIbBackward;
    private ImageButton mIbForward;
    private ProgressBar mProgressBar;
    /**
     * Read once from the launching Intent; updateData does nothing while it is empty.
     */
    private String mCarId;
    /**
     * Current position from the first query; updateMap reads its status and car number, so it must
     * be non-null whenever updateMap runs.
     */
    private CarPosition mCarPosition;
    private CarHistoryTrack mCarHistoryTrack;
    
    /**
     * Starting values only: onCreate overwrites the date with today and the range with midnight to
     * the current time before any picker opens.
     */
    private int mDateYear = 2014;
    private int mDateMonthOfYear = 4;
    private int mDateDayOfMonth = 13;
    private int mStartTimeHourOfDay = 16;
    private int mStartTimeMinute = 0;
    private int mEndTimeHourOfDay = 16;
    private int mEndTimeMinute = 10;
    
    /**
     * Replaced as a whole by the server's lists on each successful track reply; updateMap treats
     * null or empty as nothing to draw.
     */
    private List<CarHistoryTrackPosition> mListCarHistoryTrackPosition = new ArrayList<CarHistoryTrackPosition>();
    private List<CarHistoryTrackAlarmPosition> mListCarHistoryTrackAlarmPosition = new ArrayList<CarHistoryTrackAlarmPosition>();

    private MapView mapView;  
    public static final LatLng SUZHOU = new LatLng(31.30, 120.58);// 苏州市经纬度 
    /**
     * markerOption is rebuilt for every alarm dot and for the playback dot; mCarMarkerOption holds
     * the car marker built in updateMap.
     */
    private MarkerOptions markerOption,mCarMarkerOption;
    private AMap aMap;
    private Polyline polyline;
    /**
     * marker is the dot that playback moves; mAlarmMarker and mCarMarker hold the last markers
     * added for alarms and for the car.
     */
    private Marker marker,mAlarmMarker,mCarMarker;
    /**
     * Rebuilt by updateMap from the track and alarm lists; mListLatLng has one entry per track
     * position, in the same order.
     */
    private List<LatLng> mListLatLng = new ArrayList<LatLng>();
    private List<LatLng> mListAlarmLatLng = new ArrayList<LatLng>();
    
    /** 
     * 处理UI的handler 
     */  
    private Handler handler = new Handler() {  
        // Message codes 1, 2 and 3 do the same step and differ only in the runnable they repost:
        // 500 ms, 1000 ms or 2000 ms. The check on isFinishing stops a late message from touching
        // views of a closing screen.
        public void handleMessage(Message msg) {  
        	if(!isFinishing()) {
	            if (msg.what == 1) { // 开始播放  
	                int curpro = mProgressBar.getProgress();// 得到当前播放进度  
	                // The bar's max is the last index, so when progress equals it the replay is
	                // complete; otherwise curpro + 1 is a valid index into both lists.
	                if(curpro != mProgressBar.getMax()) {
	                	mProgressBar.setProgress(curpro + 1);// 展示进度条  
	                	// One second of shown time per point: at index 3 the label shows
	                	// Util.secondToTime(3).
	                	mPlayerPlayingTime = Util.secondToTime((curpro + 1) * 1);
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(curpro+1)));
	                	marker.setPosition(mListLatLng.get(curpro+1));
	                    // 调用invalidate在主线程中刷新地图  
	                    aMap.invalidate();
	                    // Reposting here keeps the chain alive; the play, backward and forward
	                    // buttons break it by removing the runnables from timer.
	                    timer.postDelayed(runnable_500, 500); // 每0.5秒钟执行一次runnable_500  
	                }
	                else {
	                	// End of track: stop, restore the play icon and put the bar, time label,
	                	// info text and dot back on the first point, so the next play starts over.
	                	mIsPlaying = false;
	                	mIbPlay.setImageResource(R.drawable.ic_play);
						// 播放完成  
	                	mProgressBar.setProgress(0);// 展示进度条  
	                	mPlayerPlayingTime = "0:00:00";
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(0)));
	                	marker.setPosition(mListLatLng.get(0));
	                	aMap.invalidate();
	                }  
	            }else if (msg.what == 2) { // 开始播放  
	                int curpro = mProgressBar.getProgress();// 得到当前播放进度  
	                if(curpro != mProgressBar.getMax()) {
	                	mProgressBar.setProgress(curpro + 1);// 展示进度条  
	                	mPlayerPlayingTime = Util.secondToTime((curpro + 1) * 1);
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(curpro+1)));
	                	marker.setPosition(mListLatLng.get(curpro+1));
	                    // 调用invalidate在主线程中刷新地图  
	                    aMap.invalidate();
	                    // Same step as code 1, but the next step follows after one second.
	                    timer.postDelayed(runnable_1000, 1000); // 每1秒钟执行一次runnable_1000  
	                }
	                else {
	                	mIsPlaying = false;
	                	mIbPlay.setImageResource(R.drawable.ic_play);
						// 播放完成  
	                	mProgressBar.setProgress(0);// 展示进度条  
	                	mPlayerPlayingTime = "0:00:00";
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(0)));
	                	marker.setPosition(mListLatLng.get(0));
	                	aMap.invalidate();
	                }  
	            }else if (msg.what == 3) { // 开始播放  
	                int curpro = mProgressBar.getProgress();// 得到当前播放进度  
	                if(curpro != mProgressBar.getMax()) {
	                	mProgressBar.setProgress(curpro + 1);// 展示进度条  
	                	mPlayerPlayingTime = Util.secondToTime((curpro + 1) * 1);
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(curpro+1)));
	                	marker.setPosition(mListLatLng.get(curpro+1));
	                    // 调用invalidate在主线程中刷新地图  
	                    aMap.invalidate();
	                    // Same step as code 1, but the next step follows after two seconds.
	                    timer.postDelayed(runnable_2000, 2000); // 每2秒钟执行一次runnable_2000  
	                }
	                else {
	                	mIsPlaying = false;
	                	mIbPlay.setImageResource(R.drawable.ic_play);
						// 播放完成  
	                	mProgressBar.setProgress(0);// 展示进度条  
	                	mPlayerPlayingTime = "0:00:00";
	                	mTvStartTime.setText(mPlayerPlayingTime);
	                	mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(0)));
	                	marker.setPosition(mListLatLng.get(0));
	                	aMap.invalidate();
	                }  
	            }
        	}
        }  
    };  
    
    /**
     * Runs the three runnables; handler does the UI work for each message they send.
     */
    public Handler timer = new Handler(); // 用于实现重复执行的效果 
    
    /**
     * Each runnable only sends its code to handler, which advances one point and posts the same
     * runnable again.
     */
    public Runnable runnable_500 = new Runnable() {  
        public void run() {  
            handler.sendMessage(Message.obtain(handler, 1));  
        }  
    };
    
    public Runnable runnable_1000 = new Runnable() {  
        public void run() {  
            handler.sendMessage(Message.obtain(handler, 2));  
        }  
    };
    
    public Runnable runnable_2000 = new Runnable() {  
        public void run() {  
            handler.sendMessage(Message.obtain(handler, 3));  
        }  
    };
    
	/**
	 * Loads data in two chained requests: the car's current position first, then its history for
	 * mStartDateTime to mEndDateTime, and it asks for the track only when a position came back.
	 * The dialog cannot be cancelled and is dismissed on every reply path, so the screen stays
	 * blocked until one ends.
	 */
	private void updateData() {	
    	if(!TextUtils.isEmpty(mCarId)) {
    		final MyProgressDialog pd = new MyProgressDialog(VehicleMonitoringTraceActivity.this, getResources().getString(R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
    		GbosWebService.queryCarPosition(mCarId, new QueryCarPositionListener() {
    			
                @Override
                public void onSuccess(List<CarPosition> listCarPosition) {
                	// aMap is null once onDestroy has run: a late reply finds the screen gone.
                	if(aMap == null) return;
                	// An empty reply leaves mCarPosition null, which also makes later
                	// queryCarHistoryTrack calls go through updateData again.
                	if(listCarPosition.size() > 0) {
                		mCarPosition = listCarPosition.get(0);
                	} else {
                		mCarPosition = null;
                	}
        			if(mCarPosition != null) {
        				GbosWebService.queryCarHistoryTrack(mCarId, mStartDateTime, mEndDateTime, new QueryCarHistoryTrackListener() {
        	    			
        	                @Override
        	                public void onSuccess(CarHistoryTrack carHistoryTrack) {
        	                	if(aMap == null) return;
        	                	mCarHistoryTrack = carHistoryTrack;
        	        			if(mCarHistoryTrack != null) {		        				
        	        				// The lists are replaced before updateMap runs because
        	        				// updateMap reads these fields directly.
        	        				mListCarHistoryTrackPosition = mCarHistoryTrack.getHistory_list();
        	        				mListCarHistoryTrackAlarmPosition = mCarHistoryTrack.getAlarm_list();
        	        				updateMap();
        	        				pd.dismiss();
        		                	Util.showToast(getString(R.string.data_update_success), VehicleMonitoringTraceActivity.this);
        	        			} else {
        	        				pd.dismiss();
        		                	Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
        	        			}
        	                }

        	                @Override
        	                public void onError(String code, String msg) {
        	                	if(aMap == null) return;
        	                	pd.dismiss();
        	                	Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
        	                	// A 401 code opens the login screen and closes the other screens
        	                	// through ScreenManager, after the failure toast.
        	                	if(code.equals("401")) {
        							Intent intent = new Intent(VehicleMonitoringTraceActivity.this, LoginActivity.class);
        					        startActivity(intent);
        							ScreenManager.getScreenManager().finishAllActivityExceptLogin();
        						}
        	                }
        	            });
        				
        			} else {
        				pd.dismiss();
                    	Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
        			}
                }

                @Override
                public void onError(String code, String msg) {
                	if(aMap == null) return;
                	pd.dismiss();
                	Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
                	if(code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringTraceActivity.this, LoginActivity.class);
				        startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
                }
            });
    	} 
    }
    
    /**
     * Fetches the track again for the range from the calendar panel. It does not refresh
     * mCarPosition, so updateMap uses the position from the last updateData call. Without one
     * (that query failed or found no car), updateData runs instead and asks for it first.
     */
    private void queryCarHistoryTrack() {
    	if(mCarPosition == null) {
    		updateData();
    		return;
    	}
    	// The same dialog and reply handling as the track stage of updateData, using the range the
    	// OK button just stored.
    	final MyProgressDialog pd = new MyProgressDialog(VehicleMonitoringTraceActivity.this, getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.queryCarHistoryTrack(mCarId, mStartDateTime, mEndDateTime, new QueryCarHistoryTrackListener() {
			
            @Override
            public void onSuccess(CarHistoryTrack carHistoryTrack) {
            	if(aMap == null) return;
            	mCarHistoryTrack = carHistoryTrack;
            	if(mCarHistoryTrack != null) {
					mListCarHistoryTrackPosition = mCarHistoryTrack.getHistory_list();
					mListCarHistoryTrackAlarmPosition = mCarHistoryTrack.getAlarm_list();
					updateMap();
					pd.dismiss();
	            	Util.showToast(getString(R.string.data_update_success), VehicleMonitoringTraceActivity.this);
            	} else {
            		pd.dismiss();
            		Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
            	}
            }

            @Override
            public void onError(String code, String msg) {
            	if(aMap == null) return;
            	pd.dismiss();
            	Util.showToast(getString(R.string.data_update_fail), VehicleMonitoringTraceActivity.this);
            	if(code.equals("401")) {
					Intent intent = new Intent(VehicleMonitoringTraceActivity.this, LoginActivity.class);
			        startActivity(intent);
					ScreenManager.getScreenManager().finishAllActivityExceptLogin();
				}
            }
        });
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with ScreenManager; onDestroy clears the registration.
		ScreenManager.getScreenManager().setVehicleMonitoringTraceActivity(this);
		setContentView(R.layout.activity_vehicle_monitoring_trace);		
		
		// The launching Intent must carry an extras bundle; the car id is read from it.
		mCarId = getIntent().getExtras().getString("car_id");
		
		mButtonBack = (Button) findViewById(R.id.back);
		mButtonBack.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				VehicleMonitoringTraceActivity.this.finish();
			}
		});
		mButtonCalendar = (Button) findViewById(R.id.calendar);
		mButtonCalendar.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Toggles the calendar panel and the vehicle info text so that only one of them is
				// visible at a time.
				if(!mIsCalendarOpened) {
					mCalendarPanel.setVisibility(View.VISIBLE);
					mVehicleInfoText.setVisibility(View.GONE);
					mIsCalendarOpened = true;
				} else {
					mCalendarPanel.setVisibility(View.GONE);
					mVehicleInfoText.setVisibility(View.VISIBLE);
					mIsCalendarOpened = false;
				}
			}
		});
		mCalendarPanel = (RelativeLayout) findViewById(R.id.calendar_panel);
		mVehicleInfoText = (TextView) findViewById(R.id.vehicleInfoText);
		mVehicleInfoText.setText("");
		mButtonDate = (Button) findViewById(R.id.button_date);
		mButtonDate.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The picker opens on the last chosen date, since the three date fields are kept
				// between picks.
				Dialog dateDialog = new DatePickerDialog(
						VehicleMonitoringTraceActivity.this,
						new DatePickerDialog.OnDateSetListener() {  
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						mDateYear = year;
						mDateMonthOfYear = monthOfYear;
						mDateDayOfMonth = dayOfMonth;
						// DatePicker months start at zero, hence the + 1 before padding: month
						// index 2 and day 5 give "-03-05" after the year.
						mDate = mDateYear + "-"
								+ ((mDateMonthOfYear + 1) < 10 ? "0" + (mDateMonthOfYear + 1) : (mDateMonthOfYear + 1)) + "-"
								+ ((mDateDayOfMonth < 10) ? "0" + mDateDayOfMonth : mDateDayOfMonth);
						mButtonDate.setText(mDate);
					}
				}, mDateYear, mDateMonthOfYear, mDateDayOfMonth);
				dateDialog.show();				
			}
		});
		
		mButtonTimeStart = (Button) findViewById(R.id.button_time_start);
		mButtonTimeStart.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				// The final true makes the picker use a 24-hour clock, matching the two-digit hour
				// in the string.
				Dialog timeDialog = new TimePickerDialog(
						VehicleMonitoringTraceActivity.this, 
						new TimePickerDialog.OnTimeSetListener(){

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mStartTimeHourOfDay = hourOfDay;
						mStartTimeMinute = minute;
						// Pads hour and minute to two digits and adds zero seconds: 9:05 becomes
						// "09:05:00".
						mStartTime = ((mStartTimeHourOfDay < 10) ? "0" + mStartTimeHourOfDay : mStartTimeHourOfDay) + ":"
								+ ((mStartTimeMinute < 10) ? "0" + mStartTimeMinute : mStartTimeMinute) + ":00";
						mButtonTimeStart.setText(mStartTime);
						
					}}, mStartTimeHourOfDay, mStartTimeMinute, true);
				timeDialog.show();
			}
		});
		
		mButtonTimeEnd = (Button) findViewById(R.id.button_time_end);
		mButtonTimeEnd.setOnClickListener(new OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				Dialog timeDialog = new TimePickerDialog(
						VehicleMonitoringTraceActivity.this, 
						new TimePickerDialog.OnTimeSetListener(){

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mEndTimeHourOfDay = hourOfDay;
						mEndTimeMinute = minute;
						mEndTime = ((mEndTimeHourOfDay < 10) ? "0" + mEndTimeHourOfDay : mEndTimeHourOfDay) + ":"
								+ ((mEndTimeMinute < 10) ? "0" + mEndTimeMinute : mEndTimeMinute) + ":00";
						mButtonTimeEnd.setText(mEndTime);
						
					}}, mEndTimeHourOfDay, mEndTimeMinute, true);
				timeDialog.show();
			}
		});
		
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both bounds use the same day, so a range can never cross midnight.
				mStartDateTime = mDate + " " + mStartTime;
				mEndDateTime = mDate + " " + mEndTime;
				// The query is started, then playback is stopped, the three player buttons are
				// disabled and the bar and labels are zeroed, so no old track is replayed while
				// the new one loads; updateMap enables the buttons again if the reply holds more
				// than one point.
				queryCarHistoryTrack();
				mCalendarPanel.setVisibility(View.GONE);
				mVehicleInfoText.setVisibility(View.VISIBLE);
				mIsPlaying = false;
				mIbPlay.setImageResource(R.drawable.ic_play);
				timer.removeCallbacks(runnable_500);
				timer.removeCallbacks(runnable_1000);
				timer.removeCallbacks(runnable_2000);
				
				
				mIbPlay.setEnabled(false);
				mIbBackward.setEnabled(false);
				mIbForward.setEnabled(false);
				
				mProgressBar.setProgress(0);// 展示进度条  
            	mPlayerPlayingTime = "0:00:00";
            	mTvStartTime.setText(mPlayerPlayingTime);
            	mPlayerEndTime = "0:00:00";
				mTvEndTime.setText(mPlayerEndTime);
			}
		});
		
		mIbPlay = (ImageButton) findViewById(R.id.ib_play);
        mIbPlay.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// Pausing removes all three runnables, so the chain stops at the current point and
				// resumes from it.
				if(mIsPlaying) {
					mIsPlaying = false;
					mIbPlay.setImageResource(R.drawable.ic_play);
					timer.removeCallbacks(runnable_500);
					timer.removeCallbacks(runnable_1000);
					timer.removeCallbacks(runnable_2000);
				} else {
					mIsPlaying = true;
					mIbPlay.setImageResource(R.drawable.ic_pause);
					// All three are removed before posting so that only one chain runs; two chains
					// would each move the dot a step.
					timer.removeCallbacks(runnable_500);
					timer.removeCallbacks(runnable_1000);
					timer.removeCallbacks(runnable_2000);
					// postAtTime takes a time on the uptime clock; 10 ms is already past, so the
					// first step runs as soon as possible, then every second.
					timer.postAtTime(runnable_1000, 10);  
				}
			}
		});
        
        mIbBackward = (ImageButton) findViewById(R.id.ib_backward);
        mIbBackward.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// Switches the running chain to the two-second runnable.
				if(mIsPlaying) {
					timer.removeCallbacks(runnable_500);
					timer.removeCallbacks(runnable_1000);
					timer.removeCallbacks(runnable_2000);
					timer.postAtTime(runnable_2000, 10);  
				}
			}
		});
        
        mIbForward = (ImageButton) findViewById(R.id.ib_forward);
        mIbForward.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				// Switches the running chain to the half-second runnable.
				if(mIsPlaying) {
					timer.removeCallbacks(runnable_500);
					timer.removeCallbacks(runnable_1000);
					timer.removeCallbacks(runnable_2000);
					timer.postAtTime(runnable_500, 10);  
				}
			}
		});
        
        mTvStartTime = (TextView) findViewById(R.id.start_time);
        mTvEndTime = (TextView) findViewById(R.id.end_time);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		mapView = (MapView) findViewById(R.id.map);  
		// The MapView must get onCreate before init asks it for the map; the lifecycle overrides
		// below forward the rest.
		mapView.onCreate(savedInstanceState);// 此方法必须调用  
		init();
		
		// Default range: today from 00:00:00 to the current hour and minute.
		Calendar c = Calendar.getInstance();
		mDateYear = c.get(Calendar.YEAR);
		mDateMonthOfYear = c.get(Calendar.MONTH);
		mDateDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mStartTimeHourOfDay = 0;
		mStartTimeMinute = 0;
		mEndTimeHourOfDay = c.get(Calendar.HOUR_OF_DAY);
		mEndTimeMinute = c.get(Calendar.MINUTE);
		
		mDate = mDateYear + "-"
				+ ((mDateMonthOfYear + 1) < 10 ? "0" + (mDateMonthOfYear + 1) : (mDateMonthOfYear + 1)) + "-"
				+ ((mDateDayOfMonth < 10) ? "0" + mDateDayOfMonth : mDateDayOfMonth);
		mButtonDate.setText(mDate);
		
		mStartTime = ((mStartTimeHourOfDay < 10) ? "0" + mStartTimeHourOfDay : mStartTimeHourOfDay) + ":"
				+ ((mStartTimeMinute < 10) ? "0" + mStartTimeMinute : mStartTimeMinute) + ":00";
		mEndTime = ((mEndTimeHourOfDay < 10) ? "0" + mEndTimeHourOfDay : mEndTimeHourOfDay) + ":"
				+ ((mEndTimeMinute < 10) ? "0" + mEndTimeMinute : mEndTimeMinute) + ":00";
		mButtonTimeStart.setText(mStartTime);
		mButtonTimeEnd.setText(mEndTime);
		
		mStartDateTime = mDate + " " + mStartTime;
		mEndDateTime = mDate + " " + mEndTime;
		
		// The player stays disabled until updateMap has a track with at least two points.
		mIbPlay.setEnabled(false);
		mIbBackward.setEnabled(false);
		mIbForward.setEnabled(false);
		
		mTvStartTime.setText(mPlayerPlayingTime);
		mTvEndTime.setText(mPlayerEndTime);
		
		// Starts the first load; it returns without any request if the car id is empty.
		updateData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Redraws everything from mListCarHistoryTrackPosition and mListCarHistoryTrackAlarmPosition.
	 * Callers must set mCarPosition first, since the car marker reads its status and number.
	 */
	private void updateMap() {
		aMap.clear();
		// A null or empty list leaves a cleared map and returns with the player buttons as they
		// were; one point disables them because there would be nothing to step to.
		if(mListCarHistoryTrackPosition == null || mListCarHistoryTrackPosition.size() == 0) {
			return;
		} else if(mListCarHistoryTrackPosition.size() > 1) {
			mIbPlay.setEnabled(true);
			mIbBackward.setEnabled(true);
			mIbForward.setEnabled(true);
		} else {
			mIbPlay.setEnabled(false);
			mIbBackward.setEnabled(false);
			mIbForward.setEnabled(false);
		}
		
		mListLatLng.clear();
		mListAlarmLatLng.clear();
		try {
			// Track points are used as given, one LatLng per position, so index i in mListLatLng
			// matches index i in the position list.
			for(CarHistoryTrackPosition pos : mListCarHistoryTrackPosition) {	
				double []latlon = new double[2];
				latlon[0] = Double.parseDouble(pos.getLat());
				latlon[1] = Double.parseDouble(pos.getLng());
				mListLatLng.add(new LatLng(latlon[0], latlon[1]));
			}
			if(mListCarHistoryTrackAlarmPosition != null) {
				for(CarHistoryTrackAlarmPosition alarmpos : mListCarHistoryTrackAlarmPosition) {	
		    		double []latlon = new double[2];
		    		// Alarm points are passed through GpsCorrect.transform, which writes the
		    		// coordinates into latlon before they are used.
		    		GpsCorrect.transform(Double.parseDouble(alarmpos.getLat()), Double.parseDouble(alarmpos.getLng()), latlon);
		    		mListAlarmLatLng.add(new LatLng(latlon[0], latlon[1]));
		    	}
			}
		} catch (NumberFormatException e) {
			// Any unparsable coordinate drops the whole draw; both lists are emptied so the map
			// and the list agree.
			mListLatLng.clear();
			mListAlarmLatLng.clear();
			// Nothing is left to play.
			mIbPlay.setEnabled(false);
			mIbBackward.setEnabled(false);
			mIbForward.setEnabled(false);
			Util.showToast(getString(R.string.data_error), this);
			return;
		}
		
		// Fits the camera to every track point with 10 pixels of padding.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();  
		for(LatLng ll : mListLatLng){
			builder.include(ll);
		}
		LatLngBounds bounds = builder.build();
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
		
		// The bar's max is the last index: 5 points give a max of 4, and the end label shows
		// Util.secondToTime(4).
		mProgressBar.setMax(mListLatLng.size()-1);
		
		mTvStartTime.setText(mPlayerPlayingTime);
		mPlayerEndTime = Util.secondToTime((mListLatLng.size()-1) * 1);
		mTvEndTime.setText(mPlayerEndTime);
		
		PolylineOptions po = new PolylineOptions();  
		po.addAll(mListLatLng).color(Color.rgb(17, 159, 51));  
		polyline = aMap.addPolyline(po);
		
		// Each alarm point gets a red dot centred on it; the markers are not moved by playback.
		for(LatLng ll : mListAlarmLatLng){
			markerOption = new MarkerOptions();  
			markerOption.anchor(0.5f,0.5f);
	        markerOption.position(ll);  
	        markerOption.icon(BitmapDescriptorFactory  
	                .fromResource(R.drawable.trace_red_dot));  
	        mAlarmMarker = aMap.addMarker(markerOption);
		}
		
		
		// aMap.clear above has already removed the old car marker, so the bitmaps made for it can
		// be freed before a new one is built.
		recycleMarkerBitmaps();
		// Status codes other than the three below keep the default, so they get the ON_CAR icon.
		int status = ON_CAR;
		if(mCarPosition.getStatus().equals("1001")) {
			status = ON_CAR;
		} else if(mCarPosition.getStatus().equals("1002")) {
			status = OFF_CAR;
		} else if(mCarPosition.getStatus().equals("1003")){
			status = OUTLINE_CAR;
		}
	    mCarMarkerOption = new MarkerOptions();
	    // The car marker stays on the first point of the route.
	    mCarMarkerOption.position(mListLatLng.get(0));
	    mCarMarkerOption.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(getMarkerView(status, mCarPosition.getCar_no()))));
	    // 调用aMap的addMarker函数添加marker
	    mCarMarker = aMap.addMarker(mCarMarkerOption);
	    
	    // This blue dot, centred on the first point, is the marker that handler moves during
	    // playback.
	    markerOption = new MarkerOptions();  
		markerOption.anchor(0.5f,0.5f);
        markerOption.position(mListLatLng.get(0));  
        markerOption.icon(BitmapDescriptorFactory  
                .fromResource(R.drawable.trace_blue_dot));  
        marker = aMap.addMarker(markerOption);
		
		mVehicleInfoText.setText(getCarTraceInfo(mListCarHistoryTrackPosition.get(0)));
	}
	
	/**
	 * Builds the info line from one track point: speed, rev and tick, each after its label and
	 * unit from resources.
	 */
	private String getCarTraceInfo(CarHistoryTrackPosition pos) {
		return getResources().getString(R.string.speed_colon) + pos.getSpeed()
				+ getResources().getString(R.string.speed_unit) + "   "
				+ getResources().getString(R.string.rpm_colon) + pos.getRev()
				+ getResources().getString(R.string.rpm_unit) + "   "
				+ getResources().getString(R.string.report_time_colon) + pos.getTick();
	}
	
	/** 
     * 把一个View对象的内容对应成一个Bitmap对象 
     */  
    public Bitmap getViewBitmap(View view) {  
        // Unspecified measure specs let the view take its natural size, which layout then applies
        // so that the drawing cache has content.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,  
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec  
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
        view.buildDrawingCache();  
        Bitmap bitmap = view.getDrawingCache();  
        // Kept in mListBitmap so that recycleMarkerBitmaps can free it on the next redraw or in
        // onDestroy.
        mListBitmap.add(bitmap);
        return bitmap;  
    }  
    
    private ArrayList<Bitmap> mListBitmap = new ArrayList<Bitmap>();
    
    /**
     * Recycles every stored bitmap not recycled yet and empties the list, so none is recycled
     * twice.
     */
    private void recycleMarkerBitmaps() {  
        Iterator<Bitmap> iter = mListBitmap.iterator();  
        while (iter.hasNext()) {  
            Bitmap bmp = iter.next();  
            if (bmp != null && !bmp.isRecycled()) {  
                bmp.recycle();  
            }  
        } 
        mListBitmap.clear();
    }  
	
	/** 
	 * 初始化AMap对象 
	 */  
	private void init() {  
	    // The map is fetched and set up only once, even if init is called again.
	    if (aMap == null) {  
	        aMap = mapView.getMap();  
	        setUpMap();  
	    }  
	}  

	/** 
	 * 设置一些amap的属性 
	 */  
	private void setUpMap() {  
	    aMap.setOnMapLoadedListener(this);  
	    
	    aMap.setOnCameraChangeListener(this);
	}  
	
	/** 
     * 在地图添加marker 
     */  
    private void addMarkersToMap() {  
        // Puts one marker at a fixed coordinate with a car icon from getMarkerView, stores it in
        // the playback marker field and adds its bitmap to mListBitmap.
        markerOption = new MarkerOptions();  
        markerOption.position(new LatLng(39.913352, 116.394505));  
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(getMarkerView(ON_CAR, "\ufffd\ufffdEA1111"))));  
        marker = aMap.addMarker(markerOption);  
    }   

	@Override  
	public void onMapLoaded() {  
		// With no track loaded yet, the camera is centred on the SUZHOU point; a loaded track
		// keeps the camera that updateMap set.
		if(mListCarHistoryTrackPosition.size() == 0) {
	        LatLngBounds bounds = new LatLngBounds.Builder().include(SUZHOU).build();  
	        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));  
		}
	}  

	@Override  
	public void onCameraChange(CameraPosition position) {  
	}

	@Override  
	public void onCameraChangeFinish(CameraPosition position) {  
	}
	
	@Override  
	public void onSaveInstanceState(Bundle outState) {  
	    super.onSaveInstanceState(outState);  
	    mapView.onSaveInstanceState(outState);  
	}  
	
	@Override  
	public void onResume() {  
	    super.onResume();  
	    mapView.onResume();  
	}  

	@Override  
	public void onPause() {  
	    super.onPause();  
	    mapView.onPause();  
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops playback whenever the screen is no longer visible, so no runnable keeps stepping
		// in the background.
		mIsPlaying = false;
		mIbPlay.setImageResource(R.drawable.ic_play);
		timer.removeCallbacks(runnable_500);
		timer.removeCallbacks(runnable_1000);
		timer.removeCallbacks(runnable_2000);
	}

	@Override  
	public void onDestroy() {  
	    super.onDestroy();
	    // The map is cleared before aMap is set to null; the reply listeners check that null to
	    // ignore replies that arrive late.
	    aMap.clear(); 
	    aMap = null;
	    mapView.onDestroy(); 
	    recycleMarkerBitmaps();
	    mCarMarkerOption = null;
	    
	    // These are dropped after onStop has already removed the pending runnables; handler's own
	    // isFinishing check covers messages already queued.
	    handler = null;
	    timer = null;
	    runnable_500 = null;
	    runnable_1000 = null;
	    runnable_2000 = null;
	    mCarPosition = null;
	    mCarHistoryTrack = null;
	    mListCarHistoryTrackPosition = null;
	    mListCarHistoryTrackAlarmPosition = null;
	    mListLatLng.clear();
	    mListLatLng = null;
	    mListAlarmLatLng.clear();
	    mListLatLng = null;
	    ScreenManager.getScreenManager().setVehicleMonitoringTraceActivity(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button closes the screen, like the back button.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Both adapter methods return null and so supply no custom view.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false does not consume the click, so the map's default marker handling still
		// runs.
		return false;
	}
	/**
	 * 获取自定义markerview的view
	 */
    public View getMarkerView(int status, String text) {  
        // ON_CAR, OFF_CAR and OUTLINE_CAR give a green, red or gray car with the car number on a
        // matching background. Any other value leaves the image and text from the layout unchanged.
        View view = getLayoutInflater().inflate(R.layout.map_marker_view, null);  
        ImageView imageview_car = (ImageView) view.findViewById(R.id.imageview_car);
        TextView textview_carno = (TextView) view.findViewById(R.id.textview_carno);
        // White text is set before the switch, so it applies to every status, including the
        // default case.
        textview_carno.setTextColor(Color.WHITE);
        switch(status) {
        case ON_CAR:
        	imageview_car.setImageResource(R.drawable.ic_green_car);
        	textview_carno.setText(text);
        	textview_carno.setBackgroundColor(Color.GREEN);
        	break;
        case OFF_CAR:
        	imageview_car.setImageResource(R.drawable.ic_red_car);
        	textview_carno.setText(text);
        	textview_carno.setBackgroundColor(Color.RED);
        	break;
        case OUTLINE_CAR:
        	imageview_car.setImageResource(R.drawable.ic_gray_car);
        	textview_carno.setText(text);
        	textview_carno.setBackgroundColor(Color.BLACK);
        	break;
        default:
        	break;
        }
        return view;  
    }  

}
