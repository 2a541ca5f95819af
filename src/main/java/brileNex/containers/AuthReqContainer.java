/*
 * Holds one authentication request and derives values from it: whether a reference code still has
 * to be supplied, the session id and target site read from the audit JSON text, and a formatted
 * request time. Each audit getter parses auditData again on every call and returns an empty string
 * when the text is null or empty, or when it lacks the key.
 */
package brileNex.containers;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

public class AuthReqContainer {

	public int authReqID;
	public String refCode;
	public int refCodeCount;
	public int devReqId;
	public String auditData;
	public JsonArray array;
	public int requestTime;
	
	public AuthReqContainer(int authReqID, String refCode,int refCodeCount,int devReqId,int requestTime,String auditData,JsonArray array){
		this.authReqID=authReqID;
		this.refCode=refCode;
		this.refCodeCount=refCodeCount;
		this.devReqId=devReqId;
		this.auditData=auditData;
		this.array=array;
		this.requestTime=requestTime;
	}
	
	/**
	 * True when refCode is null or empty; any other text, even only spaces, counts as a code
	 * already supplied.
	 */
	public boolean requiresRefCode(){
		if(refCode!=null&&!refCode.equals("")){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Malformed audit JSON, or a non-string value under the key, throws instead of yielding the
	 * empty string.
	 */
	public String getSessionId(){
		if(auditData!=null&&!auditData.equals("")){
			JsonObject jsOb=Json.createReader(new StringReader(auditData)).readObject();
			if(jsOb.containsKey("X-AuditSessionId")){
				return jsOb.getString("X-AuditSessionId");
			}
		}
		return "";
	}
	
	public String getTargetSite(){
		if(auditData!=null&&!auditData.equals("")){
			JsonObject jsOb=Json.createReader(new StringReader(auditData)).readObject();
			if(jsOb.containsKey("targetSite")){
				return jsOb.getString("targetSite");
			}
		}
		return "";
	}
	
	public String getRequestTimeString() throws ParseException{
		// requestTime is in seconds; the format shows it in the local time zone
		Timestamp timestamp=new java.sql.Timestamp(((long)requestTime)*1000l);
		SimpleDateFormat format=new SimpleDateFormat("dd-MMM-yy h:mm:ss aaa");
		return format.format(timestamp);
	}
}
