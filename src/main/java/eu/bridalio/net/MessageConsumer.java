package eu.bridalio.net;

public interface MessageConsumer {
	
	/**
	 * Method will be called by message consumer, when appropriate message is received
	 * 
	 * @param message - JSON encoded message
	 */
	public void consume(String message);
	
	/**
	 * Asks consumer if a message accepted
	 * 
	 * @param message - JSON encoded message
	 * 
	 * @return true if a message can be consumer
	 */
	public boolean isAccepted(String message);
}
