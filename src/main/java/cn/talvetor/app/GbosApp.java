/*
 * At process start, passes the application context to the web service, name storage and JPush
 * client.
 */
package cn.talvetor.app;

import android.app.Application;

import cn.talvetor.storage.UserNameStorage;
import cn.talvetor.webservice.GbosWebService;
import cn.jpush.android.api.JPushInterface;

public class GbosApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		 init();
	}

	private void init() {
		GbosWebService.init(this);
		UserNameStorage.init(this);
		// JPush debug mode is set before its init call.
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}
}
