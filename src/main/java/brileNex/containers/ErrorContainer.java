/*
 * Models one entry of an "errors" array in a JSON response and offers two static entry points.
 * isExpectedErrorStructure checks the response shape, and getAllErrors turns each array element
 * into an instance. getAllErrors assumes an errors key holding objects, which
 * isExpectedErrorStructure verifies when it is called first. Fields start as empty strings and are
 * read only through getters.
 */
package brileNex.containers;

import java.io.StringReader;
import java.util.LinkedList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ErrorContainer {
    
    private String code = "";
    private String type = "";
    private String title = "";
    private String description = "";
    private String parameter = "";
    
    public ErrorContainer(String code,String type,String title,String description,String parameter){
    	
    	this.code=code;
    	this.type=type;
    	this.title=title;
    	this.description=description;
    	this.parameter=parameter;
    }
    
    /**
     * Returns true only when the top-level object has a non-empty errors array and every element
     * has all five keys; an empty array or any missing key gives false. Malformed JSON, or an
     * element that is not an object, throws instead of returning false.
     */
    public static boolean isExpectedErrorStructure(String rawResponse) throws Exception{
    	
    	JsonObject json = Json.createReader(new StringReader(rawResponse)).readObject();
    	if(json.containsKey("errors")){
    		JsonArray jsArr = json.getJsonArray("errors");
    		if(jsArr.size()<1){
    			return false;
    		}
    		for(JsonValue jsOb:jsArr){
    			if(!(((JsonObject)jsOb).containsKey("code"))){
    				return false;
    			}
    			if(!(((JsonObject)jsOb).containsKey("type"))){
    				return false;
    			}
    			if(!(((JsonObject)jsOb).containsKey("title"))){
    				return false;
    			}
    			if(!(((JsonObject)jsOb).containsKey("description"))){
    				return false;
    			}
    			if(!(((JsonObject)jsOb).containsKey("parameter"))){
    				return false;
    			}
    		}
    	}
    	else{
    		return false;
    	}
    	return true;
    }
    
    /**
     * Builds one ErrorContainer per array element, in array order, and leaves each missing key as
     * an empty string. Without an errors key, getJsonArray returns null and the loop throws; a
     * non-string value under a key also throws.
     */
    public static LinkedList<ErrorContainer> getAllErrors(String rawResponse){
    	JsonObject json = Json.createReader(new StringReader(rawResponse)).readObject();
		JsonArray jsArr = json.getJsonArray("errors");
		LinkedList<ErrorContainer> errors=new LinkedList<ErrorContainer>();
		for(JsonValue jsOb:jsArr){
			String code="";
			String type="";
			String title="";
			String description="";
			String parameter="";
			if(((JsonObject)jsOb).containsKey("code")){
				code = ((JsonObject)jsOb).getString("code");
			}
			if(((JsonObject)jsOb).containsKey("type")){
				type = ((JsonObject)jsOb).getString("type");
			}
			if(((JsonObject)jsOb).containsKey("title")){
				title = ((JsonObject)jsOb).getString("title");
			}
			if(((JsonObject)jsOb).containsKey("description")){
				description = ((JsonObject)jsOb).getString("description");
			}
			if(((JsonObject)jsOb).containsKey("parameter")){
				parameter = ((JsonObject)jsOb).getString("parameter");
			}
			errors.add(new ErrorContainer(code, type, title, description, parameter));  
 		}
		return errors;
    }

	public String getCode() {
		return code;
	}
    
	public String getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}

	public String getParameter() {
		return parameter;
	}
}
