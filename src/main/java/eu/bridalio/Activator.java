/*
 * Starts and stops the servlet bundle inside the OSGi framework. start sets up logging, loads
 * configuration from the bundle context, connects the xlet status listener, the message listener
 * and its XletStateMonitor consumer, and initializes the card reader hub. It then registers
 * thirteen servlets under /sqet on the HTTP service, followed by the SSO provider. stop takes down
 * the card reader and xlet links, removes the same aliases and the SSO provider, and releases the
 * logger last. Both methods log any exception and rethrow it, so the framework sees the failure.
 */
package eu.bridalio;

import eu.bridalio.authentication.DefaultSSOProvider;
import eu.bridalio.configuration.ServletDalpConfigurationService;
import eu.bridalio.logger.Logger;
import eu.bridalio.net.XletCommander;
import eu.bridalio.net.XletMessageListener;
import eu.bridalio.servlet.AccountingServlet;
import eu.bridalio.servlet.ChangePasswordServlet;
import eu.bridalio.servlet.ConfigServlet;
import eu.bridalio.servlet.DeleteLogsServlet;
import eu.bridalio.servlet.DirectPrintServlet;
import eu.bridalio.servlet.DownloadLogServlet;
import eu.bridalio.servlet.LicenseServlet;
import eu.bridalio.servlet.LoginServlet;
import eu.bridalio.servlet.OfflinePrintServlet;
import eu.bridalio.servlet.SaveConfigServlet;
import eu.bridalio.servlet.SavePasswordServlet;
import eu.bridalio.servlet.StatusServlet;
import eu.bridalio.servlet.XletStateMonitor;
import eu.bridalio.servlet.XletStatusServlet;
import eu.bridalio.usb.CardReaderHandlingHub;

