/*
 * Represents one driver trip, built from a JSON operation object or from an Android Bundle, and
 * written back to a Bundle under the keys in BUNDLE. All three constructors that fill data end in
 * initFromParams, which copies the values into public fields. The raw JSON is kept in operation so
 * the full-address getters can read it again. toBundle and fromBundle round-trip a trip through a
 * Bundle: fromBundle reparses the stored operation string, and any key toBundle leaves out comes
 * back as a Bundle default.
 */
package com.zenvobex.android.model.driver;

import android.os.Bundle;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTrip {
    /**
     * Key names shared by toBundle and fromBundle; renaming a key stops bundles written under the
     * old name from being read back.
     */
    public interface BUNDLE {
        String TRIP_ID = "TRIP_ID";
        String CLIENT = "CLIENT";
        String COMPANY_NAME = "COMPANY_NAME";
        String COST_CENTER = "COST_CENTER";
        String ADDRESS_FROM = "ADDRESS_FROM";
        String ADDRESS_TO = "ADDRESS_TO";
        String ADDRESS_FROM_LAT = "ADDRESS_FROM_LAT";
        String ADDRESS_FROM_LNG = "ADDRESS_FROM_LNG";
        String ADDRESS_TO_LAT = "ADDRESS_TO_LAT";
        String ADDRESS_TO_LNG = "ADDRESS_TO_LNG";
        String ADDRESS_FROM_FLOOR = "ADDRESS_FROM_FLOOR";
        String ADDRESS_FROM_APARTMENT = "ADDRESS_FROM_APARTMENT";
        String ADDRESS_TO_FLOOR = "ADDRESS_TO_FLOOR";
        String ADDRESS_TO_APARTMENT = "ADDRESS_TO_APARTMENT";
        String DISTANCE = "DISTANCE";
        String STATUS = "STATUS";
        String NOTES = "NOTES";
        String PHONE_USER = "PHONE_USER";
        String OPERATION = "OPERATION";
        String IS_QUEUED = "IS_QUEUED";
        String AMOUNT = "AMOUNT";
        String IS_CORPORATE = "IS_CORPORATE";
    }

    public long id;
    public String client;
    public String companyName;
    public String costCenter;
    public String addressFrom;
    public String addressTo;
    public String addressFromFloor;
    public String addressFromApartment;
    public String addressToFloor;
    public String addressToApartment;
    public String distance;
    public String status;
    public String notes;
    public Float addressFromLat;
    public Float addressFromLng;
    public Float addressToLat;
    public Float addressToLng;
    /**
     * The raw JSON the trip came from; it is null when fromBundle could not parse it, and then
     * toBundle throws a NullPointerException while the address getters return an empty string.
     */
    public JSONObject operation;
    public Boolean isQueued;
    public String phone;
    /**
     * Null when the JSON had no readable amount; after a Bundle round trip, a missing amount reads
     * back as 0.0.
     */
    public Double amount;
    public Boolean isCorporate;

    /**
     * Package-private constructor used by fromBundle for a null bundle, leaving id at 0 and every
     * object field null.
     */
    DriverTrip() {
    }

    /**
     * Passes everything to initFromParams; isQueued must not be null, because initFromParams takes
     * a primitive boolean and unboxing null throws a NullPointerException.
     */
    public DriverTrip(JSONObject operation,
                      long id,
                      String client, String companyName, String costCenter,
                      String addressFrom, String addressFromFloor, String addressFromApartment,
                      String addressTo, String addressToFloor, String addressToApartment,
                      String distance, String notes, String status,
                      Float addressFromLat, Float addressFromLng,
                      Float addressToLat, Float addresToLng,
                      Boolean isQueued,
                      String phone,
                      Double amount,
                      Boolean isCorporate) {
        initFromParams(operation, id, client, companyName, costCenter,
                addressFrom, addressFromFloor, addressFromApartment,
                addressTo, addressToFloor, addressToApartment,
                distance, notes, status,
                addressFromLat, addressFromLng,
                addressToLat, addresToLng, isQueued, phone, amount, isCorporate
        );
    }

    public DriverTrip(JSONObject operation) {
        try {
            // user, placeFrom and placeTo are required. If any is missing, or any getString,
            // getInt or getBoolean below fails, the outer catch logs it and initFromParams is
            // never reached, so the trip keeps default values (id 0, null fields).
            JSONObject user = operation.getJSONObject("user");
            JSONObject placeFrom = operation.getJSONObject("placeFrom");
            JSONObject placeTo = operation.getJSONObject("placeTo");

            // Street and number are joined by a space, so street "Main" with streetNumber "12"
            // gives "Main 12".
            String addressFrom = placeFrom.getString("street") + " " + placeFrom.getString("streetNumber");
            String addressFromFloor = placeFrom.getString("floor");
            String addressFromApartment = placeFrom.getString("appartment");
            String addressTo = placeTo.getString("street") + " " + placeTo.getString("streetNumber");
            String addressToFloor = placeTo.getString("floor");
            String addressToApartment = placeTo.getString("appartment");
            Double amount = null;
            // Pickup coordinates come from the operation's top-level lat and lng, not from
            // placeFrom. They stay 0 if either is missing or not numeric, and a failure on lng
            // leaves lat already set.
            Float addrFromLat = Float.valueOf(0);
            Float addrFromLng = Float.valueOf(0);

            try {
                addrFromLat = (float) operation.getDouble("lat");
                addrFromLng = (float) operation.getDouble("lng");
            } catch (NumberFormatException|JSONException e ) { Mint.logException(e); }

            // Unlike the coordinate lookups, a failure here is only printed, not reported to Mint,
            // and amount stays null.
            try {
                amount = operation.getDouble("amount");
            } catch (Exception e ){
                e.printStackTrace();
            }

            Float addrToLat = Float.valueOf(0);
            Float addrToLng = Float.valueOf(0);
            // Drop-off coordinates are read from placeTo itself, with the same 0 fallback.
            try {
                addrToLat = (float) placeTo.getDouble("lat");
                addrToLng = (float) placeTo.getDouble("lng");
            } catch (NumberFormatException|JSONException e ) { Mint.logException(e); }


            // The JSON id is read as an int and widened to long. The client name joins first and
            // last name with a space, costCenter is empty, distance is the fixed text "2km",
            // isQueued is false, and isCorporate comes from the user's isCC flag.
            initFromParams(operation, operation.getInt("id"),
                    user.getString("firstName") + " " + user.getString("lastName"),
                    user.getString("companyName"),
                    "",
                    addressFrom, addressFromFloor, addressFromApartment,
                    addressTo, addressToFloor, addressToApartment,
                    "2km", operation.getString("comments"), operation.getString("status"),
                    addrFromLat, addrFromLng, addrToLat, addrToLng, false, user.getString("phone"),
                    amount, user.getBoolean("isCC"));
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a trip from a Bundle, normally one written by toBundle; a null bundle yields an
     * empty trip.
     */
    public static DriverTrip fromBundle(Bundle b) {
        DriverTrip trip;
        if (b == null) {
            trip = new DriverTrip();
        } else {
            JSONObject operation = null;
            // A missing or malformed OPERATION string is swallowed, leaving operation null rather
            // than failing the whole rebuild.
            try {
                operation = new JSONObject(b.getString(BUNDLE.OPERATION));
            } catch (Exception ignored) {}


            // Missing keys read as Bundle defaults: 0 for the id, 0.0 for coordinates and amount,
            // false for the flags and null for strings. Absent drop-off coordinates therefore come
            // back as 0 rather than null.
            trip = new DriverTrip(
                    operation,
                    b.getLong(BUNDLE.TRIP_ID),
                    b.getString(BUNDLE.CLIENT),
                    b.getString(BUNDLE.COMPANY_NAME),
                    b.getString(BUNDLE.COST_CENTER),
                    b.getString(BUNDLE.ADDRESS_FROM),
                    b.getString(BUNDLE.ADDRESS_FROM_FLOOR),
                    b.getString(BUNDLE.ADDRESS_FROM_APARTMENT),
                    b.getString(BUNDLE.ADDRESS_TO),
                    b.getString(BUNDLE.ADDRESS_TO_FLOOR),
                    b.getString(BUNDLE.ADDRESS_TO_APARTMENT),
                    b.getString(BUNDLE.DISTANCE),
                    b.getString(BUNDLE.NOTES),
                    b.getString(BUNDLE.STATUS),
                    b.getFloat(BUNDLE.ADDRESS_FROM_LAT),
                    b.getFloat(BUNDLE.ADDRESS_FROM_LNG),
                    b.getFloat(BUNDLE.ADDRESS_TO_LAT),
                    b.getFloat(BUNDLE.ADDRESS_TO_LNG),
                    b.getBoolean(BUNDLE.IS_QUEUED),
                    b.getString(BUNDLE.PHONE_USER),
                    b.getDouble(BUNDLE.AMOUNT),
                    b.getBoolean(BUNDLE.IS_CORPORATE)
                    );
        }
        return trip;
    }

    /**
     * The single place that assigns the fields, shared by both data constructors; its primitive
     * isQueued parameter forces the caller's Boolean to be unboxed.
     */
    private void initFromParams(JSONObject operation,
                                long id,
                                String client,
                                String companyName, String costCenter,
                                String addressFrom, String addressFromFloor, String addressFromApartment,
                                String addressTo, String addressToFloor, String addressToApartment,
                                String distance, String notes, String status,
                                Float addressFromLat, Float addressFromLng,
                                Float addressToLat, Float addresToLng,
                                boolean isQueued,
                                String phone,
                                Double amount,
                                Boolean isCorporate) {
        this.id = id;
        this.client = client;
        this.companyName = companyName;
        this.costCenter = costCenter;
        this.addressFrom = addressFrom;
        this.addressFromFloor = addressFromFloor;
        this.addressFromApartment = addressFromApartment;
        this.addressTo = addressTo;
        this.addressToFloor = addressToFloor;
        this.addressToApartment = addressToApartment;
        this.distance = distance;
        this.status = status;
        this.notes = notes;
        this.addressFromLat = addressFromLat;
        this.addressFromLng = addressFromLng;
        this.addressToLat = addressToLat;
        this.addressToLng = addresToLng;
        this.operation = operation;
        this.isQueued = isQueued;
        this.phone = phone;
        this.amount = amount;
        this.isCorporate = isCorporate;
    }

    @Override
    public String toString() {
        // Client "J D" going from "Main 12" to "Oak 3" with distance "2km" and notes "gate" gives
        // "[TaxiTrip J D from Main 12 to Oak 3 (2km), gate]".
        return String.format("[TaxiTrip %s from %s to %s (%s), %s]", client, addressFrom, addressTo, distance, notes);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // operation, addressFromLat, addressFromLng, isQueued and isCorporate must be non-null
        // here: operation is converted with toString and the others are unboxed, so a null throws
        // a NullPointerException.
        bundle.putString(BUNDLE.OPERATION, operation.toString());
        bundle.putLong(BUNDLE.TRIP_ID, id);
        bundle.putString(BUNDLE.CLIENT, client);
        bundle.putString(BUNDLE.ADDRESS_FROM, addressFrom);
        bundle.putString(BUNDLE.ADDRESS_TO, addressTo);
        bundle.putString(BUNDLE.DISTANCE, distance);
        bundle.putString(BUNDLE.STATUS, status);
        bundle.putFloat(BUNDLE.ADDRESS_FROM_LAT, addressFromLat);
        bundle.putFloat(BUNDLE.ADDRESS_FROM_LNG, addressFromLng);
        // Drop-off coordinates are written only as a pair; when they are skipped, fromBundle reads
        // both as 0.
        if (addressToLat != null && addressToLng != null) {
            bundle.putFloat(BUNDLE.ADDRESS_TO_LAT, addressToLat);
            bundle.putFloat(BUNDLE.ADDRESS_TO_LNG, addressToLng);
        }

        bundle.putString(BUNDLE.NOTES, notes);
        bundle.putBoolean(BUNDLE.IS_QUEUED, isQueued);
        bundle.putString(BUNDLE.PHONE_USER, phone);
        // amount stays null when the operation had none
        if (amount != null) {
            bundle.putDouble(BUNDLE.AMOUNT, amount);
        }
        bundle.putBoolean(BUNDLE.IS_CORPORATE, isCorporate);

        // Company, cost-center, floor and apartment strings are stored as they are, nulls
        // included, so fromBundle restores the same values.
        bundle.putString(BUNDLE.COMPANY_NAME, companyName);
        bundle.putString(BUNDLE.COST_CENTER, costCenter);

        bundle.putString(BUNDLE.ADDRESS_FROM_FLOOR, addressFromFloor);
        bundle.putString(BUNDLE.ADDRESS_FROM_APARTMENT, addressFromApartment);
        bundle.putString(BUNDLE.ADDRESS_TO_FLOOR, addressToFloor);
        bundle.putString(BUNDLE.ADDRESS_TO_APARTMENT, addressToApartment);

        return bundle;
    }

    /**
     * Rebuilds the pickup address from the stored JSON, not from the addressFrom field, and gives
     * "" when operation is null; a missing placeFrom, street or streetNumber key throws
     * JSONException to the caller.
     */
    public String getFullAddressFrom() throws JSONException {
        String fullAddress = "";

        if (operation != null) {
            JSONObject placeFrom = operation.getJSONObject("placeFrom");
            if (placeFrom != null) {
                String street = placeFrom.getString("street");
                fullAddress += street;
                fullAddress += " " + placeFrom.getString("streetNumber");
            }
        }

        return fullAddress;
    }

    /**
     * Same as getFullAddressFrom but reads placeTo, so it matches addressTo only when both came
     * from the same JSON.
     */
    public String getFullAddressTo() throws JSONException {
        String fullAddress = "";

        if (operation != null) {
            JSONObject placeTo = operation.getJSONObject("placeTo");
            if (placeTo != null) {
                String street = placeTo.getString("street");
                fullAddress += street;
                fullAddress += " " + placeTo.getString("streetNumber");
            }
        }

        return fullAddress;
    }
}
