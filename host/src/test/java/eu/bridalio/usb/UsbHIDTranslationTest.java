/*
 * Checks how HID keyboard usage codes map to characters, and how SafeQPipeListener builds a card
 * number from 8-byte keyboard reports, ending each number at ENTER and passing it to onCardNumber.
 */
package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;

import org.junit.Test;

public class UsbHIDTranslationTest {

	@Test
	public void translatesLettersDigitsAndKeypadDigits() {
		// Letters run from 0x04 'a' to 0x1D 'z', digits from 0x1E '1' to 0x26 '9' then 0x27 '0',
		// and keypad digits from 0x59 '1' to 0x62 '0'; codes outside these, such as 0x29, give 0.
		assertEquals('a', UsbHIDTranslation.translateChar((byte) 0x04));
		assertEquals('f', UsbHIDTranslation.translateChar((byte) 0x09));
		assertEquals('z', UsbHIDTranslation.translateChar((byte) 0x1D));
		assertEquals('1', UsbHIDTranslation.translateChar((byte) 0x1E));
		assertEquals('9', UsbHIDTranslation.translateChar((byte) 0x26));
		assertEquals('0', UsbHIDTranslation.translateChar((byte) 0x27));
		assertEquals('1', UsbHIDTranslation.translateChar((byte) 0x59));
		assertEquals('0', UsbHIDTranslation.translateChar((byte) 0x62));
		assertEquals(0, UsbHIDTranslation.translateChar((byte) 0x29));
		assertEquals(0, UsbHIDTranslation.translateChar((byte) 0x7F));
	}

	@Test
	public void readsTheNumberUpToEnterLeavingOutEscapeKeysZeroBytesAndOtherLetters() {
		// Collects each number the listener reports; the listener's second argument is null here.
		final List numbers = new ArrayList();
		SafeQPipeListener listener = new SafeQPipeListener(new CardReaderListener() {
			public void onCardNumber(String cardNum) {
				numbers.add(cardNum);
			}
		}, null);
		// A pipe proxy answering null to every call, needed only as the source of each data event.
		UsbPipe pipe = (UsbPipe) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { UsbPipe.class },
				(proxy, method, args) -> null);
		byte[][] reports = {
				{ 0, 0, 0x1E, 0, 0, 0, 0, 0 }, // 1
				{ 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0x29, 0x39, 0, 0, 0, 0 }, // ESCAPE, CAPS LOCK
				{ 0, 0, 0x1D, 0, 0, 0, 0, 0 }, // z: not a card number letter
				{ 0, 0, (byte) 0xE1, 0, 0, 0, 0, 0 }, // LEFT SHIFT as a key
				{ 0, 0, 0x5D, 0, 0, 0, 0, 0 }, // keypad 5
				{ 0, 0, 0x05, 0, 0, 0, 0, 0 }, // b
				{ 0, 0, 0x28, 0, 0, 0, 0, 0 }, // ENTER
				{ 0, 0, 0x27, 0x28, 0, 0, 0, 0 }, // 0 ENTER
		};
		for (int i = 0; i < reports.length; i++) {
			listener.dataEventOccurred(new UsbPipeDataEvent(pipe, reports[i], reports[i].length));
		}
		// Trace: 1, keypad 5 and b are kept; ESCAPE, CAPS LOCK, z, LEFT SHIFT and the all-zero
		// report add nothing; ENTER ends "15b"; then 0 and ENTER in one report give "0".
		assertEquals("[15b, 0]", numbers.toString());
	}
}
