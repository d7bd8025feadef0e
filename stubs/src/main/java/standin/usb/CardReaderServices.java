/*
 * Stand-in for the device's USB card reader and the platform's javax.usb implementation, which
 * UsbHostManager makes from javax.usb.properties: a root hub with one port holding one HID (keyboard)
 * card reader, whose one interface has one interrupt IN endpoint. present(number) is a person
 * presenting a card: the reader types the number and Enter as key press and release reports.
 * The parts are proxies answering only the members that the SRET card reader code calls.
 */
package standin.usb;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbAbortException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

public class CardReaderServices implements UsbServices {

	private static final short VENDOR_ID = 0x214C;
	private static final short PRODUCT_ID = 0x0001;
	private static final short MAX_PACKET_SIZE = 8;
	private static final int ENTER = 0x28;

	/** The services UsbHostManager made; present() types on its reader. */
	private static volatile CardReaderServices current;

	private final List<UsbServicesListener> servicesListeners = new CopyOnWriteArrayList<UsbServicesListener>();
	private final List<UsbPipeListener> pipeListeners = new CopyOnWriteArrayList<UsbPipeListener>();
	private final LinkedList<UsbIrp> pendingIrps = new LinkedList<UsbIrp>();
	private final Object typing = new Object();
	private boolean claimed;
	private boolean open;

	private final UsbHub hub = (UsbHub) part("hub", UsbHub.class);
	private final UsbPort port = (UsbPort) part("port", UsbPort.class);
	private final UsbDevice reader = (UsbDevice) part("reader", UsbDevice.class);
	private final UsbDeviceDescriptor deviceDescriptor = (UsbDeviceDescriptor) part("deviceDescriptor", UsbDeviceDescriptor.class);
	private final UsbConfiguration configuration = (UsbConfiguration) part("configuration", UsbConfiguration.class);
	private final UsbInterface usbInterface = (UsbInterface) part("interface", UsbInterface.class);
	private final UsbInterfaceDescriptor interfaceDescriptor = (UsbInterfaceDescriptor) part("interfaceDescriptor", UsbInterfaceDescriptor.class);
	private final UsbEndpoint endpoint = (UsbEndpoint) part("endpoint", UsbEndpoint.class);
	private final UsbEndpointDescriptor endpointDescriptor = (UsbEndpointDescriptor) part("endpointDescriptor", UsbEndpointDescriptor.class);
	private final UsbPipe pipe = (UsbPipe) part("pipe", UsbPipe.class);

	public CardReaderServices() {
		current = this;
	}

	public UsbHub getRootUsbHub() {
		return hub;
	}

	public void addUsbServicesListener(UsbServicesListener listener) {
		servicesListeners.add(listener);
	}

	public void removeUsbServicesListener(UsbServicesListener listener) {
		servicesListeners.remove(listener);
	}

	/**
	 * javax.usb implementations return their API version string here. This stub throws
	 * UnsupportedOperationException, as it also does for the implementation version and
	 * description below.
	 */
	public String getApiVersion() {
		throw new UnsupportedOperationException("getApiVersion");
	}

	public String getImpVersion() {
		throw new UnsupportedOperationException("getImpVersion");
	}

	public String getImpDescription() {
		throw new UnsupportedOperationException("getImpDescription");
	}

	/**
	 * A person presents a card with the number to the reader: it types the number and Enter.
	 * The card is dropped when no reader is open with a pending IRP.
	 */
	public static void present(String number) {
		CardReaderServices services = current;
		if (services == null) {
			System.out.println("CARD READER: no USB services made yet, card " + number + " dropped");
			return;
		}
		services.type(number);
	}

	private void type(String number) {
		List<byte[]> reports = new ArrayList<byte[]>();
		String keys = number.toLowerCase();
		for (int i = 0; i < keys.length(); i++) {
			int usage = usage(keys.charAt(i));
			if (usage == 0) {
				System.out.println("CARD READER: no key for '" + keys.charAt(i) + "', left out");
				continue;
			}
			reports.add(new byte[] { 0, 0, (byte) usage, 0, 0, 0, 0, 0 });
			reports.add(new byte[8]);
		}
		reports.add(new byte[] { 0, 0, ENTER, 0, 0, 0, 0, 0 });
		reports.add(new byte[8]);

		synchronized (typing) {
			if (!hasPendingIrp()) {
				System.out.println("CARD READER: no reader open, card " + number + " dropped");
				return;
			}
			for (int i = 0; i < reports.size(); i++) {
				if (!send(reports.get(i))) {
					System.out.println("CARD READER: the reader stopped reading, card " + number + " cut off");
					return;
				}
			}
			System.out.println("CARD READER: card " + number + " presented");
		}
	}

	/** The USB HID keyboard usage id of the character, 0 if the reader has no key for it. */
	private static int usage(char c) {
		if (c >= 'a' && c <= 'z') {
			return 0x04 + (c - 'a');
		}
		if (c >= '1' && c <= '9') {
			return 0x1E + (c - '1');
		}
		return c == '0' ? 0x27 : 0;
	}

