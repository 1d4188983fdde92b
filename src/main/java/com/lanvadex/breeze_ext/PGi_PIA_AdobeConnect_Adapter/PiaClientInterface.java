package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Every call returns a CompletableFuture of the JSON reply, so callers read the result or any
 * failure only when the future completes, not when the method returns.
 */
public interface PiaClientInterface {
		
	public CompletableFuture<JsonObject>  cancelDialoutAsync(String partId, String subConfId);
	public CompletableFuture<JsonObject>  clearAccessCodeAsync(String orderId);
	public CompletableFuture<JsonObject> clearWatchAsync(String watchId);
	/**
	 * Integer and Boolean parameters are boxed, so null can be passed for them. ExtraParams takes
	 * Optional.empty() when there is no extra value, not null.
	 */
	public CompletableFuture<JsonObject>  dialOutAsync(String did, String displyId, Integer dialoutType
													 , Integer partType, Integer profile, String groupName
													 , String partFName, String partLName
													 , String company, String email, String orderId
													 , Optional<Integer> ExtraParams,Boolean defaultPromptOff);
	public CompletableFuture<JsonObject>  endConferenceAsync(String subConfId);
	public CompletableFuture<JsonObject>  findConferenceAsync(String PoolID, String conferenceCode, String moderatorCode);
	public CompletableFuture<JsonObject> getConferenceStateAsync(String subConfId);
	/**
	 * The future contract is the same here and on reservationBy, even though neither name ends in
	 * Async.
	 */
	public CompletableFuture<JsonObject>  getPIAVersion();
	public CompletableFuture<JsonObject> getWatchesAsync();
	public CompletableFuture<JsonObject>  hangUpAsync(String partId, String subConfId);
	public CompletableFuture<JsonObject>  mohOffAsync(String subConfId);
	public CompletableFuture<JsonObject>  moveToMainConfAsync(String partId, String subConfId);
	public CompletableFuture<JsonObject>  moveToSubConfAsync(String partId, String fromSubConfId, String toSubConfId);
	public CompletableFuture<JsonObject>  pauseRecordingAsync(String subConfId, Boolean disableWarning);
	public CompletableFuture<JsonObject> removeAllWatchesAsync();
	/**
	 * Several watch IDs go out in one call. Use removeAllWatchesAsync to drop every watch without
	 * listing them.
	 */
	public CompletableFuture<JsonObject> removeWatchesAsync(String[] listOfWatches);
	public CompletableFuture<JsonObject> reservationBy(String Name, String Company, String Email, String CreditCardNumber, String ExpirationDate, String OrderID);
	public CompletableFuture<JsonObject>  resumeRecordingAsync(String subConfId, Boolean disableWarning);
	public CompletableFuture<JsonObject>  setAccessCodeAsync(String Pool_Id, String orderId);
	public CompletableFuture<JsonObject>  setConferenceOptionAsync(String subConfId, Integer option);
	public CompletableFuture<JsonObject>  setParticipantInfoAsync(String partId, String fName, String lName
			   													, String company, String email, String orderId, String phone); 
	public CompletableFuture<JsonObject>  setParticipantOptionAsync(String partId, String subConfId, Integer option);
	public CompletableFuture<JsonObject>  startConferenceAsync(String subConfId);
	/**
	 * arg1 to arg5 are plain positional strings, so callers must keep their order.
	 */
	public CompletableFuture<JsonObject>   startRecordingAsync(String subConfId, String arg1, String arg2
															 , String arg3, String arg4, String arg5
															 , Boolean IsAccessCode, Boolean IsModeratorCode,  String DefaultPrompt);
	public CompletableFuture<JsonObject>  startRecordingWarnAsync(String subConfId, Boolean disableWarning);
	public CompletableFuture<JsonObject>  stopRecordingAsync(String subConfId, Boolean disableWarning);
	public CompletableFuture<JsonObject>  stopRecordingWarnAsync(String subConfId, Boolean disableWarning);
	/**
	 * Watch and order IDs for the session are passed in at subscription time.
	 */
	public CompletableFuture<JsonObject>  subscribeToPiaAsync(String loginType, String accessCode, String Moderator
															, String btn, String watchID, String OrderID);
	public CompletableFuture<JsonObject>  toggleEntryExitOptionAsync(String subConfId);
	public CompletableFuture<JsonObject>  watchConferenceAsync(String conferenceCode);
	
}
