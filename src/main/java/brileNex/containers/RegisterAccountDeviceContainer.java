/*
 * Carries the result of registering a device to an account: a success flag, the new
 * accountDeviceId, loaRequred and the raw response.
 */
package brileNex.containers;

public class RegisterAccountDeviceContainer {

	public int accountDeviceId;
	public boolean succeeded;
	public String rawResponse;
	public int loaRequred;
	
	public RegisterAccountDeviceContainer(boolean succeeded, int accountDeviceId, int loaRequred, String rawResponse){
		this.succeeded = succeeded;
		this.accountDeviceId = accountDeviceId;
		this.loaRequred = loaRequred;
		this.rawResponse = rawResponse;
	}
}
