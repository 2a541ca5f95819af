/*
 * A password paired with the key store salt. getPassword returns the password as given; the
 * password that actually protects a private key is derived from both (see getKeyPassword), so
 * a key encrypted under one store salt only decrypts with the same password and store salt.
 */
package au.gov.selreto.akm.cryptoOps;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class PWDKDF {

    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;

    private final char[] m_password;
    private final byte[] m_storeSalt;

    public PWDKDF(char[] password, byte[] storeSalt) {
        m_password = password == null ? null : password.clone();
        m_storeSalt = storeSalt == null ? null : storeSalt.clone();
    }

    /**
     * @return a copy of the password as given to the constructor
     */
    public char[] getPassword() {
        return m_password == null ? null : m_password.clone();
    }

    /**
     * The password handed to the PBE layer: the lower-case hex of PBKDF2-HMAC-SHA256(UTF-8
     * password, store salt, 1000 iterations, 32 bytes). With no store salt the password itself.
     */
    char[] getKeyPassword() {
        if (m_password == null)
            throw new IllegalArgumentException("password is null");
        if (m_storeSalt == null || m_storeSalt.length == 0)
            return m_password.clone();
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(m_password), m_storeSalt, ITERATIONS);
        byte[] key = ((KeyParameter) generator.generateDerivedParameters(KEY_BITS)).getKey();
        return Hex.toHexString(key).toCharArray();
    }
}
