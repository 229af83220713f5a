/*
 * Declares the data shapes exchanged with the driver server: request classes that turn themselves
 * into JSON, and response classes that carry a numeric status plus endpoint-specific fields. Every
 * request goes through Request.toJSON, which hands the whole object, subclass fields included, to
 * Format.toJSON. Both session responses expose toSession. It wraps only the token into a Session,
 * so every other field of SessionIDResponse stays on the response object.
 */
package com.zenvobex.android.service;

import com.elvavo.Format;
import com.oblania.common.users.Session;

public class DriverProtocol {
	static class Request {
		public String toJSON() {
			return Format.toJSON(this);
		}
	};

	static class Response {
		 /**
		  * Boxed, so it can be null when a response carries no status, which a primitive int could
		  * not be.
		  */
		 public Integer status;
	};
	
	static class LoginRequest extends Request {
        public String email;
        public String password;
        public String rtaxi;
	};

    public static class SignupRequest extends Request {
        public String firstName;
        public String lastName;
        public String email;
        public String phone;
        public String password;
        public String licence;
    };

	public static class SessionResponse extends Response {
	    public String token;
	    public Session toSession() {
	    	return new Session(token);
	    }
	};
	
	public static class SessionIDResponse extends Response {
	    public String  token;
	    public String  id;
	    public String  firstName;
	    public String  lastName;
	    public String  phone;
	    public String  adminCode;
	    public Boolean newOpshowUserName;
	    public String  rtaxiId;
	    public Boolean hadPaymentRequired;
	    public Boolean hasDriverDispatcherFunction;
	    public Boolean is_chat_enabled;
	    public Boolean use_admin_code; 
	    public Boolean hadUserNumber;
		/**
		 * lat and lng are primitives, so they can never be null and read 0.0 unless set, while the
		 * boxed fields around them stay null when absent.
		 */
		public double lat;
		public double lng;
	    public Boolean digitalRadio;
	    public String  brandCompany;
	    public String  model;
	    public String  plate;
	    public String country;
	    public String currency;
	    public String countryCode;
	    public String[] additionals;
	    public Boolean driverShowScheduleTrips;
	    public Boolean newOpshowAddressFrom;
	    public Boolean newOpshowAddressTo;
	    public Boolean newOpshowCorporate;
	    public Boolean newOpshowOptions;
	    public Boolean newOpshowUserPhone;
	    public Boolean newOpComment;
	    public Boolean isPrePaidActive;
	    public Boolean isProfileEditable;
	    public Boolean isFareCalculatorActive;
	    public Boolean driverCancellationReason;
	    public Integer poolingTrip;
	    public Integer poolingTripInTransaction;
	    public Boolean isRegular;
	    public Boolean isVip;
	    public Boolean isCorporate;
	    public Float fareInitialCost;
	    public Float fareCostPerKm;
	    public Integer fareConfigActivateTimePerDistance;
	    public Integer fareConfigTimeSecWait;
	    public Integer fareConfigTimeInitialSecWait;
	    public Float fareCostTimeWaitPerXSeg;
	    public Long disputeTimeTrip;
		public Session toSession() {
			return new Session(token);
	    }
	}
	
	static class BodyResponse extends Response {
		 public Integer status;
		 public String body;
	};
}
