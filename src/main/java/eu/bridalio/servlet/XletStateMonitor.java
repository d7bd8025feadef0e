/*
 * Records whether the XLET answers readiness queries, as a lazily created singleton
 * MessageConsumer. sendStatusRequest marks it sleeping and sends IS_XLET_READY, so the flag stays
 * set until a reply clears it.
 */
package eu.bridalio.servlet;

import eu.bridalio.net.MessageConsumer;
import eu.bridalio.net.XletCommander;

public class XletStateMonitor implements MessageConsumer
{
	private volatile boolean isSleeping;

	private static class XletStateMonitorHolder
	{
		private static final XletStateMonitor INSTANCE = new XletStateMonitor();
	}

	public static XletStateMonitor getInstance()
	{
		return XletStateMonitorHolder.INSTANCE;
	}

	public XletStateMonitor()
	{
		isSleeping = true;
	}

	public void sendStatusRequest()
	{
		setSleeping(true);
		XletCommander.sendMessage("IS_XLET_READY", "XletState");
	}

	/**
	 * @return true if Xlet not responding and can be considered as going to
	 *         sleep, false otherwise.
	 */
	public boolean isSleeping()
	{
		return isSleeping;
	}

	public void consume(String message)
	{
		// Sleeping is cleared only when the message is a prefix of "XLET_READY"; "XLET_NOT_READY"
		// sets it to true.
		setSleeping(!"XLET_READY".startsWith(message));
	}

	public boolean isAccepted(String message)
	{
		return "XLET_READY".startsWith(message)
				|| "XLET_NOT_READY".startsWith(message);
	}

	public synchronized void setSleeping(boolean isSleeping)
	{
		this.isSleeping = isSleeping;
	}

}
