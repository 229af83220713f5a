/*
 * Holds app-wide constants: Mint event names, a preference key, a polling interval, geo thresholds
 * and the API endpoints. The API endpoints are built once, when the API class is first used, from
 * string resources read through TRApplication.getContext(). The environment resource chooses which
 * host and socket IPs apply. Fields of an interface are implicitly public static final, so each
 * value is fixed for the life of the process.
 */
package com.oblania.common.application;

import com.splunk.mint.Mint;
import com.oblania.common.R;

/**
 * Declares the public settings and constants for Oblania Common libraries.
 */
public interface CommonSettings {

    /**
     * Mint constants for the event and transactions used in this module
     */
    public interface MintEventsAndTransactions {
        /**
         * Event names passed to Mint; WebRequestMaker joins HTTP_REQUEST and the request path with
         * " - ".
         */
        public static final String SPLASH_DISPLAY = "Splash displayed";
        public static final String ABOUT_DISPLAY = "About displayed";
        public static final String LOGOUT = "Logout";
        public static final String LOGIN = "Login";
        public static final String HTTP_REQUEST = "HTTP req.";
        public static final String WEB_SOCKET_MESSAGE_RECEIVED = "WS recd.";
        public static final String WEB_SOCKET_MESSAGE_SENT = "WS sent";
        public static final String NEW_OPERATION_DISPLAY = "New operation displayed";
        public static final String NEW_OPERATION_ACCEPT = "New operation accepted";
        public static final String NEW_OPERATION_REJECT = "New operation rejected";
        public static final String PROFILE_UPDATE = "Profile updated";
        public static final String PHOTO_UPLOAD = "Photo upload";
        public static final String PHOTO_EDIT = "Photo edit";
        public static final String PHOTO_ROTATE = "Photo rotate";
        public static final String RADIO_RECORD = "Radio recording";
        public static final String PASSWORD_CHANGE = "Password change";
    }

    /**
     * The package name of the layer.
     */
    public static final String NAME = CommonSettings.class.getPackage().getName();

    /**
     * The debug flag.
     */
    public static final boolean DEBUG = false;

    /**
     * The remember me preference.
     */
    public static final String REMEMBER_ME = "rememberMe";

    /**
     * Time interval for pulling request
     */
    public static final int INTERVAL_TIME_PULLING = 10 * 1000;

    /**
     * Api settings
     */

    @SuppressWarnings("unused")
    public static class API {

        /**
         * These fields sit above HOST_SOCKET and HOST_SOCKET_HTTP because static fields initialize
         * in textual order. Placed below them, those URLs would be built with "null" as the port.
         * TRApplication.getContext() must already return a context when API is first used.
         */
        static String socketPort = TRApplication.getContext().getString(R.string.socket_port);
        static String socketHostPort = TRApplication.getContext().getString(R.string.socket_host_port);

        public static final String REQ_CONTENT_TYPE_JSON = "application/json; charset=utf-8";

        public static final String REQ_CONTENT_TYPE = "text/json; charset=utf-8";

        public static final String REQ_ENCODING = "UTF-8";
        /**
         * Picks the socket IP resource matching the environment resource; any other value throws
         * IllegalStateException. Since this runs during static initialization, the first use of
         * API then fails with ExceptionInInitializerError.
         */
        private static String socketIp() {

            String socketIp = "";

            if (TRApplication.getContext().getString(R.string.environment).equals("production")) {
                socketIp = TRApplication.getContext().getString(R.string.socket_ip_prod);
            } else if (TRApplication.getContext().getString(R.string.environment).equals("alpha")) {
                socketIp = TRApplication.getContext().getString(R.string.socket_ip_alpha);
            } else if (TRApplication.getContext().getString(R.string.environment).equals("development")) {
                socketIp = TRApplication.getContext().getString(R.string.socket_ip_developmnet);
            } else if (TRApplication.getContext().getString(R.string.environment).equals("mati")) {
                socketIp = TRApplication.getContext().getString(R.string.socket_ip_mati);
            } else {
                throw new IllegalStateException("wrong " + "environment defined");
            }
            return socketIp;
        }

        /**
         * host web
         */
        private static String hostIp() {
            // Same environment selection as socketIp, but for the REST API host; only the mati
            // branch also logs the chosen host to Mint.
            String hostIp = "";

            if (TRApplication.getContext().getString(R.string.environment).equals("production")) {
                hostIp = TRApplication.getContext().getString(R.string.api_ip_prod);

            } else if (TRApplication.getContext().getString(R.string.environment).equals("alpha")) {
                hostIp = TRApplication.getContext().getString(R.string.api_ip_alpha);

            } else if (TRApplication.getContext().getString(R.string.environment).equals("development")) {
                hostIp = TRApplication.getContext().getString(R.string.api_ip_development);

            } else if (TRApplication.getContext().getString(R.string.environment).equals("mati")) {
                Mint.logEvent(TRApplication.getContext().getString(R.string.api_ip_mati));
                hostIp = TRApplication.getContext().getString(R.string.api_ip_mati);

            } else {
                throw new IllegalStateException("wrong environment defined");
            }
            return hostIp;
        }

        public static final String HOST = "https://" + hostIp() + "/";
        public static final String PAYMENT = TRApplication.getContext().getString(R.string.adyen_authorize);
        /**
         * socketIp() runs again for each of these two fields, re-reading the environment. The
         * WebSocket URL has no trailing slash, while the HTTPS one does.
         */
        public static final String HOST_SOCKET = "wss://" + socketIp() + ":" + socketPort;
        public static final String HOST_SOCKET_HTTP = "https://" + socketIp() + ":" + socketHostPort + "/";
        // CHECK UPDATES
        public static final String CHECK_FOR_UPDATES_URL =  HOST + "usersApi/version?device=ANDROID";
        public static final String CHECK_FOR_UPDATES_DRIVER_URL =  HOST + "usersTaxistaApi/version?device=ANDROID";

        /**
         * Fixed endpoints that do not depend on the environment setting.
         */
        public static final String DIRECTIONS = "https://maps.googleapis.com/maps/api/directions/json";
        public static final String GEOCODE = "https://maps.googleapis.com/maps/api/geocode/json";
        public static final String DEFAULT_COUNTRY = "1";

    }

    /**
     * Geo configuration.
     */
    public interface GEO {
        /**
         * The two time deltas are 1000 ms, one second each; the distance and accuracy deltas are
         * both 1.
         */
        public static final long SIG_TIME_DELTA_MS = 1000;
        public static final float SIG_ACC_DELTA_MTS = 1;
        public static final long MIN_TIME_DELTA_MS = 1000;
        public static final float MIN_DIST_DELTA_MTS = 1;
    }
}
