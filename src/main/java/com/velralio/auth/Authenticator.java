package com.velralio.auth;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jp.co.ricoh.dsdk.auth.service.AuthContext;
import jp.co.ricoh.dsdk.auth.service.AuthListener;
import jp.co.ricoh.dsdk.auth.service.AuthReleaseEvent;
import jp.co.ricoh.dsdk.auth.service.AuthSetUpEvent;
import jp.co.ricoh.dsdk.auth.service.LoginEvent;
import jp.co.ricoh.dsdk.auth.service.LogoutEvent;
import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * The Authenticator object communicates with the AAA service
 * to support authentication on MFPs.
 * <p/>
 * <p/>Use {@link #create(java.lang.Object,java.lang.String)} on an MFP, or
 * {@link #create(String,String)} for a remote machine.
 * <p/>
 * <p/> Authenticator objects employ the HTTP protocol to communicate with the
 * deployed AAA service.
 */
public class Authenticator {

    /** Name of the USER properties as used by the Adaptable Authentication API. */
    public static class USER {

        public static final String STATUS = "Status";
        public static final String IDENTIFIER = "UserId";
        public static final String AUTHENTICATOR = "Authenticator";
        public static final String AUTHENTICATOR_PROVIDER = "Provider";
        public static final String DISPLAY_NAME = "DisplayName";
        public static final String FIRST_NAME = "FirstName";
        public static final String MIDDLE_NAME = "MiddleName";
        public static final String LAST_NAME = "LastName";
        public static final String GROUP = "Group";
        public static final String EMAIL = "Email";
        public static final String HOME_FOLDER = "HomeFolder";
    }

    /** Name of the CREDENTIAL properties as used by the Adaptable Authentication API. */
    public static class CREDENTIAL {

        public static final String STATUS = "Status";
        public static final String SESSION_ID = "SessionId";
        public static final String USER_ID = "UserId";
        public static final String PASSWORD = "Password";
        public static final String NTLM_DOMAIN = "Domain";
        public static final String NTLM_HOST = "Host";
    }

    /** Authentication Context Mode session prefix. */
    public static final String AAA_AUTH_CONTEXT_MODE = "AAAA";

    /** Message issued to indicate a new authenticator is now available. */
    public static final String AAA_AUTH_AVAILABLE = "AUTH_AVAILABLE";
    /** Message issued to indicate an existing authenticator has quit. */
    public static final String AAA_AUTH_QUIT = "AUTH_QUIT";

    /** Active Authenticator objects, hashed by machine name */
    private static Hashtable objects = new Hashtable();
    /** SSL flag for "localhost" Authenticator objects. */
    private static boolean sslLocalHost = false;
    /** Flag to indicate if SSL use has been set up. */
    private static boolean sslInstalled = false;
    /** Extracted cacerts keystore. */
    private static File cacerts = null;

    /** Old keystore. */
    private static String sslStore = null;
    /** Old keystore password. */
    private static String sslStorePassword = null;

    /** Name of the machine associated with this Authenticator object. */
    private String machine = "localhost";
    /** Login/logout listeners. */
    private Vector listeners = new Vector();

    /** Client session ID. */
    private String session = null;
    /** Client user name. */
    private String user = null;
    /** Client password. */
    private String password = null;
    /** Unique client registration ID. */
    private String id = null;
    /** Client's OSGi execution context. */
    private Object context = null;
    /** Client's AAA AuthContext object. */
    private AuthContext authContext = null;

    /**
     * Local, authentication available, notification listener, non-null on MFP
     * only
     */
    private MessageListener listener = null;

    /** True if this Authenticator object is "open". */
    private boolean open = true;

    /** True if this Authenticator object is "SSL". */
    private boolean ssl = true;

    /** True if this AAA AuthContext object requires login/logout notification. */
    private boolean mustNotify = false;
    /** True if this Authenticator object is registered with the AAA authentication service. */
    private boolean wasRegistered = false;

    /**
     * RegistrationGate controls access for invoking AAA after login
     */
    private static class RegistrationGate {

        /** Denotes whether AAA session has been obtained **/
        private boolean registrationInProgress = false;

        /** Wait this many millis or until AAA session registered **/
        private static final long REGISTRATION_GATE_TIMEOUT = 2000; // ms

        /** RegistrationGate constructor **/
        private RegistrationGate() {
        }

        /** Set such that no invocations are passed through **/
        private synchronized void createGate() {
            registrationInProgress = true;

        }

        /** Open access for waiting threads after wait state **/
        private synchronized void clearGate() {
            if (registrationInProgress) {
                // notifyAll() wakes every thread blocked in waitOnRegistrationGate(). A thread
                // that arrives after this returns at once.
                notifyAll(); // clear all waiting invocations
                registrationInProgress = false;
                System.out.println("*** registration gate cleared");
            }
        }



        /** Used by login support
         * Wait for the registration gate to be passed
         * before allowing method invocation **/
        private synchronized void waitOnRegistrationGate() {
            if (registrationInProgress) {
                try {
                    // wait() gives up the monitor, which lets clearGate() enter and call
                    // notifyAll(). The thread resumes on that notify or when the timeout runs out,
                    // whichever comes first.
                    wait(REGISTRATION_GATE_TIMEOUT);
                }
                catch (InterruptedException ex) {
                    // Continue:  at worst we'll get failure
                    // messages from AAA
                }
            }
        }

    }

    /** Manage/regulate AAA access for ComManager threads      */
    private RegistrationGate registrationGate = new RegistrationGate();

    /**
     * Retrieves all of the Authenticator objects in the system.
     *
     * @return The Authenticator hashtable.
     */
    private static Hashtable getObjects() {
        return objects;
    }

    /**
     * Creates an Authenticator object. If an Authenticator object for the
     * "localhost" is already active and is known, it will be returned;
     * otherwise, a new Authenticator will be returned.
     *
     * @param context Client execution context.
     * @param id      Unique registration ID.
     * @return The found Authenticator or the newly created one.
     * @throws IOException if the Authenticator could not be created.
     */
    public static Authenticator create(Object context, String id)
            throws IOException {
        // Once a "localhost" Authenticator exists, it is returned and the context and id arguments
        // are ignored.
        Authenticator auth = (Authenticator) objects.get("localhost");
        if (auth != null) {
            return auth;
        }
        return new Authenticator(context, id);
    }

    /**
     * Creates a new Authenticator object for the specified machine, replacing
     * any existing one for the same machine.
     *
     * @param machine Name of the MFP.
     * @param session Client session ID.
     * @return The newly created Authenticator.
     * @throws IOException if the Authenticator could not be created.
     */
    public static Authenticator create(String machine, String session)
            throws IOException {
        return new Authenticator(machine, session);
    }

    /**
     * Creates an Authenticator object. If an Authenticator object for the
     * "localhost" already exists, an error will be thrown; otherwise, a new,
     * unique Authenticator will be returned.
     *
     * @param context Client execution context.
     * @param id      Unique registration ID.
     * @throws IOException if the "localhost" Authenticator already exists.
     */
    private Authenticator(Object context, String id)
            throws IOException {
        this.context = context;
        this.id = id;
        this.machine = "localhost";
        // The entry is stored only after this check passes, so a rejected constructor leaves the
        // table unchanged.
        if (objects.containsKey("localhost")) {
            throw new IOException(
                    "local authenticator object already created");
        }
        // SSL is taken from sslLocalHost when the object is built. Remote Authenticators keep the
        // default of true.
        ssl = sslLocalHost;
        // The object is stored before AuthContext creation. If that creation fails, the
        // Authenticator still works, with authContext null.
        objects.put(machine, this);
        try {
            authContext = new AuthContext();
        }
        catch (Exception e) {
            /*
                * Ignore AuthContext creation failure
                */
        }
        catch (NoClassDefFoundError ncde) {
            // AAA interface not present
            authContext = null;
        }
    }

    /**
     * Creates an Authenticator object. If an Authenticator object for the the
     * same machine already exists, it will be replaced.
     *
     * @param machine The name of the machine associated with the Authenticator.
     * @param session The session associated with the client.
     * @throws IOException if the Authenticator object could not be created.
     */
    private Authenticator(String machine, String session) throws IOException {
        this.machine = machine;
        this.session = session;
        // Any Authenticator already stored for this machine is replaced without being closed.
        objects.put(machine, this);
    }

    /**
     * Creates an Authenticator object. If an Authenticator object for the the
     * same machine already exists, it will be replaced.
     *
     * @param machine  The name of the machine associated with the Authenticator.
     * @param user     Login user ID.
     * @param password Login user password.
     * @throws IOException if the Authenticator object could not be created.
     */
    private Authenticator(String machine, String user,
            String password) throws IOException {
        this.machine = machine;
        this.user = user;
        this.password = password;
        objects.put(machine, this);
    }

    /**
     * Finalize this Authenticator object.
     *
     * @throws HttpException if an HTTP error occurs during processing.
     */
    protected void finalize() throws HttpException, Throwable {
        // close() runs only if the object is still open, and super.finalize() runs even if close()
        // throws.
        try {
            if (open) {
                close();
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Decommissions the Authenticator object.
     *
     * @throws HttpException if an HTTP error occurs during processing.
     */
    public void close() throws HttpException {
        // Only MFP-side objects have a context and a registration to undo.
        if (context != null) {
            unregister();
        }
        open = false;
        // Removal is by machine name. Closing an object that has already been replaced drops the
        // current entry for that name.
        objects.remove(machine);
        // The extracted keystore is shared by all Authenticators. It is deleted only when the last
        // one closes.
        if (objects.size() == 0) {
            try {
                deleteKeyStore();
            }
            catch (IOException ex) {
                throw new HttpException(ex.getMessage());
            }
        }
    }

    /**
     * Returns the machine represented by this Authenticator object.
     *
     * @return the String form of the machine.
     */
    public String getMachine() {
        return machine;
    }

    /**
     * Returns the session represented by this Authenticator object.
     *
     * @return the String form of the session.
     */
    public String getSession() {
        return session;
    }

    /**
     * Returns the URL for this Authenticator's machine.
     *
     * @return the String form of the URL.
     */
    private String getUrl() {
        // Plain HTTP uses port 8080 and SSL uses port 51443. The credential scope in invoke() uses
        // the same SSL port.
        if (!ssl) {
            return "http://" + machine + ":8080/aaa/rest";
        }
        return "https://" + machine + ":51443/aaa/rest";
    }

    /**
     * Adds an authentication listener for login and logout notification. An
     * authentication listener is an
     * <code>
     * AuthListener
     * </code>
     * , and must be used in the OSGi execution context. If this Authenticator
     * is not yet registered, it registers with the authentication service.
     *
     * @param listener The login/logout event listener.
     * @return true if added.
     */
    public boolean addAuthListener(AuthListener listener) {
        AAAListenerEncapsulator encapsulatingListener = new AAAListenerEncapsulator();
        encapsulatingListener.setAuthListener(listener);
        return addToContext(encapsulatingListener);
    }

    /**
     * Removes an authentication listener for login and logout notifications.
     * The listener must be a
     * <code>
     * AuthListener
     * </code>
     * .
     *
     * @param listener The login/logout event listener.
     * @return true if removed.
     */
    public boolean removeAuthListener(AuthListener listener) {
        AAAListenerEncapsulator encapsulatingListener = findListenerEncapsulator(listener);
        boolean removed = false;
        if (encapsulatingListener != null) {
            // The result of removeFromContext() is ignored. The method reports true whenever a
            // wrapper was found.
            removeFromContext(encapsulatingListener);
            removed = true;
        }
        return removed;
    }

    /**
     * Adds an authentication listener for login and logout notification. An
     * authentication listener is a class that implements
     * <code>
     * LoginListener
     * </code>
     * , and must be used in the OSGi execution context. If this Authenticator
     * is not yet registered, it registers with the authentication service.
     *
     * @param listener The login/logout event listener.
     * @return true if added.
     */
    public boolean add(LoginListener listener) {
        AAAListenerEncapsulator encapsulatingListener = new AAAListenerEncapsulator();
        encapsulatingListener.setLoginListener(listener);
        return addToContext(encapsulatingListener);
    }

    /**
     * Removes a login listener.
     *
     * @param listener The login/logout event listener.
     */
    public void remove(LoginListener listener) {
        AAAListenerEncapsulator encapsulatingListener = findListenerEncapsulator(listener);
        if (encapsulatingListener != null) {
            removeFromContext(encapsulatingListener);
        }
    }

    /**
     * Adds a wrapped listener to internal list and makes sure that AAA
     * registration has been performed so that the listener wrapper can receive
     * messages.
     *
     * @param encapsulatingListener Wrapped listener.
     * @return true if added.
     */
    private boolean addToContext(
            AAAListenerEncapsulator encapsulatingListener) {
        boolean result = true;

        // Remote Authenticators have no context, and this is reported as an Error rather than an
        // exception.
        if (context == null) {
            throw new Error("Listeners can only be added on an MFD");
        }

        // The listener stays in the list even if registration fails. Because wasRegistered stays
        // false, the next add retries the registration.
        listeners.add(encapsulatingListener);

        if (!wasRegistered) {
            try {
                register();
            }
            catch (HttpException e) {
                System.out.println("aaa-client could not register with authentication provider");
                e.printStackTrace();
            }
        }

        // Only AuthListeners, whether passed in directly or built as adapters, go to the
        // AuthContext. A plain LoginListener with no adapter is reached only through ComManager
        // messages.
        if (authContext != null &&
                encapsulatingListener.getAuthListener() != null) {
            result = authContext.addAuthListener(encapsulatingListener.
                    getAuthListener());
        }

        return result;
    }

    /**
     * Removes a wrapped listener from internal list and remove from AAA if
     * necessary.
     *
     * @param encapsulatingListener Wrapped listener.
     * @return true if removed.
     */
    private boolean removeFromContext(
            AAAListenerEncapsulator encapsulatingListener) {
        boolean result = true;

        if (context == null) {
            throw new Error(
                    "Listeners can only be added/removed on an MFD");
        }

        listeners.remove(encapsulatingListener);

        if (authContext != null &&
                encapsulatingListener.getAuthListener() != null) {
            result = authContext.removeAuthListener(encapsulatingListener.
                    getAuthListener());

        }

        return result;
    }

    /**
     * A class to encapsulate various types of listeners, both OSGi and
     * non-OSGi, because we need to use the listener for message (by adding it
     * to AAA) and we need to use it in the callback as well.
     */
    private class AAAListenerEncapsulator implements LoginListener {
        LoginListener clientListener = null;
        Object authListener = null;

        AAAListenerEncapsulator() {
        }

        /**
         * Sets the LoginListener on the encapsulator. If an AuthContext is
         * available, the listener is also wrapped in an AuthListenerAdapter
         * that is used as the AuthListener for AAA.
         *
         * @param clientListener The client's LoginListener.
         */
        public void setLoginListener(LoginListener clientListener) {
            // An adapter is built only when an AuthContext exists. Otherwise authListener stays
            // null, and the wrapper delivers events directly to clientListener.
            if (authContext != null) {
                try {
                    authListener = new AuthListenerAdapter(clientListener);

                }
                catch (Exception e) {
                    /*
                        * Adapter not available: keep the plain listener
                        */
                }
                catch (NoClassDefFoundError ncde) {
                    /*
                        * AAA interface not present
                        */
                }

            }
            this.clientListener = clientListener;
        }

        public void setAuthListener(AuthListener authListener) {
            this.authListener = authListener;
        }

        public boolean hasListener(Object listener) {
            // Matching is by identity, so removal needs the same object that was added.
            return listener == clientListener || listener == authListener;
        }

        public LoginListener getLoginListener() {
            return clientListener;
        }

        public AuthListener getAuthListener() {
            return (AuthListener) authListener;
        }

        /**
         * clientListener takes precedence. A wrapped AuthListener gets a null event, which
         * AuthListenerAdapter treats as success.
         */
        public void login(String sessionId) {
            if (clientListener != null) {
                clientListener.login(sessionId);
            }
            else if (authListener != null) {
                ((AuthListener) authListener).login(null);
            }
        }

        public void logout() {
            if (clientListener != null) {
                clientListener.logout();
            }
            else if (authListener != null) {
                ((AuthListener) authListener).logout(null);
            }
        }
    }

    /**
     * An AuthListener implementation that delegates to a proxied
     * LoginListener.
     */
    private class AuthListenerAdapter implements AuthListener {

        LoginListener clientListener = null;

        AuthListenerAdapter(LoginListener clientListener) {
            this.clientListener = clientListener;
        }

        public LoginListener getLoginListener() {
            return clientListener;
        }

        public void setUp(AuthSetUpEvent event) {
        }

        public void release(AuthReleaseEvent event) {
        }

        public void login(LoginEvent event) {
            // A result of 0, or a null event, counts as success. The session reported is this
            // Authenticator's current session, not one taken from the event.
            if (event == null || event.getResult() == 0) {
                clientListener.login(session);
            }
        }

        public void logout(LogoutEvent event) {
            if (event == null || event.getResult() == 0) {
                clientListener.logout();
            }
        }

        public int getPriority() {
            return 5;
        }
    }

    /**
     * Searches the internal list of wrapped listeners to see if a listener is
     * present.
     *
     * @param listener Listener to look for.
     * @return The wrapping encapsulator, or null if not found.
     */
    private AAAListenerEncapsulator findListenerEncapsulator(
            Object listener) {
        AAAListenerEncapsulator result = null;
        // The loop stops at the first match. A listener added twice has to be removed twice.
        for (int i = 0; i < listeners.size() && result == null; i++) {
            AAAListenerEncapsulator encapsulator =
                    (AAAListenerEncapsulator) listeners.get(i);

            if (encapsulator.hasListener(listener)) {
                result = encapsulator;
            }
        }
        return result;
    }

    /**
     * Obtains information for the current user associated with this
     * Authenticator object.
     *
     * @return The key/value pairs of the user.
     */
    public Hashtable getUser() {
        Properties retVal = new Properties();
        String statusValue = null;
        try {
            // This returns at once unless register() has set the gate. Otherwise it waits at most
            // 2000 ms for a "login:" message. If no login message arrives, the gate stays set, so
            // every later call waits the full timeout again until one does.
            registrationGate.waitOnRegistrationGate();
            // When no session is known, addSession() returns this empty array and the request
            // carries no parts.
            Part[] args = new Part[0];
            args = addSession(args);
            PostMethod method = invoke("user", args);
            InputStream rin = method.getResponseBodyAsStream();
            // Properties.load() reads key=value lines from the response body.
            retVal.load(rin);

            /*
                * Fill in a missing user ID or display name from the name parts.
                */
            if (isEmpty((String) retVal.get(USER.IDENTIFIER)) ||
                    isEmpty((String) retVal.get(USER.DISPLAY_NAME))) {
                String firstName = (String) retVal.get(USER.FIRST_NAME);
                String middleName = (String) retVal.get(USER.MIDDLE_NAME);
                String lastName = (String) retVal.get(USER.LAST_NAME);
                if (!isEmpty(firstName) || !isEmpty(lastName)) {
                    // Spaces are added only between non-empty parts. Examples: "Ann","","Lee"
                    // gives "Ann Lee"; null,"B","Lee" gives "B Lee"; "Ann","B","" gives "Ann B";
                    // "", null, "Lee" gives "Lee". A middle name alone never reaches this point.
                    String displayName = (firstName == null ? "" : firstName)
                            + (!isEmpty(firstName) && !isEmpty(middleName) ? " " : "")
                            + (middleName == null ? "" : middleName)
                            + ((isEmpty(middleName) && isEmpty(firstName) || isEmpty(lastName)) ? "" : " ")
                            + (lastName == null ? "" : lastName);
                    // Only empty fields are filled in. An identifier or display name sent by the
                    // server is kept.
                    if (isEmpty((String) retVal.get(USER.IDENTIFIER))) {
                        retVal.put(USER.IDENTIFIER,
                                displayName);
                    }

                    if (isEmpty((String) retVal.get(USER.DISPLAY_NAME))) {
                        retVal.put(USER.DISPLAY_NAME,
                                displayName);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a non-200 status, is reported through the Status property
            // instead of being thrown. Any properties already loaded before the failure are still
            // returned.
            statusValue = (e.getMessage() == null) ? e.toString() : e.getMessage();
        }

        if (statusValue == null) {
            statusValue = "OK";
        }
        retVal.put(USER.STATUS, statusValue);

        return retVal;
    }

    /**
     * Checks if the specified string is empty, i.e. null or 0-length.
     *
     * @param test The string to check.
     * @return true if empty.
     */
    private static boolean isEmpty(String test) {
        return test == null || test.length() == 0;
    }

    /**
     * Obtains certificate information for the machine associated with this
     * Authenticator.
     *
     * @return The certificate.
     * @throws IOException if an I/O error occurs during processing.
     * @throws CertificateException if un unresolvable certificate error
     * occurs.
     */
    public X509Certificate getCert() throws IOException, CertificateException {
        // All certificate queries post to the "cert" endpoint, and the "method" part selects which
        // certificate is returned.
        Part[] args = {
            new StringPart("method", "getCert"),
        };
        args = addSession(args);
        PostMethod method = invoke("cert", args);

        return toX509CertificateReturnValue(method);
    }

    /**
     * Obtains the email signature certificate for the machine associated with
     * this Authenticator.
     *
     * @return The certificate.
     * @throws IOException if an I/O error occurs during processing.
     * @throws CertificateException if un unresolvable certificate error
     * occurs.
     */
    public X509Certificate getEmailSignatureCert() throws IOException,
            CertificateException {
        Part[] args = {
        new StringPart("method", "getEmailSignatureCert"),
        };
        args = addSession(args);
        PostMethod method = invoke("cert", args);

        return toX509CertificateReturnValue(method);
    }

    /**
     * Obtains the email encryption certificate for the machine associated with
     * this Authenticator.
     *
     * @return The certificate.
     * @throws IOException if an I/O error occurs during processing.
     * @throws CertificateException if un unresolvable certificate error
     * occurs.
     */
    public X509Certificate getEmailEncryptionCert() throws IOException,
            CertificateException {
        Part[] args = {
        new StringPart("method", "getEmailEncryptionCert"),
        };
        args = addSession(args);
        PostMethod method = invoke("cert", args);

        return toX509CertificateReturnValue(method);
    }

    /**
     * Gets the signature for a string.
     *
     * @param s The string to sign.
     * @return The signature.
     * @throws IOException if an I/O error occurs during processing.
     */
    public String sign(String s) throws IOException {
        Part[] args = {
            new StringPart("s", s),
        };
        args = addSession(args);
        PostMethod method = invoke("sign", args);

        // The bytes are decoded with the platform default charset.
        return toStringReturnValue(method);
    }

    /**
     * Register with a service.
     *
     * @throws HttpException if an HTTP error occurs during processing.
     */
    private void register() throws HttpException {
        if (context == null) {
            throw new Error("Authenticator.register() only allowed on MFD");
        }
        // The gate is set before any registration, so user queries wait for the first login
        // message. Only a "login:" message clears it. A failure in invoke() below leaves the gate
        // set.
        registrationGate.createGate();
        ComManager manager = ComManager.getInstance();
        if (manager != null) {
            manager.registry(context);
            // The previous listener is removed before a new one is added. Without this,
            // re-registering would leave two listeners and every message would be handled twice.
            if (listener != null) {
                manager.removeListener(context, listener);
            }
            listener = new MessageListener() {

                public void processor(Object msgObj) {
                    if (msgObj instanceof String) {
                        String message = (String) msgObj;
                        // The service announcing itself again triggers re-registration under the
                        // same id, without a session. A failure here leaves wasRegistered
                        // unchanged.
                        if (message.equals(AAA_AUTH_AVAILABLE)) {
                            Part[] args = {
                                new StringPart("id", id),
                            };
                            try {
                                invoke("register", args);
                                wasRegistered = true;
                            }
                            catch (Exception e) {
                                /*
                                    * Ignore registration failure
                                    */
                            }
                        }
                        else if (message.equals(AAA_AUTH_QUIT)) {
                            // Clearing the flag makes the next addToContext() call register again.
                            wasRegistered = false;
                        }
                        else if (message.length() > 6 &&
                                message.substring(0, 6).
                                equals("login:")) {
                            session =
                                    message.substring(6);
                            // The gate is cleared before listeners run, so a getUser() call
                            // blocked in waitOnRegistrationGate() goes ahead with the new session.
                            registrationGate.clearGate();
                            mustNotify = !session.startsWith(
                                    AAA_AUTH_CONTEXT_MODE);
                            /*
                                * Notify listeners only if there is no AuthContext
                                * or the session is not in authentication context
                                * mode.
                                */
                            for (int i = 0; i < listeners.size(); i++) {
                                // Every element of listeners is an AAAListenerEncapsulator, which
                                // implements LoginListener, so this cast always holds.
                                LoginListener loginListener = (LoginListener) listeners.
                                        get(i);
                                // When an AuthContext exists and the session carries the
                                // AAA_AUTH_CONTEXT_MODE prefix, listeners are reached through the
                                // AuthContext instead. Skipping them here avoids a second
                                // delivery.
                                if (authContext == null || mustNotify) {
                                    try {
                                        loginListener.login(
                                                session);
                                    }
                                    catch (Throwable t) {
                                        /*
                                            * NO-OP: prevent user exception
                                            * error
                                            */
                                    }
                                }
                            }
                        }
                        else if (message.equals("logout")) {
                            /*
                                * Ditto for login(String session)
                                */
                            for (int i = 0; i < listeners.size(); i++) {
                                LoginListener loginListener = (LoginListener) listeners.
                                        get(i);
                                // mustNotify still holds the value set by the most recent login
                                // message. The session field is not cleared on logout.
                                if (authContext == null || mustNotify) {
                                    try {
                                        loginListener.logout();
                                    }
                                    catch (Throwable t) {
                                        /*
                                            * NO-OP: prevent user exception
                                            * error
                                            */
                                    }
                                }
                            }
                        }
                    }
                }
            };
            manager.addListener(context, listener);
        }
        // The server registration runs even when no ComManager instance exists. If it fails, the
        // HttpException reaches the caller and wasRegistered stays false.
        Part[] args = {
            new StringPart("id", id),
        };
        invoke("register", args);
        wasRegistered = true;
    }

    /**
     * Unregister from a service.
     *
     * @throws HttpException if an HTTP error occurs during processing.
     */
    private void unregister() throws HttpException {
        // Failures while detaching from ComManager are ignored, so the server-side unregister
        // below is still attempted.
        try {
            ComManager manager = ComManager.getInstance();
            if (manager != null) {
                manager.removeListener(context, listener);
                manager.unregistry(context);
            }
        }
        catch (Exception e) {
            // Ignore.
        }
        // The server is contacted only when a registration is recorded. The session is sent along
        // when one is known.
        if (wasRegistered) {
            if (context == null) {
                throw new Error("Authenticator.unregister() only allowed on MFD");
            }
            Part[] args = {
                new StringPart("id", id),
            };
            args = addSession(args);
            invoke("unregister", args);
            wasRegistered = false;
        }
    }

    /**
     * Invokes a service with a given method and arguments.
     *
     * @param method The name of the method to invoke.
     * @param args The arguments of the method.
     * @return The HTTP PostMethod object.
     * @throws HttpException if an HTTP error occurs during processing.
     */
    private PostMethod invoke(String method, Part[] args)
            throws HttpException {
        // The system trust-store properties point at the extracted keystore only for the length of
        // one request. The finally block below restores them.
        try {
            if (ssl) {
                installKeyStore();
            }
        }
        catch (IOException ex) {
            throw new HttpException(ex.getMessage());
        }
        PostMethod postMethod = new PostMethod(getUrl() + "/" + method);
        HttpClient client = new HttpClient();
        // The credentials are scoped to the machine and port 51443. That port must match the one
        // in getUrl().
        if (user != null && password != null) {
            client.getParams().setAuthenticationPreemptive(true);
            Credentials defaultcreds =
                    new UsernamePasswordCredentials(user, password);
            client.getState().setCredentials(
                    new AuthScope(machine, 51443, AuthScope.ANY_REALM),
                    defaultcreds);
        }
        MultipartRequestEntity entity = new MultipartRequestEntity(args, postMethod.getParams());
        postMethod.setRequestEntity(entity);
        try {
            int status = client.executeMethod(postMethod);
            if (status != HttpStatus.SC_OK) {
                throw new HttpException("Adaptable Authentication API: status (" + status + ")");
            }
            // This call reads the whole response into memory before the finally block releases the
            // connection. That is why callers such as getUser() and getCert() can still read the
            // body through getResponseBodyAsStream() after invoke() returns.
            postMethod.getResponseBody();
        }
        catch (IOException ex) {
            // HttpException is an IOException, so the non-200 exception thrown above is caught
            // here and wrapped again. For example, a 500 becomes "AAA: invoke("user",...) failed:
            // Adaptable Authentication API: status (500)".
            throw new HttpException("AAA: invoke(\"" + method + "\",...) failed: " + ex.getMessage(), ex);
        }
        finally {
            postMethod.releaseConnection();
            try {
                if (ssl) {
                    uninstallKeyStore();
                }
            }
            catch (IOException ex) {
                // An exception thrown here replaces any exception already leaving the try block.
                throw new HttpException(ex.getMessage());
            }
        }
        return postMethod;
    }

    /**
     * Gets the return value as a string.
     *
     * @param method The HTTP PostMethod object.
     * @return The string form of the return value of the method.
     * @throws IOException if an I/O error occurs during processing.
     */
    private String toStringReturnValue(PostMethod method)
            throws IOException {
        InputStream rin = method.getResponseBodyAsStream();
        DataInputStream in = new DataInputStream(rin);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte b[] = new byte[8192];
        // Reading continues until read() returns -1, and zero-length reads write nothing.
        for (int read = in.read(b); read >= 0; read = in.read(b)) {
            if (read > 0) {
                out.write(b, 0, read);
            }
        }
        in.close();
        out.close();
        return out.toString();
    }

    /**
     * Gets the return value as a certificate.
     *
     * @param method The HTTP PostMethod object.
     * @return The X509 form of the return value of the method.
     * @throws IOException if an I/O error occurs during processing.
     * @throws CertificateException if un unresolvable certificate error
     * occurs.
     */
    private X509Certificate toX509CertificateReturnValue(PostMethod method)
            throws IOException, CertificateException {
        InputStream rin = method.getResponseBodyAsStream();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(rin);
    }

    /**
     * Adds session into arguments.
     *
     * @param args The arguments of the method.
     * @return Arguments including the session.
     */
    private Part[] addSession(Part[] args) {
        // Without a session, the same array is returned. Otherwise the copy has the session
        // appended last, so [method] becomes [method, session].
        Part[] fullArgs = args;
        if (session != null) {
            fullArgs = new Part[args.length + 1];
            for (int i = 0; i < args.length; i++) {
                fullArgs[i] = args[i];
            }
            fullArgs[args.length] = new StringPart("session", session);
        }
        return fullArgs;
    }

    /**
     * Retrieves the the key store.
     *
     * @return An input stream for the the keystore.
     * @throws IOException if an I/O error occurs during processing.
     */
    private static InputStream getKeyStore() throws IOException {
        try {
            // The leading slash resolves "/cacerts" from the root of the class path.
            // getResourceAsStream() returns null if it is absent.
            return Class.forName("com.velralio.auth.Authenticator").getResourceAsStream("/cacerts");
        }
        catch (ClassNotFoundException ex) {
            throw new IOException("could not find com.velralio.auth.Authenticator");
        }
    }

    /**
     * Extracts the bundled cacerts keystore into a temporary file.
     *
     * @return The extracted keystore file.
     * @throws IOException if an I/O error occurs during processing.
     */
    private static File extractKeyStore() throws IOException {
        InputStream in = getKeyStore();
        // The extracted file is cached in cacerts, so extraction happens once until
        // deleteKeyStore() runs.
        File file = File.createTempFile("cacerts", "tmp");
        FileOutputStream out = new FileOutputStream(file);
        byte b[] = new byte[8192];
        for (int read = in.read(b); read >= 0; read = in.read(b)) {
            if (read > 0) {
                out.write(b, 0, read);
            }
        }
        in.close();
        out.close();
        return file;
    }

    /**
     * Points "javax.net.ssl.trustStore" and "javax.net.ssl.trustStorePassword"
     * at the extracted keystore, saving the previous values.
     *
     * @throws IOException if an I/O error occurs during processing.
     */
    private static void installKeyStore() throws IOException {
        if (cacerts == null) {
            cacerts = extractKeyStore();
        }
        // The previous values are saved only on the first install. A repeated install therefore
        // cannot overwrite them with the extracted path.
        if (!sslInstalled) {
            sslStore = System.getProperty("javax.net.ssl.trustStore");
            sslStorePassword =
                    System.getProperty("javax.net.ssl.trustStorePassword");
            System.setProperty("javax.net.ssl.trustStore", cacerts.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            sslInstalled = true;
        }
    }

    /**
     * Uninstalls the SSL connection support.
     *
     * @throws IOException if an I/O error occurs during processing.
     */
    private static void uninstallKeyStore() throws IOException {
        if (sslInstalled && cacerts != null) {
            // A null saved value means the property was not set before, so it is removed rather
            // than set back.
            if (sslStore == null) {
                System.getProperties().remove("javax.net.ssl.trustStore");
            }
            else {
                System.setProperty("javax.net.ssl.trustStore", sslStore);
                sslStore = null;
            }
            if (sslStorePassword == null) {
                System.getProperties().remove(
                        "javax.net.ssl.trustStorePassword");
            }
            else {
                System.setProperty("javax.net.ssl.trustStorePassword",
                        sslStorePassword);
                sslStorePassword = null;
            }
            sslInstalled = false;
        }
    }

    /**
     * Deletes SSL support files.
     *
     * @throws IOException if an I/O error occurs during processing.
     */
    private static void deleteKeyStore() throws IOException {
        // The properties are restored before the file is deleted, so they never point at a missing
        // file.
        uninstallKeyStore();
        if (cacerts != null) {
            cacerts.delete();
            cacerts = null;
        }
    }
}
