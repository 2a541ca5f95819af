/*
 * Holds an encrypted PKCS#8 private key in one of two forms: the javax.crypto
 * EncryptedPrivateKeyInfo (JCE form, used by the older PKCS#12 PBE scheme) or the BouncyCastle
 * ASN.1 EncryptedPrivateKeyInfo (used by PBES2).
 */
package au.gov.selreto.akm.cryptoOps;

import java.io.IOException;

public class EncryptedPrivateKeyContainer {

    private final javax.crypto.EncryptedPrivateKeyInfo m_jceInfo;
    private final org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo m_bcInfo;

    public EncryptedPrivateKeyContainer(org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo info) {
        if (info == null)
            throw new IllegalArgumentException("encrypted private key info is null");
        m_jceInfo = null;
        m_bcInfo = info;
    }

    public EncryptedPrivateKeyContainer(javax.crypto.EncryptedPrivateKeyInfo info) {
        if (info == null)
            throw new IllegalArgumentException("encrypted private key info is null");
        m_jceInfo = info;
        m_bcInfo = null;
    }

    /**
     * @return the DER encoding of the held EncryptedPrivateKeyInfo
     * @throws IOException if the key info cannot be encoded
     */
    public byte[] getEncoded() throws IOException {
        return isJCEKey() ? m_jceInfo.getEncoded() : m_bcInfo.getEncoded("DER");
    }

    /**
     * @return true if the held key info is the javax.crypto form, false for the BouncyCastle form
     */
    public boolean isJCEKey() {
        return m_jceInfo != null;
    }
}
