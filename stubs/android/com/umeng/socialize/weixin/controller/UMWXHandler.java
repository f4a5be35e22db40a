// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

/** Adds WeChat, or WeChat Moments after setToCircle(true), to the share panel. */
public class UMWXHandler extends UMSsoHandler {

	private final Context mContext;
	private final String mAppId;
	private boolean mToCircle;

	public UMWXHandler(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	public void setToCircle(boolean toCircle) {
		mToCircle = toCircle;
	}

	/** Registers this handler's platform in the share configuration. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return mToCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
