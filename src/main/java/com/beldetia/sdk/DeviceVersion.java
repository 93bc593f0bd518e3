package com.beldetia.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.beldetia.io.usb.UsbManager2;

/**
This enumeration contains all device type descriptions.
 */
public enum DeviceVersion
{
	/**
	Device type unknown.
	*/
	UNKNOWN(-1),
	/**
	Device type auto detect.
	*/
	AUTO(0),
	/**
	Device type daydream style.
	*/
	DAYDREAM_STYLE(0x1000),
	/**
	Device type developer kit 2.
	*/
	DEVELOPMENT_KIT_2(0x2000),
	/**
	Device type developer kit 3.
	*/
	DEVELOPMENT_KIT_3(0x3000),
	/**
	Device type developer kit 4.
	*/
	DEVELOPMENT_KIT_4(0x4000),
	/**
	Device type developer kit 4 DIS01.
	*/
	DEVELOPMENT_KIT_4_DIS01(0x4001),
	/**
	Device type RD06.
	*/
	XIM_RD06(0x4002),
	/**
	Device type consumer version 1.
	*/
	CONSUMER_VERSION_1(0x4010),
	/**
	Device type Agia.
	*/
	XIM_AGIA(0x5000),
	
	/**
	Device type Mirage.
	*/
	XIM_MIRAGE(0x6000),
	/**
	 * valueOf(int) looks members up by these values. They must stay distinct, or the member
	 * declared first wins.
	 */
	;
	/**
	Device type value.
	*/
	private final int mValue;
	/**
	Initialize DeviceVersion with its value.
	@param value
	*the value of the device type.
	*/
	private DeviceVersion(int value) {
		mValue = value;
	}
	/**
	To get the value of the DeviceVersion.
	@return mValue detail description value.
	*/
	public int getValue() {
		return mValue;
	}
	/**
	To get the DeviceVersion matching a value.
	@param i detail value.
	@return the matched DeviceVersion, otherwise DeviceVersion.UNKNOWN.
	*/
	public static DeviceVersion valueOf(int i) {
		// Linear scan. -1 and any unlisted number both give UNKNOWN.
		for(DeviceVersion d : DeviceVersion.values()){
			if (i == d.getValue()){
				return d;
			}
		}
		return UNKNOWN;
	}
	
	/**
	* Scan Usb device list, to get the device type value.
	* @param context System Context.
	* @return The type of the device, or DAYDREAM_STYLE if none was found.
	*/
	public static DeviceVersion current(Context context)
	{
		// Returns on the first attached device with vendor 0x1F3B and product 0x10F1, 0x10F2 or
		// 0x10FF. Only DK4, CV1 and DK3 can be detected this way.
		UsbManager2.init(context);
        UsbManager2 usbManager = UsbManager2.getSharedInstance();
		
		for (UsbDevice device : usbManager.getDeviceList()) {
			if (device.getVendorId() == 0x1F3B) {
				switch (device.getProductId()) {
					case 0x10F1:
						return DEVELOPMENT_KIT_4;
					case 0x10F2:	//For consumer
						return CONSUMER_VERSION_1;
					case 0x10FF:
						return DEVELOPMENT_KIT_3;
					default:
						break;
				}
			}
		}
                
		// Also the result when no USB device matches, so DAYDREAM_STYLE can mean "nothing found".
		return DAYDREAM_STYLE;
	}
}
