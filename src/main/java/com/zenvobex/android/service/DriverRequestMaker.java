/*
 * Builds and sends the driver app's HTTP calls. Each public method packs its arguments into a
 * string parameter map and passes it, with a header map and the UTF-8 charset, to the
 * four-argument get inherited from WebRequestMaker, returning the raw HttpResponse unparsed. The
 * protected sessionGet and get overloads form a chain that adds the token and an optional
 * JSON-encoded request before that same inherited call. uploadPhoto alone skips the inherited get
 * and posts a form through its own DefaultHttpClient. Endpoint URLs come from the nested API
 * class, built by appending paths to HOST or HOST_SOCKET_HTTP.
 */
package com.zenvobex.android.service;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zenvobex.android.model.driver.Credentials;
import com.elvavo.Exceptions;
import com.elvavo.WebRequestMaker;
import com.oblania.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** <b>Driver module connections manager</b>. */
public class DriverRequestMaker extends WebRequestMaker {
    public DriverRequestMaker() {}
	
	/**
	 * The whole request goes as a single json parameter and no token is sent. This uses the
	 * two-argument get, so the Content-Type UTF-8 header is added further down the chain.
	 */
	public HttpResponse login(DriverProtocol.LoginRequest info) {
		return get(API.LOGIN, Quick.map("json", info.toJSON())); 
	}

	/**
	 * Sends only the token: sessionGet with no request object and an empty map reduces to a single
	 * token parameter.
	 */
	public HttpResponse logout(String token) {
		return sessionGet(API.LOGOUT, token);
	}

	/**
	 * The Credentials fields plate, brandCompany and model travel under the parameter names
	 * patente, marca and modelo; firstName, lastName and phone come from the getters.
	 */
	public HttpResponse editSettings(String token, Credentials cred) {
		return get(API.EDIT_SETTINGS, Quick.map("Content-Type", "UTF-8")
		, Quick.map("firstName", cred.getFirstName(), "lastName", cred.getLastName(), "token", token, "patente", cred.plate, "marca", cred.brandCompany, "modelo", cred.model, "phone", cred.getPhone())
		, "UTF-8");
	}

    /**
     * The current password comes from the passed Credentials and the new one from pass, so cred
     * must still hold the old password when this is called.
     */
    public HttpResponse changePassword(String token, String pass, Credentials cred) {
        return get(API.CHANGE_PASSWORD, Quick.map("Content-Type", "UTF-8")
        , Quick.map("current", cred.getPassword(), "newPass", pass, "token", token)
        , "UTF-8");
    }

	/**
	 * Sends no token; the driver is selected by email alone.
	 */
	public HttpResponse getDriverPhoto(String email) {
		return get(API.DRIVERPHOTO, Quick.map("Content-Type", "UTF-8")
		, Quick.map("email", email)
		, "UTF-8");
	}

	/**
	 * Sends the bitmap as full-quality JPEG, Base64-encoded into a form field alongside the token.
	 * Any exception is rethrown as ServiceException with its cause.
	 */
	public HttpResponse uploadPhoto(String token, Bitmap bitmapOrg) {
		// Stays null only until execute returns; any failure before that leaves through the catch,
		// so null is never returned from an exception path.
		HttpResponse response = null;
		try {
			// A fresh client is built on every upload, and neither the Content-Type header nor the
			// UTF-8 charset passed by the other methods is set on this request.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(API.UPLOAD_PHOTO);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
			// Base64.DEFAULT inserts line breaks into the output; UrlEncodedFormEntity then
			// percent-encodes those and any + or / characters when the image field is written into
			// the form body.
			String ba1 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("image", ba1));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
		return response;
	}

	/**
	 * Token-only form: delegates with a null request, which in turn supplies an empty map.
	 */
	protected HttpResponse sessionGet(String url, String token) { 
		return sessionGet(url, token, null); 
	}

	protected HttpResponse sessionGet (String url, String token, DriverProtocol.Request r) {
		return sessionGet(url, token, r, Quick.map()); 
	}

	/**
	 * Writes token into params with put, so the map must be mutable and any token entry already in
	 * it is replaced.
	 */
	protected HttpResponse sessionGet (String url, String token, DriverProtocol.Request r, Map<String, String> params) throws Exceptions.ServiceException { 
		params.put("token", token); 
		return get(url, r, params); 
	}

