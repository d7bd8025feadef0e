/*
 * Manages one USB card reader device, from claiming to teardown. Calls are meant to go in order:
 * prepareDeviceInterface claims and stores an interface, then registerPipeListener puts a
 * SafeQPipeListener on that interface's first endpoint pipe to feed card numbers to the given
 * CardReaderListener. initializeReading then submits the first IRP so the listener's resubmit
 * cycle starts. release and releaseReaderAndPrepareToReconnect undo this, each ending in dispose,
 * which clears the pipe, the interface and the releasing flag.
 */
package eu.bridalio.usb;

import eu.bridalio.configuration.ServletDalpConfigurationService;
import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPipe;
import javax.usb.util.UsbUtil;

import jp.co.ricoh.dsdk.util.usb.JavaxUsbUtil;

final class UsbReader {

    private final Log log = LoggerFactory.getLogger(this);

    /**
     * Only the vendor id is compared; the product id is logged but never checked.
     */
    private static final int Y_SOFT_VENDOR_ID = 0x214C; //  = 8524

    private final UsbDevice device;
    private UsbPipe pipe;
    private UsbInterface usbInterface;
    private SafeQPipeListener pipeListener;
    private CardReaderListener dataConsumer;

    /**
     * True only while release or releaseReaderAndPrepareToReconnect runs, because dispose in their
     * finally blocks sets it back to false.
     */
    private boolean releasing = false;

    public UsbReader(UsbDevice device, CardReaderListener dataConsumer) {
        this.device = device;
        this.dataConsumer = dataConsumer;
    }

    /**
     * Compares references, so only the same UsbDevice instance matches, not another object
     * describing the same device.
     */
    public boolean isHandlingDevice(UsbDevice usbDevice) {
        return device == usbDevice;
    }

    @SuppressWarnings({"unchecked"})
    boolean prepareDeviceInterface() {
        UsbConfiguration usbConf = device.getActiveUsbConfiguration();
        final byte usbInterfaceSubClass = ServletDalpConfigurationService.getInstance().getCardReaderInterfaceSubclass();
        final byte usbInterfaceProtocol = ServletDalpConfigurationService.getInstance().getCardReaderInterfaceProtocol();
        final boolean claimFirstActiveInterface = ServletDalpConfigurationService.getInstance().getCardReaderClaimFirstActiveInterface();

        if (usbConf != null) {
            if (device.getParentUsbPort() != null) {
                log.info("-> UsbConfiguration for the device on the port " + device.getParentUsbPort().getPortNumber() + " returned");
            } else {
                log.info("-> UsbConfiguration for the device doesn't have parent port.");
            }

            log.trace("Getting device USB interfaces");
            List<UsbInterface> interfaces = usbConf.getUsbInterfaces();
            if (device.getParentUsbPort() != null) {
                log.info("-> UsbConfiguration for the device on the port " + device.getParentUsbPort().getPortNumber() + " has " + interfaces.size() + " interfaces");
            } else {
                log.info("-> UsbConfiguration for the root USB device doesn't have parent port has " + interfaces.size() + " interfaces");
            }

            if (isBridaLioCardReader()) {
                log.info("-> BridaLio card reader is used -> try use specific interface.");
                for (int i = 0; i < interfaces.size(); i++) {
                    try {
                        UsbInterface currentUsbInterface = interfaces.get(i);
                        UsbInterfaceDescriptor desc = currentUsbInterface.getUsbInterfaceDescriptor();
                        logUsbInterface(i, currentUsbInterface, desc);

                        if (desc.bInterfaceSubClass() == 0x01 && desc.bInterfaceProtocol() == 0x01 && currentUsbInterface.isActive()) {
                            // The claim result is returned directly, so a failed claim ends the
                            // search with false instead of trying later interfaces.
                            return claimInterface(currentUsbInterface);
                        }
                        log.info("--> USB interface will not be claimed.");
                    } catch (Exception e) {
                        log.error("Exception occurred: ", e);
                    }
                }
            }

            for (int i = 0; i < interfaces.size(); i++) {
                try {
                    UsbInterface currentUsbInterface = interfaces.get(i);
                    UsbInterfaceDescriptor desc = currentUsbInterface.getUsbInterfaceDescriptor();
                    logUsbInterface(i, currentUsbInterface, desc);
                    // With claimFirstActiveInterface set, the configured subclass and protocol are
                    // ignored.
                    if (claimFirstActiveInterface && currentUsbInterface.isActive()) {
                        log.info("--> First active USB interface will be claimed.");
                        return claimInterface(currentUsbInterface);
                    } else if (!claimFirstActiveInterface && currentUsbInterface.isActive() && desc.bInterfaceSubClass() == usbInterfaceSubClass && desc.bInterfaceProtocol() == usbInterfaceProtocol) {
                        log.info("--> USB interface will be claimed.");
                        return claimInterface(currentUsbInterface);
                    } else {
                        log.info("--> USB interface will not be claimed.");
                    }
                } catch (Exception e) {
                    log.error("Exception occurred: ", e);
                }
            }
        } else {
            log.debug("None of UsbConfigurations is active");

        }
        return false;
    }

