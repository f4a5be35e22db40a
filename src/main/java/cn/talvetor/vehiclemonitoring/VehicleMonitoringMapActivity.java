/*
 * Shows vehicles as clustered markers on an AMap 2D map and lets the user act on one vehicle from
 * its info window. onCreate reads optional car ids or a status from the intent. queryCarPosition,
 * the search box or the refresh button then asks GbosWebService for positions. A non-empty reply
 * replaces mListCarPosition, and updateMarkers turns it into markerOptionsList, fits the camera
 * and calls resetMarks, which groups the on-screen markers into clusters and redraws them; each
 * finished camera move reclusters through the handler. A vehicle marker's custom info window holds
 * buttons that follow, message, photograph or trace that vehicle, each through a web call with a
 * progress dialog, and any error with code "401" sends the user to LoginActivity.
 */
package cn.talvetor.vehiclemonitoring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarLastMsg;
import cn.talvetor.bean.CarPosition;
import cn.talvetor.bean.CarStatus;
import cn.talvetor.map.GpsCorrect;
import cn.talvetor.map.MarkerCluster;
import cn.talvetor.util.ScreenShot;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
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

/**
 * Acts as its own map listener and info window adapter; setUpMap registers this one object for all
 * five roles.
 */
public class VehicleMonitoringMapActivity extends SherlockActivity implements AMap.OnMapLoadedListener,
AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {

	private AMap mAMap;
	/**
	 * Marker colour codes chosen in addMarkersToMap from the service's status strings and read by
	 * getMarkerView's switch.
	 */
	private static final int ON_CAR = 1;
	private static final int OFF_CAR = 2;
	private static final int OUTLINE_CAR = 3;
	/**
	 * Fallback camera target that onMapLoaded uses only while no positions have loaded.
	 */
	public static final LatLng SUZHOU = new LatLng(31.30, 120.58);
	/**
	 * Holds the latest non-empty reply; each reply replaces it whole, and an empty reply leaves it
	 * and the markers unchanged.
	 */
	private List<CarPosition> mListCarPosition = new ArrayList<CarPosition>();
	private MapView mMapView;
	// The dialog of the request under way, closed in onDestroy if the reply is still to come.
	private MyProgressDialog mPd;
	/**
	 * From the "car_ids" extra; when present and non-empty these take precedence over mCarStatus
	 * in queryCarPosition.
	 */
	private String[] mCarIds;
	private String mCarStatus;
	/**
	 * These info-window fields are rebound by render to the views of the window built most
	 * recently, and web callbacks write into whatever views they hold when the reply arrives.
	 */
	private TextView mSpeedValue;
	private TextView mRpmValue;
	private TextView mMileageValue;
	private TextView mStatusValue;
	private TextView mReportTimeValue;
	private TextView mMessageLogTime;
	private TextView mMessageLogText;
	private EditText mMessage;
	/**
	 * Follow flag kept as the string the service sends: "1" or "0". It is set from the
	 * queryCarStatus reply, flipped by follow or unfollow success and reset to "0" on close. With
	 * any other value the follow icon does nothing.
	 */
	private String mIsFollowed = "0";
	private Button mButtonBack;
	private Button mRefresh;
	private Button mShare;
	private EditText mEtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().setVehicleMonitoringMapActivity(this);
		setContentView(R.layout.activity_vehicle_monitoring_map);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Either extra may be absent, which leaves the field null and queryCarPosition falls
			// through to its later branches.
			mCarIds = bundle.getStringArray("car_ids");
			mCarStatus = bundle.getString("car_status");
		}
		mButtonBack = (Button) findViewById(R.id.back);
		mRefresh = (Button) findViewById(R.id.refresh);
		mShare = (Button) findViewById(R.id.share);
		mEtSearch = (EditText) findViewById(R.id.searchtext_search);
		mButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryCarPosition();
			}
		});
		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}

		});
		mEtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for Enter consumes both the down and the up events, so the key
				// never reaches the text box itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// One press sends a key down and a key up: search once, on the up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						searchCarPosition();
					}
					// The keyboard is hidden on both the down and the up events; only the search
					// waits for the up.
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});
		mMapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before init asks it for the map.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full display size in pixels, which resetMarks uses as the visible rectangle when it
		// filters markers.
		width = dm.widthPixels;
		height = dm.heightPixels;
		// init must run before queryCarPosition, because every successful reply calls
		// updateMarkers on mAMap.
		init();
		queryCarPosition();
	}
	/**
	 * An empty box reloads with the same "0" query that queryCarPosition uses when it has neither
	 * ids nor status, and any other text goes to searchCarPosition. In both cases an empty result
	 * only shows a toast, so the previous markers stay.
	 */
	private void searchCarPosition() {
		final String searchText = mEtSearch.getText().toString();
		if (TextUtils.isEmpty(searchText)) {
			final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
					R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			mPd = pd;
			GbosWebService.queryCarPosition("0", new GbosWebService.QueryCarPositionListener() {

				@Override
				public void onSuccess(List<CarPosition> listCarPosition) {
					// The dialog is dismissed on every path, success, empty or error, because
					// setCancelable(false) leaves the user no other way to close it.
					if (listCarPosition.size() == 0) {
						pd.dismiss();
						Util.showToast(VehicleMonitoringMapActivity.this.getString(
								R.string.inexistent_car), VehicleMonitoringMapActivity.this);
					} else {
						mListCarPosition = listCarPosition;
						updateMarkers();
						pd.dismiss();
						Util.showToast(VehicleMonitoringMapActivity.this.getString(
								R.string.data_update_success), VehicleMonitoringMapActivity.this);
					}
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(VehicleMonitoringMapActivity.this.getString(
							R.string.data_update_fail), VehicleMonitoringMapActivity.this);
					// On "401" the login screen starts first, and then ScreenManager closes the
					// other activities, this one included.
					if (code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		} else {
			final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
					R.string.searching));
			pd.setCancelable(false);
			pd.show();
			mPd = pd;
			GbosWebService.searchCarPosition(searchText, new GbosWebService.SearchCarPositionListener() {
				@Override
				public void onSuccess(List<CarPosition> listCarPosition) {
					if (listCarPosition.size() == 0) {
						pd.dismiss();
						Util.showToast(
								VehicleMonitoringMapActivity.this.getString(R.string.inexistent_car),
								VehicleMonitoringMapActivity.this);
					} else {
						mListCarPosition = listCarPosition;
						updateMarkers();
						pd.dismiss();
						Util.showToast(
								VehicleMonitoringMapActivity.this.getString(R.string.search_success),
								VehicleMonitoringMapActivity.this);
					}
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(VehicleMonitoringMapActivity.this.getString(R.string.search_fail),
							VehicleMonitoringMapActivity.this);
					if (code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		}
	}
	/**
	 * Picks one of three requests. Ids are comma-joined, so {"12","34"} becomes "12,34". With no
	 * ids and no status the query is "0". With no ids but a status, the request is by status. The
	 * dialog is shown before the branch, and each callback of each branch dismisses it.
	 */
	private void queryCarPosition() {
		final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
				R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		mPd = pd;
		// A zero-length array counts as no ids, the same as a missing extra.
		if (mCarIds != null && mCarIds.length != 0) {
			String car_ids = TextUtils.join(",", mCarIds);
			GbosWebService.queryCarPosition(car_ids, new GbosWebService.QueryCarPositionListener() {
				@Override
				public void onSuccess(List<CarPosition> listCarPosition) {
					if (listCarPosition.size() == 0) {
						pd.dismiss();
						Util.showToast(
								VehicleMonitoringMapActivity.this.getString(R.string.inexistent_car),
								VehicleMonitoringMapActivity.this);
					} else {
						mListCarPosition = listCarPosition;
						updateMarkers();
						pd.dismiss();
						Util.showToast(
								VehicleMonitoringMapActivity.this.getString(R.string.data_update_success),
								VehicleMonitoringMapActivity.this);
					}
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(VehicleMonitoringMapActivity.this.getString(
							R.string.data_update_fail), VehicleMonitoringMapActivity.this);
					if (code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		} else if (mCarStatus == null || mCarStatus.equals("")) {
			GbosWebService.queryCarPosition("0", new GbosWebService.QueryCarPositionListener() {

				@Override
				public void onSuccess(List<CarPosition> listCarPosition) {
					if (listCarPosition.size() == 0) {
						pd.dismiss();
						Util.showToast(VehicleMonitoringMapActivity.this.getString(
								R.string.inexistent_car), VehicleMonitoringMapActivity.this);
					} else {
						mListCarPosition = listCarPosition;
						updateMarkers();
						pd.dismiss();
						Util.showToast(VehicleMonitoringMapActivity.this.getString(
								R.string.data_update_success), VehicleMonitoringMapActivity.this);
					}
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(VehicleMonitoringMapActivity.this.getString(
							R.string.data_update_fail), VehicleMonitoringMapActivity.this);
					if (code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		} else {
			GbosWebService.queryCarPositionByStatus(mCarStatus,
					new GbosWebService.QueryCarPositionByStatusListener() {
						@Override
						public void onSuccess(List<CarPosition> listCarPosition) {
							if (listCarPosition.size() == 0) {
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this
										.getString(R.string.inexistent_car),
										VehicleMonitoringMapActivity.this);
							} else {
								mListCarPosition = listCarPosition;
								updateMarkers();
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this
										.getString(R.string.data_update_success),
										VehicleMonitoringMapActivity.this);
							}
						}
						@Override
						public void onError(String code, String msg) {
							pd.dismiss();
							Util.showToast(
									VehicleMonitoringMapActivity.this
											.getString(R.string.data_update_fail),
									VehicleMonitoringMapActivity.this);
							if (code.equals("401")) {
								Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
		}
	}
	/**
	 * Social share controller from the Umeng SDK, obtained by its descriptor string when the
	 * activity is constructed.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * All platform setup runs again on each press, so the screenshot attached in addWXPlatform
	 * shows the screen as it is at that moment.
	 */
	private void share() {
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
		mController.getConfig().setSsoHandler(new SmsHandler());
		// 添加微信平台
		addWXPlatform();
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		mController.openShare(VehicleMonitoringMapActivity.this, false);
	}
	/**
	 * 添加微信平台分享
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WECHAT_APP_ID";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId);
		wxHandler.addToSocialSDK();
		
		// A screenshot of this activity becomes the share media, and the text content is set to
		// null.
		UMImage umImage = new UMImage(VehicleMonitoringMapActivity.this, ScreenShot.takeScreenShot(this));
		// 设置分享图片
		mController.setShareContent(null);
		mController.setShareMedia(umImage);
		
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId);
		// setToCircle(true) makes this second handler post to the WeChat circle instead of a chat;
		// both handlers are added.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	@Override
	public void onStart() {
		super.onStart();

	}
	/**
	 * One entry per vehicle from the last rebuild. It is emptied when addMarkersToMap starts and
	 * again if any coordinate fails to parse.
	 */
	private ArrayList<MarkerOptions> markerOptionsList = new ArrayList<MarkerOptions>();
	/**
	 * Subset of markerOptionsList whose screen point lies within width by height, rebuilt by each
	 * resetMarks call.
	 */
	private ArrayList<MarkerOptions> markerOptionsListInView = new ArrayList<MarkerOptions>();
	/**
	 * Grid size passed to every MarkerCluster that resetMarks creates.
	 */
	private int gridSize = 50;
	private void updateMarkers() {
		// Clearing first means that if a coordinate fails to parse in addMarkersToMap, the map is
		// left empty rather than showing the old markers.
		mAMap.clear();
		if (mListCarPosition != null && mListCarPosition.size() != 0) {
			addMarkersToMap();
			// An empty list means parsing failed. Building bounds from no points is skipped, and
			// so is clustering.
			if (markerOptionsList.size() != 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (MarkerOptions mo : markerOptionsList) {
					builder.include(mo.getPosition());
				}
				LatLngBounds bounds = builder.build();
				// Fits every vehicle on screen with a padding of 10, then clusters against the new
				// projection.
				mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
				resetMarks();
			}
		}
	}
	private void init() {
		// The guard makes sure the map is fetched and the listeners are registered once, however
		// often init runs.
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			setUpMap();
		}
	}
	private void setUpMap() {
		mAMap.setOnMapLoadedListener(this);// 设置地图加载完成监听
		mAMap.setOnMarkerClickListener(this);// 设置Marker点击监听
		mAMap.setOnInfoWindowClickListener(this);// 设置信息窗口点击监听
		mAMap.setInfoWindowAdapter(this);// 设置自定义窗口信息
		mAMap.setOnCameraChangeListener(this);
	}
	/**
	 * The view was inflated without a parent, so it is measured UNSPECIFIED to take its natural
	 * size and laid out at that size before its drawing cache can hold pixels. Each bitmap is
	 * recorded in mListBitmap so that recycleMarkerBitmaps can free it later.
	 */
	public Bitmap getViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		mListBitmap.add(bitmap);
		return bitmap;
	}
	private ArrayList<Bitmap> mListBitmap = new ArrayList<Bitmap>();
	/**
	 * Recycles every recorded icon that is not yet recycled and empties the list; it runs before
	 * each rebuild and in onDestroy.
	 */
	private void recycleMarkerBitmaps() {
		for (Bitmap bmp : mListBitmap) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		mListBitmap.clear();
	}
	/**
	 * 往地图里添显示点
	 */
	private void addMarkersToMap() {
		// Icons from the previous build are freed before new ones are drawn; updateMarkers has
		// already cleared their markers from the map.
		recycleMarkerBitmaps();
		markerOptionsList.clear();
		for (CarPosition pos : mListCarPosition) {
			MarkerOptions mo = new MarkerOptions();
			mo.anchor(0.5f, 0.5f);
			// Status codes other than the three listed keep the default, so they draw as ON_CAR.
			int status = ON_CAR;
			String[] car_id_no = { pos.getCar_id(), pos.getCar_no() };
			// The title packs id and plate, for example "7,ABC", and render splits it back into
			// car_id and car_no.
			String title = TextUtils.join(",", car_id_no);
			if (pos.getStatus().equals("1001")) {
				status = ON_CAR;
			} else if (pos.getStatus().equals("1002")) {
				status = OFF_CAR;
			} else if (pos.getStatus().equals("1003")) {
				status = OUTLINE_CAR;
			}
			try {
				double[] lat_lng = new double[2];
				// GpsCorrect.transform writes the corrected latitude into slot 0 and the longitude
				// into slot 1.
				GpsCorrect.transform(Double.parseDouble(pos.getLat()), Double.parseDouble(pos.getLng()), lat_lng);
				LatLng latlng = new LatLng(lat_lng[0], lat_lng[1]);
				// A fresh marker view is drawn for each vehicle, so every car gets its own bitmap
				// with its plate text.
				Bitmap bmp = getViewBitmap(getMarkerView(status, pos.getCar_no()));
				mo.position(latlng).title(title).icon(BitmapDescriptorFactory.fromBitmap(bmp));
				markerOptionsList.add(mo);
			} catch (NumberFormatException e) {
				markerOptionsList.clear();
				Util.showToast(getString(R.string.data_error), this);
				break;
			}
		}
	}
	/**
	 * 带颜色车辆的View
	 * 
	 * @param status
	 *            车辆状态
	 * @param text
	 *            车辆车牌号
	 * @return
	 */
	public View getMarkerView(int status, String text) {

		// Inflated with no parent; getViewBitmap measures it and lays it out afterwards.
		View view = this.getLayoutInflater().inflate(R.layout.map_marker_view, null);

		ImageView imageview_car = (ImageView) view.findViewById(R.id.imageview_car);
		TextView textview_carno = (TextView) view.findViewById(R.id.textview_carno);
		textview_carno.setTextColor(Color.WHITE);
		// The default case leaves both the image and the plate text unset; addMarkersToMap passes
		// one of the three codes.
		switch (status) {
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

	@Override
	public void onMapLoaded() {
		// Only when nothing has loaded yet: a reply that has already arrived has placed the
		// camera, and this must not override it.
		if (mListCarPosition.size() == 0) {
			// Bounds built from one point make the camera centre on SUZHOU at the zoom the single
			// point allows.
			LatLngBounds bounds = new LatLngBounds.Builder().include(SUZHOU).build();
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView needs each of these lifecycle calls forwarded to keep its own state.
		mMapView.onSaveInstanceState(outState);
	}
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A late reply then finds its dialog already closed.
		if (mPd != null) {
			mPd.dismiss();
		}
		// The ids and status are dropped, and the map and the icon bitmaps are released.
		mCarIds = null;
		mCarStatus = null;
		mMapView.onDestroy();
		recycleMarkerBitmaps();
		markerOptionsList.clear();
		// Unregisters from ScreenManager so it no longer holds this destroyed activity.
		ScreenManager.getScreenManager().setVehicleMonitoringMapActivity(null);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home item finishes the activity, the same as the back button.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public View getInfoContents(Marker marker) {
		// getInfoWindow supplies the whole window, and this returns null.
		return null;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoWindow(final Marker marker) {
		// A new view is inflated on every call; render fills it, and for a vehicle marker it also
		// sends a status request.
		View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);

		render(marker, infoWindow);
		return infoWindow;
	}
	/**
	 * Wires only vehicle markers: the title must split into exactly two parts, so "7,ABC" gives id
	 * "7" and plate "ABC". A title without a comma, or a plate that itself holds a comma, splits
	 * into a different count, and the window then stays unfilled. Every listener captures car_id
	 * and the views of this window.
	 */
	public void render(final Marker marker, View view) {

		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		String title = marker.getTitle();
		final String[] car_id_no = TextUtils.split(title, ",");
		if (car_id_no.length == 2) {
			final String car_id = car_id_no[0];
			String car_no = car_id_no[1];
			titleUi.setText(car_no);
			final LinearLayout infoPanel = (LinearLayout) view.findViewById(R.id.infoPanel);
			final LinearLayout sendMessagePanel = (LinearLayout) view.findViewById(R.id.sendMessagePanel);
			Button buttonClose = (Button) view.findViewById(R.id.close);
			buttonClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeInputMethod();
					marker.hideInfoWindow();
					// Closing resets the follow flag, so a window opened later starts from the
					// next status reply.
					mIsFollowed = "0";
				}
			});
			final ImageView imageview_follow = (ImageView) view.findViewById(R.id.imageview_follow);
			imageview_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "1" sends unfollow and "0" sends follow; the icon and the flag change only
					// when the call succeeds.
					if (mIsFollowed.equals("1")) {
						final MyProgressDialog pd = new MyProgressDialog(
								VehicleMonitoringMapActivity.this, getResources().getString(
										R.string.unfollowing_car));
						pd.setCancelable(false);
						pd.show();
						mPd = pd;
						GbosWebService.unfollowCar(car_id, new GbosWebService.UnfollowCarListener() {

							@Override
							public void onSuccess() {
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this.getString(
										R.string.unfollow_car_success),
										VehicleMonitoringMapActivity.this);
								mIsFollowed = "0";
								imageview_follow.setImageResource(R.drawable.ic_follow);
							}

							@Override
							public void onError(String code, String msg) {
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this.getString(
										R.string.unfollow_car_fail),
										VehicleMonitoringMapActivity.this);
								if (code.equals("401")) {
									Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().finishAllActivityExceptLogin();	
								}
							}
						});
					} else if (mIsFollowed.equals("0")) {
						final MyProgressDialog pd = new MyProgressDialog(
								VehicleMonitoringMapActivity.this, getResources().getString(
										R.string.following_car));
						pd.setCancelable(false);
						pd.show();
						mPd = pd;
						GbosWebService.followCar(car_id, new GbosWebService.FollowCarListener() {

							@Override
							public void onSuccess() {
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this.getString(
										R.string.follow_car_success),
										VehicleMonitoringMapActivity.this);
								mIsFollowed = "1";
								imageview_follow.setImageResource(R.drawable.ic_followed);
							}

							@Override
							public void onError(String code, String msg) {
								pd.dismiss();
								Util.showToast(VehicleMonitoringMapActivity.this.getString(
										R.string.follow_car_fail),
										VehicleMonitoringMapActivity.this);
								if (code.equals("401")) {
									Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager()
											.finishAllActivityExceptLogin();
								}
							}
						});
					}
				}
			});
			// send_message is the button that actually sends. It starts hidden behind R.id.send,
			// which only switches the window to the message panel.
			final Button button_send_message = (Button) view.findViewById(R.id.send_message);
			Button buttonSend = (Button) view.findViewById(R.id.send);
			buttonSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Swaps the info panel for the message panel and hides the follow icon, then
					// loads the vehicle's last message into the log views.
					infoPanel.setVisibility(View.GONE);
					sendMessagePanel.setVisibility(View.VISIBLE);
					button_send_message.setVisibility(View.VISIBLE);
					imageview_follow.setVisibility(View.GONE);
					final MyProgressDialog pd = new MyProgressDialog(
							VehicleMonitoringMapActivity.this, getResources().getString(
									R.string.data_updating));
					pd.setCancelable(false);
					pd.show();
					mPd = pd;
					GbosWebService.queryCarLastMsg(car_id, new GbosWebService.QueryCarLastMsgListener() {

						@Override
						public void onSuccess(CarLastMsg carLastMsg) {

							mMessageLogTime.setText(carLastMsg.getSend_time());
							mMessageLogText.setText(carLastMsg.getContent());
							pd.dismiss();
							Util.showToast(
									VehicleMonitoringMapActivity.this.getString(
											R.string.data_update_success),
									VehicleMonitoringMapActivity.this);
						}

						@Override
						public void onError(String code, String msg) {
							pd.dismiss();
							Util.showToast(
									VehicleMonitoringMapActivity.this.getString(
											R.string.data_update_fail),
									VehicleMonitoringMapActivity.this);
							if (code.equals("401")) {
								Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			});
			// Opens the trace screen for this vehicle, passing its id as the "car_id" extra.
			Button buttonTrace = (Button) view.findViewById(R.id.trace);
			buttonTrace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(VehicleMonitoringMapActivity.this, VehicleMonitoringTraceActivity.class);
					Bundle b = new Bundle();
					b.putString("car_id", car_id);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			button_send_message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MyProgressDialog pd = new MyProgressDialog(
							VehicleMonitoringMapActivity.this, getResources().getString(
									R.string.sending));
					pd.setCancelable(false);
					pd.show();
					mPd = pd;
					// Sends the current text of mMessage, with a constant "0" as the third
					// argument.
					GbosWebService.sendMsgToCar(car_id, mMessage.getText().toString(), "0",
							new GbosWebService.CarSendMsgListener() {
								@Override
								public void onSuccess() {
									pd.dismiss();
									Util.showToast(VehicleMonitoringMapActivity.this
											.getString(R.string.send_success),
											VehicleMonitoringMapActivity.this);
									// The success time is the local clock, formatted with a
									// 24-hour hour, because the call returns no timestamp.
									Calendar ca = Calendar.getInstance();
									SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									String nowTime = format.format(ca.getTime());
									mMessageLogTime.setText(nowTime);
									// The sent text is copied into the log before the box is
									// cleared on the next line; swapping the two would log an
									// empty string.
									mMessageLogText.setText(mMessage.getText().toString());
									mMessage.setText("");
								}

								@Override
								public void onError(String code, String msg) {
									pd.dismiss();
									Util.showToast(VehicleMonitoringMapActivity.this
											.getString(R.string.send_fail),
											VehicleMonitoringMapActivity.this);
									if (code.equals("401")) {
										Intent intent = new Intent(
												VehicleMonitoringMapActivity.this, LoginActivity.class);
										startActivity(intent);
										ScreenManager.getScreenManager()
												.finishAllActivityExceptLogin();
									}
								}
							});
				}
			});
			Button button_take_pics = (Button) view.findViewById(R.id.takePicture);
			button_take_pics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MyProgressDialog pd = new MyProgressDialog(
							VehicleMonitoringMapActivity.this, getResources().getString(
									R.string.taking_pics));
					pd.setCancelable(false);
					pd.show();
					mPd = pd;
					GbosWebService.takeCarPhoto(car_id, new GbosWebService.CarTakePhotoListener() {

						@Override
						public void onSuccess() {
							pd.dismiss();
							Util.showToast(
									VehicleMonitoringMapActivity.this.getString(
											R.string.take_pics_success),
									VehicleMonitoringMapActivity.this);
						}

						@Override
						public void onError(String code, String msg) {
							pd.dismiss();
							Util.showToast(
									VehicleMonitoringMapActivity.this.getString(
											R.string.take_pics_fail),
									VehicleMonitoringMapActivity.this);
							if (code.equals("401")) {
								Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			});
			// These rebinds point the shared fields at this window's views, so the status reply
			// below fills this window.
			mSpeedValue = (TextView) view.findViewById(R.id.speed_value);
			mRpmValue = (TextView) view.findViewById(R.id.rpm_value);
			mMileageValue = (TextView) view.findViewById(R.id.mileage_value);
			mStatusValue = (TextView) view.findViewById(R.id.status_value);
			mReportTimeValue = (TextView) view.findViewById(R.id.report_time_value);
			mMessageLogTime = (TextView) view.findViewById(R.id.message_log_time);
			mMessageLogText = (TextView) view.findViewById(R.id.message_log_text);
			mMessage = (EditText) view.findViewById(R.id.message);
			// A status request and its blocking dialog start every time render runs, that is, on
			// every getInfoWindow call.
			final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(
					R.string.data_updating));
			pd.setCancelable(false);
			pd.show();
			mPd = pd;
			GbosWebService.queryCarStatus(car_id, new GbosWebService.QueryCarStatusListener() {
				@Override
				public void onSuccess(CarStatus carStatus) {

					mSpeedValue.setText(carStatus.getGps_speed());
					mRpmValue.setText(carStatus.getRev());
					mMileageValue.setText(carStatus.getDay_mileage());
					mStatusValue.setText(carStatus.getStatus_text());
					mReportTimeValue.setText(carStatus.getTick());
					// The flag takes the raw server value. A value other than "1" or "0" clears
					// the icon, and the follow click handler then does nothing.
					mIsFollowed = carStatus.getIs_followed();
					if (carStatus.getIs_followed().equals("1")) {
						imageview_follow.setImageResource(R.drawable.ic_followed);
					} else if (carStatus.getIs_followed().equals("0")) {
						imageview_follow.setImageResource(R.drawable.ic_follow);
					} else {
						imageview_follow.setImageResource(0);
					}
					pd.dismiss();
					Util.showToast(
							VehicleMonitoringMapActivity.this.getString(R.string.data_update_success),
							VehicleMonitoringMapActivity.this);
				}

				@Override
				public void onError(String code, String msg) {
					pd.dismiss();
					Util.showToast(
							VehicleMonitoringMapActivity.this.getString(R.string.data_update_fail),
							VehicleMonitoringMapActivity.this);
					if (code.equals("401")) {
						Intent intent = new Intent(VehicleMonitoringMapActivity.this, LoginActivity.class);
						startActivity(intent);
						ScreenManager.getScreenManager().finishAllActivityExceptLogin();
					}
				}
			});
		}
	}
	@Override
	public void onInfoWindowClick(Marker marker) {

	}
	/**
	 * A cluster marker's object holds the list of MarkerOptions that resetMarks stored. Tapping
	 * one fits the camera to those members and reclusters, which splits the group at the closer
	 * zoom. A vehicle marker instead centres the camera on itself and opens its window. Returning
	 * true tells AMap that the tap was handled here.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Cluster markers are recognised only by the exact title "Cluster".
		if (marker.getTitle().equals("Cluster")) {
			ArrayList<MarkerOptions> markers = (ArrayList<MarkerOptions>) marker.getObject();

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (MarkerOptions mo : markers) {
				builder.include(mo.getPosition());
			}
			LatLngBounds bounds = builder.build();
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
			resetMarks();
		} else {
			// Bounds of a single point centre the camera on the vehicle; the resulting camera
			// finish reclusters, and resetMarks reopens this window.
			LatLngBounds bounds = new LatLngBounds.Builder().include(marker.getPosition()).build();
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
			marker.showInfoWindow();
		}
		return true;
	}
	@Override
	public void onCameraChange(CameraPosition position) {

	}
	private int width;
	private int height;
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Reclustering is posted to the handler, so it runs as a separate message on the handler's
		// thread.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Created when the activity is constructed, so it runs handleMessage on the thread that
	 * created the activity. Message 0 is the only code it acts on.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				resetMarks();
			}
		}
	};
	/**
	 * Filters the vehicle markers to those on screen, then groups them greedily in list order.
	 * Each marker joins the first cluster whose bounds contain it, or else starts a new one. Take
	 * A, B and C: A starts cluster 1, B falls inside its bounds and joins it, and C lies outside,
	 * so it starts cluster 2. A different order can give different groups.
	 */
	private void resetMarks() {
		Projection projection = mAMap.getProjection();
		markerOptionsListInView.clear();
		for (MarkerOptions mp : markerOptionsList) {
			Point p = projection.toScreenLocation(mp.getPosition());

			// The check is inclusive at both edges and uses the full display size, not the
			// MapView's own size.
			if (p.x >= 0 && p.y >= 0 && p.x <= width && p.y <= height) {
				markerOptionsListInView.add(mp);
			}
		}
		ArrayList<MarkerCluster> clustersMarker = new ArrayList<MarkerCluster>();
		for (MarkerOptions mp : markerOptionsListInView) {
			if (clustersMarker.size() == 0) {
				clustersMarker.add(new MarkerCluster(this, mp, projection, gridSize));
			} else {
				boolean isIn = false;
				for (MarkerCluster cluster : clustersMarker) {
					if (cluster.getBounds().contains(mp.getPosition())) {
						cluster.addMarker(mp);
						isIn = true;
						break;
					}
				}
				if (!isIn) {
					clustersMarker.add(new MarkerCluster(this, mp, projection, gridSize));
				}
			}

		}
		// The map is cleared only after all clusters are built, then one marker per cluster is
		// added. Each added marker carries its cluster's included MarkerOptions as its object,
		// which onMarkerClick reads back. A vehicle's open info window (the tap's own camera move
		// lands here) is opened again on its new marker.
		String shownTitle = null;
		for (Marker m : mAMap.getMapScreenMarkers()) {
			if (m.isInfoWindowShown()) {
				shownTitle = m.getTitle();
			}
		}
		mAMap.clear();
		for (MarkerCluster markerCluster : clustersMarker) {
			markerCluster.setPositionAndIcon();
			Marker added = mAMap.addMarker(markerCluster.getOptions());
			added.setObject(markerCluster.getIncludedMarkers());
			// Called on the new marker, so a null shownTitle never matches. If several windows
			// were open, only the last title found is restored.
			if (added.getTitle().equals(shownTitle)) {
				added.showInfoWindow();
			}
		}
	}
	/**
	 * Hides the keyboard from the message box of the window built last; HIDE_NOT_ALWAYS lets an
	 * explicitly opened keyboard stay.
	 */
	private void closeInputMethod() {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();// isOpen若返回true，则表示输入法打开
		if (isOpen) {
			imm.hideSoftInputFromWindow(mMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
}
