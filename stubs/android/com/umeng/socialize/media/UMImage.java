// Stand-in for the Umeng social share library, which no registry serves: only the members this app calls.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** An image to share. The stand-in only holds it. */
public class UMImage {

	private final Context mContext;
	private final Bitmap mBitmap;

	public UMImage(Context context, Bitmap bitmap) {
		mContext = context;
		mBitmap = bitmap;
	}
}
