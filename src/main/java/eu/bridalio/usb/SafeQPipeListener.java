/*
 * Turns keyboard-style reports from a card reader pipe into card numbers. Each data event reads
 * the bytes and passes each nonzero byte through UsbHIDTranslation, gathering accepted characters
 * until an Enter code hands the text to the CardReaderListener. It then submits a fresh IRP of the
 * same size, so reading goes on only while each completion re-arms the pipe. stopReading ends this
 * cycle: it sets a flag that later events check, aborts submissions, waits for the last IRP, then
 * detaches and closes the pipe.
 */
package eu.bridalio.usb;

import eu.bridalio.logger.Logger;

import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.UsbUtil;

import jp.co.ricoh.dsdk.util.EnergyControl;

final class SafeQPipeListener implements UsbPipeListener {
    private static final String SUBSYS = "SQPipeList";
    private static final int MAX_IRP_WAIT_FOR_COMPLETE = 2000;

    private StringBuffer data = new StringBuffer();
    private CardReaderListener dataConsumer;
    private volatile boolean stopReading = false;
    private final UsbPipe pipe;
    private volatile UsbIrp irp;


    SafeQPipeListener(CardReaderListener dataConsumer, final UsbPipe pipe) {
        this.dataConsumer = dataConsumer;
        this.pipe = pipe;
    }

    public void dataEventOccurred(UsbPipeDataEvent event) {
        // isStopReading is synchronized like stopReading, so an event that arrives while
        // stopReading is aborting and waiting blocks until it finishes and then sees the flag set.
        // Returning here without resubmitting ends the read cycle.
        if (isStopReading()) {
            Logger.writeMessage("Reading from pipe in pipe listener is stopped", SUBSYS, Logger.INFO);
            return;
        }

        byte[] buffer = getBytes(event);

        readBytes(buffer);
        try {
            // Re-arms the pipe with a buffer as long as the one just received. A failure stops
            // reading because no IRP would be left outstanding.
            submitBuffer(buffer.length);
        } catch (UsbException e) {
            Logger.writeMessage("Reading data failed in pipe listener", SUBSYS, Logger.ERROR, e);
            stopReading();
        } catch (UsbDisconnectedException e) {
            Logger.writeMessage("USB was disconnected while reading data in pipe listener", SUBSYS, Logger.ERROR, e);
            stopReading();
        }
    }

    public void errorEventOccurred(UsbPipeErrorEvent event) {
        Logger.writeMessage("Pipe error event occurred in pipe listener", SUBSYS, Logger.ERROR, event.getUsbException());
        // stopReading sets this flag before aborting submissions, so errors that arrive during
        // shutdown are only logged.
        if (!stopReading) {
            CardReaderHandlingHub.onCardReaderError();
        } else {
            Logger.writeMessage("Pipe error event will not be handled as the listener is being disposed", SUBSYS, Logger.DEBUG);
        }
    }

    /**
     * Synchronized with stopReading, so a new IRP is never submitted partway through an abort.
     * With a null or closed pipe it returns without submitting and without throwing.
     */
    synchronized void submitBuffer(int bufferSize) throws UsbException {
        if (pipe == null || !pipe.isOpen()) {
            Logger.writeMessage("Unable to send IRP buffer, provided pipe is null or closed", SUBSYS, Logger.ERROR);
            return;
        }
        UsbIrp newIrp = pipe.createUsbIrp();
        newIrp.setData(new byte[bufferSize]);
        irp = newIrp;
        pipe.asyncSubmit(newIrp);
    }

    synchronized void stopReading() {
        stopReading = true;
        if (pipe == null || !pipe.isOpen()) {
            return;
        }
        try {
            Logger.writeMessage("Aborting pipe submissions...", SUBSYS, Logger.INFO);
            pipe.abortAllSubmissions();
            if (irp != null && !irp.isComplete()) {

                Logger.writeMessage("Waiting for current IRP to complete [isComplete=" + irp.isComplete() + ", isException=" + irp.isUsbException() + "]", SUBSYS, Logger.DEBUG);

                irp.waitUntilComplete(MAX_IRP_WAIT_FOR_COMPLETE);
            }


            Logger.writeMessage("Removing pipe listener...", SUBSYS, Logger.INFO);
            pipe.removeUsbPipeListener(this);

            Logger.writeMessage("Closing the pipe...", SUBSYS, Logger.INFO);
            pipe.close();
        } catch (UsbException e) {
            Logger.writeMessage("Unable to close the USB pipe on the error event", SUBSYS, Logger.ERROR, e);
        }
    }

    private void readBytes(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            // Zero bytes are skipped, so an all-zero report adds nothing and a zero between key
            // codes does not split a card number.
            if (buffer[i] == 0) {
                continue;
            }

            readByte(buffer[i]);
        }
    }

    private void readByte(byte singleByte) {
        // Enter is checked first, so usage id 40 ends the number even though isEscapeChar also
        // accepts it. Example: bytes 0x1e, 0x1f, 0x28 append '1' and '2', then deliver "12".
        if (UsbHIDTranslation.isEnter(singleByte)) {
            Logger.writeMessage("------> Data: '" + data + "' len: " + data.length(), SUBSYS, Logger.INFO);
            dataConsumer.onCardNumber(data.toString());
            data = new StringBuffer("");
        } else if (UsbHIDTranslation.isReaderLetter(singleByte)) {
            data.append(UsbHIDTranslation.translateChar(singleByte));
        } else if (UsbHIDTranslation.isEscapeChar(singleByte)) {
            //nothing to do
        } else {
            // Anything else is only logged. Ids whose table entry is 0 are shown in hex instead.
            char character = UsbHIDTranslation.translateChar(singleByte);
            if (character == 0) {
                Logger.writeMessage("------> Read data is not visible character " + UsbUtil.toHexString(singleByte), SUBSYS, Logger.DEBUG);
            } else {
                Logger.writeMessage("------> Read character " + character, SUBSYS, Logger.DEBUG);
            }
        }
    }

    private byte[] getBytes(UsbPipeDataEvent event) {
        byte[] buffer;
        EnergyControl ec = EnergyControl.getInstance();

        // getData runs while the EnergyControl lock is held. The unlock sits in finally, so it
        // runs even if getData throws, and only when lock returned a non-null token.
        Object lock = ec.lock();
        try {
            buffer = event.getData();
        } finally {
            if (lock != null)
                ec.unlock(lock);
        }
        return buffer;
    }

    private synchronized boolean isStopReading() {
        return stopReading;
    }
}
