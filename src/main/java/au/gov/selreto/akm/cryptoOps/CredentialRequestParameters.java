/* Renewal request parameters: the new PKCS#10 signed as encapsulated CMS with the existing credential, plus the new encrypted private key. */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;
import au.gov.selreto.akm.cryptoOps.signing.Signature;
import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.ERROR;
import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.TRACE;

/**
 * Parameters of a credential renewal request. {@link #createRequest(PBEMapper)} produces the CMS
 * message; until it succeeds {@link #isValid()} is false and {@link #getCMSMessage()} is null.
 */
public class CredentialRequestParameters {

    /* DECLARE CLASS VARIABLES*/
    private final P7C m_existingCredential;
    private final EncryptedPrivateKeyContainer m_existingKey;
    private final CertificateRequest m_request;
    private final char[] m_password;
    private final byte[] m_protectionSalt;
    private final byte[] m_storeSalt;
    private String m_cmsMessage = null;

    /**
     * @param existingCredential certificate chain of the credential being renewed
     * @param existingKey encrypted private key of the credential being renewed
     * @param request the new certificate request; null leaves these parameters invalid
     * @param pw password of the existing private key (copied, and cleared by createRequest)
     * @param protectionSalt protection salt of the existing private key
     * @param storeSalt salt of the key store holding the credential
     */
    public CredentialRequestParameters(P7C existingCredential, EncryptedPrivateKeyContainer existingKey, CertificateRequest request, char[] pw,
            byte[] protectionSalt, byte[] storeSalt) {
        m_existingCredential = existingCredential;
        m_existingKey = existingKey;
        m_request = request;
        m_password = pw == null ? null : pw.clone();
        m_protectionSalt = protectionSalt;
        m_storeSalt = storeSalt;
    }

    /**
     * Decrypts the existing private key and signs the DER PKCS#10 request with it as an
     * encapsulated CMS signature carrying the existing certificate chain. Without a request the
     * parameters stay invalid.
     *
     * @param mapper supplies the key decryption scheme and the signature algorithm
     * @throws ABRUnhandledException if decryption or signing fails, the password included
     */
    public void createRequest(PBEMapper mapper) throws ABRUnhandledException {
        LoggingUtilities.log(TRACE, getClass(), "+");
        try {
            if (m_request == null) {
                LoggingUtilities.log(ERROR, getClass(), "No certificate request was generated for this credential type; the renewal request is invalid");
                return;
            }
            if (m_existingCredential == null || m_existingKey == null || m_password == null)
                throw new ABRUnhandledException(new IllegalArgumentException("Existing credential, key and password are required"));
            PrivateKey key = CryptoUtils.decryptPrivateKey(m_existingKey, m_password, m_protectionSalt, m_storeSalt, mapper);
            Signature signature = SigningOperations.signForAutoRenewal(m_request.getEncoded(), true, m_existingCredential, key, mapper);
            m_cmsMessage = Base64.toBase64String(signature.getEncoded());
        } catch (IncorrectPasswordException e) {
            // the password was checked before the request was built, so this is unexpected
            LoggingUtilities.log(ERROR, getClass(), "The existing private key could not be decrypted", e);
            throw new ABRUnhandledException(e);
        } catch (SigningException e) {
            LoggingUtilities.log(ERROR, getClass(), "Signing the certificate request failed", e);
            throw new ABRUnhandledException(e);
        } catch (IOException e) {
            LoggingUtilities.log(ERROR, getClass(), "Encoding the signed certificate request failed", e);
            throw new ABRUnhandledException(e);
        } finally {
            if (m_password != null)
                Arrays.fill(m_password, '\0');
            LoggingUtilities.log(TRACE, getClass(), "-");
        }
    }

    /**
     * @return true once {@link #createRequest(PBEMapper)} has produced the CMS message
     */
    public boolean isValid() {
        return m_cmsMessage != null;
    }

    /**
     * @return the Base64 encoded CMS signed PKCS#10 request, or null before a successful
     *         {@link #createRequest(PBEMapper)}
     */
    public String getCMSMessage() {
        return m_cmsMessage;
    }

    /**
     * @return the new encrypted private key belonging to the request, or null without a request
     */
    public EncryptedPrivateKeyContainer getEncryptedPrivateKeyInfo() {
        return m_request == null ? null : m_request.getEncryptedPrivateKey();
    }
}
