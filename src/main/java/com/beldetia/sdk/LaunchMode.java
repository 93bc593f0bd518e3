package com.beldetia.sdk;

/**
 * This enumeration contains all launch modes being used.
 */
public enum LaunchMode
{
	/**
	 * valueOf also returns this for any unknown value, so an unlisted number looks the same as 0.
	 */
	ANDROID_DEFAULT(0x000),
	
	/**
	 * LaunchMode daydream service: service launch by system daydream_service.
	 */
	DAYDREAM_SERVICE(0x001),
	
	/**
	 * LaunchMode gearvr framework mode: launch by gearvr system and update camera/imu data to framework.
	 */
	GEARVR_FRAMEWORK(0x002),
	UNITY_ENGINE(0x003),
	/**
	 * LaunchMode blob service, running on blob service provider.
	 */
	BLOB_SERVICE(0x004),
	/**
	 * LaunchMode daydream only, launch by daydream_service or unity.
	 */
	DAYDREAM_ONLY(0x005),
	CLIENT_BLE(0x006),
	CLIENT(0x007),
	/**
	 * Values run 0 to 7 in declaration order.
	 */
	;

/**Create enum member.
@param value set specific value to LaunchMode.
*/
	private LaunchMode(int value) {
		mValue = value;
	}
/**
Get value from LaunchMode
@return LaunchMode value.
*/
	public int getValue() {
		return mValue;
	}
/**
Find the LaunchMode matching a value.
@param value the value of  LaunchMode.
@return the matching LaunchMode, otherwise ANDROID_DEFAULT.

*/
	public static LaunchMode valueOf(int value) {
		for (LaunchMode mode : LaunchMode.values())
		{
			if (value == mode.getValue())
			{
				return mode;
			}
		}
		return ANDROID_DEFAULT;
	}

	private final int mValue;
}
