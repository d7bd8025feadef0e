/*
 * Checks ConfigData built from its string array form: four fixed entries (serial, version, a path
 * and a flag) followed by key=value settings over defaults. The tests cover the default values and
 * a serialize/deserialize round trip. They also check that the copy constructor gives an
 * independent object and how the available servers combine the failover list with the primary
 * server.
 */
package eu.bridalio.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridalio.safeq.terminal.PrintingApplicationLayout;
import com.bridalio.safeq.terminal.SrteFailoverStrategy;

import java.util.Arrays;

import org.junit.Test;

public class ConfigDataTest {

	@Test
	public void startsFromTheDefaultValues() {
		// The version "2.0-emulator" makes isEmulator true, and the fourth entry "true" gives
		// isSmallMfp.
		ConfigData data = ConfigData.deserialize(new String[] { "SN1", "2.0-emulator", "/scan", "true" });

		assertEquals("SN1", data.getTerminalSn());
		assertTrue(data.isEmulator());
		assertTrue(data.isSmallMfp());
		assertEquals(1, data.getLogLevel());
		assertEquals(5021, data.getSqtaPort());
		assertTrue(data.isAccountingEnabled());
		assertTrue(data.isPdfRotation());
		assertEquals(SrteFailoverStrategy.PARALLEL, data.getFailoverStrategy());
		assertEquals(PrintingApplicationLayout.WAITING_PRINTED_FAVORITE, data.getPrintingApplicationLayout());
		assertEquals(0, data.getFailoverServers().size());
	}

	@Test
	public void serializedFormRoundTripsAndTheCopyIsIndependent() {
		ConfigData data = ConfigData.deserialize(new String[] { "SN1", "2.0", "/scan", "false",
				"primaryServer=10.0.0.1", "sqtaPort=6000", "welcomeToSafeQText=Hello+there" });
		data.setFailoverServers(Arrays.asList(new String[] { "a.example", "b.example" }));
		data.setLogLevel(3);

		// Equal serialized arrays show that the round trip keeps everything, including the
		// failover servers and log level set afterwards.
		ConfigData copy = ConfigData.deserialize(data.serialize());
		assertArrayEquals(data.serialize(), copy.serialize());
		assertEquals(6000, copy.getSqtaPort());
		assertEquals("Hello there", copy.getWelcomeText());
		assertEquals(Arrays.asList(new String[] { "a.example", "b.example" }), copy.getFailoverServers());

		// Changes to the copy must leave the original at log level 3 with debug memory off.
		ConfigData edited = new ConfigData(data);
		edited.setLogLevel(4);
		edited.setDebugMemory(true);
		assertEquals(3, data.getLogLevel());
		assertFalse(data.isDebugMemory());
		assertEquals(4, edited.getLogLevel());
	}

	@Test
	public void availableServersAddThePrimaryOnlyWhenItIsNotAFailoverServer() {
		ConfigData data = ConfigData.deserialize(new String[] { "SN1", "2.0", "/scan", "false",
				"primaryServer=b.example", "failoverServers=a.example,b.example" });
		// The primary b.example is already a failover server, so it is not listed twice.
		assertEquals(Arrays.asList(new String[] { "a.example", "b.example" }), data.getAvailableServers());

		// Setting the primary to c.example appends it at the end without touching the stored
		// failover list.
		data.getConfiguration().add(ConfigurationKey.PRIMARY_SERVER, "c.example");
		assertEquals(Arrays.asList(new String[] { "a.example", "b.example", "c.example" }), data.getAvailableServers());
		assertEquals("the failover servers stay as they were", 2, data.getFailoverServers().size());
	}
}
