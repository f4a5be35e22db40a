/*
 * Shows one page of the vehicles the user follows. For each row the user can open its map, follow
 * or unfollow it, ask it to take a photo, or open a message panel that loads its last message and
 * sends a new one. onCreate wires the views and starts the first list request. Each server call
 * shows a progress dialog the user cannot cancel, calls a GbosWebService method with a listener,
 * and closes the dialog in that listener. The list, the car chosen for messages and the latest
 * dialog are fields shared by the adapter, the panel buttons and onDestroy.
 */
package cn.talvetor.systemsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarFollowListItem;
import cn.talvetor.bean.CarLastMsg;
import cn.talvetor.util.Util;
import cn.talvetor.vehiclemonitoring.VehicleMonitoringMapActivity;
import cn.talvetor.webservice.GbosWebService;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FollowedVehiclesActivity extends SherlockActivity {

	private Button mButtonBack;
	private Button mRefresh;
	private ListView mListViewVehicle;
	private RelativeLayout mSendMessageLayout;
	private RelativeLayout mSendMessageLayoutFull;
	private Button mSendMessageLayoutCloseButton;
	private TextView mSendMessageLayoutTitle;
	private Button mSendMessageButton;
	private TextView mMessageLogTime;
	private TextView mMessageLogText;
	private EditText mMessage;
	/**
	 * The adapter reads this field on every call, so replacing it and notifying the adapter is
	 * enough to refresh. It starts empty, so the empty view shows until the first reply.
	 */
	private List<CarFollowListItem> mCarFollowList = new ArrayList<CarFollowListItem>();
	
	/**
	 * Set by a row's message icon and read by the send button, so opening the panel for another
	 * row changes where the next message goes; null until a row is picked.
	 */
	private String mSendMessageCarId;//保存一下选中哪一个车发送短信
	
	/**
	 * Only page 1 with a page size of 10 is ever requested; there is no paging.
	 */
	private final static String PAGE = "1";
	private final static String PAGE_SIZE = "10";
	
	private MyAdapter mAdapter;
	// The dialog of the request under way, closed in onDestroy if the reply is still to come.
	private MyProgressDialog mPd;
	
	/**
	 * Rows are bound by position to mCarFollowList, and the item id is simply the position.
	 */
	private class  MyAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		public MyAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mCarFollowList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCarFollowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row views are reused through the Holder stored as their tag. The listeners are set
			// again on every bind because they capture this position's car_id, car_no and item; a
			// reused view would otherwise act on the car it showed before.
			Holder holder;
			final String car_id = mCarFollowList.get(position).getCar_id();
			final String car_no = mCarFollowList.get(position).getCar_no();
			final CarFollowListItem item = mCarFollowList.get(position);
			if(convertView==null){
				holder = new Holder();

				// Inflated without a parent, so the root's layout width and height attributes are
				// not applied.
				convertView = inflater.inflate(R.layout.followed_vehicle_list_item, null);
				holder.textview_vehicle_number = (TextView)convertView.findViewById(R.id.textview_vehicle_number);
				holder.imageview_map = (ImageView)convertView.findViewById(R.id.imageview_map);
				holder.imageview_sendmessage = (ImageView)convertView.findViewById(R.id.imageview_sendmessage);
				holder.imageview_takepicture = (ImageView)convertView.findViewById(R.id.imageview_takepicture);
				holder.imageview_follow = (ImageView)convertView.findViewById(R.id.imageview_follow);
				
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			
			holder.textview_vehicle_number.setText(mCarFollowList.get(position).getCar_no());
			
			holder.imageview_map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(FollowedVehiclesActivity.this, VehicleMonitoringMapActivity.class);
					// The map screen takes an array under "car_ids"; here it holds one car.
					String[] car_ids = new String[]{car_id};
					Bundle bundle = new Bundle();
					bundle.putStringArray("car_ids", car_ids);
					intent.putExtras(bundle);
		            startActivity(intent);
				}
			});
			
			holder.imageview_sendmessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The panel opens at once, before the last message arrives, and it fixes the
					// car that the send button will use.
					mSendMessageLayoutFull.setVisibility(View.VISIBLE);
					mSendMessageLayoutTitle.setText(car_no);
					mSendMessageCarId = car_id;
					
					final MyProgressDialog pd = new MyProgressDialog(FollowedVehiclesActivity.this,getResources().getString(R.string.data_updating));
					pd.setCancelable(false);
					pd.show();
					// Each new request overwrites mPd, so onDestroy can close only the most recent
					// dialog.
					mPd = pd;
					GbosWebService.queryCarLastMsg(car_id, new GbosWebService.QueryCarLastMsgListener() {
						
						@Override
						public void onSuccess(CarLastMsg carLastMsg) {
							mMessageLogTime.setText(carLastMsg.getSend_time());
							mMessageLogText.setText(carLastMsg.getContent());
							
							pd.dismiss();
							Util.showToast(getString(R.string.data_update_success), FollowedVehiclesActivity.this);
						}
						
						@Override
						public void onError(String code, String msg) {
							pd.dismiss();
							Util.showToast(getString(R.string.data_update_fail), FollowedVehiclesActivity.this);
							// code must not be null here. "401" is treated as a lost login: the
							// login screen opens and ScreenManager is asked to finish the other
							// activities.
							if(code.equals("401")){
								Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			});
			// 根据is_followed决定关注按钮的图标
			if(item.getIs_followed().equals("1")){
				// getIs_followed must not be null. Any value other than "1" or "0" clears the icon
				// with resource 0, so a reused view never keeps the previous row's icon.
				holder.imageview_follow.setImageResource(R.drawable.ic_followed);
			} else if(item.getIs_followed().equals("0")){
				holder.imageview_follow.setImageResource(R.drawable.ic_follow);
			} else {
				holder.imageview_follow.setImageResource(0);
			}
			// A final copy is needed so the anonymous listener can reach the holder.
			final Holder followHolder = holder;
			holder.imageview_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read when the user taps, not when the row is bound, so after a
					// successful toggle the next tap does the opposite. Values other than "1" and
					// "0" do nothing.
					if(item.getIs_followed().equals("1")){
						final MyProgressDialog pd = new MyProgressDialog(FollowedVehiclesActivity.this,getResources().getString(R.string.unfollowing_car));
						pd.setCancelable(false);
						pd.show();
						mPd = pd;
						GbosWebService.unfollowCar(car_id, new GbosWebService.UnfollowCarListener() {
							
							@Override
							public void onSuccess() {
								pd.dismiss();
								Util.showToast(getString(R.string.unfollow_car_success), FollowedVehiclesActivity.this);
								// The item is updated as well as the icon, so the new state
								// survives a rebind, since getView picks the icon from the item.
								item.setIs_followed("0");
								followHolder.imageview_follow.setImageResource(R.drawable.ic_follow);
							}
							
							@Override
							public void onError(String code, String msg) {
								pd.dismiss();
								Util.showToast(getString(R.string.unfollow_car_fail), FollowedVehiclesActivity.this);
								if(code.equals("401")){
									Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().finishAllActivityExceptLogin();
								}
							}
						});
					} else if(item.getIs_followed().equals("0")){
						final MyProgressDialog pd = new MyProgressDialog(FollowedVehiclesActivity.this,getResources().getString(R.string.following_car));
						pd.setCancelable(false);
						pd.show();
						mPd = pd;
						GbosWebService.followCar(car_id, new GbosWebService.FollowCarListener() {
							
							@Override
							public void onSuccess() {
								pd.dismiss();
								Util.showToast(getString(R.string.follow_car_success), FollowedVehiclesActivity.this);
								item.setIs_followed("1");
								followHolder.imageview_follow.setImageResource(R.drawable.ic_followed);
							}
							
							@Override
							public void onError(String code, String msg) {
								pd.dismiss();
								Util.showToast(getString(R.string.follow_car_fail), FollowedVehiclesActivity.this);
								if(code.equals("401")){
									Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().finishAllActivityExceptLogin();
								}
							}
						});
					}
				}
			});

			holder.imageview_takepicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MyProgressDialog pd = new MyProgressDialog(FollowedVehiclesActivity.this,getResources().getString(R.string.taking_pics));
					pd.setCancelable(false);
					pd.show();
					mPd = pd;
					// Only a toast reports the result; nothing in the row changes.
					GbosWebService.takeCarPhoto(car_id, new GbosWebService.CarTakePhotoListener() {
						
						@Override
						public void onSuccess() {
							pd.dismiss();
							Util.showToast(getString(R.string.take_pics_success), FollowedVehiclesActivity.this);
						}
						
						@Override
						public void onError(String code, String msg) {
							pd.dismiss();
							Util.showToast(getString(R.string.take_pics_fail), FollowedVehiclesActivity.this);
							if(code.equals("401")){
								Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
								startActivity(intent);
								ScreenManager.getScreenManager().finishAllActivityExceptLogin();
							}
						}
					});
				}
			});
			
			// Backgrounds alternate by position: 0 gets background 1 and 1 gets background 2. This
			// is set on every bind because views are reused across positions.
			if(position%2==0){
				convertView.setBackgroundResource(R.drawable.common_list_item_background_1);
			} else {
				convertView.setBackgroundResource(R.drawable.common_list_item_background_2);
			}

			return convertView;
		}
		
		private class  Holder{
			public TextView textview_vehicle_number;
			public ImageView imageview_map;
			public ImageView imageview_sendmessage;
			public ImageView imageview_takepicture;
			public ImageView imageview_follow;
		}
		
	}
	
	/**
	 * Called from onCreate and from the refresh button. On success the list is replaced; on error
	 * the old list stays on screen.
	 */
	private void queryCarFollowList(){
	    final MyProgressDialog pd = new MyProgressDialog(this,getResources().getString(R.string.data_updating));
	    pd.setCancelable(false);
	    pd.show();
	    mPd = pd;
		GbosWebService.queryCarFollowList(PAGE, PAGE_SIZE, new GbosWebService.QueryCarFollowListListener() {
			
			@Override
			public void onSuccess(List<CarFollowListItem> listCarFollowListItem) {
				mCarFollowList = listCarFollowListItem;
				// Makes the ListView ask again for the count and the rows of the new list.
				mAdapter.notifyDataSetChanged();
				
				pd.dismiss();
				Util.showToast(getString(R.string.data_update_success), FollowedVehiclesActivity.this);
			}
			
			@Override
			public void onError(String code, String msg) {
				pd.dismiss();
				Util.showToast(getString(R.string.data_update_fail), FollowedVehiclesActivity.this);
				if(code.equals("401")){
					Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
					startActivity(intent);
					ScreenManager.getScreenManager().finishAllActivityExceptLogin();
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with ScreenManager; onDestroy clears it.
		ScreenManager.getScreenManager().setFollowedVehiclesActivity(this);
		setContentView(R.layout.activity_followed_vehicles);
		
		mButtonBack = (Button)findViewById(R.id.back);
		mRefresh = (Button)findViewById(R.id.refresh);
		mListViewVehicle = (ListView)findViewById(R.id.listViewVehicle);
		mSendMessageLayoutFull = (RelativeLayout)findViewById(R.id.send_message_layout_full);
		mSendMessageLayout = (RelativeLayout)findViewById(R.id.send_message_layout);
		mSendMessageLayoutCloseButton = (Button)findViewById(R.id.layout_close);
		mSendMessageLayoutTitle = (TextView)findViewById(R.id.layout_title);
		mSendMessageButton = (Button)findViewById(R.id.send_message);
		mMessageLogTime = (TextView)findViewById(R.id.message_log_time);
		mMessageLogText = (TextView)findViewById(R.id.message_log_text);
		mMessage = (EditText)findViewById(R.id.message);
		
		mAdapter = new MyAdapter(this);
		
		// Shown instead of the list whenever the adapter count is 0.
		mListViewVehicle.setEmptyView(findViewById(R.id.empty_view));
		mListViewVehicle.setAdapter(mAdapter);
		
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCarFollowList();
			}
		});
		
		mListViewVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// No header views are added, so the click position is the index in mCarFollowList.
				String car_id = mCarFollowList.get(position).getCar_id();
				
				Intent intent = new Intent();
				// The status screen takes a single car_id string, unlike the map screen's array.
				intent.setClass(FollowedVehiclesActivity.this, VehicleStatusActivity.class);
				Bundle b = new Bundle();
				b.putString("car_id", car_id);
				intent.putExtras(b);
				startActivity(intent);
			}});
		
		mSendMessageLayoutCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed first, then the panel is hidden and its title, last
				// message and typed text are cleared, so the next opening starts blank.
				closeInputMethod();
				mSendMessageLayoutFull.setVisibility(View.GONE);
				mSendMessageLayoutTitle.setText("");
				mMessageLogTime.setText("");
				mMessageLogText.setText("");
				mMessage.setText("");
			}
		});
		
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final MyProgressDialog pd = new MyProgressDialog(FollowedVehiclesActivity.this,getResources().getString(R.string.sending));
			    pd.setCancelable(false);
			    pd.show();
			    mPd = pd;
				// Uses the car chosen when the panel opened and the text as it is at the moment of
				// the tap.
				GbosWebService.sendMsgToCar(mSendMessageCarId, mMessage.getEditableText().toString(), "0", new GbosWebService.CarSendMsgListener() {
					
					@Override
					public void onSuccess() {
						pd.dismiss();
						Util.showToast(getString(R.string.send_success), FollowedVehiclesActivity.this);
						
						//发送成功后自动构造临时发送记录
						Calendar ca = Calendar.getInstance();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String nowTime = format.format(ca.getTime());
						mMessageLogTime.setText(nowTime);
						// The text is read before it is cleared on the next line; swapping the two
						// would show an empty record. Any edit made while waiting for the reply
						// also ends up in the record.
						mMessageLogText.setText(mMessage.getText().toString());
						
						mMessage.setText("");
					}
					
					@Override
					public void onError(String code, String msg) {
						pd.dismiss();
						Util.showToast(getString(R.string.send_fail), FollowedVehiclesActivity.this);
						if(code.equals("401")){
							Intent intent = new Intent(FollowedVehiclesActivity.this, LoginActivity.class);
							startActivity(intent);
							ScreenManager.getScreenManager().finishAllActivityExceptLogin();
						}
					}
				});
			}
		});
		
		// The empty listener makes the panel clickable, so taps on it are consumed and do not
		// reach the views beneath.
		mSendMessageLayoutFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		queryCarFollowList();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// A late reply then finds its dialog already closed.
		if (mPd != null) {
			mPd.dismiss();
		}
		// Removes the registration made in onCreate.
		ScreenManager.getScreenManager().setFollowedVehiclesActivity(null);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button acts like the back button.
            case android.R.id.home:
            	finish(); 
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    //关闭软键盘
    private void closeInputMethod(){
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
    	boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
		if(isOpen){
			// With HIDE_NOT_ALWAYS, a keyboard that was shown forcibly is left open.
			imm.hideSoftInputFromWindow(mMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
		}
    }
}
