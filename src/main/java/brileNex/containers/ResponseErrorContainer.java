/*
 * Immutable value for one error from a JSON errors array. The static parseJson reads the response
 * text, creates one instance per array element and returns them in order. Unlike ErrorContainer,
 * the fields are final, results go into an ArrayList, and failures are logged before being
 * rethrown.
 */
package brileNex.containers;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ResponseErrorContainer {
    private final String _code;
    private final String _type;
    private final String _title;
    private final String _description;
    private final String _parameter;
	
	public ResponseErrorContainer(String code, String type, String title, String description, String parameter){
		_code = code;
        _type = type;
        _title = title;
        _description = description;
        _parameter = parameter;
		
	}
	
	public String getCode() {
		return _code;
	}

	public String getType() {
		return _type;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}

	public String getParameter() {
		return _parameter;
	}

    /**
     * Returns an empty list when the top-level object has no errors key; otherwise it returns one
     * entry per element, with each missing key left as an empty string. Malformed JSON, non-object
     * elements or non-string values are logged at ERROR and rethrown unchanged.
     */
    public static List<ResponseErrorContainer> parseJson(String data){
        List<ResponseErrorContainer> responseErrors = new ArrayList<>();
        try {
            JsonObject json = Json.createReader(new StringReader(data)).readObject();
            JsonArray jsArray = json.getJsonArray("errors");
            if (jsArray != null) {
                for (JsonValue jsOb : jsArray) {
                    // new String() yields an empty string, so absent keys come through as "" and
                    // never as null.
                    String code = new String();
                    String type = new String();
                    String title = new String();
                    String description = new String();
                    String parameter = new String();
                    if (((JsonObject) jsOb).containsKey("code")) {
                        code = ((JsonObject) jsOb).getString("code");
                    }
                    if (((JsonObject) jsOb).containsKey("type")) {
                        type = ((JsonObject) jsOb).getString("type");
                    }
                    if (((JsonObject) jsOb).containsKey("title")) {
                        title = ((JsonObject) jsOb).getString("title");
                    }
                    if (((JsonObject) jsOb).containsKey("description")) {
                        description = ((JsonObject) jsOb).getString("description");
                    }
                    if (((JsonObject) jsOb).containsKey("parameter")) {
                        parameter = ((JsonObject) jsOb).getString("parameter");
                    }
                    //Create an item
                    ResponseErrorContainer item = new ResponseErrorContainer(code, type, title, description, parameter);
                    //Add it
                    responseErrors.add(item);
                }
                return responseErrors;
            }
        } catch (Exception ex) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,ResponseErrorContainer.class,"Unexpected Exception: ",ex);
            throw ex;
        }
        // Reached only when no errors array exists, so the list is still empty.
        return responseErrors;
    }
}
