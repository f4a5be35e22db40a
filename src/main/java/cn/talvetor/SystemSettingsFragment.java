/*
 * Drives a settings screen from remote queries. onCreateView binds the views and wires the
 * buttons, then calls updateData, which asks for the followed-vehicle list and, only after that
 * succeeds, for the vehicle-photo list. queryCarFollowList and queryCarPhotoList each repeat one
 * half of that chain, and logout sends a logout request. Every request shows a non-cancelable
 * progress dialog that its own callbacks dismiss, and an error code of 401 sends the user to
 * LoginActivity. The two list fields are replaced by each successful reply, and only their sizes
 * and photo counts reach the screen.
 */
package cn.talvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarFollowListItem;
import cn.talvetor.bean.CarPhotoListItem;
import cn.talvetor.storage.UserNameStorage;
import cn.talvetor.systemsettings.FollowedVehiclesActivity;
import cn.talvetor.systemsettings.VehiclesPhotoActivity;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's followed-vehicle and vehicle-photo counts, plus the username and version. It
 * also offers refresh, navigation and logout. The network callbacks call getActivity() and touch
 * views, so each drops a reply that comes after the fragment has left its activity.
 */
public class SystemSettingsFragment extends Fragment {
	private Button mButtonHome;
	private Button mRefresh;
	private Button mFollowedCar;
	private Button mButtonVehicle;
	private RelativeLayout mRelativeLayoutFollowedVehicles;
	private RelativeLayout mRelativeLayoutVehiclesPhoto;
	private Button mButtonLogout;
	private TextView mTvUsername;
	private TextView mTvFollowedVehicleNumber;
	private TextView mTvVehicleNumber;
	private TextView mTvVehiclePhotoNumber;
	private TextView mTvVersionName;
	/**
	 * PAGE and PAGE_SIZE go to the follow-list query as strings, so the followed-vehicle count
	 * shown is the size of the list returned for page 1 with page size 10, not a separate total.
	 */
	private static final String PAGE = "1";
	private static final String PAGE_SIZE = "10";
	/**
	 * Both lists start empty, and each successful reply replaces the whole list instead of
	 * appending to it, so a repeated refresh does not add to the earlier counts.
	 */
	private List<CarFollowListItem> mCarFollowList = new ArrayList<CarFollowListItem>();
	private List<CarPhotoListItem> mCarPhotoList = new ArrayList<CarPhotoListItem>();
	
