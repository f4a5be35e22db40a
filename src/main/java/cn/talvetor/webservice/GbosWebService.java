/*
 * Static client for the HTTPS service at BASE_URL. init builds one shared Volley queue, an image
 * loader, a Gson instance, and loads the saved session token and device IMEI; it must run before
 * any other call. Each public call checks connectivity, posts form parameters through
 * JsonObjectPostRequest, and reports to its own listener interface. Every reply is read as an
 * envelope of an integer "ret", a "token" on success and "code"/"msg" on failure. A non-empty
 * returned token replaces the stored one, while logout, a failed login or a "401" code blank it,
 * both in memory and in SharedPreferences.
 */
package cn.talvetor.webservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.talvetor.bean.AlarmRank;
import cn.talvetor.bean.AlarmRankResponse;
import cn.talvetor.bean.AlarmStat;
import cn.talvetor.bean.AlarmStatResponse;
import cn.talvetor.bean.BehaviorRank;
import cn.talvetor.bean.BehaviorRankResponse;
import cn.talvetor.bean.BehaviorStat;
import cn.talvetor.bean.BehaviorStatResponse;
import cn.talvetor.bean.BreakdownRank;
import cn.talvetor.bean.BreakdownRankResponse;
import cn.talvetor.bean.BreakdownStat;
import cn.talvetor.bean.BreakdownStatResponse;
import cn.talvetor.bean.CarFollowListItem;
import cn.talvetor.bean.CarFollowListResponse;
import cn.talvetor.bean.CarHistoryTrack;
import cn.talvetor.bean.CarHistoryTrackResponse;
import cn.talvetor.bean.CarLastMsg;
import cn.talvetor.bean.CarLastMsgResponse;
import cn.talvetor.bean.CarPhotoDetailsResponse;
import cn.talvetor.bean.CarPhotoListItem;
import cn.talvetor.bean.CarPhotoListResponse;
import cn.talvetor.bean.CarPosition;
import cn.talvetor.bean.CarPositionResponse;
import cn.talvetor.bean.CarStat;
import cn.talvetor.bean.CarStatResponse;
import cn.talvetor.bean.CarStatus;
import cn.talvetor.bean.CarStatusResponse;
import cn.talvetor.bean.OilSaveRank;
import cn.talvetor.bean.OilSaveRankResponse;
import cn.talvetor.bean.OilStat;
import cn.talvetor.bean.OilStatResponse;
import cn.talvetor.bean.PhotoDetails;
import cn.talvetor.util.NetworkState;
import cn.talvetor.util.Util;
import cn.talvetor.volley.BitmapLruCache;
import cn.talvetor.volley.JsonObjectPostRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and nothing is kept per instance, so every caller shares the one queue,
 * token and IMEI set up by init.
 */
public class GbosWebService {
	
	/**
	 * Every endpoint constant below is built by appending a path to this value when the class
	 * loads, so changing it moves all services at once.
	 */
	public static final String BASE_URL = "https://app.fleet.example/mapi";
	
	/**
	 * 登录服务
	 */
	public static final String LOGIN_URL = BASE_URL + "/login";
	
	/**
	 * 退出服务
	 */
	public static final String LOGOUT_URL = BASE_URL + "/logout";
	
	/**
	 * 用户设备信息提交服务
	 */
	public static final String USER_DEVICE_URL = BASE_URL + "/user/device";
	
	/**
	 * 车辆状态获取服务
	 */
	public static final String CAR_STATUS_URL = BASE_URL + "/car/status";
	
	/**
	 * 下发消息服务
	 */
	public static final String CAR_SENDMSG_URL = BASE_URL + "/car/sendmsg";

	/**
	 * 车辆最后消息服务
	 */
	public static final String CAR_LASTMSG_URL = BASE_URL + "/car/lastmsg";

	/**
	 * 车辆拍照服务
	 */
	public static final String CAR_TAKEPHOTO_URL = BASE_URL + "/car/takephoto";

	/**
	 * 车辆历史轨迹数据服务
	 */
	public static final String CAR_HISTORY_TRACK_URL = BASE_URL + "/car/historytack";

	/**
	 * 车辆统计服务
	 */
	public static final String CAR_STAT_URL = BASE_URL + "/car/stat";

