package eu.bridalio.usb;

public interface CardReaderListener
{
    /**
     * Called when a card number has been read by the device.
     * 
     * @param cardNum Card number read by the device.
     */
    public void onCardNumber(String cardNum);
}