	protected HttpResponse get(String url, DriverProtocol.Request r) throws Exceptions.ServiceException {
		return get(url, r, Quick.map()); 
	}

	protected HttpResponse get(String url, Map<String, String> params) throws Exceptions.ServiceException {
		return get(url, null, params); 
	}

	/**
	 * With a request, its JSON goes in under json, replacing any existing json entry; with null,
	 * params pass through unchanged. Every call on this chain ends with the same Content-Type
	 * UTF-8 header and UTF-8 charset.
	 */
	protected HttpResponse get(String url, DriverProtocol.Request r, Map<String, String> params) throws Exceptions.ServiceException {
		if (r != null) { params.put("json", r.toJSON()); } 
		return get(url, Quick.map("Content-Type", "UTF-8"), params, "UTF-8"); 
	}

	/**
	 * No token is attached; from, to, subject and message are passed through as given.
	 */
	public HttpResponse sendEmail(String from, String to, String subject, String message){
        return get(API.SEND_EMAIL, Quick.map("Content-Type", "UTF-8")
	            , Quick.map("from",from,"to"
                ,to,"subject",subject
                ,"message",message)
		         , "UTF-8"); 
	}

	/**
	 * This group of listing calls sends Content-Type text/json; charset=utf-8 instead of the plain
	 * UTF-8 value used above, and forwards page as the caller's string without checking it.
	 */
	public HttpResponse getOperationHistory(String token, String page){
        return get(API.DRIVER_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
	}

    public HttpResponse getReceiptsHistory(String token, String page){
        return get(API.DRIVER_RECEIPTS_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
    }

    public HttpResponse getInvoicesHistory(String token, String page){
        return get(API.DRIVER_INVOICES_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
    }

    public HttpResponse getBalance(String token){
        return get(API.DRIVER_BALANCE, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token), "UTF-8"); 
    }

    public HttpResponse checkBalance(String token){
        return get(API.DRIVER_CHECK_BALANCE, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token), "UTF-8"); 
    }

    /**
     * addressFrom is sent as its JSON text via toString, and is_web_user is the string true
     * produced by Boolean.TRUE.
     */
    public HttpResponse createTrip(String token, JSONObject addressFrom){
        return get(API.CREATE_TRIP, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token
                , "addressFrom", addressFrom.toString()
                , "is_web_user", Boolean.TRUE.toString()), "UTF-8"); 
    }

