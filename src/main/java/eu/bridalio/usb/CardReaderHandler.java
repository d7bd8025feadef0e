package eu.bridalio.usb;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.XletCommander;
import eu.bridalio.servlet.XletStateMonitor;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.TimerTask;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

/**
 * Run by a timer. Each run forwards a pending card ID to the XLET, but only while a reader is
 * attached.
 */
public class CardReaderHandler extends TimerTask
{
	private final Log log = LoggerFactory.getLogger(this);

	private static final String CANNOT_GET_MANUFACTURER = "Cannot get manufacturer string from the device on the port ";
	/**
	 * USB interface class code for HID devices.
	 */
	private static final byte HID_INTERFACE_CLASS = 0x03;
	private static final String USB_REGISTRATION_FAILED = "Registration of USB service listener failed";

	private UsbDataConsumer usbDataConsumer = new UsbDataConsumer();
	private UsbReader reader;
	private UsbServiceEventListener usbServiceEventListener;

	/**
	 * @return true if reader is initialized, false otherwise.
	 */
	public boolean isReaderConnected()
	{
		// Set only by addDevice, and reset to null whenever a preparation step fails or the reader
		// is released.
		return reader != null;
	}

	/**
	 * Registers {@link UsbServiceEventListener} and searches for USB devices if
	 * they are already attached looking for a card reader.
	 */
	public void initialize()
	{
		// Register the listener of USB device events
		if ( usbServiceEventListener == null ) {
			// If getUsbServices fails, the field stays null and a later initialize tries
			// registering again.
			registerUsbEventListener();
		}

		// Find already attached devices
		if ( reader == null ) {
			try {
				// Scans only when no reader is held. onCardReaderError clears the reader first, so
				// its call here rescans.
				UsbDevice rootHub = getRootHub();
				if ( rootHub != null ) {
					log.debug("USB root hub found: " + rootHub.getActiveUsbConfigurationNumber());
					findDevicesAndHubs(rootHub);
				} else {
					log.error("Cannot locate USB root hub");
				}
			} catch (UsbException e) {
				log.error("Establishing communication with USB device failed", e);
			}
		}
	}

	/**
	 * Unregisters {@link UsbServiceEventListener} and removes card reader
	 * handler.
	 */
	public void terminate()
	{
		// Unregister the listener of USB device events
		unregisterUsbEventListener();

		log.info("Stopping USB card reader");
		if ( reader != null ) {
			// A reader that is already releasing is left alone, and the field keeps pointing to
			// it.
			if ( !reader.isReleasing() ) {
				removeReader();
			}
		}
	}

	/**
	 * Sends a card ID to the listener.
	 */
	public void run()
	{
		if ( reader == null ) {
			return;
		}

		String lastCardId = usbDataConsumer.getLastCardId();

		// An empty ID means nothing new has been read.
		if ( lastCardId.length() > 0 ) {
			if ( XletStateMonitor.getInstance().isSleeping() ) {
				log.warn("Card ID read, but Xlet not ready");
				// The ID is handed back to the consumer rather than dropped, so a later run can
				// send it once the XLET is ready.
				usbDataConsumer.setCardNumber(lastCardId);
				return;
			}

			boolean messageSent = XletCommander.sendMessage("CARD " + lastCardId, "CardReader");

			if ( !messageSent ) {
				log.warn("Card ID read, but could not send message.");
				usbDataConsumer.setCardNumber(lastCardId);
				// A failed send marks the XLET as sleeping, so later runs hold card IDs until a
				// ready reply arrives.
				XletStateMonitor.getInstance().setSleeping(true);
			} else {
				log.debug("Card ID sent to Xlet");
			}
		}
	}

	public void onCardReaderError()
	{
		log.error("An error has been detected, releasing USB card reader");
		if ( reader != null ) {
			if ( !reader.releaseReaderAndPrepareToReconnect() ) {
				log.error("USB device cannot be released correctly");
			} else {
				log.debug("USB device has been released successfully");
			}
			// Cleared even when release fails, so initialize below can pick up the device again.
			reader = null;
		} else {
			log.error("USB has been already released, the error event ignored.");
		}

		initialize();
	}

