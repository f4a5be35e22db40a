/*
 * Covers sign-in and the request code under it. A correct account reaches MainActivity and
 * registers the device, a wrong password toasts and stays on the form, a stored token skips the
 * form, and both logout and a token the server no longer knows clear the token and return to
 * login. It also checks form encoding, JSON parsing, time formatting and the path with no network.
 * typeAndPress fills in and submits the login form, and nextMain waits for login to finish and
 * then starts the activity it launched.
 */
package cn.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import cn.talvetor.storage.UserNameStorage;
import cn.talvetor.systemsettings.VehicleStatusActivity;
import cn.talvetor.util.NetworkState;
import cn.talvetor.util.Util;
import cn.talvetor.volley.JsonObjectPostRequest;
import cn.talvetor.webservice.GbosWebService;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	private LoginActivity typeAndPress(String user, String password) {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private MainActivity nextMain(LoginActivity login) {
		// The started-activity queue is read only after login has begun finishing, so the
		// MainActivity intent is already there.
		until(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return startMain(next);
	}

	@Test
	public void accountSignsInToMainScreen() {
		MainActivity main = nextMain(typeAndPress("demo", "demo123"));
		assertEquals("demo", UserNameStorage.getUserName());
		until(() -> "6".equals(text(main.getWindow().getDecorView(), R.id.number)));
		// After sign-in the app sends its device token to the server; the values are read from the
		// server's request log.
		assertEquals("860000000000001", server.lastParam("/user/device", "device_token"));
		assertEquals("1002", server.lastParam("/user/device", "device_type"));
	}

	@Test
	public void wrongPasswordStaysOnLoginWithToast() throws Exception {
		LoginActivity login = typeAndPress("demo", "wrong");
		until(() -> ShadowToast.getLatestToast() != null);
		// Sleeping on the real clock and idling again lets any later toast be posted before the
		// text is read, so the check sees the final one.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("登录失败：用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed sign-in leaves the token as an empty string, not null.
		assertEquals("", GbosWebService.getToken());
	}

	@Test
	public void savedTokenGoesStraightToMainScreen() {
		signIn();
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		nextMain(login);
		// The token stored by signIn is sent to /login as is, and the form is skipped.
		assertEquals(GbosWebService.getToken(), server.lastParam("/login", "token"));
	}

	@Test
	public void logoutReturnsToLoginAndForgetsToken() {
		signIn();
		MainActivity main = startMain(new Intent(app, MainActivity.class));
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		menu.performItemClick(null, MenuSection.SYSTEM_SETTINGS, MenuSection.SYSTEM_SETTINGS);
		until(() -> main.findViewById(R.id.logout) != null);
		main.findViewById(R.id.logout).performClick();
		until(main::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", GbosWebService.getToken());
		// The key is still present with an empty value, since getString returns "" rather than the
		// null default.
		assertEquals("", app.getSharedPreferences("tokenPreference", 0).getString("token", null));
		LoginActivity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With an empty token, a fresh login screen stays open instead of moving on.
		assertFalse(again.isFinishing());
	}

	@Test
	public void unauthorizedAnswerReturnsToLoginAndFinishesOthers() throws Exception {
		signIn();
		MainActivity main = startMain(new Intent(app, MainActivity.class));
		Intent intent = new Intent(app, VehicleStatusActivity.class);
		intent.putExtra("car_id", "1");
		VehicleStatusActivity status = start(VehicleStatusActivity.class, intent);
		until(() -> text(status.getWindow().getDecorView(), R.id.location_value).length() > 0);
		// The server restarts and knows the token no more.
		serve(demoData());
		status.findViewById(R.id.refresh).performClick();
		until(status::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
		// Besides the status screen, MainActivity is finished too, so only the login screen
		// remains.
		assertTrue(main.isFinishing());
		assertEquals("", GbosWebService.getToken());
	}

	@Test
	public void requestSendsFormFieldsAndParsesJson() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so the body is predictable. The space becomes '+',
		// the CJK characters become UTF-8 percent escapes, '&' becomes %26, and every pair ends
		// with '&', the last one included.
		params.put("user_name", "张 三");
		params.put("user_pwd", "a&b");
		JsonObjectPostRequest request = new JsonObjectPostRequest(GbosWebService.LOGIN_URL, null, null, params);
		assertEquals(Request.Method.POST, request.getMethod());
		assertEquals("user_name=%E5%BC%A0+%E4%B8%89&user_pwd=a%26b&", new String(request.getBody(), StandardCharsets.UTF_8));
		// Parsing succeeds whatever ret and code say; only text that is not JSON, such as
		// "<html>", gives a failed Response.
		Response<JSONObject> ok = parse(request, "{\"ret\":-1,\"code\":\"401\",\"msg\":\"失效\"}");
		assertEquals("失效", ok.result.getString("msg"));
		assertFalse(parse(request, "<html>").isSuccess());
	}

	private static Response<JSONObject> parse(JsonObjectPostRequest request, String body) throws Exception {
		// parseNetworkResponse is protected, so it is called through reflection.
		java.lang.reflect.Method m = JsonObjectPostRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
		m.setAccessible(true);
		@SuppressWarnings("unchecked")
		Response<JSONObject> r = (Response<JSONObject>) m.invoke(request, new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	@Test
	public void secondsFormatAsHoursMinutesSeconds() {
		assertEquals("0:00:03", Util.secondToTime(3));
		// 3725 s is 1×3600 + 2×60 + 5; hours are not padded, while minutes and seconds always have
		// two digits.
		assertEquals("1:02:05", Util.secondToTime(3725));
	}

	@Test
	public void noNetworkEndsInErrorPath() {
		// Null active network info makes NetworkState report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkState.isNetworkConnected(app));
		LoginActivity login = typeAndPress("demo", "demo123");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No /login request reached the server, so the failure toast came before any network call.
		assertNull(server.lastParam("/login", "user_name"));
	}
}
