/*
 * Read-only receipt model with no setters; Gson fills its private fields by matching their names.
 */
package com.zenvobex.android.taxista.genericdriver.model;

/** A corporate payment receipt, filled by Gson. */
public class CorporateItem {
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
