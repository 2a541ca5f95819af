/*
 * Wraps an ABRCredentialImpl as a user credential whose given names and family name are read from
 * the metadata's name1 and name2 fields.
 */
package au.gov.selreto.akm.credential.store;

/**
 * Extension of the ABRCredential class for user credentials; the given names
 * are held in name1 and the family name in name2 of the credential's meta data.
 *
 */
public class ABRUserCredential extends ABRCredential 
{
	private static final long serialVersionUID = 1L;

	ABRUserCredential( ABRCredentialImpl impl) {
		super(impl);
	}

	public String getGivenNames() {
		return this.getMetaData().getName1();
	}

	public String getFamilyName() {
		return this.getMetaData().getName2();
	}
}