import jp.co.ricoh.dsdk.system.Limitation;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator {

    /**
     * Subsystem tag passed with every log message from this class.
     */
    private final static String SUBSYS = "Activator";

    @Override
    public synchronized void start(BundleContext bc) throws Exception {
        try {
            final Limitation limit = Limitation.getInstance();
            // Logging is configured first so that every later step, including failures, is written
            // to the log file when temp use is allowed.
            this.configureLogger(limit);

            Logger.logMemory("BridaLio SRET Bundle activator - start", SUBSYS);
            Logger.writeMessage("Initializing BridaLio SRET servlet", SUBSYS, Logger.INFO);

            // The configuration service must be initialized with the bundle context before its
            // getters below can return the password path, version and product ID.
            ServletDalpConfigurationService.getInstance().initialize(bc);
            String pathToPassword = ServletDalpConfigurationService.getInstance().getPathToPassword();
            String version = ServletDalpConfigurationService.getInstance().getVersion();
            final String xletProductID = ServletDalpConfigurationService.getInstance().getXletProductID();

            Logger.writeMessage("Setting xlet ProductID to " + xletProductID, SUBSYS, Logger.DEBUG);
            XletCommander.registerStatusListener(xletProductID);
            XletMessageListener.registerListener(bc);
            // The consumer is added through getListener, so the listener must already be
            // registered on the line above.
            XletMessageListener.getListener().registerConsumer(XletStateMonitor.getInstance());
            CardReaderHandlingHub.initialize();

            HttpService http = this.getHttpService(bc);
            // Without an HTTP service no servlets are registered, but start still completes, and
            // the SSO provider receives the same reference, which can be null.
            if (http != null) {
                Logger.logMemory("Before registerServlet", SUBSYS);
                // Null init parameters and a null HttpContext make the HTTP service use its
                // default context; each alias here must match one removed in stop.
                http.registerServlet("/sqet/Chpass", new ChangePasswordServlet(), null, null);
                http.registerServlet("/sqet/Config", new ConfigServlet(version, pathToPassword), null, null);
                http.registerServlet("/sqet/DeleteLogs", new DeleteLogsServlet(), null, null);
                http.registerServlet("/sqet/DownloadLog", new DownloadLogServlet(), null, null);
                http.registerServlet("/sqet/Licence", new LicenseServlet(), null, null);
                http.registerServlet("/sqet/Login", new LoginServlet(), null, null);
                http.registerServlet("/sqet/SaveConfigServlet", new SaveConfigServlet(), null, null);
                http.registerServlet("/sqet/SavePasswordServlet", new SavePasswordServlet(pathToPassword), null, null);
                http.registerServlet("/sqet/Status", new StatusServlet(), null, null);
                http.registerServlet("/sqet/XletStatus", new XletStatusServlet(), null, null);
                http.registerServlet("/sqet/DirectPrintServlet", new DirectPrintServlet(), null, null);
                http.registerServlet("/sqet/OfflinePrintServlet", new OfflinePrintServlet(), null, null);
                http.registerServlet("/sqet/StartAccountingServlet", new AccountingServlet(), null, null);
                Logger.logMemory("After registerServlet", SUBSYS);
            }
            DefaultSSOProvider.getInstance().register(http);
            Logger.writeMessage("------------------------------------------------------", SUBSYS, Logger.INFO);
            Logger.writeMessage("--------- SRTE Servlet " + version + " is started ----------", SUBSYS, Logger.INFO);
            Logger.writeMessage("------------------------------------------------------", SUBSYS, Logger.INFO);
        } catch (final Exception exc) {
            Logger.writeMessage("Exception while starting Activator", SUBSYS, Logger.ERROR, exc);
            // Rethrowing makes the framework treat the bundle start as failed instead of leaving
            // it half started.
            throw exc;
        }
    }

    @Override
    public synchronized void stop(BundleContext bc) throws Exception {
        try {

            Logger.writeMessage("Request to stop StartUp thread...", SUBSYS, Logger.DEBUG);

            // Card reader and xlet connections are shut down before the servlets are removed.
            CardReaderHandlingHub.terminate();
            XletCommander.unregisterStatusListener();
            XletMessageListener.unregisterListener(bc);
            // Logging continues after the swapper stops; Logger.release comes last so the shutdown
            // messages below are still written.
            Logger.stopSwapper();
            Logger.writeMessage("Unregistering servlet pages...", SUBSYS, Logger.INFO);

            // The service is looked up again rather than kept from start, so the current
            // registration is used.
            HttpService http = this.getHttpService(bc);
            if (http != null) {
                http.unregister("/sqet/Chpass");
                http.unregister("/sqet/Config");
                http.unregister("/sqet/DeleteLogs");
                http.unregister("/sqet/DownloadLog");
                http.unregister("/sqet/Licence");
                http.unregister("/sqet/Login");
                http.unregister("/sqet/SaveConfigServlet");
                http.unregister("/sqet/SavePasswordServlet");
                http.unregister("/sqet/Status");
                http.unregister("/sqet/XletStatus");
                http.unregister("/sqet/DirectPrintServlet");
                http.unregister("/sqet/OfflinePrintServlet");
                http.unregister("/sqet/StartAccountingServlet");
            }

            DefaultSSOProvider.getInstance().unregister(http);
            Logger.writeMessage("------------------------------------------------------", SUBSYS, Logger.INFO);
            Logger.writeMessage("-------------- SRTE Servlet is stopped ---------------", SUBSYS, Logger.INFO);
            Logger.writeMessage("------------------------------------------------------", SUBSYS, Logger.INFO);

            Logger.release();
        } catch (Exception exc) {
            Logger.writeMessage("Exception while stopping Activator", SUBSYS, Logger.ERROR, exc);
            throw exc;
        }
    }


    /**
     * Returns null, after logging an error, when no HTTP service is registered or when getService
     * returns null for the reference found.
     */
    private HttpService getHttpService(BundleContext bc) {

        ServiceReference servRef = bc.getServiceReference(HttpService.class.getName());
        if (servRef == null) {
            Logger.writeMessage("Service object not found", SUBSYS, Logger.ERROR);
            return null;
        }

        HttpService http = (HttpService) bc.getService(servRef);
        if (http == null) {
            Logger.writeMessage("HTTP service not found", SUBSYS, Logger.ERROR);
            return null;
        }

        return http;
    }

    private void configureLogger(Limitation limit) {
        // The logger writes to s_sret_stdout.log in java.io.tmpdir only when the device allows
        // temp use; otherwise Logger.initialize is skipped.
        if (limit.canUseTemp()) {
            Logger.initialize(System.getProperty("java.io.tmpdir"), "s_sret_stdout.log", "S", null);
        }
        // With temp use allowed this logs "Path to log files: (true)" followed by the temp
        // directory; without it, "(false) is not possible to set".
        Logger.writeMessage(
                "Path to log files: (" + limit.canUseTemp() + ")" + (limit.canUseTemp() ? System.getProperty("java.io.tmpdir")
                        : " is not possible to set"), SUBSYS, Logger.INFO);
    }
}
