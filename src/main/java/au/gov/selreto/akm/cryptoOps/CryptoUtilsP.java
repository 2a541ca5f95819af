/*
 * Encrypts and decrypts PKCS#8 private keys under two password-based schemes, and converts
 * certificate chains to and from PKCS#7 bytes. The first scheme derives a Triple-DES key and IV
 * from the password with the PKCS#12 SHA-1 generator. The second follows PBES2: PBKDF2 derives the
 * key, and a PBEMapper supplies the engine, key length and PRF digest. Each encrypt or decrypt
 * method gets a padded CBC cipher from one of two private factories and runs the whole key through
 * it in one processBytes and doFinal pass. A padding failure on decryption becomes
 * IncorrectPasswordException, and other provider failures become ABRUnhandledException.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.TRACE;

class CryptoUtilsP {

    /**
     * Parses a DER EncryptedPrivateKeyInfo and returns only its ciphertext; the algorithm
     * parameters inside it are not read, so the salt and iteration count must come from the
     * caller.
     */
    private static byte[] getEncryptedData(byte[] encryptedKeyInfo) throws IOException {
        return new EncryptedPrivateKeyInfo(encryptedKeyInfo).getEncryptedData();
    }

    /**
     * Builds a Triple-DES CBC cipher with PKCS7 padding whose key and IV both come from the
     * PKCS#12 generator over SHA-1, so the same password, salt and iteration count always give the
     * same key and IV for both directions.
     */
    private static PaddedBufferedBlockCipher getEncryptionDecryptionCipher (boolean forEncryption, char[] password, byte[] salt, int iterationCount) {
        // PKCS#12 derivation takes the password as big-endian UTF-16 bytes with a two-byte null
        // terminator, not the PKCS#5 form used in the PBES2 path.
        byte[] pkcs12PasswordBytes = PBEParametersGenerator.PKCS12PasswordToBytes(password);

        PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(new SHA1Digest());
        pGen.init(pkcs12PasswordBytes, salt, iterationCount);

        CBCBlockCipher engine = new CBCBlockCipher(new DESedeEngine());

        // Requests a 192-bit key and an IV one cipher block long: DESede blocks are 8 bytes, so
        // the IV is 8 * 8 = 64 bits; the cast holds because an IV size is requested.
        ParametersWithIV parameters = (ParametersWithIV) pGen.generateDerivedParameters(192, engine.getBlockSize() * 8);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());

        cipher.init(forEncryption, parameters);

        return cipher;
    }

    /**
     * Builds a PBES2 cipher from parsed parameters; the mapper turns the encryption scheme OID
     * into a block engine, which is wrapped in CBC under PaddedBufferedBlockCipher's default PKCS7
     * padding.
     */
    private static PaddedBufferedBlockCipher getPBE2EncryptionDecryptionCipher(boolean forEncryption, PBES2Parameters pbes2Parameters, char[] password, PBEMapper pbeMapper) throws PBEMapperException {

        CipherParameters cp;
        PaddedBufferedBlockCipher pbCipher;

        PBKDF2Params params = PBKDF2Params.getInstance(pbes2Parameters.getKeyDerivationFunc().getParameters().toASN1Primitive());
        int keyLen = 0;
        // PBKDF2 stores the key length in bytes but the generator wants bits, so a stored 32
        // becomes 256; parameters built by encryptPrivateKeyPBE2 carry no length, so the mapper
        // supplies it from the scheme OID.
        if (params.getKeyLength() != null)
            keyLen = params.getKeyLength().intValue() * 8;
        else
            keyLen = pbeMapper.encKeyLength(pbes2Parameters.getEncryptionScheme().getAlgorithm());
        Digest digest = null;
        // The digest stays null when no PRF is named; otherwise the mapper resolves the PRF OID.
        if (params.getPrf() != null)
            digest = pbeMapper.getPRFDigest(params.getPrf().getAlgorithm());
        EncryptionScheme encScheme = pbes2Parameters.getEncryptionScheme();
        // The scheme parameters must be an OCTET STRING holding the IV, the form
        // encryptPrivateKeyPBE2 writes.
        byte[] iv = ASN1OctetString.getInstance(encScheme.getParameters().toASN1Primitive()).getOctets();

        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest);
        // Salt and iteration count come from the parsed parameters, and the password uses PKCS#5
        // byte form.
        generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), params.getSalt(), params.getIterationCount().intValue());
        cp = generator.generateDerivedParameters(keyLen);

        cp = new ParametersWithIV(cp, iv);

        pbCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(pbeMapper.EncEngine(pbes2Parameters.getEncryptionScheme().getAlgorithm())));
        pbCipher.init(forEncryption, cp );

        return pbCipher;
    }

    /**
     * Given an encrypted PKCS#8 encoded private key, decrypt it using the details passed
     * @param encryptedKeyInfo
     * @param password
     * @param salt
     * @param iterationCount
     * @param algorithm
     * @return PrivateKey
     * @throws IncorrectPasswordException
     * @throws ABRUnhandledException
     */
    protected static PrivateKey decryptPrivateKey(final byte[] encryptedKeyInfo, char[] password, byte[] salt, int iterationCount, final String algorithm) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "+");

            // The salt and iteration count here must equal those given to encryptPrivateKey,
            // because the parameters stored in the encrypted info are not read.
            PaddedBufferedBlockCipher decipher = getEncryptionDecryptionCipher(false, password, salt, iterationCount);
            byte[] encryptedData = getEncryptedData(encryptedKeyInfo);

            // getOutputSize is only an upper bound; padding is stripped in doFinal, so 640
            // ciphertext bytes with 6 padding bytes leave outLen 634, and the buffer is trimmed to
            // outLen below.
            byte[] clearText = new byte[decipher.getOutputSize(encryptedData.length)];
            int outLen = decipher.processBytes(encryptedData, 0, encryptedData.length, clearText, 0);
            outLen += decipher.doFinal(clearText, outLen);

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(java.util.Arrays.copyOf(clearText, outLen));
            // The key is rebuilt through the BC provider, which must be registered; if it is not,
            // NoSuchProviderException is wrapped below.
            KeyFactory keyFact = KeyFactory.getInstance(algorithm, "BC");
            return keyFact.generatePrivate(keySpec);
        } catch (IOException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchProviderException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ABRUnhandledException(e);
        } catch (InvalidKeySpecException e) {
            throw new ABRUnhandledException(e);
        } catch (InvalidCipherTextException e) {
            // A wrong password yields plaintext whose padding fails the check, which BC reports as
            // InvalidCipherTextException; if such output happens to pass the check,
            // generatePrivate fails instead and surfaces as ABRUnhandledException.
            throw new IncorrectPasswordException(e);
        } finally {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "-");
        }
    }

    /**
     * Unlike decryptPrivateKey, this reads the KDF and cipher parameters from the encoded
     * structure itself, and the mapper resolves their OIDs.
     */
    protected static PrivateKey decryptPrivateKeyPBE2(final byte[] encryptedKeyInfo, char[] password, byte[] salt, int iterationCount, final String algorithm, final PBEMapper pbeMapper) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "+");
            org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo
                    pInfo = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(encryptedKeyInfo);

            // The outer algorithm identifier's parameters must parse as PBES2Parameters; the outer
            // OID itself is not checked.
            PaddedBufferedBlockCipher decipher = getPBE2EncryptionDecryptionCipher(false, PBES2Parameters.getInstance(pInfo.getEncryptionAlgorithm().getParameters().toASN1Primitive()), password, pbeMapper);

            byte[] encryptedData = pInfo.getEncryptedData();
            byte[] clearText = new byte[decipher.getOutputSize(encryptedData.length)];
            int outLen = decipher.processBytes(encryptedData, 0, encryptedData.length, clearText, 0);
            outLen += decipher.doFinal(clearText, outLen);

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(java.util.Arrays.copyOf(clearText, outLen));
            KeyFactory keyFact = KeyFactory.getInstance(algorithm, "BC");
            return keyFact.generatePrivate(keySpec);
        } catch (InvalidCipherTextException e) {
            throw new IncorrectPasswordException(e);
        } catch (InvalidKeySpecException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchProviderException e) {
            throw new ABRUnhandledException(e);
        } catch (PBEMapperException e) {
            throw new ABRUnhandledException(e);
        } finally {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "-");
        }
    }

    /**
     * For encrypting a PrivateKey
     * @param key
     * @param password
     * @param salt
     * @param iterationCount
     * @param algorithm
     * @return the encrypted private key info
     */
    protected static EncryptedPrivateKeyInfo encryptPrivateKey(PrivateKey key, char[] password, byte[] salt, int iterationCount, final String algorithm) throws ABRUnhandledException {
        try {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "+");
            // Uses the same PKCS#12 Triple-DES derivation as decryptPrivateKey, so that method
            // reverses this one given the same password, salt and iteration count.
            PaddedBufferedBlockCipher cipher = getEncryptionDecryptionCipher(true, password, salt, iterationCount);

            byte[] in = key.getEncoded();
            byte[] out = new byte[cipher.getOutputSize(in.length)];

            int outLen = cipher.processBytes(in, 0, in.length, out, 0);
            outLen += cipher.doFinal(out, outLen);

            // The algorithm name only labels the output through AlgorithmParameters; it does not
            // change the cipher used above.
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm,"BC");
            // Stores the same salt and iteration count that were used for key derivation, so the
            // output records what is needed to derive the key again.
            params.init(new PBEParameterSpec(salt, iterationCount));

            return new EncryptedPrivateKeyInfo(params, out);
        } catch (InvalidCipherTextException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchProviderException e) {
            throw new ABRUnhandledException(e);
        } catch (InvalidParameterSpecException e) {
            throw new ABRUnhandledException(e);
        } finally {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "-");
        }
    }

    protected static org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo encryptPrivateKeyPBE2(ASN1ObjectIdentifier oid, PrivateKey key, char[] password, byte[] salt, int iterationCount, final PBEMapper pbeMapper) throws ABRUnhandledException {
        try {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "+");
            // The PBKDF2 parameters carry salt, iteration count and the mapper's PRF but no key
            // length, so decryption takes the length from the mapper's encKeyLength for the
            // scheme.
            PBKDF2Params kdfParams = new PBKDF2Params(salt, iterationCount, new AlgorithmIdentifier(pbeMapper.getPrfId(), DERNull.INSTANCE));
            KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdfParams);
            // The IV from the mapper is stored as an OCTET STRING, the form
            // getPBE2EncryptionDecryptionCipher reads back.
            EncryptionScheme encryptionScheme = new EncryptionScheme(pbeMapper.getEncryptionSchemeId(), new DEROctetString(pbeMapper.generateIv()));
            PBES2Parameters pbes2Parameters = new PBES2Parameters(keyDerivationFunc, encryptionScheme);

            // The cipher is derived from the same PBES2Parameters object that goes into the
            // output, so the stored parameters match those used.
            PaddedBufferedBlockCipher cipher = getPBE2EncryptionDecryptionCipher(true, pbes2Parameters, password, pbeMapper);

            byte[] in = key.getEncoded();
            byte[] out = new byte[cipher.getOutputSize(in.length)];

            int outLen = cipher.processBytes(in, 0, in.length, out, 0);
            outLen += cipher.doFinal(out, outLen);

            // The caller's OID labels the outer identifier; decryptPrivateKeyPBE2 reads only the
            // PBES2 parameters beneath it.
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(oid, pbes2Parameters);

            return new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(algorithmIdentifier, out);
        } catch (InvalidCipherTextException e) {
            throw new ABRUnhandledException(e);
        } catch (PBEMapperException e) {
            throw new ABRUnhandledException(e);
        } finally {
            LoggingUtilities.log(TRACE, CryptoUtilsP.class, "-");
        }

    }

    /**
     * Accepts a byte array and turns into an array of X509Certificates
     *
     * @param encodedChain A DER encoded PKCS#7 certificate chain, encoded as an array of bytes
     * @return An array of x509 certificates
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateException
     * @throws NullPointerException
     */
    public static X509Certificate[] getCertificateChain(final byte[] encodedChain, final String dnFormat) throws IOException, CertificateException, NullPointerException, ClassCastException {
        final Object[] objCerts;
        final X509Certificate[] x509Certs;

        CertificateFactory cf = new CertificateFactory();
        objCerts = cf.engineGenerateCertificates(new ASN1InputStream(encodedChain)).toArray();
        x509Certs = new X509Certificate[objCerts.length];
        for (int i = 0; i < objCerts.length; i++) {
            // Each parsed element is cast, so a certificate that is not X.509 raises the
            // ClassCastException the signature declares.
            x509Certs[i] = (X509Certificate) objCerts[i];
        }

        return x509Certs;
    }

    /**
     * Converts an array of X509Certificates into a DER encoded PKCS#7 certificate chain.
     *
     * @param certs An array of x509 certificates.
     * @return A DER encoded PKCS#7 certificate chain, encoded as an array of bytes.
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateEncodingException
     */
    public static byte[] convertToP7CSignedData(X509Certificate[] certs) throws IOException, CertificateEncodingException {
        // compose our PKCS#7 data.
        ContentInfo dataContentInfo = new ContentInfo(CMSObjectIdentifiers.data, null);
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (X509Certificate c : certs) {
            // Each certificate is re-parsed from its DER encoding so it can be added to the set as
            // an ASN.1 primitive.
            v.add(new ASN1StreamParser(c.getEncoded()).readObject().toASN1Primitive());
        }
        // DERSet sorts its members by encoding, so the output does not keep the input order of
        // certs.
        DERSet certDERSet = new DERSet(v);
        // Builds a certificates-only SignedData: an empty digest-algorithm set, a data content
        // with no payload, the certificate set, no CRLs and an empty signer-info set.
        SignedData signedData = new SignedData(new DERSet(), dataContentInfo, certDERSet, null, new DERSet());
        ContentInfo signedDataContentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
        return signedDataContentInfo.getEncoded("DER");
    }

}
