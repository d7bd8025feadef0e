/*
 * Wakes the copier from power-saving mode while holding an EnergyControl lock. It asks
 * XletStateMonitor for a status, waits a second, and while the device still sleeps keeps polling
 * once a second for up to thirty seconds. The result is whether the device is awake after the lock
 * is released.
 */
package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;

import jp.co.ricoh.dsdk.util.EnergyControl;

/**
 * Used to check if copier is in power-saving mode and wakes-up it in case it sleeps.
 */
class DeviceAwakener {
	
	static final int	WAIT_FOR_STATUS_UPDATE_TIME                    = 1000;
	static final int	TIME_FOR_RESEND_READY_QUESTION                  = 2000;
	static final int	XLET_MAX_WAITING_TIME                           = 30000;
	
	boolean wakeUpDevice() {
		Object deviceLock = getDeviceLock();
		
		if (isWakeUpNecessary()) {
			tryToWakeUpDevice();
		}
		
		releaseDeviceLock(deviceLock);
		return !XletStateMonitor.getInstance().isSleeping();
	}
	
	private void tryToWakeUpDevice() {
		long startTime = System.currentTimeMillis();
		
		// Elapsed time counts from the start of this loop, after the one-second check already
		// spent, so the worst case is about 1 s + 30 s + one last 1 s sleep.
		while (XletStateMonitor.getInstance().isSleeping() && ((System.currentTimeMillis() - startTime) < XLET_MAX_WAITING_TIME)) {			
			Logger.writeMessage("Waking up device", XletStatusServlet.class.getName(), Logger.DEBUG);
			resendRequestForStatusUpdate(startTime);
			waitForStatusUpdate();
		}
	}

	private void waitForStatusUpdate() {
		try {
			Thread.sleep(WAIT_FOR_STATUS_UPDATE_TIME);
		} catch (InterruptedException e) {
			Logger.writeMessage(
					"Waiting in thread XletStatusServlet was interrupted.",
					XletStatusServlet.class.getName(), Logger.WARNING, e);					
		}
	}	

	private void resendRequestForStatusUpdate(long startTime) {
		// Strictly more than 2000 ms: the passes at about 0 and 1000 ms only wait, and later ones
		// send a new status request before each one-second wait.
		if ((System.currentTimeMillis() - startTime) > TIME_FOR_RESEND_READY_QUESTION) {
			XletStateMonitor.getInstance().sendStatusRequest();
		}
	}	
	
	private boolean isWakeUpNecessary() {
		XletStateMonitor.getInstance().sendStatusRequest();
		waitForStatusUpdate();
		return XletStateMonitor.getInstance().isSleeping();
	}
	
	private void releaseDeviceLock(Object deviceLock) {
		if (deviceLock != null) {
			EnergyControl.getInstance().unlock(deviceLock);
		}
	}

	private Object getDeviceLock() {
		return EnergyControl.getInstance().lock();
	}
	
}