    /**
     * An interface that is already claimed is accepted without claiming it again; otherwise it is
     * claimed with a policy whose forceClaim always returns true. On success it is stored in
     * usbInterface, which registerPipeListener and both release methods rely on.
     */
    private boolean claimInterface(UsbInterface usbInterface) {
        try {
            if (usbInterface.isClaimed()) {
                log.info("--> Interface with number " + usbInterface.getNumSettings() + " is already claimed");
                this.usbInterface = usbInterface;
                return true;
            }
            log.info("--> Received active setting interface with number " + usbInterface.getNumSettings());
            usbInterface.claim(new UsbInterfacePolicy() {
                public boolean forceClaim(UsbInterface usbInterface) {
                    return true;
                }
            });
            this.usbInterface = usbInterface;
            log.info("--> Interface with setting number " + usbInterface.getNumSettings() + " claimed.");
            return true;
        } catch (UsbException e) {
            log.error("Claiming interface failed", e);
        } catch (UsbDisconnectedException e) {
            log.error("Claiming interface failed as the device has been disconnected", e);
        }
        return false;
    }

    /**
     * Needs usbInterface from a successful prepareDeviceInterface. Puts a new listener on the
     * first endpoint's pipe, whatever its direction, and opens the pipe if it is closed. Returns
     * false only when there are no endpoints or a USB call fails.
     */
    boolean registerPipeListener() {
        try {

            List endPoints = usbInterface.getUsbEndpoints();

            // The body returns on its first pass, so only endpoint 0 is ever used.
            for (int j = 0; j < endPoints.size(); j++) {

                UsbEndpoint endpoint = (UsbEndpoint) endPoints.get(j);

                log.info("----> EndPoint [" + j + "] with direction: " + endpoint.getDirection());

                pipe = endpoint.getUsbPipe();

                log.info("------> Pipe of EndPoint is active: " + pipe.isActive() + ", open: " + pipe.isOpen());

                pipeListener = new SafeQPipeListener(dataConsumer, pipe);
                pipe.addUsbPipeListener(pipeListener);

                if (!pipe.isOpen()) {
                    pipe.open();
                    log.info("------> Pipe active: " + pipe.isActive() + ", open: " + pipe.isOpen());
                }
                return true;
            }

            return false;
        } catch (UsbException e) {
            log.error("Opening pipe and registration of pipe listener failed", e);
        } catch (UsbDisconnectedException e) {
            log.error("Opening pipe and registration of pipe listener failed as the device has been disconnected", e);
        }
        return false;
    }

