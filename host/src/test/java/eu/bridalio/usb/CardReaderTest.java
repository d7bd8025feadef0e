/*
 * Tests the card reader path. A card entered on the /panel page must show in the host output as
 * sent to the Xlet. A card read while XletStateMonitor reports sleeping must be held and delivered
 * once, after sleeping is cleared. The handler must also keep its reader when other USB devices
 * are attached. The USB devices are dynamic proxies built by part, which answers only the methods
 * named to it.
 */
package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.ListeningApp;
import eu.bridalio.net.XletCommander;
import eu.bridalio.servlet.XletStateMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbPort;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.junit.Test;

import standin.usb.CardReaderServices;

public class CardReaderTest {

	@Test
	public void aPresentedCardReachesTheXlet() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		// The panel post with action "card" presents the number "1234abc" as if read from a card.
		new Browser().post("/panel", "action", "card", "number", "1234abc");
		host.awaitOutput(offset, "XLET <<< CARD 1234abc");
	}

	@Test
	public void aCardReadWhileTheXletSleepsIsKeptAndSentOnceItAnswers() throws Exception {
		ListeningApp xlet = new ListeningApp("card-test-xlet");
		// The app's own list, which fills as messages arrive, so later checks see what came in
		// after this line.
		List messages = xlet.messages;
		XletCommander.registerStatusListener("card-test-xlet");
		CardReaderHandler handler = new CardReaderHandler();
		try {
			handler.initialize();
			assertTrue(handler.isReaderConnected());
			// With the monitor set to sleeping, presenting card 42 and running the handler once
			// must send nothing; the 300 ms pause gives a late message time to arrive before the
			// count is checked.
			XletStateMonitor.getInstance().setSleeping(true);
			CardReaderServices.present("42");
			handler.run();
			Thread.sleep(300);
			assertEquals(0, messages.size());

			// After waking, one run delivers the held card; the extra run and pause then check it
			// is not sent a second time, leaving exactly "[CARD 42]".
			XletStateMonitor.getInstance().setSleeping(false);
			handler.run();
			FelixHost.waitFor(() -> messages.size() > 0, "the card at the Xlet");
			handler.run();
			Thread.sleep(300);
			assertEquals("[CARD 42]", messages.toString());
		} finally {
			handler.terminate();
			XletCommander.unregisterStatusListener();
			xlet.close();
		}
	}

	@Test
	public void theReaderIsKeptWhenAStickIsAttachedAndFoundBehindADeviceThatFails() throws Exception {
		CardReaderHandler handler = new CardReaderHandler();
		try {
			handler.initialize();
			// The handler's private attach listener and reader are read by reflection, so attach
			// events can be fired directly without real hardware.
			UsbServicesListener attach = (UsbServicesListener) field(handler, "usbServiceEventListener");
			UsbDevice reader = ((UsbPort) UsbHostManager.getUsbServices().getRootUsbHub().getUsbPorts().get(0))
					.getUsbDevice();
			// A device with one active interface of USB class 8 (mass storage) is attached; the
			// handler must still be handling the reader from the root hub's first port.
			attach.usbDeviceAttached(new UsbServicesEvent(UsbHostManager.getUsbServices(), device((byte) 8, true)));
			UsbReader current = (UsbReader) field(handler, "reader");
			assertTrue(current != null && current.isHandlingDevice(reader));

			// a hub whose first device is an HID device with no active interface, the reader behind it
			List ports = Arrays.asList(new Object[] { port(device((byte) 3, false)), port(reader) });
			UsbDevice hub = (UsbDevice) part(UsbHub.class, "isUsbHub", true, "getUsbPorts", ports);
			attach.usbDeviceAttached(new UsbServicesEvent(UsbHostManager.getUsbServices(), hub));
			assertTrue(handler.isReaderConnected());
		} finally {
			handler.terminate();
		}
	}

	/** A plugged-in device with one interface of the USB class, active or not. */
	private static UsbDevice device(byte interfaceClass, boolean active) {
		// The descriptor chain runs from the device to its active configuration, then to one
		// interface, then to its descriptor; subclass 6 and protocol 0x50 are fixed, and the
		// parent port reports number 2.
		Object descriptor = part(UsbInterfaceDescriptor.class, "bInterfaceClass", interfaceClass, "bInterfaceSubClass",
				(byte) 6, "bInterfaceProtocol", (byte) 0x50);
		Object usbInterface = part(UsbInterface.class, "isActive", active, "getUsbInterfaceDescriptor", descriptor);
		Object configuration = part(UsbConfiguration.class, "getUsbInterfaces", Collections.singletonList(usbInterface));
		return (UsbDevice) part(UsbDevice.class, "isUsbHub", false, "getActiveUsbConfiguration", configuration,
				"getUsbDeviceDescriptor", part(UsbDeviceDescriptor.class, "idVendor", (short) 0x0781, "idProduct", (short) 1),
				"getParentUsbPort", part(UsbPort.class, "getPortNumber", (byte) 2));
	}

	private static UsbPort port(UsbDevice device) {
		// A port numbered 3 that reports a device attached and returns the given device.
		return (UsbPort) part(UsbPort.class, "isUsbDeviceAttached", true, "getUsbDevice", device, "getPortNumber", (byte) 3);
	}

	/** A proxy answering the named methods with the values that follow them; null, false or 0 to the others. */
	private static Object part(Class<?> type, Object... answers) {
		// The answers are read in pairs, method name then value, and the first matching name wins;
		// unnamed methods get FALSE for boolean, 0 for byte and null for every other return type,
		// so an unnamed method returning int or short would throw on unboxing.
		return Proxy.newProxyInstance(CardReaderTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (answers[i].equals(method.getName())) {
					return answers[i + 1];
				}
			}
			Class<?> result = method.getReturnType();
			return result == boolean.class ? Boolean.FALSE : result == byte.class ? Byte.valueOf((byte) 0) : null;
		});
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses;
		// setAccessible lifts the private check.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
