/*
 * Public facade of the crypto operations over the package-private CryptoUtilsP. It takes key
 * containers, PWDKDF and PBEMapper objects, and combines the password with the key store salt
 * (PWDKDF) before handing the result to the PBE layer, so encryption and decryption agree.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.TRACE;

public class CryptoUtils extends CryptoUtilsP {

    private static final String DN_FORMAT = "RFC2253";
    private static final String KEY_ALGORITHM = "RSA";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int PBE2_ITERATIONS = 10000;

    /**
     * Turns a DER encoded PKCS#7 certificate chain into an array of X509Certificates.
     */
    public static X509Certificate[] getCertificateChain(final byte[] encodedChain) throws IOException, CertificateException {
        return getCertificateChain(encodedChain, DN_FORMAT);
    }

    /**
     * Decrypts a private key. The password used by the PBE layer is derived from password and
     * storeSalt (see PWDKDF); the PBE salt and iteration count are read from the container.
     * PBES2 keys are read with the mapper, others as PKCS#12 PBE with SHA-1 and 3DES.
     *
     * @throws IncorrectPasswordException if the password or store salt does not open the key
     */
    public static PrivateKey decryptPrivateKey(EncryptedPrivateKeyContainer container, char[] password, byte[] protectionSalt, byte[] storeSalt, PBEMapper mapper)
            throws IncorrectPasswordException, ABRUnhandledException {
        LoggingUtilities.log(TRACE, CryptoUtils.class, "+");
        char[] keyPassword = new PWDKDF(password, storeSalt).getKeyPassword();
        try {
            byte[] encoded = container.getEncoded();
            if (PBEMapper.isPbe2(container)) {
                return decryptPrivateKeyPBE2(encoded, keyPassword, protectionSalt, 0, KEY_ALGORITHM, mapper);
            }
            PKCS12PBEParams params = PKCS12PBEParams.getInstance(EncryptedPrivateKeyInfo.getInstance(encoded).getEncryptionAlgorithm().getParameters());
            return decryptPrivateKey(encoded, keyPassword, params.getIV(), params.getIterations().intValue(), KEY_ALGORITHM);
        } catch (ABRUnhandledException e) {
            // a wrong key can leave valid padding over garbage, which then fails as a key spec
            if (e.getCause() instanceof InvalidKeySpecException)
                throw new IncorrectPasswordException(e.getCause());
            throw e;
        } catch (IOException e) {
            throw new ABRUnhandledException(e);
        } catch (PBEMapperException e) {
            throw new ABRUnhandledException(e);
        } catch (IllegalArgumentException e) {
            throw new ABRUnhandledException(e);
        } finally {
            Arrays.fill(keyPassword, '\0');
            LoggingUtilities.log(TRACE, CryptoUtils.class, "-");
        }
    }

    /**
     * Encrypts a private key with PBES2 (PBKDF2 with the mapper's PRF and the mapper's encryption
     * scheme), under the password derived by the PWDKDF and the given PBKDF2 salt.
     */
    public static EncryptedPrivateKeyContainer encryptPrivateKey(PrivateKey key, PWDKDF pwdkdf, byte[] salt, PBEMapper mapper) throws ABRUnhandledException {
        LoggingUtilities.log(TRACE, CryptoUtils.class, "+");
        char[] keyPassword = pwdkdf.getKeyPassword();
        try {
            return new EncryptedPrivateKeyContainer(encryptPrivateKeyPBE2(PKCSObjectIdentifiers.id_PBES2, key, keyPassword, salt, PBE2_ITERATIONS, mapper));
        } finally {
            Arrays.fill(keyPassword, '\0');
            LoggingUtilities.log(TRACE, CryptoUtils.class, "-");
        }
    }

    /**
     * @return the HMAC-SHA256 of data under key
     */
    public static byte[] calculateHMac(byte[] data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
        return mac.doFinal(data);
    }
}
