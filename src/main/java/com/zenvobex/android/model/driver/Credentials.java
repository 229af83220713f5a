/*
 * Holds a driver's login and account data on top of UserInfo: vehicle details, a photo, and many
 * settings covering location reporting, trip preview, fares and features. The short constructor
 * fills only the login fields. The long one copies every value and turns the comma-separated
 * additionals string into an array. Fields are public and mutable, and the setters each overwrite
 * one value. getPushLocationInterval applies its floor when the value is read, not when it is
 * stored.
 */
package com.zenvobex.android.model.driver;

import android.graphics.Bitmap;

import com.oblania.common.users.UserInfo;

public class Credentials extends UserInfo {
    /**
     * The vehicle text fields start as empty strings, so they are null only if a constructor or
     * setter writes null; the boxed fields below default to null.
     */
    public String plate = "";
    public String brandCompany = "";
    public String model = "";
    /**
     * Neither constructor sets the picture, so it stays null until setPicture is called or the
     * field is written directly.
     */
    public Bitmap picture;
    /**
     * Read it through getPushLocationInterval, which applies a minimum; reading the field directly
     * skips that floor and may give null.
     */
    public Integer pushLocationInterval;
    public Integer poolingTripInTransaction;
    public Boolean hadPaymentRequired;
    public Boolean hadUserNumber;
    public Boolean digitalRadio;
    public String currency;
    public Boolean previewAddressFrom;
    public Boolean previewAddressTo;
    public Boolean previewCorporate;
    public Boolean previewUserName;
    public Boolean previewUserPhone;
    public Boolean previewComment;
    public Boolean previewShowOptions;
    public Boolean hasDriverDispatcherFunction;
    public Boolean isFareCalculatorActive;
    public Float fareInitialCost;
    public Float fareCostPerKm;
    public Integer fareConfigActivateTimePerDistance;
    public Integer fareConfigTimeInitialSecWait;
    public Integer fareConfigTimeSecWait;
    public Float fareCostTimeWaitPerXSeg;
    /**
     * Built by the long constructor; for non-empty input its first element is always an empty
     * string, because of the split below.
     */
    public String[] additionals;
    public Boolean isProfileEditable;
    public String country;
    public String adminCode;
    public String countryCode;
    public Boolean useAdminCode;
    public Boolean isChatEnabled;
    public Long disputeTimeTrip;
    public Boolean driverShowScheduleTrips;
    public Boolean isPrePaidActive;
    public Boolean isCorporate;
    public Boolean isVip;
    public Boolean isRegular;
    public Boolean driverCancellationReason;

    /**
     * Login-only constructor: id and rtaxiId become empty strings, the vehicle strings keep their
     * empty defaults, and every boxed setting stays null.
     */
    public Credentials(String email, String password, String rtaxi) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.rtaxiId = "";
        this.id = "";
    }

    /**
     * Copies each argument into the field of the same name; additionals must not be null, because
     * equals is called on it.
     */
    public Credentials(String email, String password, String rtaxi, String id,
                       String rtaxiId, String firstName, String lastName,
                       String plate, String brandCompany, String model,
                       Integer pushLocationInterval, Integer poolingTripInTransaction,
                       Boolean hadPaymentRequired, Boolean digitalRadio, Boolean hadUserNumber,
                       String phone, String currency, Boolean previewAddressFrom, Boolean previewAddressTo,
                       Boolean previewCorporate, Boolean previewUserName, Boolean previewUserPhone,
                       Boolean previewComment, Boolean previewShowOptions, Boolean hasDriverDispatcherFunction,
                       Boolean isFareCalculatorActive, Float fareInitialCost, Float fareCostPerKm,
                       Integer fareConfigActivateTimePerDistance, Integer fareConfigTimeInitialSecWait,
                       Integer fareConfigTimeSecWait, Float fareCostTimeWaitPerXSeg, String additionals,
                       Boolean isProfileEditable, String country, String adminCode, String countryCode,
                       Boolean useAdminCode, Boolean isChatEnabled, Long disputeTimeTrip,
                       Boolean driverShowScheduleTrips, Boolean isPrePaidActive, Boolean isCorporate,
                       Boolean isVip, Boolean isRegular, Boolean driverCancellationReason) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = id;
        this.rtaxiId = rtaxiId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.plate = plate;
        this.brandCompany = brandCompany;
        this.model = model;
        this.pushLocationInterval = pushLocationInterval;
        this.poolingTripInTransaction = poolingTripInTransaction;
        this.hadPaymentRequired = hadPaymentRequired;
        this.hadUserNumber = hadUserNumber;
        this.digitalRadio = digitalRadio;
        this.phone = phone;
        this.currency = currency;
        this.previewAddressFrom = previewAddressFrom;
        this.previewAddressTo = previewAddressTo;
        this.previewCorporate = previewCorporate;
        this.previewUserName = previewUserName;
        this.previewUserPhone = previewUserPhone;
        this.previewComment = previewComment;
        this.previewShowOptions = previewShowOptions;
        this.hasDriverDispatcherFunction = hasDriverDispatcherFunction;
        this.isFareCalculatorActive = isFareCalculatorActive;
        this.fareInitialCost = fareInitialCost;
        this.fareCostPerKm = fareCostPerKm;
        this.fareConfigActivateTimePerDistance = fareConfigActivateTimePerDistance;
        this.fareConfigTimeInitialSecWait = fareConfigTimeInitialSecWait;
        this.fareConfigTimeSecWait = fareConfigTimeSecWait;
        this.fareCostTimeWaitPerXSeg = fareCostTimeWaitPerXSeg;
        if (!additionals.equals("")) {
            // The ", " prefix makes the split yield a leading empty string: "GPS, AC" becomes ",
            // GPS, AC" and splits to ["", "GPS", "AC"]; input that already starts with ", " is
            // split as is, so ", AC" gives ["", "AC"].
            if (!additionals.startsWith(", ")) {
                additionals = ", " + additionals;
            }
            this.additionals = additionals.split(", ");
        } else {
            // Empty input gives a zero-length array rather than an array holding one empty string.
            this.additionals = new String[] {};
        }
        this.isProfileEditable = isProfileEditable;
        this.country = country;
        this.adminCode = adminCode;
        this.countryCode = countryCode;
        this.useAdminCode = useAdminCode;
        this.isChatEnabled = isChatEnabled;
        this.disputeTimeTrip = disputeTimeTrip;
        this.driverShowScheduleTrips = driverShowScheduleTrips;
        this.isPrePaidActive = isPrePaidActive;
        this.isCorporate = isCorporate;
        this.isVip = isVip;
        this.isRegular = isRegular;
        this.driverCancellationReason = driverCancellationReason;
    }

    // Never less than 5000.
    public Integer getPushLocationInterval() {
        // Null and values below the floor fall back: null or 3000 returns 5000, while 5000 or
        // 12000 is returned unchanged.
        if (pushLocationInterval != null && pushLocationInterval >= 5000) {
            return pushLocationInterval;
        }
        return 5000;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap pic) {
        this.picture = pic;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setBrandCompany(String brandCompany) {
        this.brandCompany = brandCompany;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }
}
