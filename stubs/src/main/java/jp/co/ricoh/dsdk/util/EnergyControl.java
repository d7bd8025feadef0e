/*
 * Stand-in for the Ricoh device platform (DSDK): the device's power saving. This host never sleeps,
 * so a lock only keeps the device awake in name.
 */
package jp.co.ricoh.dsdk.util;

public class EnergyControl {

	private static final EnergyControl instance = new EnergyControl();

	public static EnergyControl getInstance() {
		return instance;
	}

	public Object lock() {
		return new Object();
	}

	public void unlock(Object lock) {
	}
}