	private synchronized boolean hasPendingIrp() {
		return open && !pendingIrps.isEmpty();
	}

	/** Completes the pending IRP with the report and tells the pipe's listeners; false when none is pending. */
	private boolean send(byte[] report) {
		UsbIrp irp;
		synchronized (this) {
			irp = open ? pendingIrps.poll() : null;
		}
		if (irp == null) {
			return false;
		}
		int length = Math.min(report.length, irp.getLength());
		System.arraycopy(report, 0, irp.getData(), irp.getOffset(), length);
		irp.setActualLength(length);
		irp.complete();
		UsbPipeDataEvent event = new UsbPipeDataEvent(pipe, irp);
		for (UsbPipeListener listener : pipeListeners) {
			try {
				listener.dataEventOccurred(event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private synchronized void release() {
		close();
		claimed = false;
	}

	/** Completes the pending IRPs with an abort exception. */
	private synchronized void abortAllSubmissions() {
		while (!pendingIrps.isEmpty()) {
			UsbIrp irp = pendingIrps.poll();
			irp.setUsbException(new UsbAbortException());
			irp.complete();
		}
	}

	private synchronized void close() {
		abortAllSubmissions();
		open = false;
	}

	private synchronized boolean isClaimed() {
		return claimed;
	}

	private synchronized boolean isOpen() {
		return open;
	}

	private Object part(final String name, Class<?> type) {
		return Proxy.newProxyInstance(CardReaderServices.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer(name, proxy, method, args));
	}

	private Object answer(String part, Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) {
				return proxy == args[0];
			}
			return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "card reader stand-in " + part;
		}
		switch (part + "." + name) {
		case "hub.isUsbHub":
		case "hub.isRootUsbHub":
			return true;
		case "hub.getActiveUsbConfigurationNumber":
			return (byte) 1;
		case "hub.getUsbPorts":
			return Collections.singletonList(port);
		case "port.isUsbDeviceAttached":
			return true;
		case "port.getPortNumber":
			return (byte) 1;
		case "port.getUsbDevice":
			return reader;
		case "reader.isUsbHub":
			return false;
		case "reader.getParentUsbPort":
			return port;
		case "reader.getManufacturerString":
			return "Card reader stand-in";
		case "reader.getUsbDeviceDescriptor":
			return deviceDescriptor;
		case "reader.getActiveUsbConfiguration":
			return configuration;
		case "deviceDescriptor.idVendor":
			return VENDOR_ID;
		case "deviceDescriptor.idProduct":
			return PRODUCT_ID;
		case "configuration.getUsbInterfaces":
			return Collections.singletonList(usbInterface);
		case "interface.isActive":
			return true;
		case "interface.isClaimed":
			return isClaimed();
		case "interface.getNumSettings":
			return 1;
		// javax.usb throws UsbClaimException when the interface is already claimed. This stub sets
		// the flag again without that check.
		case "interface.claim":
			synchronized (this) {
				claimed = true;
			}
			return null;
		case "interface.release":
			release();
			return null;
		case "interface.getUsbInterfaceDescriptor":
			return interfaceDescriptor;
		case "interface.getUsbEndpoints":
			return Collections.singletonList(endpoint);
		case "interfaceDescriptor.bInterfaceClass":
			return (byte) 3;
		case "interfaceDescriptor.bInterfaceSubClass":
		case "interfaceDescriptor.bInterfaceProtocol":
			return (byte) 1;
		case "endpoint.getDirection":
			return UsbConst.ENDPOINT_DIRECTION_IN;
		case "endpoint.getUsbPipe":
			return pipe;
		case "endpoint.getUsbEndpointDescriptor":
			return endpointDescriptor;
		case "endpointDescriptor.wMaxPacketSize":
			return MAX_PACKET_SIZE;
		case "pipe.isActive":
			return true;
		case "pipe.isOpen":
			return isOpen();
		// Where the interface is not claimed, javax.usb's open throws UsbNotClaimedException. This
		// stub throws nothing and just leaves the pipe closed.
		case "pipe.open":
			synchronized (this) {
				open = claimed;
			}
			return null;
		case "pipe.close":
			close();
			return null;
		case "pipe.addUsbPipeListener":
			pipeListeners.add((UsbPipeListener) args[0]);
			return null;
		case "pipe.removeUsbPipeListener":
			pipeListeners.remove(args[0]);
			return null;
		case "pipe.createUsbIrp":
			return new DefaultUsbIrp();
		// javax.usb's asyncSubmit throws UsbNotOpenException on a closed pipe. This stub queues
		// the IRP anyway, and send takes it only once the pipe is open.
		case "pipe.asyncSubmit":
			synchronized (this) {
				pendingIrps.add((UsbIrp) args[0]);
			}
			return null;
		case "pipe.abortAllSubmissions":
			abortAllSubmissions();
			return null;
		case "pipe.getUsbEndpoint":
			return endpoint;
		default:
			break;
		}
		// Any member not handled above throws UnsupportedOperationException, whereas the javax.usb
		// parts answer all their interface members.
		throw new UnsupportedOperationException("The card reader stand-in has no " + part + "." + name);
	}
}
