/* Builds renewal requests: a fresh RSA 2048 key pair, a PKCS#10 signed with the mapper's algorithm, and the new key encrypted under the PWDKDF. */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.ERROR;
import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.TRACE;

/**
 * Static operations generating PKCS#10 requests for user and device credentials.
 */
public final class RequestOperations {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    private RequestOperations() {
    }

    /**
     * Generates a request for a user credential. The subject is CN=&lt;given names&gt; &lt;family
     * name&gt;, O=&lt;abn&gt;, SERIALNUMBER=&lt;personId&gt;; the ABN stands in O, where
     * ABRCredentialImpl.checkData reads it.
     *
     * @param givenNames the user's given names
     * @param familyName the user's family name
     * @param abn the organisation ABN
     * @param personId the user's person identifier
     * @param pwdkdf password and store salt protecting the new private key
     * @param protectionSalt PBKDF2 salt of the new private key
     * @param mapper supplies the signature algorithm and the key encryption scheme
     * @return the request and its encrypted private key
     * @throws ABRUnhandledException if the key pair, the request or the key encryption fails
     */
    public static CertificateRequest generateUserP10Request(String givenNames, String familyName, String abn, String personId, PWDKDF pwdkdf,
            byte[] protectionSalt, PBEMapper mapper) throws ABRUnhandledException {
        return generateP10Request(join(" ", givenNames, familyName), join("", abn), join("", personId), pwdkdf, protectionSalt, mapper);
    }

    /**
     * Generates a request for a device credential. The subject is CN=&lt;device name&gt;,
     * O=&lt;abn&gt;.
     *
     * @param deviceName the device name
     * @param abn the organisation ABN
     * @param pwdkdf password and store salt protecting the new private key
     * @param protectionSalt PBKDF2 salt of the new private key
     * @param mapper supplies the signature algorithm and the key encryption scheme
     * @return the request and its encrypted private key
     * @throws ABRUnhandledException if the key pair, the request or the key encryption fails
     */
    public static CertificateRequest generateDeviceP10Request(String deviceName, String abn, PWDKDF pwdkdf, byte[] protectionSalt, PBEMapper mapper)
            throws ABRUnhandledException {
        return generateP10Request(join(" ", deviceName), join("", abn), "", pwdkdf, protectionSalt, mapper);
    }

    private static CertificateRequest generateP10Request(String commonName, String abn, String serialNumber, PWDKDF pwdkdf, byte[] protectionSalt, PBEMapper mapper)
            throws ABRUnhandledException {
        LoggingUtilities.log(TRACE, RequestOperations.class, "+");
        if (pwdkdf == null || protectionSalt == null || mapper == null)
            throw new IllegalArgumentException("Non-null parameters required");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();

            X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
            if (commonName.length() > 0)
                nameBuilder.addRDN(BCStyle.CN, commonName);
            if (abn.length() > 0)
                nameBuilder.addRDN(BCStyle.O, abn);
            if (serialNumber.length() > 0)
                nameBuilder.addRDN(BCStyle.SERIALNUMBER, serialNumber);
            X500Name subject = nameBuilder.build();

            ContentSigner signer = new JcaContentSignerBuilder(mapper.getSignatureAlg()).build(keyPair.getPrivate());
            PKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(signer);

            EncryptedPrivateKeyContainer encryptedKey = CryptoUtils.encryptPrivateKey(keyPair.getPrivate(), pwdkdf, protectionSalt, mapper);
            return new CertificateRequest(p10.getEncoded(), encryptedKey);
        } catch (GeneralSecurityException e) {
            LoggingUtilities.log(ERROR, RequestOperations.class, "Key pair generation failed for the certificate request", e);
            throw new ABRUnhandledException(e);
        } catch (OperatorCreationException e) {
            LoggingUtilities.log(ERROR, RequestOperations.class, "Signer creation failed for the certificate request", e);
            throw new ABRUnhandledException(e);
        } catch (IOException e) {
            LoggingUtilities.log(ERROR, RequestOperations.class, "Encoding of the certificate request failed", e);
            throw new ABRUnhandledException(e);
        } catch (IllegalArgumentException e) {
            // e.g. a subject value that cannot be encoded as its attribute type requires
            LoggingUtilities.log(ERROR, RequestOperations.class, "The certificate request subject is invalid", e);
            throw new ABRUnhandledException(e);
        } finally {
            LoggingUtilities.log(TRACE, RequestOperations.class, "-");
        }
    }

    /** joins the non-blank, trimmed parts with the separator */
    private static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().length() == 0)
                continue;
            if (joined.length() > 0)
                joined.append(separator);
            joined.append(part.trim());
        }
        return joined.toString();
    }
}
