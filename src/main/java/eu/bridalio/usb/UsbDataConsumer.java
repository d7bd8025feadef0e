/*
 * Keeps the last card number received, from onCardNumber or setCardNumber. getLastCardId hands it
 * out once and resets it to empty, so a repeat call with no new card gets empty.
 */
package eu.bridalio.usb;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

public class UsbDataConsumer implements CardReaderListener {

    private final Log log = LoggerFactory.getLogger(this);

    private String lastCardId = "";

    public String getLastCardId() {
        String cardId = lastCardId;
        lastCardId = "";
        return cardId;
    }

    public void setCardNumber(String cardNum) {
        lastCardId = cardNum;
    }

    public void onCardNumber(String cardNum) {
        log.debug("Received a new card number " + cardNum);
        lastCardId = cardNum;
    }

}
