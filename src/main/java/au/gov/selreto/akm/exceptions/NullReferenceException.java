/*
 * Carries code 0, a fixed message about SDK call order, and no cause. The no-argument constructor
 * gives throw sites no way to add detail.
 */
package au.gov.selreto.akm.exceptions;

/**
 *  Thrown When A Reference Is Null
 *
 */
public class NullReferenceException extends KeyStoreException {

    private static final long serialVersionUID = 1L;

    public NullReferenceException() {
        super(0, "ABRProperties.setSoftwareInfo() must be the first call to the SDK: ", null);
    }

}
