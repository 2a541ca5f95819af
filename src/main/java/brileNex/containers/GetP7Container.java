/*
 * Carries the result of a PKCS#7 retrieval: a success flag, the PKCS_7 value and the raw response,
 * from which getFingerPrint reads the thumbprint.
 */
package brileNex.containers;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

public class GetP7Container {

	public String PKCS_7;
	public boolean succeeded;
	public String rawResponse;

	public GetP7Container(boolean succeeded, String PKCS_7, String rawResponse) {
		this.succeeded = succeeded;
		this.PKCS_7 = PKCS_7;
		this.rawResponse = rawResponse;
	}

	public String getFingerPrint(){
        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,getClass(),"GetP7Container.getFingerPrint()");
        // Parses rawResponse on each call; a missing thumbprint key or a body that is not a JSON
        // object throws instead of returning a default.
        JsonObject js=Json.createReader(new StringReader(rawResponse)).readObject();
        String fingerPrint=js.getString("thumbprint");
        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,getClass(),"fingerPrint: "+fingerPrint);
        return fingerPrint;

    }
}
