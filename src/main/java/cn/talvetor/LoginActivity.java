/*
 * Signs the user in by one of two routes that both end in GbosWebService.login: at creation with
 * the saved token when one exists, or on a button tap with the typed name and password. Each call
 * gets its own MyLoginListener, which shows a blocking progress dialog until a callback arrives.
 * On success the typed name is stored, device info is sent in the background and MainActivity
 * replaces this screen. The activity holds ScreenManager's login slot for its lifetime.
 */
package cn.talvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.storage.UserNameStorage;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * Launcher screen, also opened by every screen that gets a 401. A saved token signs in at once;
 * otherwise the user signs in with name and password. Success opens MainActivity and closes this
 * screen; every failure only shows a toast.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "GBos";

	private EditText mEditTextUsername;
	private EditText mEditTextPassword;
	private Button mButtonLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the identity check in onDestroy.
		ScreenManager.getScreenManager().setLoginActivity(this);
		setContentView(R.layout.activity_login);
		mEditTextUsername = (EditText) findViewById(R.id.username);
		mEditTextPassword = (EditText) findViewById(R.id.password);
		mButtonLogin = (Button) findViewById(R.id.login);

		// Prefills the name stored by the last successful name-and-password sign-in.
		mEditTextUsername.setText(UserNameStorage.getUserName());
		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = mEditTextUsername.getText().toString();
				String password = mEditTextPassword.getText().toString();
				// The typed name goes into the listener rather than being saved here, so only a
				// name that actually signed in is stored.
				GbosWebService.login(username, password, new MyLoginListener(username));
			}
		});

		// A token saved by an earlier sign-in is tried first, without asking for the password.
		if (!TextUtils.isEmpty(GbosWebService.getToken())) {
			// Passing null marks a token sign-in, so onSuccess leaves the stored name untouched.
			GbosWebService.login(new MyLoginListener(null));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer login screen may already hold the slot; only our own entry is cleared.
		if (ScreenManager.getScreenManager().getLoginActivity() == this) {
			ScreenManager.getScreenManager().setLoginActivity(null);
		}
	}

	/**
	 * Shows a progress dialog while the request runs; every callback dismisses it.
	 */
	private class MyLoginListener implements GbosWebService.LoginListener {
		/**
		 * The name typed by the user, saved on success; null for a sign-in with the saved token.
		 */
		private final String mUsername;
		private final MyProgressDialog mProgressDialog;

		public MyLoginListener(String username) {
			mUsername = username;
			mProgressDialog = new MyProgressDialog(LoginActivity.this, getString(R.string.login_progress));
			// Not cancelable, so the dialog covers the button until one of the callbacks dismisses
			// it, which stops a second tap from starting another request.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		public void onSuccess() {
			mProgressDialog.dismiss();
			if (mUsername != null) {
				UserNameStorage.saveUserName(mUsername);
			}
			// Sent without waiting for the answer: success does nothing and failure is only
			// logged, so it never holds up entry to MainActivity.
			GbosWebService.sendUserDeviceInfo(new GbosWebService.SendUserDeviceInfoListener() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError(String code, String msg) {
					Log.d(TAG, "[LoginActivity] sendUserDeviceInfo failed: " + code + " " + msg);
				}
			});
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			// Finishing takes the login screen off the back stack, so Back from MainActivity does
			// not return here.
			finish();
		}

		@Override
		public void onError(String code, String msg) {
			mProgressDialog.dismiss();
			String text = getString(R.string.login_fail);
			// A non-empty server message is appended after a full-width colon; message "x" gives
			// the login_fail text followed by "：x".
			if (!TextUtils.isEmpty(msg)) {
				text += "：" + msg;
			}
			Util.showToast(text, LoginActivity.this);
		}

		@Override
		public void onError(VolleyError error) {
			// Network and parse failures carry no text meant for the user, so they fall back to
			// the plain failure toast.
			onError();
		}

		@Override
		public void onError(JSONException e) {
			onError();
		}

		@Override
		public void onError() {
			mProgressDialog.dismiss();
			Util.showToast(getString(R.string.login_fail), LoginActivity.this);
		}
	}
}
