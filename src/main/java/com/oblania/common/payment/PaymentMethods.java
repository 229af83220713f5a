package com.oblania.common.payment;

/** Payment method names as they come in a payment message. */
public class PaymentMethods {
    /**
     * Matched against the method name in a payment message, so the spelling must match exactly.
     */
    public static final String CREDIT_CARD = "CREDIT_CARD";
    public static final String CASH = "CASH";
}
