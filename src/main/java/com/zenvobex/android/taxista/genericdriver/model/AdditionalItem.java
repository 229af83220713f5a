package com.zenvobex.android.taxista.genericdriver.model;

/** An extra charge added to the trip cost: its amount and the kind picked for it. */
public class AdditionalItem {
    /**
     * A plain double; no currency or rounding is applied here.
     */
    private double amount;
    private String type;

    /**
     * Both fields stay mutable after creation.
     */
    public AdditionalItem(double amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