	/**
	 * update Data. include car follow list and car photo list info.
	 */
	private void updateData(){
		// The dialog cannot be cancelled by the user, so it stays up across both requests and is
		// dismissed only by the photo reply or by an error from either step.
		final MyProgressDialog pd = new MyProgressDialog(
				getActivity(),
				getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.queryCarFollowList(PAGE, PAGE_SIZE,
				new GbosWebService.QueryCarFollowListListener() {

					@Override
					public void onSuccess(List<CarFollowListItem> carFollowList) {
						// A late reply, after the fragment has left its activity (e.g. on rotation), is dropped.
						if (!isAdded()) return;
						mCarFollowList = carFollowList;
						mTvFollowedVehicleNumber.setText(String
								.valueOf(mCarFollowList.size()));
						// The photo query is sent only from inside the follow-list success
						// callback, so the two requests run one after the other, and a follow-list
						// error means the photo query is never sent.
						GbosWebService.queryCarPhotoList(new GbosWebService.QueryCarPhotoListListener() {
							
							@Override
							public void onSuccess(List<CarPhotoListItem> carPhotoList) {
								if (!isAdded()) return;
								mCarPhotoList = carPhotoList;
								mTvVehicleNumber.setText(String.valueOf(mCarPhotoList.size()));
								// mTvVehicleNumber shows how many items the photo list has, and
								// this sum shows their photos in total: items with photo counts
								// "2", "5" and "0" give 3 and 7. Integer.parseInt throws
								// NumberFormatException for a null or non-numeric count.
								int totalCarNumber = 0;
								//calculate total car number 
								for(CarPhotoListItem item : mCarPhotoList){
									totalCarNumber = totalCarNumber + Integer.parseInt(item.getPhoto_count());
								}
								mTvVehiclePhotoNumber.setText(String.valueOf(totalCarNumber));
								pd.dismiss();
								Util.showToast(
										getActivity().getString(
												R.string.data_update_success),
										getActivity());
							}
							
							@Override
							public void onError(String code, String msg) {
								if (!isAdded()) return;
								pd.dismiss();
								Util.showToast(getActivity()
										.getString(R.string.data_update_fail), getActivity());
								// A 401 code starts LoginActivity first and then asks
								// ScreenManager to finish the other activities. Any other code
								// leaves the user on this screen after the failure toast. Calling
								// equals on code needs code to be non-null.
								if (code.equals("401")) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager()
											.finishAllActivityExceptLogin();
								}
							}
						});
					}
					
					@Override
					public void onError(String code, String msg) {
						// Reaching this callback means the photo query was never sent, so the
						// photo counts keep their previous values while the failure toast shows.
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity()
								.getString(R.string.data_update_fail), getActivity());
						if (code.equals("401")) {
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							ScreenManager.getScreenManager()
									.finishAllActivityExceptLogin();
						}
					}

				});

	}

	/**
	 * update car follow list
	 */
	private void queryCarFollowList(){
		// Refreshes only the followed-vehicle count, with the same dialog, toasts and 401 handling
		// as the first step of updateData.
		final MyProgressDialog pd = new MyProgressDialog(
				getActivity(),
				getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.queryCarFollowList(PAGE, PAGE_SIZE,
				new GbosWebService.QueryCarFollowListListener() {

					@Override
					public void onSuccess(List<CarFollowListItem> carFollowList) {
						if (!isAdded()) return;
						mCarFollowList = carFollowList;
						mTvFollowedVehicleNumber.setText(String
								.valueOf(mCarFollowList.size()));
						pd.dismiss();
						Util.showToast(
								getActivity().getString(
										R.string.data_update_success),
										getActivity());

					}

					@Override
					public void onError(String code, String msg) {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity()
								.getString(R.string.data_update_fail), getActivity());
						if (code.equals("401")) {
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							ScreenManager.getScreenManager()
									.finishAllActivityExceptLogin();
						}
					}

				});

	}
	/**
	 * update car photo list
	 */
	private void queryCarPhotoList(){
		// Refreshes only the two photo counts; the sum is computed as in the second step of
		// updateData, and this request does not wait for a follow-list reply.
		final MyProgressDialog pd = new MyProgressDialog(
				getActivity(),
				getActivity().getResources().getString(R.string.data_updating));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.queryCarPhotoList( new GbosWebService.QueryCarPhotoListListener() {
					
					@Override
					public void onSuccess(List<CarPhotoListItem> carPhotoList) {
						if (!isAdded()) return;
						mCarPhotoList = carPhotoList;
						mTvVehicleNumber.setText(String.valueOf(mCarPhotoList.size()));
						int totalCarNumber = 0;
						//calculate total car number 
						for(CarPhotoListItem item : mCarPhotoList){
							totalCarNumber = totalCarNumber + Integer.parseInt(item.getPhoto_count());
						}
						mTvVehiclePhotoNumber.setText(String.valueOf(totalCarNumber));
						pd.dismiss();
						Util.showToast(
								getActivity().getString(
										R.string.data_update_success),
								getActivity());
					}
					
					@Override
					public void onError(String code, String msg) {
						if (!isAdded()) return;
						pd.dismiss();
						Util.showToast(getActivity()
								.getString(R.string.data_update_fail), getActivity());
						if (code.equals("401")) {
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							ScreenManager.getScreenManager()
									.finishAllActivityExceptLogin();
						}
					}
				});

	}

	/**
	 * logout operation, before logout, send logout request to the server and after 
	 * logout, return to login page.
	 */
	private void logout() {
		final MyProgressDialog pd = new MyProgressDialog(getActivity(),
				getActivity().getResources().getString(R.string.logouting));
		pd.setCancelable(false);
		pd.show();
		GbosWebService.logout(new GbosWebService.LogoutListener() {
			@Override
			public void onSuccess() {
				if (!isAdded()) return;
				// On success only the host activity is finished after LoginActivity starts,
				// whereas the 401 path below goes through ScreenManager to finish the others.
				pd.dismiss();
				Util.showToast(getActivity().getString(
						R.string.logout_success), getActivity());
				// go to login Activity
				Intent intent = new Intent(getActivity(),
						LoginActivity.class);
				startActivity(intent);
				//close current activity
				getActivity().finish();
			}

			@Override
			public void onError(String code, String msg) {
				if (!isAdded()) return;
				pd.dismiss();
				Util.showToast(
						getActivity().getString(R.string.logout_fail),
						getActivity());
				// A logout failure with any other code keeps the user on this screen with only the
				// failure toast; only 401 forces the login screen.
				if (code.equals("401")) {
					// go to login Activity
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
					//kill other activities and just keep login one
					ScreenManager.getScreenManager()
							.finishAllActivityExceptLogin();
				}
			}
		});
	}

	/**
	 * Creates the fragment with no arguments bundle; everything it shows is loaded in
	 * onCreateView.
	 */
	public static SystemSettingsFragment newInstance() {
		SystemSettingsFragment fragment = new SystemSettingsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false because the fragment manager adds the
		// returned view to the container itself.
		View rootView = inflater.inflate(
				R.layout.fragment_system_settings, container, false);
		mButtonHome = (Button) rootView.findViewById(R.id.home);
		mRefresh = (Button) rootView.findViewById(R.id.refresh);
		mFollowedCar = (Button) rootView.findViewById(R.id.followed_car);
		mButtonVehicle = (Button) rootView.findViewById(R.id.buttonVehicle);
		mRelativeLayoutFollowedVehicles = (RelativeLayout) rootView.findViewById(R.id.followed_vehicles);
		mRelativeLayoutVehiclesPhoto = (RelativeLayout) rootView.findViewById(R.id.vehicles_photo); 
		mButtonLogout = (Button) rootView.findViewById(R.id.logout);
		mTvUsername = (TextView) rootView.findViewById(R.id.username);
		mTvFollowedVehicleNumber = (TextView) rootView.findViewById(R.id.vehicleCount_value);
		mTvVehicleNumber = (TextView) rootView.findViewById(R.id.vehicle_number);
		mTvVehiclePhotoNumber = (TextView) rootView.findViewById(R.id.vehicle_photo_number);
		mTvVersionName = (TextView) rootView.findViewById(R.id.version_name);

		// The home button casts the host to SlidingFragmentActivity, so any other host type makes
		// the press throw ClassCastException.
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity)getActivity()).toggle();
			}
		});
		
		// Each press reruns the whole two-step chain and shows a new progress dialog.
		mRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//update data
				updateData();
			}
		});

		// Both rows start their detail activities with an intent that carries no extras.
		mRelativeLayoutFollowedVehicles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
					//jumpto FollowedVehiclesActivity
					Intent intent = new Intent(getActivity(),FollowedVehiclesActivity.class);
					startActivity(intent);
			}
		});
		
		mRelativeLayoutVehiclesPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//jumpto VehiclesPhotoActivity
				Intent intent = new Intent(getActivity(),VehiclesPhotoActivity.class);
				startActivity(intent);
			}
		});
		
		
		mButtonLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		
		
		//DisplayUserName and VersionName 
		mTvUsername.setText(UserNameStorage.getUserName());
		// The username comes from UserNameStorage and the version string from Util.getVersion.
		// Because updateData is called from onCreateView, every recreation of this view sends the
		// queries again.
		mTvVersionName.setText(Util.getVersion(getActivity().getApplicationContext()));
		//initialize data
		updateData();
		return rootView;
	}

	/**
	 * onStart and onAttach only call through to the superclass and add no behavior.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
