/*
 * Wraps an ABRCredentialImpl as a device credential whose device name is read from the metadata's
 * name1 field.
 */
package au.gov.selreto.akm.credential.store;

/**
 * Extension of the ABRCredential class for device credentials; the device
 * name is held in name1 of the credential's meta data.
 *
 */
public class ABRDeviceCredential extends ABRCredential 
{
	private static final long serialVersionUID = 1L;

	ABRDeviceCredential( ABRCredentialImpl impl) {
		super(impl);
	}

	public String getDeviceName() {
		return this.getMetaData().getName1();
	}
}
