/*
 * Declares the driver business-layer contract, extending UserService, with operations that mirror
 * DriverRequestMaker's calls. Most network operations take an Async.Observer typed by their
 * result, and many also declare a return of that type. None take a session token, unlike the
 * matching DriverRequestMaker methods, so an implementation has to supply it. Session persistence
 * is split into saveSession, restoreSession and clearSession, and driver position is exposed both
 * as JSON strings and through locationSp.
 */
package com.zenvobex.android.service;

import android.graphics.Bitmap;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.LocationSp;
import com.oblania.common.users.UserService;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

/** <b>Driver business layer</b>. */
public interface DriverService extends UserService {
	FullDriverState.DriverState getState(); void setState(FullDriverState.DriverState state);
	public void setAmount(double price, Async.Observer<Void> listener);
	String pongDriverJson();
	void setCredentials(Credentials info);
	Credentials getCredentials();
	/**
	 * Returns DriverProtocol.SessionIDResponse, whose toSession wraps its token in a Session.
	 */
	DriverProtocol.SessionIDResponse login(Credentials info, Async.Observer<DriverProtocol.SessionIDResponse> listener);
	void logout(Async.Observer<Void> listener);
	void editSettings(Credentials newInfo, Async.Observer<Void> listener);
	/**
	 * Takes only the new password, while DriverRequestMaker.changePassword reads the current one
	 * from a Credentials object, which here has to come from the implementation.
	 */
	public DriverProtocol.SessionResponse changePassword (String pass, Async.Observer<DriverProtocol.SessionResponse> listener);
	JSONObject getOperationHistory(String page, Async.Observer<JSONObject> listener);
	JSONObject getReceiptsHistory(String page, Async.Observer<JSONObject> listener);
	JSONObject getInvoicesHistory(String page, Async.Observer<JSONObject> listener);
	JSONObject getBalance(Async.Observer<JSONObject> listener);
	JSONObject checkBalance(Async.Observer<JSONObject> listener);
	void createTrip(JSONObject addressFrom, Async.Observer<JSONObject> listener);
	JSONObject balancePayment(Async.Observer<JSONObject> listener);
	JSONObject getScheduledOperations(String page, Async.Observer<JSONObject> listener);
	JSONObject getPendingOperations(String page, Async.Observer<JSONObject> listener);
	JSONObject getQueueOperations(String page, Async.Observer<JSONObject> listener);
	JSONObject getPendingScheduledOperations(String page, Async.Observer<JSONObject> listener);
	JSONObject getPendingOperationsTotal(Async.Observer<JSONObject> listener);
	void acceptPendingScheduledOperation(long id, Async.Observer<Void> listener);
	void rejectPendingScheduledOperation(long id, Async.Observer<Void> listener);
	JSONObject getContactList(int page, String searchField, String type, Async.Observer<JSONObject> listener);
	JSONObject getConversationList(int page, String searchField,Async.Observer<JSONObject> listener);
	JSONObject getConversation(String receiverId, int page, Async.Observer<JSONObject> listener);
	JSONObject getAudioDetails(String messageId, Async.Observer<JSONObject> listener);
	JSONObject getIrc(int page, Async.Observer<JSONObject> listener);
	Bitmap getPhoto(Async.Observer<Bitmap> listener);
	public void uploadPhoto(Bitmap bitmapOrg, Async.Observer<Void> listener);
	/**
	 * The operation id is held as a String here, while the accept and reject calls take a long id.
	 */
	void setOpId(String opId);
	String getOpId();
	void sendMail(String from, String to, String subject, String message, Async.Observer<JSONObject> listener);
	/**
	 * The getLocationJson overloads differ in whether lat and lng are given explicitly and whether
	 * an operation id accompanies the acceptance or transaction flag.
	 */
	String getLocationJson(boolean driverAcceptOp);
	String getLocationJson(boolean isInTransaction, String opId);
	String getLocationJson(double lat, double lng, boolean driverAcceptOp);
	String getLocationJson(double lat, double lng, boolean driverAcceptOp, String opId);
	void clearSession();
	void restoreSession();
	void saveSession();
	LocationSp locationSp();
}