	/**
	 * 车辆用户按照车辆状态查询车辆位置服务
	 */
	public static final String CAR_POSITION_BY_STATUS_URL = BASE_URL + "/car/positionByStatus";

	/**
	 * 车辆位置服务
	 */
	public static final String CAR_POSITION_URL = BASE_URL + "/car/position";

	/**
	 * 车辆查询服务
	 */
	public static final String CAR_POSITION_SEARCH_URL = BASE_URL + "/car/position/search";

	/**
	 * 行为统计接口
	 */
	public static final String BEHAVIOR_STAT_URL = BASE_URL + "/behavior/stat";

	/**
	 * 行为排名接口
	 */
	public static final String BEHAVIOR_RANK_URL = BASE_URL + "/behavior/rank";

	/**
	 * 油耗统计
	 */
	public static final String OIL_STAT_URL = BASE_URL + "/oil/stat";

	/**
	 * 油耗排名
	 */
	public static final String OIL_SAVE_RANK_URL = BASE_URL + "/oil/save/rank";

	/**
	 * 故障统计接口
	 */
	public static final String BREAKDOWN_STAT_URL = BASE_URL + "/breakdown/stat";

	/**
	 * 故障排名接口
	 */
	public static final String BREAKDOWN_RANK_URL = BASE_URL + "/breakdown/rank";

	/**
	 * 报警统计接口
	 */
	public static final String ALARM_STAT_URL = BASE_URL + "/alarm/stat";

	/**
	 * 报警排名接口
	 */
	public static final String ALARM_RANK_URL = BASE_URL + "/alarm/rank";

	/**
	 * 用户关注车辆服务
	 */
	public static final String CAR_FOLLOW_URL = BASE_URL + "/car/follow";

	/**
	 * 用户取消关注车辆服务
	 */
	public static final String CAR_UNFOLLOW_URL = BASE_URL + "/car/unfollow";

	/**
	 * 查询用户关注列表服务
	 */
	public static final String USER_CARFOLLOWLIST_URL = BASE_URL + "/user/carfollowlist";

	/**
	 * 获取车辆图片列表服务
	 */
	public static final String CAR_PHOTO_LIST_URL = BASE_URL + "/car/photo/list";

	/**
	 * 获取车辆图片详情服务
	 */
	public static final String CAR_PHOTO_DETAILS_URL = BASE_URL + "/car/photo/details";

	/**
	 * Created by init and shared by every request method and by the image loader; it stays null
	 * until init runs, and the request methods add to it without checking.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * Built by init on top of mRequestQueue, so image fetches go through the same queue as the API
	 * calls.
	 */
	private static ImageLoader mImageLoader;
	/**
	 * Session token sent as the "token" parameter by every call except the username/password
	 * login. It is loaded from SharedPreferences in init, changed only through saveToken, and
	 * holds an empty string once logged out or rejected.
	 */
	private static String mToken;
	/**
	 * Device identifier read once in init via Util.getImei; sent as "dev_id" on credential login
	 * and as "device_token" by sendUserDeviceInfo.
	 */
	private static String mImei;
	/**
	 * Used only to map each reply's full JSON onto its typed response bean after the envelope
	 * checks have passed.
	 */
	private static Gson mGson;
	/**
	 * Kept from init for the connectivity check and for SharedPreferences access in saveToken; it
	 * is held statically until init is called again.
	 */
	private static Context mContext;
	/**
	 * Together with PREF_KEY this locates the persisted token; init reads and saveToken writes
	 * this same file and key, so renaming either drops any saved session.
	 */
	private static final String PREFS_NAME = "tokenPreference";
	private static final String PREF_KEY = "token";
	
	/**
	 * Per-attempt timeout for every request. With Volley's DEFAULT_MAX_RETRIES of 1 and
	 * DEFAULT_BACKOFF_MULT of 1, a timed-out request is retried once with its timeout grown to
	 * 60000 + 60000 × 1 = 120000 ms, so a caller can wait about three minutes before an error
	 * callback.
	 */
	public static final int DEFAULT_TIMEOUT_MS = 60000;

