package com.oblania.common.trip;

/** Trip (operation) states; the name is sent as the operation status. */
public enum TypeOperation {
    /**
     * Renaming a constant changes the status sent for the trip.
     */
    PENDING, ASSIGNEDTAXI, HOLDINGUSER, INTRANSACTION, INTRANSACTIONRADIOTAXI, COMPLETED, CANCELED
}
