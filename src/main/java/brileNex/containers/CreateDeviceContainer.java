/*
 * Carries the result of creating a device: a success flag, the new device id and token, and the
 * raw response text; the constructor takes succeeded first.
 */
package brileNex.containers;

public class CreateDeviceContainer {
	
	public int deviceId;
	public boolean succeeded;
	public String rawResponse;
	public String deviceToken;
	
	public CreateDeviceContainer(boolean succeeded, int deviceId, String rawResponse, String deviceToken){
		
		this.deviceId = deviceId;
		this.succeeded = succeeded;
		this.rawResponse = rawResponse;
		this.deviceToken = deviceToken;
	}
}
