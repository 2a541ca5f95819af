/*
 * Wraps a failed keystore creation under code 4412, with a fixed message and the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class KeystoreCreateException extends KeyStoreException {

    private static final long serialVersionUID = 1L;

    public KeystoreCreateException(Throwable e) {
        super(4412, "Error while creating a Keystore", e);
    }
}