    public HttpResponse balancePayment(String token){
        return get(API.DRIVER_BALANCE_PAYMENT, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token), "UTF-8"); 
    }

	public HttpResponse getScheduledOperations(String token, String page){
        return get(API.DRIVER_SCHEDULED, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
	}

    public HttpResponse getPendingOperations(String token, String page){
        return get(API.DRIVER_PENDING_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
    }

	public HttpResponse getQueueOperations(String token, String page){
        return get(API.DRIVER_QUEUE_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
    }

	public HttpResponse getPendingScheduledOperations(String token, String page){
        return get(API.DRIVER_PENDING_SCHEDULED_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page",page, "token",token), "UTF-8"); 
    }

    public HttpResponse getPendingOperationsTotal(String token){
        return get(API.DRIVER_PENDING_OPERATIONS_TOTAL, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token), "UTF-8"); 
    }

    public HttpResponse acceptPendingScheduledOperation(String token, long id){
        return get(API.DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("id",Long.toString(id), "token",token), "UTF-8"); 
    }

    public HttpResponse rejectPendingScheduledOperation(String token, long id){
        return get(API.DRIVER_REJECT_PENDING_SCHEDULED_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("id",Long.toString(id), "token",token), "UTF-8"); 
    }

    /**
     * Double.toString formats price, so 12.5 is sent as 12.5 but 10000000.0 is sent as 1.0E7, and
     * the server receives that notation as it is.
     */
    public HttpResponse setAmount(String token, double price){
        return get(API.SET_AMOUNT, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("price", Double.toString(price),"token",token), "UTF-8"); 
    }

    /**
     * page is turned into text with String.valueOf, so 3 becomes 3; searchField and type go
     * through unchanged.
     */
    public HttpResponse getContactList(String token, int page, String searchField, String type){
        return get(API.CONTACT_LIST, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token, "page", String.valueOf(page), "searchField", searchField, "type", type), "UTF-8"); 
    }

    public HttpResponse getConversationList(String token, int page, String searchField){
        return get(API.CONVERSATION_LIST, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token",token, "page", String.valueOf(page), "searchField", searchField), "UTF-8"); 
    }

    /**
     * Argument order here is receiverId then token, unlike most methods in this class, which take
     * token first.
     */
    public HttpResponse getConversation(String receiverId, String token, int page){
        return get(API.CONVERSATION, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page", String.valueOf(page),"token",token, "receiver_id", receiverId), "UTF-8"); 
    }

    public HttpResponse getAudioDetails(String messageId, String token){
        return get(API.DETAILS_AUDIO, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("id", messageId ,"token",token), "UTF-8"); 
    }

    public HttpResponse getIrc(int page, String token){
        return get(API.IRC, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("page", String.valueOf(page),"token",token), "UTF-8"); 
    }

	/** API URLs */
	static class API extends CommonSettings.API {
		static final String USER = HOST + "usersTaxistaApi/";
		static final String TAXI = HOST + "taxiApi/";
		static final String DRIVER = HOST + "driver/";
		static final String MAIL = HOST + "inboxApi/";
		static final String OPERATIONS = HOST + "oblaNiaOperationsApi/";
		static final String LOGIN     = USER + "login/";
		static final String LOGOUT    = USER + "logout/";
		static final String EDIT_SETTINGS    = USER + "editSettings/";
		static final String DRIVERPHOTO = TAXI + "displayDriverLogoByEmail/";
		static final String UPLOAD_PHOTO = TAXI + "uploadPhoto/";
		static final String DRIVER_HISTORY = TAXI + "getOperationHistory/";
		static final String DRIVER_SCHEDULED = TAXI + "getOperationScheduled/";
		static final String DRIVER_PENDING_OPERATIONS_TOTAL = TAXI + "getCountPendingOperation/";
		static final String DRIVER_PENDING_OPERATIONS = TAXI + "getOperationPending/";
		static final String DRIVER_QUEUE_OPERATIONS = TAXI + "getOperationQueue/";
		static final String DRIVER_PENDING_SCHEDULED_OPERATIONS = TAXI + "getPendingOperationScheduled/";
		static final String DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION = TAXI + "acceptDelayTrip/";
		static final String DRIVER_REJECT_PENDING_SCHEDULED_OPERATION = TAXI + "sendToPendingDelayTrip/";
		/**
		 * SEND_EMAIL, like CHANGE_PASSWORD and DETAILS_AUDIO, has no trailing slash, so its path
		 * ends at the last name.
		 */
		static final String SEND_EMAIL = MAIL + "send_email";
	    static final String DRIVER_RECEIPTS_HISTORY = TAXI + "payReceipts/";
	    static final String DRIVER_INVOICES_HISTORY = TAXI + "chargeInvoices/";
	    static final String DRIVER_BALANCE = TAXI + "balanceDriver/";
	    static final String DRIVER_BALANCE_PAYMENT = TAXI + "balance_account/";
	    static final String DRIVER_CHECK_BALANCE = TAXI + "checkBalance/";
	    /**
	     * Trip creation is the one path built on the OPERATIONS base.
	     */
	    static final String CREATE_TRIP = OPERATIONS + "create_trip_anonymous/";
		static final String SET_AMOUNT = DRIVER + "SetAmount/";
		static final String CONTACT_LIST = TAXI + "getContactList/";
		/**
		 * Chat endpoints go to the socket host over HTTPS, not to HOST.
		 */
		static final String CONVERSATION_LIST = HOST_SOCKET_HTTP + "chat/conversation/list/";
		static final String CONVERSATION = HOST_SOCKET_HTTP + "chat/conversation/";
		static final String DETAILS_AUDIO = HOST_SOCKET_HTTP + "chat/media/details";
		static final String IRC = HOST_SOCKET_HTTP + "chat/irc/";
		static final String CHANGE_PASSWORD = USER + "changePassword";
	}
}
