/*
 * Carries whether a recovery code request succeeded, plus its raw response text.
 */
package brileNex.containers;

public class RecoveryCodeResponseContainer {

	public boolean succeeded;
	public String rawResponse;
	
	public RecoveryCodeResponseContainer(boolean succeeded,String rawResponse){
		this.succeeded=succeeded;
		this.rawResponse=rawResponse;
	}
}
