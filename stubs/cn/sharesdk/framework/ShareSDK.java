package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the outside ShareSDK sharing service, which is not served here. Nothing needs
 * setting up: OnekeyShare hands the share to Android's own chooser.
 */
public class ShareSDK {

	/**
	 * Empty here, unlike ShareSDK's initSDK, which initializes the SDK.
	 */
	public static void initSDK(Context context) {
	}
}
