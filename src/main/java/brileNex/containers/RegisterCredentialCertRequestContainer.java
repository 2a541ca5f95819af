/*
 * Carries the result of registering a credential certificate request; credentialId and
 * transactionNumber are read only through getters.
 */
package brileNex.containers;

public class RegisterCredentialCertRequestContainer {
	public boolean succeeded;
	private int credentialId;
	private Long transactionNumber=0l;
	public String rawResponse;


	public RegisterCredentialCertRequestContainer(boolean succeeded,int credentialId,Long transactionNumber, String rawResponse) {
		this.succeeded = succeeded;
		this.credentialId = credentialId;
		this.transactionNumber = transactionNumber;
		this.rawResponse = rawResponse;
	}

	/**
	 * Leaves transactionNumber at its initial 0. The other constructor may pass null, so
	 * getTransactionNumber can return null.
	 */
	public RegisterCredentialCertRequestContainer(boolean succeeded,int credentialId, String rawResponse) {
		this.succeeded = succeeded;
		this.credentialId = credentialId;
		this.rawResponse = rawResponse;
	}
	
	public int getCredentialId(){
		return credentialId;
	}
	
	public Long getTransactionNumber(){
		return transactionNumber;
	}
}
