// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** A share target's handler, registered with SocializeConfig.setSsoHandler. */
public abstract class UMSsoHandler {

	/** The platform this handler adds to the share panel. */
	public abstract SHARE_MEDIA getTargetPlatform();
}
