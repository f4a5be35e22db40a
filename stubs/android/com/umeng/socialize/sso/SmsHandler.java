// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Adds SMS to the share panel. */
public class SmsHandler extends UMSsoHandler {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.SMS;
	}
}
