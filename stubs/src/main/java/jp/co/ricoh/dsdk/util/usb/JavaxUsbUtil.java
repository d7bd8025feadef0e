/*
 * Stand-in for the Ricoh device platform (DSDK): resets a USB interface before it is released.
 * The stand-in card reader needs no reset.
 */
package jp.co.ricoh.dsdk.util.usb;

import javax.usb.UsbInterface;

public class JavaxUsbUtil {

	public static void reset(UsbInterface usbInterface) {
	}
}
