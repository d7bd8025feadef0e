/*
 * Turns each reported card number into a "CARD <number>" message sent through XletCommander.
 */
package eu.bridalio.usb;

import eu.bridalio.net.XletCommander;

public class CardReader implements CardReaderListener
{
    /**
     * Tag passed alongside every message this class sends.
     */
    private static final String SUBSYS = "CardReader";
    
    @Override
    public void onCardNumber(String cardNum)
    {
        XletCommander.sendMessage("CARD " + cardNum, SUBSYS);
    }

}
