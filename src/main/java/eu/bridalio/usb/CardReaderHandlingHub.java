package eu.bridalio.usb;

import java.util.Timer;

public class CardReaderHandlingHub
{
	private static CardReaderHandler cardReaderHandler;
	private static Timer cardReaderTimer;

	// card reader handler wake up interval in milliseconds
	private static final long CARD_READER_TIMER_INTERVAL = 1000;
	
	private CardReaderHandlingHub()
	{
	}

	/**
	 * Initialize the card reader. Must be called at the get-up time.
	 */
	public static void initialize()
	{
		cardReaderHandler = new CardReaderHandler();
		cardReaderHandler.initialize();
		cardReaderTimer = new Timer(true);
		cardReaderTimer.scheduleAtFixedRate(cardReaderHandler, 0, CARD_READER_TIMER_INTERVAL);
	}

	/**
	 * @return true if card reader is connected, false otherwise. Requires
	 *         initialize() to have been called.
	 */
	public static boolean isCardReaderConnected()
	{
		return cardReaderHandler.isReaderConnected();
	}

	/**
	 * Notifies card reader about error. Must be called by all card-reader
	 * implementations where error has occurred.
	 */
	public static void onCardReaderError()
	{
		cardReaderHandler.onCardReaderError();
	}

	/**
	 * Terminate the card reader - this must be called prior to getting to the
	 * sleep.
	 */
	public static void terminate()
	{
		cardReaderTimer.cancel();
		cardReaderHandler.terminate();
	}

}
