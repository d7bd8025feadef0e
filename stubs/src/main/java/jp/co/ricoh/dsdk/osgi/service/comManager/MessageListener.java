/*
 * Stand-in for the Ricoh device platform (DSDK): receives the messages sent to an app.
 */
package jp.co.ricoh.dsdk.osgi.service.comManager;

public interface MessageListener {

	void processor(Object message);
}
