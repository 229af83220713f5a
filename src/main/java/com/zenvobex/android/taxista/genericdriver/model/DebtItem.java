/*
 * Read-only invoice model with no setters; Gson fills its private fields by matching their names.
 */
package com.zenvobex.android.taxista.genericdriver.model;

/** An unpaid charge invoice, filled by Gson. */
public class DebtItem {
    private long id;
    private String chargesDate;
    private double total;

    public long getId() {
        return id;
    }

    public String getChargesDate() {
        return chargesDate;
    }

    public double getTotal() {
        return total;
    }
}