	/**
	 * Used by both login overloads. onSuccess follows ret 0; onError(code, msg) carries the
	 * server's code and message for ret -1 and empty strings when offline or on
	 * JsonSyntaxException; onError(VolleyError) reports transport or HTTP failures;
	 * onError(JSONException) reports a missing or mistyped envelope field; onError() covers any
	 * other ret value.
	 */
	public interface LoginListener {
		public void onSuccess();
		
		public void onError(String code, String msg);
		
		public void onError(VolleyError error);
		
		public void onError(JSONException e);
		
		public void onError();
	}
	
	/**
	 * Every logout failure, whether offline, transport error, malformed JSON or unexpected ret,
	 * reaches onError(code, msg) with empty strings; only a server-reported ret -1 fills them in.
	 */
	public interface LogoutListener {
		public void onSuccess();
		
		public void onError(String code, String msg);
	}

	/**
	 * onSuccess carries no data, and empty code and msg mean the failure was not a ret -1 reply
	 * carrying its own code.
	 */
	public interface SendUserDeviceInfoListener {
		public void onSuccess();
		
		public void onError(String code, String msg);
	}

	/**
	 * onSuccess is called only with a non-null CarStatus; a ret 0 reply without data arrives as
	 * onError with empty strings.
	 */
	public interface QueryCarStatusListener {
		public void onSuccess(CarStatus carStatus);
		
		public void onError(String code, String msg);
	}

	public interface CarSendMsgListener {
		public void onSuccess();
		
		public void onError(String code, String msg);
	}

	/**
	 * As with car status, onSuccess never receives null; a missing "data" turns into an
	 * empty-string error.
	 */
	public interface QueryCarLastMsgListener {
		public void onSuccess(CarLastMsg carLastMsg);
		
		public void onError(String code, String msg);
	}

	public interface CarTakePhotoListener {
		public void onSuccess();
		
		public void onError(String code, String msg);
	}

	public interface QueryCarHistoryTrackListener {
		public void onSuccess(CarHistoryTrack carHistoryTrack);
		
		public void onError(String code, String msg);
	}

	/**
	 * The only listener besides LoginListener with several error forms, used by queryCarStat:
	 * transport failures arrive as VolleyError, envelope parsing failures as JSONException and
	 * unknown ret values as onError(), while offline, Gson failures, missing data and ret -1 all
	 * use onError(code, msg).
	 */
	public interface QueryCarStatListener {
		public void onSuccess(CarStat carStat);
		
		public void onError();
		
		public void onError(String code, String msg);
		
		public void onError(VolleyError error);
		
		public void onError(JSONException e);
	}

	/**
	 * The three position listeners receive the same List of CarPosition, since their calls all
	 * parse CarPositionResponse.
	 */
	public interface QueryCarPositionByStatusListener {
		public void onSuccess(List<CarPosition> data);

		public void onError(String code, String msg);
	}

	public interface QueryCarPositionListener {
		public void onSuccess(List<CarPosition> data);

		public void onError(String code, String msg);
	}

	public interface SearchCarPositionListener {
		public void onSuccess(List<CarPosition> data);

		public void onError(String code, String msg);
	}

	public interface QueryBehaviorStatListener {
		public void onSuccess(BehaviorStat behaviorStat);

		public void onError(String code, String msg);
	}

	public interface QueryBehaviorRankListener {
		public void onSuccess(List<BehaviorRank> data);

		public void onError(String code, String msg);
	}

	public interface QueryOilStatListener {
		public void onSuccess(OilStat oilStat);

		public void onError(String code, String msg);
	}

	public interface QueryOilSaveRankListener {
		public void onSuccess(List<OilSaveRank> data);

		public void onError(String code, String msg);
	}

	public interface QueryBreakdownStatListener {
		public void onSuccess(BreakdownStat breakdownStat);

		public void onError(String code, String msg);
	}

	public interface QueryBreakdownRankListener {
		public void onSuccess(List<BreakdownRank> data);

		public void onError(String code, String msg);
	}

	/**
	 * Unlike the other statistics listeners, which receive one object, alarm statistics arrive as
	 * a list.
	 */
	public interface QueryAlarmStatListener {
		public void onSuccess(List<AlarmStat> data);

		public void onError(String code, String msg);
	}

	public interface QueryAlarmRankListener {
		public void onSuccess(List<AlarmRank> data);

		public void onError(String code, String msg);
	}

