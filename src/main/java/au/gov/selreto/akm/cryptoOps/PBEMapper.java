/*
 * Maps the PBES2 algorithm identifiers to BouncyCastle primitives and names the defaults used for
 * new keys: AES-256-CBC as encryption scheme, HMAC-SHA256 as PBKDF2 PRF and SHA256withRSA for
 * signing. CryptoUtilsP writes getEncryptionSchemeId() and getPrfId() into new keys, and reads
 * them back through EncEngine/encKeyLength and getPRFDigest.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;

import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;

public class PBEMapper {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 16;

    private final ASN1ObjectIdentifier m_encryptionSchemeId;
    private final ASN1ObjectIdentifier m_prfId;

    public PBEMapper() {
        m_encryptionSchemeId = NISTObjectIdentifiers.id_aes256_CBC;
        m_prfId = PKCSObjectIdentifiers.id_hmacWithSHA256;
    }

    /**
     * @return true if the container's encryption algorithm is PBES2
     * @throws PBEMapperException if the container cannot be read
     */
    public static boolean isPbe2(EncryptedPrivateKeyContainer container) throws PBEMapperException {
        try {
            EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(container.getEncoded());
            return PKCSObjectIdentifiers.id_PBES2.equals(info.getEncryptionAlgorithm().getAlgorithm());
        } catch (IOException e) {
            throw new PBEMapperException("Cannot read the encrypted private key", e);
        } catch (RuntimeException e) {
            throw new PBEMapperException("Cannot read the encrypted private key", e);
        }
    }

    /**
     * @return the key length in bits of the given encryption scheme
     */
    public int encKeyLength(ASN1ObjectIdentifier encryptionScheme) throws PBEMapperException {
        if (NISTObjectIdentifiers.id_aes128_CBC.equals(encryptionScheme))
            return 128;
        if (NISTObjectIdentifiers.id_aes192_CBC.equals(encryptionScheme))
            return 192;
        if (NISTObjectIdentifiers.id_aes256_CBC.equals(encryptionScheme))
            return 256;
        if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(encryptionScheme))
            return 192;
        throw new PBEMapperException("Unsupported encryption scheme: " + encryptionScheme, null);
    }

    /**
     * @return the digest behind the given PBKDF2 HMAC PRF
     */
    public Digest getPRFDigest(ASN1ObjectIdentifier prf) throws PBEMapperException {
        if (PKCSObjectIdentifiers.id_hmacWithSHA1.equals(prf))
            return new SHA1Digest();
        if (PKCSObjectIdentifiers.id_hmacWithSHA224.equals(prf))
            return new SHA224Digest();
        if (PKCSObjectIdentifiers.id_hmacWithSHA256.equals(prf))
            return new SHA256Digest();
        if (PKCSObjectIdentifiers.id_hmacWithSHA384.equals(prf))
            return new SHA384Digest();
        if (PKCSObjectIdentifiers.id_hmacWithSHA512.equals(prf))
            return new SHA512Digest();
        throw new PBEMapperException("Unsupported PRF: " + prf, null);
    }

    /**
     * @return the block cipher of the given encryption scheme (CBC is added by the caller)
     */
    public BlockCipher EncEngine(ASN1ObjectIdentifier encryptionScheme) throws PBEMapperException {
        if (NISTObjectIdentifiers.id_aes128_CBC.equals(encryptionScheme)
                || NISTObjectIdentifiers.id_aes192_CBC.equals(encryptionScheme)
                || NISTObjectIdentifiers.id_aes256_CBC.equals(encryptionScheme))
            return AESEngine.newInstance();
        if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(encryptionScheme))
            return new DESedeEngine();
        throw new PBEMapperException("Unsupported encryption scheme: " + encryptionScheme, null);
    }

    /**
     * @return the PBKDF2 PRF written for new keys (HMAC-SHA256)
     */
    public ASN1ObjectIdentifier getPrfId() {
        return m_prfId;
    }

    /**
     * @return the encryption scheme written for new keys (AES-256-CBC)
     */
    public ASN1ObjectIdentifier getEncryptionSchemeId() {
        return m_encryptionSchemeId;
    }

    /**
     * @return a fresh random IV of one AES block
     */
    public byte[] generateIv() {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        return iv;
    }

    /**
     * @return the JCA signature algorithm name
     */
    public String getSignatureAlg() {
        return "SHA256withRSA";
    }
}