    boolean initializeReading() {
        // wMaxPacketSize is a signed short, so UsbUtil.unsignedInt reads it without sign
        // extension; 0x0040 gives 64. This sizes the first IRP only, and later IRPs reuse each
        // received buffer's length.
        final int bufferSize = UsbUtil.unsignedInt(pipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize());
        log.info("------> Pipe buffer with size " + bufferSize + " created.");

        try {
            pipeListener.submitBuffer(bufferSize);
            return true;
        } catch (UsbException e) {
            log.error("Reading data failed", e);
        } catch (UsbDisconnectedException e) {
            log.error("Reading data failed as the device has been disconnected", e);
        }
        return false;
    }

    /**
     * Detaches the listener and closes the pipe directly without calling the listener's
     * stopReading, so its stop flag stays unset and nothing is aborted or awaited here. It then
     * resets and releases the interface. dispose runs in finally, so the references are dropped
     * even when a step throws.
     */
    boolean release() {
        try {
            releasing = true;
            if (pipeListener != null && pipe.isOpen()) {
                log.info("Removing pipe listener...");
                pipe.removeUsbPipeListener(pipeListener);

                log.info("Closing the pipe...");
                pipe.close();
            }

            if (usbInterface != null) {
                JavaxUsbUtil.reset(usbInterface);
                usbInterface.release();
            }
            return true;
        } catch (UsbException e) {
            log.error("USB interface cannot be released", e);
            return false;
        } catch (UsbDisconnectedException e) {
            log.error("Unable to reset USB Interface, interface is disconnected.", e);
            return false;
        } finally {
            dispose();
        }
    }

    /**
     * Same teardown as release, except the pipe side goes through stopReading. That sets the
     * listener's stop flag, aborts submissions, waits up to 2000 ms for the last IRP, and then
     * removes the listener and closes the pipe.
     */
    boolean releaseReaderAndPrepareToReconnect() {
        log.debug("Releasing reader and bus...");

        try {
            releasing = true;
            if (pipeListener != null && pipe.isOpen()) {
                pipeListener.stopReading();
            }

            if (usbInterface != null) {
                log.debug("Releasing interface...");
                JavaxUsbUtil.reset(usbInterface);
                usbInterface.release();
            }

            return true;
        } catch (UsbException e) {
            log.error("USB interface cannot be released", e);
            return false;
        } catch (UsbDisconnectedException e) {
            log.error("Unable to reset USB Interface, interface is disconnected.", e);
            return false;
        } finally {
            dispose();
        }
    }

    boolean isReleasing() {
        return releasing;
    }

    boolean isBridaLioCardReader() {
        int vendorId = device.getUsbDeviceDescriptor().idVendor();
        log.info("------> Card reader - vendorId: " + vendorId + ", productId: " + device.getUsbDeviceDescriptor().idProduct());
        return vendorId == Y_SOFT_VENDOR_ID;
    }

    void logUsbInterface(int index, UsbInterface currentUsbInterface, UsbInterfaceDescriptor desc) {
        log.info("--> UsbInterface[" + index + "] with class: " + desc.bInterfaceClass() + ", subclass: " + desc.bInterfaceSubClass() + ", protocol: " + desc.bInterfaceProtocol() + ", active: " + currentUsbInterface.isActive() + ", claimed: " + currentUsbInterface.isClaimed());
    }

    /**
     * Logs the final pipe and interface state, then drops both and clears releasing. pipeListener
     * and dataConsumer are kept, so reuse needs prepareDeviceInterface and registerPipeListener
     * again.
     */
    void dispose() {
        if (pipe != null) {
            log.info("------> Pipe is active: " + pipe.isActive() + ", open: " + pipe.isOpen());
        }
        if (usbInterface != null) {
            log.info("------> UsbInterface is active: " + usbInterface.isActive() + ", claimed: " + usbInterface.isClaimed());
        }
        pipe = null;
        usbInterface = null;
        releasing = false;
    }
}