	public interface FollowCarListener {
		public void onSuccess();

		public void onError(String code, String msg);
	}

	public interface UnfollowCarListener {
		public void onSuccess();

		public void onError(String code, String msg);
	}

	public interface QueryCarFollowListListener {
		public void onSuccess(List<CarFollowListItem> data);

		public void onError(String code, String msg);
	}

	public interface QueryCarPhotoListListener {
		public void onSuccess(List<CarPhotoListItem> data);

		public void onError(String code, String msg);
	}

	/**
	 * Details for one car arrive as a list of PhotoDetails, not as a single object.
	 */
	public interface QueryCarPhotoDetailsListener {
		public void onSuccess(List<PhotoDetails> data);

		public void onError(String code, String msg);
	}

	/**
	 * Sets every static field the request methods read, so it must run once before any of them;
	 * calling it again replaces the queue, image loader and Gson and re-reads the stored token and
	 * IMEI.
	 */
	public static void init(Context context) {
        mContext = context;
		mRequestQueue = Volley.newRequestQueue(context);
		
		// getMemoryClass returns the approximate per-process heap limit in megabytes, taken from
		// the ActivityManager system service.
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		
		// One eighth of that heap, in bytes: for a memory class of 64 this is 1024 × 1024 × 64 / 8
		// = 8388608, about 8 MB handed to the bitmap cache as its size.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		
		// ImageLoader consults the cache before queuing a request, and its network fetches share
		// the queue with the API calls.
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
		
		mGson = new Gson();

        // Mode 0 is Context.MODE_PRIVATE. When no token has been saved, the default makes mToken
        // an empty string, so a first token-only login sends an empty "token".
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        mToken = settings.getString(PREF_KEY, "");

        // Read once here; a changed device identifier is not picked up until init runs again.
        mImei = Util.getImei(mContext);
	}

	/**
	 * Returns the raw in-memory token, which is an empty string after logout, a failed login or a
	 * "401" reply.
	 */
	public static String getToken() {
		return mToken;
	}

	/**
	 * Form-URL-encodes the token for callers that place it in a URL themselves; the request
	 * methods here put mToken unencoded into their params map. For example a token "a+b/c" encodes
	 * to "a%2Bb%2Fc", and spaces become "+".
	 */
	public static String getEncodedToken() {
		String encodedToken;
		try {
			encodedToken = URLEncoder.encode(mToken, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encodedToken = mToken;
		}
		return encodedToken;
	}

	public static String getImei() {
		return mImei;
	}

	/**
	 * Accessor for callers that queue their own requests; it throws IllegalStateException before
	 * init, whereas the methods in this class use the field directly.
	 */
	public static RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}
	
	/**
	 * Throws IllegalStateException until init has built the loader, so image loading must start
	 * only after init.
	 */
	public static ImageLoader getImageLoader() {
		if (mImageLoader != null) {
			return mImageLoader;
		} else {
			throw new IllegalStateException("ImageLoader not initialized");
		}
	}

	/**
	 * Changes the in-memory token first, then persists it, so getToken reflects the new value
	 * before the write completes. Every caller is a response listener, which Volley delivers on
	 * the main thread, and commit writes to disk synchronously before returning.
	 */
	private static void saveToken(String token) {
        mToken = token;

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
	    // An empty string is stored rather than removing the key, so the next init reads back an
	    // empty token, the same as the missing-key default.
	    editor.putString(PREF_KEY, mToken);
	    editor.commit();
	}

	/**
	 * Delegates to NetworkState with the context kept by init; every public call runs this first
	 * and skips the request entirely when it returns false.
	 */
	private static boolean isNetworkConnected() {
		return NetworkState.isNetworkConnected(mContext);
	}
	