	/**
	 * Registers {@link UsbServiceEventListener} to be notified about attached
	 * and detached USB devices.
	 */
	private void registerUsbEventListener()
	{
		try {
			UsbServices services = UsbHostManager.getUsbServices();
			usbServiceEventListener = new UsbServiceEventListener();
			services.addUsbServicesListener(usbServiceEventListener);
		} catch (UsbException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		} catch (SecurityException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		}
	}

	/**
	 * Removes {@link UsbServiceEventListener} when plugin is unloaded or
	 * wasn't loaded correctly at all.
	 */
	private void unregisterUsbEventListener()
	{
		try {
			UsbServices services = UsbHostManager.getUsbServices();
			services.removeUsbServicesListener(usbServiceEventListener);
		} catch (UsbException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		} catch (SecurityException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		}
	}

	/**
	 * Releases any reader which is connected to the system.
	 */
	private void removeReader()
	{
		if ( reader == null ) {
			return;
		}

		if ( !reader.release() ) {
			log.error("USB device cannot be released correctly");
		} else {
			log.error("USB device has been released successfully");
		}
		reader = null;
	}

	/**
	 * Returns a virtual root USB hub.
	 * 
	 * @return The virtual root USB hub or <code>null</code> in case of any
	 *         error.
	 */
	private UsbHub getRootHub()
	{
		try {
			UsbServices services = UsbHostManager.getUsbServices();
			return services.getRootUsbHub();
		} catch (UsbException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		} catch (SecurityException e) {
			log.error(USB_REGISTRATION_FAILED, e);
		}

		return null;
	}

	/**
	 * This method checks if the given USB device is the card reader (prints the
	 * information about the given device) or it is a hub (browsing attached
	 * devices).
	 * 
	 * @param device
	 *            The device to be checked.
	 * @throws UsbException
	 */
	private void findDevicesAndHubs(UsbDevice device) throws UsbException
	{
		// Recursive walk: each hub descends into every attached port. An error on one port is
		// logged, and the walk continues with the next port.
		if ( device.isUsbHub() ) {
			log.debug("Device is USB hub.");

			final UsbHub usbHub = (UsbHub) device;
			if ( usbHub.isRootUsbHub() ) {
				log.debug("Searching on virtual root USB hub");
			} else {
				log.debug("Searching on USB hub");
			}

			final List usbPorts = usbHub.getUsbPorts();
			for (int i = 0; i < usbPorts.size(); i++) {
				final UsbPort port = (UsbPort) usbPorts.get(i);
				if ( !port.isUsbDeviceAttached() ) {
					log.debug("UsbPort " + port.getPortNumber()
							+ " does not have attached any device");
				} else {
					try {
						findDevicesAndHubs(port.getUsbDevice());
					} catch (UsbException e) {
						log.error("Establishing communication with USB device failed", e);
					}
				}
			}
		} else {
			// Every non-hub device is checked. One that is not a reader is only logged.
			log.info("A new USB device has been found on port "
					+ device.getParentUsbPort().getPortNumber());
			if ( isCardReaderConnected(device) ) {
				log.info("Found card reader on the port " + device.getParentUsbPort().getPortNumber());
				addDevice(device);
			} else {
				log.warn("The connected USB device is not a regular card reader!");
			}
		}
	}

