/*
 * Wraps the reply to a reference-code check and interprets it in three ways. A successful call
 * with an empty body counts as correct. retryCount is read from the body. An errors entry with
 * code "400" marks the attempts as used up. Each method parses rawResponse again.
 */
package brileNex.containers;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import brileNex.GlobalResources;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ReferenceCodeCheckContainer {
	public boolean succeeded;
	public String rawResponse;
	public int refCodeResponseReturned;
	
	public ReferenceCodeCheckContainer(boolean succeeded,String rawResponse){
		this.succeeded=succeeded;
		this.rawResponse=rawResponse;
	}
	
	/**
	 * A correct code is signalled only by success with no body; any body text, even on success,
	 * gives false.
	 */
	public boolean getIsCorrectRefCodeResponse(){
		if(succeeded){
			if(rawResponse==null||rawResponse.equals("")){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * Throws when rawResponse is null or lacks a numeric retryCount, because getInt has no
	 * default; the full raw response is logged at INFO first.
	 */
	public int getRefCodeResponseReturned(){
		LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(),"ReferenceCodeCheckContainer.getRefCodeResponseReturned()");
		LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(),"ReferenceCodeCheckContainer.getRefCodeResponseReturned(), raw response: "+rawResponse);
		JsonObject js=Json.createReader(new StringReader(rawResponse)).readObject();
		int refCodeResponseReturned=js.getInt("retryCount");
		LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(),"refCodeResponseReturned: "+refCodeResponseReturned);
		return refCodeResponseReturned;
	}
	
	/**
	 * Returns true at the first error whose code is "400"; an empty body or no errors array gives
	 * false, but an element without a string code throws.
	 */
	public boolean getIsOutOfAttempts(){
		if(rawResponse!=null&&!rawResponse.equals("")){
			LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(),"ReferenceCodeCheckContainer.getIsOutOfAttempts(), raw response: "+rawResponse);
			JsonObject json = Json.createReader(new StringReader(rawResponse)).readObject();
			JsonArray array=json.getJsonArray("errors");
			if(array!=null){
				for(JsonValue jsOb:array){
					String errCode=((JsonObject) jsOb).getString("code");
					if(errCode.equals(GlobalResources.BASIC_ERROR_CODE)){
						LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(),"ReferenceCodeCheckContainer.getIsOutOfAttempts(), was error code for bad reference, returning true");
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
