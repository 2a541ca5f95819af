/*
 * Holds the JSON array of pending authentication requests from a retrieval call; getRequests turns
 * it into AuthReqContainer objects. The two-argument constructor leaves jsArr null, and in that
 * case getRequests returns an empty list.
 */
package brileNex.containers;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.util.LinkedList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class RetrieveAuthReqContainer {

	public boolean succeeded;
	public JsonArray jsArr;
	public String rawResponse;
	
	public RetrieveAuthReqContainer(boolean succeeded,JsonArray jsArr,String rawResponse){
		this.succeeded=succeeded;
		this.jsArr=jsArr;
		this.rawResponse=rawResponse;
	}
	
	public RetrieveAuthReqContainer(boolean succeeded,String rawResponse){
		this.succeeded=succeeded;
		this.rawResponse=rawResponse;
	}
	
	public LinkedList<AuthReqContainer> getRequests(){
        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,getClass(),"RetrieveAuthReqContainer.getRequests()");
		LinkedList<AuthReqContainer> requests=new LinkedList<AuthReqContainer>();
		if(jsArr!=null){
			for(JsonValue jsOb:jsArr){
				// Every key except referenceCode is required. A missing id, retryCount,
				// deviceRequestId, auditData or authenticationRequestTime makes getInt or
				// getString throw, and no list is returned.
				int authReqID=((JsonObject) jsOb).getInt("authenticationRequestId");
				String refCode="";
				if(((JsonObject)jsOb).containsKey("referenceCode")){
					refCode=((JsonObject) jsOb).getString("referenceCode");
				}
				int refCodeCount=((JsonObject) jsOb).getInt("retryCount");
				int devReqId=((JsonObject) jsOb).getInt("deviceRequestId");
				String auditData=((JsonObject) jsOb).getString("auditData");
				int requestTime=((JsonObject) jsOb).getInt("authenticationRequestTime");
				// Each container gets its own element wrapped in a one-item array, so its array
				// field holds only that request's JSON.
				JsonArray jsAr = Json.createArrayBuilder().add(jsOb).build();
				AuthReqContainer cont=new AuthReqContainer(authReqID, refCode,refCodeCount,devReqId,requestTime, auditData, jsAr);
				requests.add(cont);
			}
			return requests;
		}
		else{
			return requests;
		}
	}
}
