package com.oblania.common.trip;

/** Quick replies to the passenger; the name is sent as SMS_code. */
public enum SmsType {
    /**
     * Renaming a constant changes the code sent to the passenger.
     */
    OK, WAIT, ON_MY_WAY, WAITING
}
