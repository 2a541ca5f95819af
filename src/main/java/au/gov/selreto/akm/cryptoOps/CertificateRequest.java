/* A new certificate request: the DER PKCS#10 and its new private key, encrypted under the requesting credential's password. */
package au.gov.selreto.akm.cryptoOps;

/**
 * Holds a PKCS#10 certificate request and the protected private key that belongs to it. Instances
 * are created by {@link RequestOperations}.
 */
public class CertificateRequest {

    /* DECLARE CLASS VARIABLES*/
    private final byte[] m_p10Request;
    private final EncryptedPrivateKeyContainer m_encryptedPrivateKey;

    CertificateRequest(byte[] p10Request, EncryptedPrivateKeyContainer encryptedPrivateKey) {
        if (p10Request == null || encryptedPrivateKey == null)
            throw new IllegalArgumentException("Non-null parameters required");
        m_p10Request = p10Request.clone();
        m_encryptedPrivateKey = encryptedPrivateKey;
    }

    /**
     * @return a copy of the DER encoded PKCS#10 request
     */
    public byte[] getEncoded() {
        return m_p10Request.clone();
    }

    /**
     * @return the encrypted private key whose public half is in the request
     */
    public EncryptedPrivateKeyContainer getEncryptedPrivateKey() {
        return m_encryptedPrivateKey;
    }
}
