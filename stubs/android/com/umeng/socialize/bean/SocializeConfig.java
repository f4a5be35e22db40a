// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets offered by the share panel, in the order they were added. There is one
 * configuration for the process, shared by every UMSocialService and by UMWXHandler, so repeating
 * the same set-up changes nothing. It starts with RenRen and Douban; each handler passed to
 * setSsoHandler adds its platform (once) at the end.
 */
public class SocializeConfig {

	private static final SocializeConfig sInstance = new SocializeConfig();

	private final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>();
	private final Map<SHARE_MEDIA, UMSsoHandler> mHandlers = new HashMap<SHARE_MEDIA, UMSsoHandler>();

	private SocializeConfig() {
		mPlatforms.add(SHARE_MEDIA.RENREN);
		mPlatforms.add(SHARE_MEDIA.DOUBAN);
	}

	/** The process-wide configuration. */
	public static SocializeConfig getSocializeConfig() {
		return sInstance;
	}

	public synchronized void removePlatform(SHARE_MEDIA... platforms) {
		for (SHARE_MEDIA platform : platforms) {
			mPlatforms.remove(platform);
			mHandlers.remove(platform);
		}
	}

	/** Adds the handler's platform to the panel, replacing any handler set before for it. */
	public synchronized void setSsoHandler(UMSsoHandler handler) {
		SHARE_MEDIA platform = handler.getTargetPlatform();
		mHandlers.put(platform, handler);
		if (!mPlatforms.contains(platform)) {
			mPlatforms.add(platform);
		}
	}

	/** A copy of the platforms the panel lists, in order. */
	public synchronized List<SHARE_MEDIA> getPlatforms() {
		return Collections.unmodifiableList(new ArrayList<SHARE_MEDIA>(mPlatforms));
	}
}
