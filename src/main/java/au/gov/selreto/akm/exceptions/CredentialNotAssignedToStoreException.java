/*
 * Reports a credential whose keystore reference is unset, always under code 4487.
 */
package au.gov.selreto.akm.exceptions;

/**
 * When the keystore the credential belongs to has not been assigned to it's
 * reference.
 *
 */
public class CredentialNotAssignedToStoreException extends KeyStoreException {

    private static final long serialVersionUID = 1L;

    public CredentialNotAssignedToStoreException(Throwable cause) {
        // Supplies the default text and delegates, so both constructors share one code and only
        // the message differs.
        this("The credential's reference to it's keystore was null", cause);
    }

    public CredentialNotAssignedToStoreException(String message, Throwable cause) {
        super(4487, message, cause);
    }

}
