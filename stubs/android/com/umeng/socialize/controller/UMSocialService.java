// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

import java.util.List;

/**
 * The share service. openShare shows a plain dialog listing the configured platforms; choosing
 * one closes it and nothing is sent.
 */
public class UMSocialService {

	private String mShareContent;
	private UMImage mShareMedia;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage media) {
		mShareMedia = media;
	}

	/** Shows the share panel, titled "分享", with one item per configured platform. */
	public void openShare(Activity activity, boolean forceShowPanel) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		List<SHARE_MEDIA> platforms = getConfig().getPlatforms();
		CharSequence[] items = new CharSequence[platforms.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = label(platforms.get(i));
		}
		new AlertDialog.Builder(activity)
				.setTitle("分享")
				.setItems(items, null)
				.setNegativeButton("取消", null)
				.show();
	}

	private static String label(SHARE_MEDIA platform) {
		switch (platform) {
		case SMS:
			return "短信";
		case WEIXIN:
			return "微信";
		case WEIXIN_CIRCLE:
			return "微信朋友圈";
		case TENCENT:
			return "腾讯微博";
		case RENREN:
			return "人人网";
		case DOUBAN:
			return "豆瓣";
		default:
			return platform.name();
		}
	}
}
