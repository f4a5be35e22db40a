// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.bean;

/** Share targets: the two the app removes and the four it adds handlers for. */
public enum SHARE_MEDIA {
	/**
	 * Umeng's enum has many more.
	 */
	RENREN,
	DOUBAN,
	SMS,
	WEIXIN,
	WEIXIN_CIRCLE,
	TENCENT
}
