package com.beldetia.os;

import com.beldetia.natives.HidApi;
import com.beldetia.utils.StringUtil;
import com.beldetia.utils.SystemUtil;

/**
 * UnlockApi for unlock permission of usb utilities.
 */
public class UsbUnlockApi {

	/**
	 * Turns "bus:device" into the usbfs node with both numbers padded to three digits, e.g. "1:5"
	 * -> "/dev/bus/usb/001/005". A non-numeric part makes parseInt throw.
	 */
	public static String formatAddress(String hid_path) {
		String[] pair = hid_path.split(":");
		return String.format("/dev/bus/usb/%s/%s", 
				StringUtil.padLeft(String.valueOf(Integer.parseInt(pair[0])), 3, '0'),
				StringUtil.padLeft(String.valueOf(Integer.parseInt(pair[1])), 3, '0'));
	}
	
	/**
	 * Unlocks every HID device matching the given vendor and product id.
	 * @param vid
	 * @param pid
	 */
	public static void unlock(int vid, int pid) {
		//init HID library before using it. 
		HidApi.hid_init();
		
		// Iterate over the enumerated HID devices
		// Retrieve a list of the device driver bus paths of all connected HID devices.
		long first = HidApi.hid_enumerate((short)vid, (short)pid), devs = first;
		if (devs != 0) {
			do {
				// Retrieve the device driver bus path for the current HID device in the list
				String address =
						formatAddress(HidApi.hid_get_path_string(devs));
				unlock(address);
				
				// The loop ends when the native list returns 0 for the next entry.
				devs = HidApi.hid_enumerate_next(devs);
			} while (devs != 0);
		}
		// Free enumerated USB HID(Human Interface Device) devices.
		HidApi.hid_free_enumeration(first);
	}
	
	/**
	 * Does nothing without root. exit() closes the shared console after each call, so the next
	 * unlock spawns su again. The command gets 50 ms before this returns.
	 */
	public static void unlock(String address) {
		if (SystemUtil.isRooted()) {
			SuConsole.writeLine("su");
			SuConsole.writeLine("chmod 777 " + address);
			SuConsole.exit();
			
			//Waiting 50 msec.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