	/**
	 * Logs the information about the given device. A device whose
	 * information can be read and that has an HID interface is treated as a
	 * card reader.
	 * 
	 * @param usbDevice
	 *            The device to check.
	 * @return <code>true</code> if the device information could be read and
	 *         the device has an HID interface, <code>false</code> otherwise.
	 */
	private boolean isCardReaderConnected(UsbDevice usbDevice)
	{
		if ( usbDevice == null ) {
			return false;
		}

		try {
			// Reading the descriptors also acts as a probe: any failure here rejects the device.
			final String manString = usbDevice.getManufacturerString();
			final int vendorId = usbDevice.getUsbDeviceDescriptor().idVendor();
			final int productId = usbDevice.getUsbDeviceDescriptor().idProduct();

			log.info("Information on the USB device added: manufacturer string = " + manString
					+ ", vendor ID = " + Integer.toHexString(vendorId) + ", product ID = "
					+ Integer.toHexString(productId));

		} catch (UnsupportedEncodingException e) {
			log.error(
					CANNOT_GET_MANUFACTURER + usbDevice.getParentUsbPort().getPortNumber(), e);
			return false;
		} catch (UsbDisconnectedException e) {
			log.error(
					CANNOT_GET_MANUFACTURER + usbDevice.getParentUsbPort().getPortNumber(), e);
			return false;
		} catch (UsbException e) {
			log.error(
					CANNOT_GET_MANUFACTURER + usbDevice.getParentUsbPort().getPortNumber(), e);
			return false;
		}

		// A device is accepted if any interface of its active configuration has class 0x03. With
		// no active configuration it is rejected.
		final UsbConfiguration usbConf = usbDevice.getActiveUsbConfiguration();
		if ( usbConf != null ) {
			final List interfaces = usbConf.getUsbInterfaces();
			for (int i = 0; i < interfaces.size(); i++) {
				if ( ((UsbInterface) interfaces.get(i)).getUsbInterfaceDescriptor().bInterfaceClass() == HID_INTERFACE_CLASS ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the given USB device as the current reader and prepares it for
	 * reading incoming data.
	 * 
	 * @param device
	 *            The card reader device.
	 * @throws UsbException
	 */
	private void addDevice(UsbDevice device) throws UsbException
	{

		// Only one reader is kept; a newly found reader releases the previous one.
		if ( reader != null ) {
			log.warn("Previous card reader has not been unregistered");
			reader.release();
		}

		// The three preparation steps run in this order. Any failure releases the reader, clears
		// the field and throws, so isReaderConnected stays false.
		reader = new UsbReader(device, usbDataConsumer);

		if ( !reader.prepareDeviceInterface() ) {
			reader.release();
			reader = null;
			throw new UsbException("Reader cannot be used due to failure on interface");
		}

		if ( !reader.registerPipeListener() ) {
			reader.release();
			reader = null;
			throw new UsbException("Reader cannot be used due to failure on pipe");
		}

		if ( !reader.initializeReading() ) {
			reader.release();
			reader = null;
			throw new UsbException("Reader cannot be used due to failure on initialization of reading");
		}

		log.info("USB Card Reader device is initialized ");
	}

	/**
	 * UsbServicesListener for handling connect/disconnect events.
	 * 
	 * 
	 */
	private class UsbServiceEventListener implements UsbServicesListener
	{
		/**
		 * @see javax.usb.event.UsbServicesListener#usbDeviceAttached(javax.usb.event.UsbServicesEvent)
		 */
		public void usbDeviceAttached(UsbServicesEvent usbServicesEvent)
		{
			log.info("A new USB event about attached device");

			UsbDevice dev = usbServicesEvent.getUsbDevice();
			if ( dev != null ) {
				try {
					// An attached hub is walked as well, so readers behind a newly plugged hub are
					// found.
					findDevicesAndHubs(dev);
				} catch (UsbException e) {
					log.error("Establishing communication with USB device failed", e);
				}
			} else {
				log.error("The attached event contains no device");
			}
		}

		/**
		 * Reacts on detachment of USB device and releasing the device from the
		 * system.
		 * 
		 * @see javax.usb.event.UsbServicesListener#usbDeviceDetached(javax.usb.event.UsbServicesEvent)
		 */
		public void usbDeviceDetached(UsbServicesEvent usbServicesEvent)
		{
			log.debug("A new USB detached device event");
			UsbDevice device = usbServicesEvent.getUsbDevice();

			// Only detaching the device the current reader handles releases it; other detach
			// events are ignored.
			if ( reader != null && reader.isHandlingDevice(device) ) {
				log.debug("Current active reader detached, releasing reader.");
				removeReader();
			}
		}

	}
}