	/**
	 * Re-authenticates with the stored token alone, without credentials. A ret 0 reply stores any
	 * non-empty new token; a ret -1 reply blanks the token and reports the server's code, so a
	 * later token-only login will send an empty token.
	 */
	public static void login(final LoginListener listener) {
		// The offline check fires the listener synchronously on the caller's thread, before any
		// request is built, and uses the empty-string form rather than one of the other
		// LoginListener overloads.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// May be an empty string on first run or after logout; it is sent anyway.
		params.put("token", mToken);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(LOGIN_URL, 
				new Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Envelope dispatch: 0 is success, -1 is a server-reported failure with
						// "code" and "msg", and any other value reaches onError(). If "ret" is
						// missing or not numeric, getInt throws JSONException and the listener
						// gets onError(e).
						if (response.getInt("ret") == 0) {
							// On success the "token" key must be present, though it may be empty;
							// without it getString throws and a ret 0 reply is reported as
							// onError(JSONException). An empty token keeps the current one.
							String token = response.getString("token");
							if (!TextUtils.isEmpty(token)) {
								saveToken(token);
							}
							listener.onSuccess();
						} else if (response.getInt("ret") == -1) {
							String code = response.getString("code");
							String msg = response.getString("msg");
							// Unlike the other calls, which clear the token only on code "401", a
							// login failure always blanks it.
							saveToken("");
							listener.onError(code, msg);
						} else {
							listener.onError();
						}
					} catch (JSONException e) {
						listener.onError(e);
					} catch (JsonSyntaxException e) {
						listener.onError("", "");
					}
				}
			}, new ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					// Transport and HTTP failures pass the VolleyError through unchanged, so the
					// caller can inspect it.
					listener.onError(error);
				}
			}, params);
		// Each request gets its own policy object, because Volley's DefaultRetryPolicy counts
		// attempts and grows the timeout on the instance itself.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		// Queuing returns at once; the listener fires later, when Volley delivers the response or
		// the final error after retries.
		mRequestQueue.add(request);
	}
	
	/**
	 * Credential login, posting the user name, password and the IMEI from init as "dev_id". The
	 * reply is handled exactly as in the token-only login: a successful reply stores its non-empty
	 * token for all later calls, and a ret -1 reply blanks it.
	 */
	public static void login(String username, String password, final LoginListener listener) {
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_name", username);
		params.put("user_pwd", password);
		params.put("dev_id", mImei);
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(LOGIN_URL, 
				new Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject response) {
					try {
						if (response.getInt("ret") == 0) {
							// As in the token login, a missing "token" key turns a ret 0 reply
							// into onError(JSONException) rather than success.
							String token = response.getString("token");
							if (!TextUtils.isEmpty(token)) {
								saveToken(token);
							}
							listener.onSuccess();
						} else if (response.getInt("ret") == -1) {
							String code = response.getString("code");
							String msg = response.getString("msg");
							saveToken("");
							listener.onError(code, msg);
						} else {
							listener.onError();
						}
					} catch (JSONException e) {
						listener.onError(e);
					} catch (JsonSyntaxException e) {
						listener.onError("", "");
					}
				}
			}, new ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					listener.onError(error);
				}
			}, params);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}
	
	/**
	 * Ends the session on the server. The token is blanked on ret 0 and on a "401" code; any other
	 * failure keeps it, so a logout made offline or refused for another reason leaves the token in
	 * place.
	 */
	public static void logout(final LogoutListener listener) {
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		// The token being ended is sent as is; if it is already empty the request is still sent.
		params.put("token", mToken);

		JsonObjectPostRequest request = new JsonObjectPostRequest(LOGOUT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								// Token要执行使命结束
								saveToken("");
								// The token is already blank when onSuccess runs, so the listener
								// sees getToken() return an empty string.
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								// getString coerces a numeric value to text, so a "code" of 401
								// sent as a number or as a string both match here; any other code
								// leaves the token in place.
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								// Unexpected ret values, JSON errors and transport errors all
								// collapse into the same empty-string error, so the caller cannot
								// tell them apart.
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The VolleyError is dropped; only empty strings reach the listener.
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 提交用户设备信息
	 * @param listener
	 */
	public static void sendUserDeviceInfo(final SendUserDeviceInfoListener listener) {
		// Registers this device by sending the IMEI as "device_token" alongside the session token;
		// success carries no data but may rotate the token.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("device_token", mImei);
		// A fixed literal sent on every call, whatever the device.
		params.put("device_type", "1002");

		JsonObjectPostRequest request = new JsonObjectPostRequest(USER_DEVICE_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								// Token refresh pattern shared by every call from here on: a ret 0
								// reply must include "token", a non-empty value replaces and
								// persists the current token, and an empty one leaves it
								// unchanged.
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								// A ret -1 reply blanks the token only when its code is "401";
								// other server errors reach the listener with the token kept.
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取车辆实时状态
	 * @param car_id
	 * @param listener
	 */
	public static void queryCarStatus(String car_id, final QueryCarStatusListener listener) {
		// Fetches the real-time status of one car. After the shared envelope checks, the reply is
		// mapped with Gson onto CarStatusResponse, and only non-null data reaches onSuccess.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_STATUS_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								// The org.json object is serialized back to text and parsed again
								// by Gson, so the bean sees the whole reply, envelope fields
								// included; a type mismatch there throws JsonSyntaxException and
								// ends in the empty-string error.
								CarStatusResponse body = mGson.fromJson(response.toString(), CarStatusResponse.class);
								// A ret 0 reply without "data", or with null data, is still
								// reported as a failure, with empty strings.
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 下发消息
	 * @param car_id
	 * @param content
	 * @param type
	 * @param listener
	 */
	public static void sendMsgToCar(String car_id, String content, String type, final CarSendMsgListener listener) {
		// Sends content and type to one car; both are passed through unvalidated. onSuccess only
		// means the reply's ret was 0, and nothing else in it is read.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);
		params.put("content", content);
		params.put("type", type);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_SENDMSG_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取车辆最后消息
	 * @param car_id
	 * @param listener
	 */
	public static void queryCarLastMsg(String car_id, final QueryCarLastMsgListener listener) {
		// Fetches the last message record of one car, following the same flow as queryCarStatus
		// but mapped onto CarLastMsgResponse.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_LASTMSG_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarLastMsgResponse body = mGson.fromJson(response.toString(), CarLastMsgResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 车辆拍照
	 * @param car_id
	 * @param listener
	 */
	public static void takeCarPhoto(String car_id, final CarTakePhotoListener listener) {
		// Asks the server to take a photo for one car; onSuccess carries no data, and nothing but
		// ret and token is read from the reply.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_TAKEPHOTO_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取历史轨迹
	 * @param car_id
	 * @param listener
	 */
	public static void queryCarHistoryTrack(String car_id, String start_time, String end_time, final QueryCarHistoryTrackListener listener) {
		// Fetches one car's track between start_time and end_time. Both times are sent as given,
		// with no parsing or ordering check, so the caller must supply the format the endpoint
		// expects, and an empty or reversed range is left to the server.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_time", start_time);
		params.put("end_time", end_time);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_HISTORY_TRACK_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarHistoryTrackResponse body = mGson.fromJson(response.toString(), CarHistoryTrackResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取车辆总状态统计
	 * @param listener
	 */
	public static void queryCarStat(final QueryCarStatListener listener) {
		// Fetches overall car statistics with only the token as input. Unlike the other data
		// calls, it reports transport failures, envelope JSON errors and unknown ret values
		// through the dedicated QueryCarStatListener overloads, while offline, Gson failures,
		// missing data and ret -1 still use onError(code, msg).
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_STAT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarStatResponse body = mGson.fromJson(response.toString(), CarStatResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								// An unrecognized ret goes to the no-argument overload here, where
								// most other calls send empty strings.
								listener.onError();
							}
						} catch (JSONException e) {
							// The JSONException itself is handed over, so a missing "ret" or
							// "token" can be told apart from a server error.
							listener.onError(e);
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The VolleyError is passed through rather than dropped as in most other
						// calls.
						listener.onError(error);
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 按状态查询车辆位置信息
	 * @param car_status
	 * @param listener
	 */
	public static void queryCarPositionByStatus(String car_status, final QueryCarPositionByStatusListener listener)  {
		// Fetches positions of all cars in one status; car_status is sent as given, with no check
		// against known values.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_status", car_status);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_POSITION_BY_STATUS_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								// CarPositionResponse is shared by this call, queryCarPosition and
								// searchCarPosition, so a change to that bean or its data type
								// affects all three listeners.
								CarPositionResponse body = mGson.fromJson(response.toString(), CarPositionResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 查询车辆位置信息
	 * @param car_ids
	 * @param listener
	 */
	public static void queryCarPosition(String car_ids, final QueryCarPositionListener listener) {
		// Fetches positions for the cars named in car_ids, a single string sent as is; listing
		// several cars requires the caller to join their ids in whatever form the endpoint
		// accepts.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_ids", car_ids);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_POSITION_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarPositionResponse body = mGson.fromJson(response.toString(), CarPositionResponse.class);
								if (body.getData() != null) {
									// Gson fills only the fields the bean declares, so extra keys
									// in the reply are ignored rather than causing an error.
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 查询车辆位置信息
	 * @param car_no
	 * @param listener
	 */
	public static void searchCarPosition(String car_no, final SearchCarPositionListener listener) {
		// Looks up positions by the car_no argument, which is sent under the key "search_text";
		// matches come back as the same CarPosition list as the other position calls.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("search_text", car_no);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_POSITION_SEARCH_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarPositionResponse body = mGson.fromJson(response.toString(), CarPositionResponse.class);
								if (body.getData() != null) {
									// A reply whose data is an empty array gives a non-null empty
									// list and so counts as success; only a missing or null data
									// field is reported as an error.
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取行为综合统计
	 * @param listener
	 */
	public static void queryBehaviorStat(String start_date, String end_date, final QueryBehaviorStatListener listener) {
		// Fetches one behaviour statistics object for the range start_date to end_date; both dates
		// are sent as given.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);

		JsonObjectPostRequest request = new JsonObjectPostRequest(BEHAVIOR_STAT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								BehaviorStatResponse body = mGson.fromJson(response.toString(), BehaviorStatResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取行为排名
	 * @param listener
	 */
	public static void queryBehaviorRank(String start_date, String end_date, String sort, String page, String page_size, final QueryBehaviorRankListener listener) {
		// Fetches one page of the behaviour ranking. sort, page and page_size are strings passed
		// through unchecked, so valid values and page bounds are left to the caller and the
		// server.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("sort", sort);
		params.put("page", page);
		params.put("page_size", page_size);

		JsonObjectPostRequest request = new JsonObjectPostRequest(BEHAVIOR_RANK_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								BehaviorRankResponse body = mGson.fromJson(response.toString(), BehaviorRankResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取节油排名
	 * @param listener
	 */
	public static void queryOilSaveRank(String start_date, String end_date, String sort, String page, String page_size, final QueryOilSaveRankListener listener) {
		// Fetches one page of the oil-saving ranking with the same parameter set as
		// queryBehaviorRank; only the endpoint and the response bean differ.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("sort", sort);
		params.put("page", page);
		params.put("page_size", page_size);

		JsonObjectPostRequest request = new JsonObjectPostRequest(OIL_SAVE_RANK_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								OilSaveRankResponse body = mGson.fromJson(response.toString(), OilSaveRankResponse.class);
								// An empty ranking page arrives as an empty, non-null list and
								// therefore as success, which lets a pager detect the end of the
								// data.
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取油耗统计
	 * @param listener
	 */
	public static void queryOilStat(String start_date, String end_date, final QueryOilStatListener listener) {
		// Fetches one fuel consumption statistics object for the date range; shaped like
		// queryBehaviorStat apart from endpoint and bean.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);

		JsonObjectPostRequest request = new JsonObjectPostRequest(OIL_STAT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								OilStatResponse body = mGson.fromJson(response.toString(), OilStatResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取故障统计
	 * @param listener
	 */
	public static void queryBreakdownStat(String start_date, String end_date, final QueryBreakdownStatListener listener) {
		// Fetches breakdown statistics for the date range, following the same flow as the other
		// statistics calls.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);

		JsonObjectPostRequest request = new JsonObjectPostRequest(BREAKDOWN_STAT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								BreakdownStatResponse body = mGson.fromJson(response.toString(), BreakdownStatResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取故障排名
	 * @param listener
	 */
	public static void queryBreakdownRank(String start_date, String end_date, String type, String page, String page_size, final QueryBreakdownRankListener listener) {
		// Fetches one page of the breakdown ranking; unlike the behaviour and oil rankings it
		// takes a type filter instead of a sort key.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("start_date", start_date);
		params.put("end_date", end_date);
		params.put("type", type);
		params.put("page", page);
		params.put("page_size", page_size);

		JsonObjectPostRequest request = new JsonObjectPostRequest(BREAKDOWN_RANK_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								BreakdownRankResponse body = mGson.fromJson(response.toString(), BreakdownRankResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取报警统计
	 * @param listener
	 */
	public static void queryAlarmStat(String month, String type, final QueryAlarmStatListener listener) {
		// Fetches alarm statistics for one month and type, both sent as given; the result is a
		// list rather than a single object.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("month", month);
		params.put("type", type);

		JsonObjectPostRequest request = new JsonObjectPostRequest(ALARM_STAT_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								// data is a list here, so an empty list is a successful reply
								// while a missing field is an error.
								AlarmStatResponse body = mGson.fromJson(response.toString(), AlarmStatResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取报警排名
	 * @param listener
	 */
	public static void queryAlarmRank(String month, String type, String page, String page_size, final QueryAlarmRankListener listener) {
		// Fetches one page of the alarm ranking for a month and type; all four filters are strings
		// sent unchecked.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("month", month);
		params.put("type", type);
		params.put("page", page);
		params.put("page_size", page_size);

		JsonObjectPostRequest request = new JsonObjectPostRequest(ALARM_RANK_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								AlarmRankResponse body = mGson.fromJson(response.toString(), AlarmRankResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 关注车辆
	 * @param car_id
	 * @param listener
	 */
	public static void followCar(String car_id, final FollowCarListener listener) {
		// Follows one car; success carries no data. No check on this side prevents following a car
		// twice, so the server's reply decides that case.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_FOLLOW_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 取消关注车辆
	 * @param car_id
	 * @param listener
	 */
	public static void unfollowCar(String car_id, final UnfollowCarListener listener) {
		// Unfollows one car; apart from endpoint and listener type it is identical to followCar.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_UNFOLLOW_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								listener.onSuccess();
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取关注车辆列表
	 * @param page
	 * @param page_size
	 * @param listener
	 */
	public static void queryCarFollowList(String page, String page_size, final QueryCarFollowListListener listener) {
		// Fetches one page of followed cars; page and page_size are sent as strings without
		// checks.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("page", page);
		params.put("page_size", page_size);

		JsonObjectPostRequest request = new JsonObjectPostRequest(USER_CARFOLLOWLIST_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarFollowListResponse body = mGson.fromJson(response.toString(), CarFollowListResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取车辆照片列表
	 * @param listener
	 */
	public static void queryCarPhotoList(final QueryCarPhotoListListener listener) {
		// Fetches the car photo list with the token as its only parameter, so no paging or car
		// filter is applied on this side.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_PHOTO_LIST_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								CarPhotoListResponse body = mGson.fromJson(response.toString(), CarPhotoListResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 获取车辆照片详情
	 * @param car_id
	 * @param listener
	 */
	public static void queryCarPhotoDetails(String car_id, final QueryCarPhotoDetailsListener listener) {
		// Fetches photo details for one car, delivered as a list of PhotoDetails.
		if (!isNetworkConnected()) {
			listener.onError("", "");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", mToken);
		params.put("car_id", car_id);

		JsonObjectPostRequest request = new JsonObjectPostRequest(CAR_PHOTO_DETAILS_URL,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 0) {
								String token = response.getString("token");
								if (!TextUtils.isEmpty(token)) {
									// Token刷新
									saveToken(token);
								}
								// The whole reply is mapped onto CarPhotoDetailsResponse; a null
								// data field becomes the empty-string error even when ret is 0.
								CarPhotoDetailsResponse body = mGson.fromJson(response.toString(), CarPhotoDetailsResponse.class);
								if (body.getData() != null) {
									listener.onSuccess(body.getData());
								} else {
									listener.onError("", "");
								}
							} else if (response.getInt("ret") == -1) {
								String code = response.getString("code");
								String msg = response.getString("msg");
								if (code.equals("401")) {
									// Token过期或无效，或无法重新生成
									saveToken("");
								}
								listener.onError(code, msg);
							} else {
								listener.onError("", "");
							}
						} catch (JSONException e) {
							listener.onError("", "");
						} catch (JsonSyntaxException e) {
							listener.onError("", "");
						}
					}
				},
				new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// As in most calls, the VolleyError is discarded and only empty strings
						// reach the listener.
						listener.onError("", "");
					}
				},
				params
		);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}
}
