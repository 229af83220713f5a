package com.elvavo;

/**
 * The exceptions thrown by the service layer. All are unchecked.
 */
public class Exceptions {

    /** A request failed: its cause is the transport or parsing error. */
    public static class ServiceException extends RuntimeException {
        /**
         * No cause: subclasses carry their own reason.
         */
        public ServiceException() {
        }

        public ServiceException(Throwable cause) {
            super(cause);
        }
    }

    /** The server answered with a status other than success. */
    public static class ResponseStatusException extends ServiceException {
        public final int status;

        /**
         * The non-success status the server sent.
         */
        public ResponseStatusException(int status) {
            this.status = status;
        }

        @Override
        public String getMessage() {
            return "status " + status;
        }
    }

    /** No session and no stored credentials to open one. */
    public static class NotLoggedInException extends ServiceException {
    }
}
