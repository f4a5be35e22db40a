// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Adds Tencent Weibo to the share panel. */
public class TencentWBSsoHandler extends UMSsoHandler {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.TENCENT;
	}
}
