/*
 * Wraps a stored credential record (metadata, a P7C certificate bundle and a password-encrypted
 * private key) so it can be used as an X509Certificate. Each overridden certificate method is
 * forwarded to a delegate that is built from the P7C on first use. Password checks and key access
 * decrypt the private key using the password, the credential's protection salt, and the owning
 * store's salt and PBE mapper. Password changes re-encrypt the key and swap in a new
 * ABRCredentialImpl under a lock that every instance shares; the integrity value is then
 * recomputed by resetIntegrityValue as an HMAC keyed by the protection salt. Renewal goes through
 * a validity check, a request built by ABRCredentialRequest, an HTTP exchange through HTTPRenewer,
 * and response processing. getPrivateKey refuses to work until a renewal or a renewal-readiness
 * check has run.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CertificateRequest;
import au.gov.selreto.akm.cryptoOps.CredentialRequestParameters;
import au.gov.selreto.akm.cryptoOps.CredentialRequestResponse;
import au.gov.selreto.akm.cryptoOps.CryptoUtils;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.PWDKDF;
import au.gov.selreto.akm.cryptoOps.RequestOperations;
import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialNotAssignedToStoreException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.LoadP7CFailedException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.exceptions.RenewalException;
import au.gov.selreto.akm.exceptions.RenewalNotCalledException;
import au.gov.selreto.akm.utilities.LoggingUtilities;
import au.gov.selreto.akm.utilities.LoggingUtilities.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Represents a credential stored in an ABRKeyStore. Extends {@link X509Certificate} so can be used as a certificate. The {@link X509Certificate} delegate is initialised lazily, on first
 * use.
 *
 * <p>
 * It has its private key protected by an {@link EncryptedPrivateKeyContainer} and stores certificates in a {@link P7C} object. An instance also has an instance of {@link CredentialMetaData} which
 * is protected from change by an integrity value from a HMAC computed over it. The value can be reset with {@link ABRCredential#resetIntegrityValue()}.
 * </p>
 *
 */
public class ABRCredential extends X509Certificate implements Cloneable {

    /**
     * Fixed serialisation version; X509Certificate is Serializable, so changing this value makes
     * instances serialised earlier fail to deserialise.
     */
    private static final long serialVersionUID = 1L;

    /** X509Delegate used to delegate certificate method calls to. */
    private X509Certificate m_X509Delegate = null;

    /** Reference to the underlying implementation. */
    private ABRCredentialImpl m_abrCredential = null;

    /** Renewal request used as part of credential renewal process. */
    private volatile ABRCredentialRequest m_credential_request = null;

    /** Lock object to synchronise on method calls. */
    private static final Object m_lock = new Object();

    /** Flag to indicate if this credential has been modified and should be saved. */
    private boolean m_isModified = false;

    /**
     * toString appends this after every field, including the last, so its output always ends with
     * the separator, as in Salt=...;NotBefore=...;.
     */
    private String m_seperator = ";";

    /**
     * getRenewalRequest and renew set this before any check runs, so a first attempt that fails
     * still counts. Once it is true, renew and tmpRenew return false at once, and nothing in this
     * class clears it.
     */
    private boolean isRenewalAttempted = false;

    // Set once a renewal or a renewal check has been made; getPrivateKey requires it.
    private boolean isRenewalCheckDone = false;

    /**
     * When non-null, this date replaces the current time in checkValidity, isCredentialValid,
     * checkValidityMetaData and renewalDate. It is static, so one value applies to every
     * credential in the process at once.
     */
    static Date m_matchDate = null;
    /**
     * Sets the shared match date; setting null makes all checks use the current time again.
     */
    private static void setMatchDate(Date p_matchDate) {
        m_matchDate = p_matchDate;
    }

    /**
     * Returns the shared match date, or null when checks use the current time.
     */
    private static Date getMatchDate() {
        return m_matchDate;
    }

    /**
     * Takes a reference to an {@link ABRCredentialImpl}.
     *
     * @param credential
     *            {@link ABRCredentialImpl} to be wrapped by this instance
     */
    protected ABRCredential(ABRCredentialImpl credential) {
        // The X509 delegate is not built here. It is loaded from the implementation's P7C the
        // first time a certificate method needs it, so a P7C that cannot be loaded shows up only
        // at that first call.
        m_abrCredential = credential;
    }

    /**
     * Getter for {@link ABRKeyStore} object this credential belongs to. Throws exception if it has not been associated with a {@link ABRKeyStore} object yet.
     *
     * @return {@link ABRKeyStore} object this credential belongs to
     * @throws CredentialNotAssignedToStoreException
     *             thrown if no credential store associated with this credential.
     */
    protected ABRKeyStore getKeyStoreReference() throws CredentialNotAssignedToStoreException {
        // The implementation throws CredentialNotAssignedToStoreException when no store is set.
        // Callers here either wrap it as ABRUnhandledException or IncorrectPasswordException, or,
        // in renew and tmpRenew, log it and return false.
        return m_abrCredential.getABRKeyStoreReference();
    }

    /**
     * Setter for {@link ABRKeyStore} object this credential belongs to.
     */
    protected void setKeyStoreReference(ABRKeyStore keyStoreReference) {
        m_abrCredential.setABRKeyStoreReference(keyStoreReference);
        // Assigning a store marks the credential as needing to be saved.
        m_isModified = true;
    }

    /**
     * Checks to see if this credential has been modified and should be saved.
     */
    public boolean isModified() {
        // Becomes true after a store assignment, a changed integrity value, a password change or a
        // successful renewal response. Nothing in this class sets it back to false.
        return m_isModified;
    }

    /**
     * Checks to see if the protected private key of this credential uses PBE2.
     *
     * @throws ABRUnhandledException
     *             thrown if the PBE mapping of the protected private key fails.
     */
    public boolean isPbe2() throws ABRUnhandledException {
        boolean isPBE2 = false;
        try {
            // The mapper inspects the encrypted key container itself, so no password or store
            // reference is needed. A mapping failure is rethrown wrapped in ABRUnhandledException.
            isPBE2 = PBEMapper.isPbe2(getProtectedPrivateKey());
        } catch (PBEMapperException e) {
            throw new ABRUnhandledException(e);
        }
        return isPBE2;
    }

    /**
     * Checks to see if the provided password is the correct password for this credential.
     *
     * If the password is right the private key is decrypted, if the password is wrong an exception is thrown.
     *
     * @param password
     *            a user specified password
     * @throws IncorrectPasswordException
     *             thrown if the password doesn't match the password used to encrypt the private key.
     * @throws ABRUnhandledException
     *             thrown when the reference to an {@link ABRKeyStore} hasn't been set before method is called.
     */
    public void checkCorrectPassword(char[] password) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            // The decrypted key is discarded; only the exceptions matter. Decryption combines four
            // inputs: the password, this credential's protection salt, the store's salt and the
            // store's PBE mapper.
            CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), password, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(), m_abrCredential.getABRKeyStoreReference()
                    .getPBEMapper());
        } catch (CredentialNotAssignedToStoreException e) {
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Getter for salt.
     *
     * @return the salt
     */
    public byte[] getSalt() {
        // Same value as getProtectionSalt; this salt is also the key of the integrity HMAC in
        // calculateIntegrityValue.
        return getMetaData().getProtectionSalt();
    }
    /**
     * Getter for the integrity value.
     *
     * @return the integrity value
     */
    byte[] getIntegrityValue(){
        // Returns the stored HMAC, which reflects the data only as of the last
        // resetIntegrityValue.
        return getMetaData().getIntegrityValue();
    }

    /**
     * Checks to see if the provided password is the correct password for this credential.
     *
     * If the password is valid <code>true</code> is returned otherwise false is returned.
     *
     * @param password
     *            a user specified password
     * @return boolean
     */
    public boolean isCorrectpassword(char[] password) throws ABRUnhandledException {
        try {
            // Only IncorrectPasswordException is turned into false. ABRUnhandledException from a
            // missing store reference still propagates, so false is returned only when the
            // decryption raised IncorrectPasswordException.
            checkCorrectPassword(password);
            return true;
        } catch (IncorrectPasswordException e) {
            return false;
        }
    }

    /**
     * Checks to see if the provided password is the correct password for this credential.
     *
     * If the password is right the private key is decrypted, if the password is wrong an exception is thrown.
     *
     * @param password
     *            a user specified password
     * @throws IncorrectPasswordException
     *             thrown if the password doesn't match the password used to encrypt the private key.
     * @throws ABRUnhandledException
     *             thrown when the reference to an {@link ABRKeyStore} hasn't been set before method is called.
     */
    public void checkIsCorrectpassword(char[] password) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            // Runs the same decryption as checkCorrectPassword with the same four inputs, and
            // likewise drops the decrypted key.
            CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), password, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(), m_abrCredential.getABRKeyStoreReference()
                    .getPBEMapper());
        } catch (CredentialNotAssignedToStoreException e) {
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Recalculates the integrity value of this credential and stores it if it has changed.
     *
     * @throws GeneralSecurityException
     *             thrown in the unlikely event that no algorithm is available to compute a MAC/integrity value.
     * @throws IOException
     *             thrown when the data cannot be written before the integrity value is calculated
     */
    protected void resetIntegrityValue() throws GeneralSecurityException, IOException {
        try{
            // Old and new HMACs are compared as Base64 strings, so an unchanged value leaves
            // m_isModified alone. A NullPointerException anywhere in this block, such as one
            // raised while reading or encoding the old value, falls to the catch below.
            String oldIV=new String(Base64.encode(getMetaData().getIntegrityValue()));
            byte[] iv=calculateIntegrityValue();
            //only update integrity value if this has changed
            if(!(new String(Base64.encode(iv))).equals(oldIV)){
                // Marking the credential modified only on a real change means repeated calls on an
                // unchanged credential do not force a save.
                getMetaData().setIntegrityValue(iv);
                m_isModified = true;
            }
        }catch(NullPointerException e){
            // Fallback path: recompute and store without comparing, and mark the credential for
            // saving.
            byte[] iv=calculateIntegrityValue();
            getMetaData().setIntegrityValue(iv);
            m_isModified = true;
        }
    }

    /**
     * Recalculates the integrity value of this credential and compares it with the stored one.
     *
     * @return whether the stored integrity value matches the calculated one
     * @throws GeneralSecurityException
     *             thrown in the unlikely event that no algorithm is available to compute a MAC/integrity value.
     * @throws IOException
     *             thrown when the data cannot be written before the integrity value is calculated
     */
    public boolean isIntegrityValid() throws GeneralSecurityException, IOException {
        byte[] calculated = calculateIntegrityValue();
        // Both arrays are turned into Strings with the platform default charset and compared by
        // content; interning does not change the equals result. If the stored integrity value is
        // null, building the second String throws NullPointerException.
        return new String(calculated).intern().equals(new String(getMetaData().getIntegrityValue()).intern());
    }

    /**
     * Helper method called when calculating integrity value of this credential. Packages the fields that need to be protected into a byte array and then calculates the HMAC on it. The fields that
     * are included (in order) are;
     * <ol>
     * <li>the credential type</li>
     * <li>the certificate id (alias)</li>
     * <li>the first name</li>
     * <li>the second name</li>
     * <li>the abn</li>
     * <li>the legal name</li>
     * <li>the person id</li>
     * <li>the serial number of the certificate</li>
     * <li>the sha1 finger print</li>
     * <li>the encoded p7c</li>
     * <li>the encoded encrypted private key</li>
     * </ol>
     *
     * @return a byte array of the calculated HMAC
     * @throws GeneralSecurityException
     *             thrown in the unlikely event that no algorithm is available
     * @throws IOException
     *             thrown in the event that the data cannot be written before the integrity value is calculated
     * @throws IllegalArgumentException
     *             thrown in the event that the salt has not been set on this this class. If the salt is not set calculating the integrity value cannot be done.
     */
    protected byte[] calculateIntegrityValue() throws IOException, GeneralSecurityException, IllegalArgumentException {
        // the salt is used as the HMAC key
        byte[] salt = getProtectionSalt();

        // The salt is the HMAC key, so without it no integrity value can be made.
        // IllegalArgumentException is unchecked, and toString does not catch it.
        if (salt == null) {
            throw new IllegalArgumentException("credential salt not defined.");
        }
        // Fields are joined with no separators or lengths, in a fixed order. Reordering, adding or
        // removing any field changes every HMAC, and every integrity value stored earlier would
        // then fail isIntegrityValid. The serial number written below comes from the metadata
        // through getSerialNo, not from the certificate.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        // add credential type to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getCredentialType());
        // add alias to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getId());
        // add firstname to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getMetaData().getName1());
        // add lastname to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getMetaData().getName2());
        // add abn to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getABN());
        // add legalname to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getLegalName());
        // add personid to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getMetaData().getPersonID());
        // add certserial no to buff
        ABRKeyStoreUtilities.writeAsUTF8Bytes(buff, getSerialNo().toString());
        // add the fingerprint to the calculation
        buff.write(getMetaData().getSha1Fingerprint());
        // add the encoded p7c data
         buff.write(getP7C().rawData());
        // add encoded privatekey to buff
        buff.write(getProtectedPrivateKey().getEncoded());

        // The whole buffer is MACed with the protection salt as key. Equal inputs give equal
        // bytes, which is what resetIntegrityValue and isIntegrityValid rely on.
        return CryptoUtils.calculateHMac(buff.toByteArray(), salt);
    }

    /**
     * Helper method that initialises the X509 delegate from the P7C.
     */
    protected void initialiseX509Delegate() {
        try {
            LoggingUtilities.log(Level.INFO, getClass(), "Initialising X509Delegate");
            // Runs whenever the delegate is still null. There is no locking, so two threads may
            // each load it from the same P7C.
            m_X509Delegate = m_abrCredential.getP7C().getX509Delegate();
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "Initialising X509Delegate failed: " + e, e);
            // This method declares no checked exceptions, so LoadP7CFailedException is unchecked.
            // It reaches callers of any overridden certificate method, including equals, hashCode
            // and toString.
            throw new LoadP7CFailedException(e);
        } catch (CertificateChainException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "Initialising X509Delegate failed: " + e, e);
            throw new LoadP7CFailedException(e);
        }
    }

    /**
     * Changes the password on the protected private key.
     *
     * Method re-encrypts the private key with the new password. If the old password doesn't validate the private key then a {@link IncorrectPasswordException} is thrown. The
     * {@link ABRCredentialImpl} instance is replaced in a synchronised block.
     *
     * @param password
     *            the old password for this private key
     * @param newPassword
     *            the new password for this private key
     * @throws IncorrectPasswordException
     *             thrown if the password is incorrect
     */
    protected void changePassword(char[] password, char[] newPassword) throws IncorrectPasswordException {
        // m_lock is static, so this serialises password changes and renewal setup across every
        // credential instance, not just this one.
        synchronized (m_lock) {
            try {
                // get the p7c object

                P7C p7c = m_abrCredential.getP7C();

                // change password on the private key
                EncryptedPrivateKeyContainer newProtectedKey = changePasswordOnPrivateKey(password, newPassword, m_abrCredential.getProtectedPrivateKey().getEncoded());

                // build new credential meta data without an integrity value
                CredentialMetaData origCMD = m_abrCredential.getMetaData();
                // The rebuilt metadata copies every field of the old one except the integrity
                // value, which is passed as null. The HMAC covers the encoded private key, which
                // changes here, so resetIntegrityValue is needed afterwards for the integrity
                // value to match again.
                CredentialMetaData newCMD = new CredentialMetaData(origCMD.getAlias(), origCMD.getName1(), origCMD.getName2(), origCMD.getOrganisationABN(), origCMD.getOrganisationLegalName(), origCMD
                        .getPersonID(), origCMD.getCreationDate(), origCMD.getSha1Fingerprint(), null, origCMD.getCredentialType(), getProtectionSalt(), origCMD.getSerialNumber(), origCMD
                        .getNotBeforeDate(), origCMD.getNotAfterDate());
                // The store reference is carried over unchanged, and the P7C goes into the new
                // implementation as a copy.
                ABRKeyStore store = m_abrCredential.getABRKeyStoreReference();
                // create a new credential implementation
                m_abrCredential = new ABRCredentialImpl(newCMD, p7c.copy(), newProtectedKey, store);
                // m_abrCredential is replaced only after every step above succeeded, so on any
                // failure the old key and metadata stay in place.
                m_isModified = true;

            } catch (InvalidKeyException e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "InvalidKeyException during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "Exception during changePassword in ABRCredential: " + e);
                // Every failure, including a missing store reference or a provider error, is
                // reported as IncorrectPasswordException. The type alone therefore does not tell a
                // wrong password apart from other failures; the original exception is kept as the
                // cause.
                throw new IncorrectPasswordException(e);
            }
        }
    }

    /**
     * Changes the password on the protected private key, re-encrypting it with the salt and PBE mapper of the replacement store.
     *
     * If the old password doesn't validate the private key then a {@link IncorrectPasswordException} is thrown. The {@link ABRCredentialImpl} instance is replaced in a synchronised block.
     *
     * @param password
     *            the old password for this private key
     * @param newPassword
     *            the new password for this private key
     * @param replacementStore
     *            the target store
     * @throws IncorrectPasswordException
     *             thrown if the password is incorrect
     */
    protected void changePasswordForChangeOfStore(char[] password, char[] newPassword, ABRKeyStore replacementStore) throws IncorrectPasswordException {
        // Same sequence as changePassword, except that the key is re-encrypted through
        // changePasswordOnPrivateKeyForChangeOfStore using values from the replacement store.
        synchronized (m_lock) {
            try {
                // get the p7c object

                P7C p7c = m_abrCredential.getP7C();

                // change password on the private key
                EncryptedPrivateKeyContainer newProtectedKey = changePasswordOnPrivateKeyForChangeOfStore(password, newPassword, m_abrCredential.getProtectedPrivateKey().getEncoded(), replacementStore);

                // build new credential meta data without an integrity value
                CredentialMetaData origCMD = m_abrCredential.getMetaData();
                // Built the same way as in changePassword, with a null integrity value, so
                // resetIntegrityValue is needed here as well.
                CredentialMetaData newCMD = new CredentialMetaData(origCMD.getAlias(), origCMD.getName1(), origCMD.getName2(), origCMD.getOrganisationABN(), origCMD.getOrganisationLegalName(), origCMD
                        .getPersonID(), origCMD.getCreationDate(), origCMD.getSha1Fingerprint(), null, origCMD.getCredentialType(), getProtectionSalt(), origCMD.getSerialNumber(), origCMD
                        .getNotBeforeDate(), origCMD.getNotAfterDate());
                // The current store reference, not replacementStore, goes into the new
                // implementation; this method does not call setKeyStoreReference.
                ABRKeyStore store = m_abrCredential.getABRKeyStoreReference();
                // create a new credential implementation
                m_abrCredential = new ABRCredentialImpl(newCMD, p7c.copy(), newProtectedKey, store);
                m_isModified = true;

            } catch (InvalidKeyException e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "InvalidKeyException during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "Exception during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            }
        }
    }

    /**
     * Changes the password on the protected private key.
     *
     * If the old password doesn't validate the private key then a {@link IncorrectPasswordException} is thrown. The {@link ABRCredentialImpl} instance is replaced in a synchronised block.
     *
     * @param pwdkdf holds the old password, used for the decryption
     * @param newPwdkdf holds the new password, used for the encryption
     * @throws IncorrectPasswordException
     *             thrown if the password is incorrect
     */
    protected void changePassword(PWDKDF pwdkdf, PWDKDF newPwdkdf) throws IncorrectPasswordException {
        // Variant driven by PWDKDF objects. The old one supplies only its password for decryption,
        // while the new one is handed whole to the encryption step.
        synchronized (m_lock) {
            try {
                // get the p7c object

                P7C p7c = m_abrCredential.getP7C();

                // change password on the private key
                EncryptedPrivateKeyContainer newProtectedKey = changePasswordOnPrivateKey(pwdkdf, newPwdkdf, m_abrCredential.getProtectedPrivateKey().getEncoded());

                // build new credential meta data without an integrity value
                CredentialMetaData origCMD = m_abrCredential.getMetaData();
                // Same metadata rebuild as the char[] overload, with the integrity value null.
                CredentialMetaData newCMD = new CredentialMetaData(origCMD.getAlias(), origCMD.getName1(), origCMD.getName2(), origCMD.getOrganisationABN(), origCMD.getOrganisationLegalName(), origCMD
                        .getPersonID(), origCMD.getCreationDate(), origCMD.getSha1Fingerprint(), null, origCMD.getCredentialType(), getProtectionSalt(), origCMD.getSerialNumber(), origCMD
                        .getNotBeforeDate(), origCMD.getNotAfterDate());
                ABRKeyStore store = m_abrCredential.getABRKeyStoreReference();
                // create a new credential implementation
                m_abrCredential = new ABRCredentialImpl(newCMD, p7c.copy(), newProtectedKey, store);
                m_isModified = true;

            } catch (InvalidKeyException e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "InvalidKeyException during changePassword in ABRCredential: " + e);
                // As in the other overloads, InvalidKeyException and every other exception become
                // IncorrectPasswordException.
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(Level.ERROR, getClass(), "Exception during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            }
        }
    }

    /**
     * Helper method for changing password on the private key. Decrypts the private key with the old password and re-encrypts it with the new one.
     *
     * @param password
     *            the old password
     * @param newPassword
     *            the new password
     * @param encodedKey
     *            the byte array of the protected private key
     * @return the new encrypted private key container
     * @throws ABRUnhandledException
     *             thrown when a CredentialNotAssignedToStoreException occurs on using a unassigned keystore reference.
     */
    private EncryptedPrivateKeyContainer changePasswordOnPrivateKey(char[] password, char[] newPassword, byte[] encodedKey) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException, NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, IncorrectPasswordException, ABRUnhandledException {

        EncryptedPrivateKeyContainer epkc = null;
        try {

            EncryptedPrivateKeyInfo pki = null;
            // Parsing the container's encoding into a JCE EncryptedPrivateKeyInfo throws
            // IOException when it cannot be read in that form. The calling changePassword turns
            // that into IncorrectPasswordException.
            pki = new EncryptedPrivateKeyInfo(encodedKey);

            // get the private key out
            PrivateKey prKey = CryptoUtils.decryptPrivateKey(new EncryptedPrivateKeyContainer(pki), password, this.getProtectionSalt(), m_abrCredential.getABRKeyStoreReference()
                    .getSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());

            // The new password is paired with the same store salt used for decryption, and the
            // same protection salt and mapper are reused, so only the password part of the derived
            // key changes. getKeyStoreReference and m_abrCredential.getABRKeyStoreReference make
            // the same call and yield the same store.
            epkc = CryptoUtils.encryptPrivateKey(prKey, new PWDKDF(newPassword, this.getKeyStoreReference().getSalt()), this.getProtectionSalt(), m_abrCredential.getABRKeyStoreReference()
                    .getPBEMapper());

            // Set before the caller swaps in the new container, so the flag stays true even if a
            // later step in the caller fails.
            m_isModified = true;
        } catch (CredentialNotAssignedToStoreException e) {
            // rethrow as an ABRUnhandledException
            throw new ABRUnhandledException(e);
        } finally {
            // drop the reference to the buffer
            encodedKey = null;
        }

        // Setting encodedKey to null in the finally block clears only this method's parameter; the
        // caller's array is untouched.
        return epkc;
    }

    /**
     * Helper method for changing password on the private key in the case of a change of store. Decrypts the private key with the old password and re-encrypts it with the new one, using the salt
     * and PBE mapper of the replacement store.
     *
     * @param password
     *            the old password
     * @param newPassword
     *            the new password
     * @param encodedKey
     *            the byte array of the protected private key
     * @param replacementStore
     *          the target store to move this within
     * @return the new encrypted private key container
     * @throws ABRUnhandledException
     *             thrown when a CredentialNotAssignedToStoreException occurs on using a unassigned keystore reference.
     */
    private EncryptedPrivateKeyContainer changePasswordOnPrivateKeyForChangeOfStore(char[] password, char[] newPassword, byte[] encodedKey, ABRKeyStore replacementStore) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException, NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, IncorrectPasswordException, ABRUnhandledException {

        EncryptedPrivateKeyContainer epkc = null;
        try {

            EncryptedPrivateKeyInfo pki = null;
            // Decryption uses the current store's salt and mapper, because the key being read is
            // still the one held by the current implementation.
            pki = new EncryptedPrivateKeyInfo(encodedKey);

            // get the private key out
            PrivateKey prKey = CryptoUtils.decryptPrivateKey(new EncryptedPrivateKeyContainer(pki), password, this.getProtectionSalt(), m_abrCredential.getABRKeyStoreReference()
                    .getSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());

            // The PWDKDF is built with the replacement store's key store salt and the mapper is the
            // replacement store's, so the key opens in that store; the protection salt stays.
            epkc = CryptoUtils.encryptPrivateKey(prKey, new PWDKDF(newPassword, replacementStore.getProperties().getKeyStoreSalt()), this.getProtectionSalt(), replacementStore.getPBEMapper());

            m_isModified = true;
        } catch (CredentialNotAssignedToStoreException e) {
            // rethrow as an ABRUnhandledException
            throw new ABRUnhandledException(e);
        } finally {
            // drop the reference to the buffer
            encodedKey = null;
        }

        return epkc;
    }

    /**
     * Helper method for changing password on the private key. This uses one PWDKDF for the old password and one for the new password.
     *
     * @param pwkdfoldpass the old password
     * @param pwkdfnewpass the new password
     * @param encodedKey
     *            the byte array of the protected private key
     * @return the new encrypted private key container
     * @throws ABRUnhandledException
     *             thrown when a CredentialNotAssignedToStoreException occurs on using a unassigned keystore reference.
     */
    private EncryptedPrivateKeyContainer changePasswordOnPrivateKey(PWDKDF pwkdfoldpass, PWDKDF pwkdfnewpass, byte[] encodedKey) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, IOException, NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, IncorrectPasswordException, ABRUnhandledException {

        EncryptedPrivateKeyContainer epkc = null;
        // The PWDKDF changePassword already holds m_lock. Java monitors are reentrant, so taking
        // it again here does not block.
        synchronized (m_lock) {
            try {

                // get the private key out
                PrivateKey prKey = CryptoUtils.decryptPrivateKey(this.getProtectedPrivateKey(), pwkdfoldpass.getPassword(), this.getProtectionSalt(), m_abrCredential.getABRKeyStoreReference()
                        .getSalt(), m_abrCredential.getABRKeyStoreReference().m_mapper);

                // pwkdfnewpass is passed straight to encryption, so its own salt determines the
                // derived key; the protection salt and mapper stay as they were. The decryption
                // above reads the store's m_mapper field directly, where other paths call
                // getPBEMapper().
                epkc = CryptoUtils.encryptPrivateKey(prKey, pwkdfnewpass, this.getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());

                m_isModified = true;
            } catch (CredentialNotAssignedToStoreException e) {
                // rethrow as an ABRUnhandledException
                throw new ABRUnhandledException(e);
            } finally {
                // drop the reference to the buffer
                encodedKey = null;
            }
        }
        return epkc;
    }

    /**
     * Creates a copy of this credential. Throws an {@link Error} if the credential cannot be copied.
     */
    public ABRCredential clone() {
        try {
            // The copy returned is assembled from new parts below, not taken from the object
            // super.clone() creates. This call only turns a CloneNotSupportedException into an
            // Error.
            super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }

        EncryptedPrivateKeyInfo encPriInf = null; //This variable is null when current KeyEntry isn't JCE format.
        org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo bcEncPriInf = null; //Used when the key isn't JCE format.

        try{
            // The key container is re-parsed from its encoding in one of two forms: the JCE
            // EncryptedPrivateKeyInfo when isJCEKey is true, and otherwise the
            // org.bouncycastle ASN.1 form. The same test is repeated below, so the non-null
            // variable is the one used.
            if(this.m_abrCredential.getProtectedPrivateKey().isJCEKey()){
                encPriInf = new EncryptedPrivateKeyInfo(m_abrCredential.getProtectedPrivateKey().getEncoded());
            } else {
                bcEncPriInf = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(this.m_abrCredential.getProtectedPrivateKey().getEncoded());
            }
        } catch (IOException e) {
            String error = "ABRCredential::clone - The current encryptedPrivateKeyInfo couldn't be encoded-decoded";
            LoggingUtilities.log(Level.ERROR, getClass(), error, e);
            throw new Error(error, e);
        }

        ABRCredential copy = null;
        ABRCredentialImpl abrCredImpl = null;
        try {

            // The metadata and P7C are duplicated through their own clone and copy methods, while
            // the store reference is shared with this credential.
            CredentialMetaData credmd = this.m_abrCredential.getMetaData().clone();

            EncryptedPrivateKeyContainer eprkc = null;
            if(this.m_abrCredential.getProtectedPrivateKey().isJCEKey()){
                eprkc = new EncryptedPrivateKeyContainer(encPriInf);
            } else {
                eprkc = new EncryptedPrivateKeyContainer(bcEncPriInf);
            }

            abrCredImpl = new ABRCredentialImpl(credmd, this.m_abrCredential.getP7C().copy(), eprkc, this.m_abrCredential.getABRKeyStoreReference());
        } catch (CertificateChainException e) {
            String error = "ABRCredential::clone - The current chain couldn't be encoded-decoded";
            LoggingUtilities.log(Level.ERROR, getClass(), error, e);
            throw new Error(error, e);
        } catch (InvalidP7CException e) {
            String error = "ABRCredential::clone - The current chain couldn't be encoded-decoded";
            LoggingUtilities.log(Level.ERROR, getClass(), error, e);
            throw new Error(error, e);
        } catch (CredentialNotAssignedToStoreException e) {
            String error = "ABRCredential::clone - The current credential is not associated with a keystore";
            LoggingUtilities.log(Level.ERROR, getClass(), error, e);
            throw new Error(error, e);
        }
        // The subclass follows the stored type: U gives ABRUserCredential, D gives
        // ABRDeviceCredential, and anything else gives a plain ABRCredential.
        // generateRenewalRequestParameters relies on this pairing when it casts. The new object
        // starts with no delegate, no renewal request, both renewal flags false and m_isModified
        // false.
        if(this.getCredentialType().equals("U")){
            copy = new ABRUserCredential(abrCredImpl);
        }else if(this.getCredentialType().equals("D")){
            copy = new ABRDeviceCredential(abrCredImpl);
        }else{
            copy = new ABRCredential(abrCredImpl);
        }

        return copy;
    }

    /**
     * Use this method to obtain the {@link PrivateKey} object of this credential.
     * It throws RenewalNotCalledException if no renewal or renewal check was done first.
     * @param password authentication for retrieving inner credential.
     * @return the private key.
     * @throws IncorrectPasswordException when invalid password was used or the store information was corrupted.
     * @throws ABRUnhandledException unexpected exception on keystore credential assignment.
     * @throws RenewalNotCalledException
     * 			when neither a renewal nor isReadyForRenewal() was called first.
     */
    public PrivateKey getPrivateKey(char[] password) throws IncorrectPasswordException, ABRUnhandledException, RenewalNotCalledException {
    	// isRenewalCheckDone is set by getRenewalRequest, renew and isReadyForRenewal; a check
    	// that returned false also counts. Without one of these calls first, this throws whatever
    	// the password.
    	if(!isRenewalCheckDone)throw new RenewalNotCalledException(null);
    	PrivateKey priKey;
    	try {
			// Decrypts with the same four inputs as checkCorrectPassword; a new PrivateKey is
			// produced on each call.
			priKey = CryptoUtils.decryptPrivateKey(this.getProtectedPrivateKey(), password, this.getProtectionSalt(),
					m_abrCredential.getABRKeyStoreReference().getSalt(),
					m_abrCredential.getABRKeyStoreReference().m_mapper);
		} catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
			throw new ABRUnhandledException(e);
		}
    	return priKey;
    }

    /**
     * Returns credential ID (identical to alias).
     *
     * @return ID of credential
     *
     */
    public String getId() {
        // The ID is the metadata alias, so getId and alias return the same string. It is also the
        // second field in the integrity HMAC.
        return this.m_abrCredential.getMetaData().getAlias();
    }

    /**
     * Returns Alias (Identical to ID).
     *
     * @return Alias of credential
     *
     */
    public String alias() {
        return this.m_abrCredential.getMetaData().getAlias();
    }

    /**
     * Returns PersonID from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getPersonID() {
        return this.m_abrCredential.getMetaData().getPersonID();
    }

    /**
     * Returns CredentialType from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getCredentialType() {
        // clone and generateRenewalRequestParameters branch on the values U and D, and this string
        // is the first field in the integrity HMAC.
        return this.m_abrCredential.getMetaData().getCredentialType();
    }

    /**
     * Returns ABN from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getABN() {
        // The ABN comes from the metadata and is used both in the integrity HMAC and in user and
        // device renewal requests.
        return this.m_abrCredential.getMetaData().getOrganisationABN();
    }

    /**
     * Returns the LegalName from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getLegalName() {
        return this.m_abrCredential.getMetaData().getOrganisationLegalName();
    }
    /**
     * Returns SHA1FingerPrint from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getSHA1FingerPrint() {
        // Hex encoding turns each fingerprint byte into two ASCII characters; for example, a
        // 20-byte digest yields a 40-character string.
        byte[] hexFingerprint = Hex.encode(this.m_abrCredential.getMetaData().getSha1Fingerprint());

        try {
            return new String(hexFingerprint, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // May never happen, since the data is being encoded to HEX and
            // then converted to US-ASCII
            LoggingUtilities.log(Level.ERROR, getClass(), "SHA1FingerPrint failed to encode: " + e);
            return "NON_ENCODABLE_FINGERPRINT";
        }

    }

    /**
     * Returns SerialNo from ABRCredential
     *
     * @return String of ABRCredential
     *
     */
    public String getSerialNo() {
        // Reads the metadata serial number, whereas getSerialNumber reads the certificate through
        // the delegate. Only this value feeds the integrity HMAC.
        return this.m_abrCredential.getMetaData().getSerialNumber().toString();
    }

    /**
     * Loads and returns the user {@link X509Certificate} from the {@link P7C} object.
     *
     * @return this users {@link X509Certificate} object
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public X509Certificate getX509Certificate() throws InvalidP7CException, CertificateChainException {
        // Reads from the P7C on each call, independently of the cached X509 delegate;
        // getUserCertificate below does the same.
        return m_abrCredential.getP7C().getX509UserCertificate();
    }
    /**
     * Loads and returns the user {@link X509Certificate} from the {@link P7C} object.
     *
     * @return this users {@link X509Certificate} object
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public X509Certificate getUserCertificate() throws InvalidP7CException, CertificateChainException {
        return m_abrCredential.getP7C().getX509UserCertificate();
    }

    /**
     * Loads and returns a copy of the {@link X509Certificate} chain from the {@link P7C} object.
     *
     * @return clients {@link X509Certificate} chain array
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public X509Certificate[] getCertificateChain() throws InvalidP7CException, CertificateChainException {
        // Returns a shallow copy: callers get their own array, but the certificate objects inside
        // are the same ones.
        return m_abrCredential.getP7C().getX509CertificateChain().clone();
    }

    /**
     * Returns the date of creation of this credential.
     *
     * @return date of creation of this credential
     */
    public Date getCreationDate() {
        return m_abrCredential.getMetaData().getCreationDate();
    }

    /**
     * Returns the {@link EncryptedPrivateKeyContainer} object held on the {@link ABRCredentialImpl} instance referenced from this class.
     *
     * @return the {@link EncryptedPrivateKeyContainer} object held on the {@link ABRCredentialImpl} instance referenced from this class
     */
    protected EncryptedPrivateKeyContainer getProtectedPrivateKey() {
        return m_abrCredential.getProtectedPrivateKey();
    }

    /**
     * Getter for {@link CredentialMetaData} object.
     *
     * @see CredentialMetaData
     *
     * @return {@link CredentialMetaData} held on this {@link ABRCredentialImpl} instance
     */
    protected CredentialMetaData getMetaData() {
        return m_abrCredential.getMetaData();
    }

    /**
     * Getter for salt used to protect the private key.
     *
     * @return the salt used for the protection of the private key
     */
    public byte[] getProtectionSalt() {
        // This is the integrity HMAC key and one of the decryption inputs. A null value makes
        // calculateIntegrityValue throw IllegalArgumentException.
        return m_abrCredential.getMetaData().getProtectionSalt();
    }

    /**
     * Returns {@link CertificateRequest} parameters needed to create a renewal request. {@link CredentialRequestParameters#createRequest(PBEMapper) createRequest} is called on the parameters
     * before they are returned.
     *
     * @param password
     *            password for the existing private key
     * @return the parameters used to generate the {@link CertificateRequest request}.
     * @throws InvalidP7CException
     * @throws CertificateChainException
     * @throws ABRUnhandledException
     */
    public CredentialRequestParameters generateRenewalRequestParameters(char[] password) throws InvalidP7CException, CertificateChainException, ABRUnhandledException {
        try {
            // The old password and the store salt form the PWDKDF that the P10 request builders
            // receive.
            PWDKDF oldPWDKDF = new PWDKDF(password, this.getKeyStoreReference().getSalt());

            CertificateRequest request = null;

            String certtype = this.getCredentialType();

            // Type U requires this object to be an ABRUserCredential, otherwise the cast below
            // throws ClassCastException; clone creates objects that keep this pairing.
            if (certtype.equals("U")) {
                request = RequestOperations.generateUserP10Request(((ABRUserCredential) this).getGivenNames(), ((ABRUserCredential) this).getFamilyName(), this.getABN(), this.getPersonID(),
                        oldPWDKDF, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            }

            // Type D likewise casts to ABRDeviceCredential. For any other type, request stays null
            // and is passed on as null.
            if (certtype.equals("D")) {
                request = RequestOperations.generateDeviceP10Request(((ABRDeviceCredential) this).getDeviceName(), this.getABN(), oldPWDKDF, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference()
                        .getPBEMapper());
            }

            // The parameters bundle the existing P7C and encrypted key with the new request, the
            // password, the protection salt and the store salt.
            CredentialRequestParameters params = new CredentialRequestParameters(m_abrCredential.getP7C(), m_abrCredential.getProtectedPrivateKey(), request, password, getProtectionSalt(),
                    this.getKeyStoreReference().getSalt());
            // createRequest runs before the return, so callers receive parameters already prepared
            // with the store's mapper.
            params.createRequest(m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            return params;
        } catch (CredentialNotAssignedToStoreException e) {
            // rethrow as an ABRUnhandledException
            LoggingUtilities.log(Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Getter for the renewal uri for this credential. The renewal uri is read from the key store properties, using the issuer name of the user certificate as the key.
     *
     * @return the renewal uri for this credential
     * @throws InvalidP7CException
     * @throws CertificateChainException
     * @throws ABRUnhandledException
     */
    public String getRenewalUri() throws InvalidP7CException, CertificateChainException, ABRUnhandledException {
        try {
            ABRKeyStoreProperties properties = getKeyStoreReference().getProperties();

            // getName returns the issuer DN in RFC 2253 form, and that exact string is the key
            // looked up in the store properties. A property keyed by the DN written in another
            // form will not match.
            String issuer = this.getUserCertificate().getIssuerX500Principal().getName();

            return properties.getRenewalUri(issuer);
        } catch (CredentialNotAssignedToStoreException e) {
            // rethrow as an ABRUnhandledException
            LoggingUtilities.log(Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);

        }
    }

    /**
     * Generates the renewal request for this credential.
     * @param password The password
     * @return The request XML.
     * @throws CertificateExpiredException the credential has already expired. A renewal request cannot be generated.
     * @throws CertificateNotYetValidException the credential is not yet valid. A renewal request cannot be generated.
     * @throws ABRUnhandledException in the unlikely event that the credential store has no assigned keystore
     * @throws InvalidP7CException Failure to load the credential.
     * @throws CertificateChainException Any failure in the certificate chain of this the credential.
     */
    public String getRenewalRequest(char[] password) throws CertificateExpiredException, CertificateNotYetValidException, ABRUnhandledException, InvalidP7CException, CertificateChainException {
		// mark the renewal as attempted
		isRenewalAttempted = true;
    	// Both flags are set before the validity check, so even a call that throws counts as an
    	// attempt: renew afterwards returns false at once, and getPrivateKey is unlocked.
    	isRenewalCheckDone = true;
        // The validity check, the password check and the creation of the request happen under the
        // shared static lock; reading the XML happens outside it.
        synchronized (m_lock) {
            // time check - if this credential is not valid
            // an exception will be thrown and no processing will be done
            this.checkValidity();
            this.isCorrectpassword(password);
            // The new request replaces any earlier one in the volatile field, so processResponse
            // works on the request from the most recent call.
            setABRCredentialRequest(new ABRCredentialRequest(this, password));
        }
        return this.getABRCredentialRequest().getXML();
	}

	/**
	 * Processes the generated response for this credential.
	 * @param response the raw response bytes.
	 * @return a boolean, {@code true} if the response was successfully processed, and {@code false} if it failure occurred or the request is not available.
     * @throws CredentialNotAssignedToStoreException The credential is not assigned to a keystore.
	 */
	public boolean processResponse(byte[] response) throws CredentialNotAssignedToStoreException {
		// getRenewalRequest or renew must run first, because only they set the request. Without
		// one of them, the getABRCredentialRequest() call below throws NullPointerException.
		CredentialRequestResponse renewalResponse = new CredentialRequestResponse(response);
		// The response is decoded with the store's PBE mapper before the request sees it. This
		// needs a store reference, otherwise CredentialNotAssignedToStoreException propagates to
		// the caller.
		renewalResponse.processResponse(getKeyStoreReference().getPBEMapper());
		// If the request holds no private key, the response is not processed and false is
		// returned.
		if (this.getABRCredentialRequest().getRequestPrivateKey() != null) {//if available
			this.getABRCredentialRequest().processResponse(renewalResponse);
			//if successful
			if (this.getABRCredentialRequest().getRenewedCredential() != null) {
				// Success is judged only by the request now holding a renewed credential; only
				// then is this credential marked for saving.
				m_isModified = true;
				return true;
			}
		}
		return false;
	}

    /**
     * True once getRenewalRequest or renew has started on this instance, whether or not it
     * succeeded.
     */
    public boolean getIsRenewalAttempted() {
    	return this.isRenewalAttempted;
    }

    /**
     * Same flow as renew, but split across getRenewalRequest and processResponse. The flag is
     * checked here and then set inside getRenewalRequest, so a second call returns false.
     */
    public boolean tmpRenew(char[] password, URLConnection urlc) {
        try {
        	if (this.getIsRenewalAttempted()) {
        		return false;
        	}

        	// getRenewalRequest performs the validity and password checks and builds the request;
        	// its XML is handed to HTTPRenewer.
        	HTTPRenewer renewer = new HTTPRenewer(this.getRenewalRequest(password));
        	renewer.setHttpPost(this, password, urlc);
        	// The raw bytes returned by checkResponse are decoded and applied by processResponse.
        	byte[] response = renewer.checkResponse();

			return this.processResponse(response);
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate has expired");
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate is not valid yet");
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate's P7C was invalid");
        } catch (CertificateChainException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate chain caused an exception");
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "credential was not assigned to a store");
        } catch (ABRUnhandledException e){
        	LoggingUtilities.log(Level.ERROR, getClass(), "ABRUnhandled exception was thrown: " + e);
        } catch (RenewalException e) {
        	LoggingUtilities.log(Level.ERROR, getClass(), "RenewalException exception was thrown: " + e);
		}
        // all errors result in false
        return false;
    }

    /**
     * Renews this certificate. The connection is optional, however it could be handy if you need to provide a custom connection. A renewal is only attempted once per instance.
     *
     * @param password
     *            the password of the existing credential
     * @param urlc
     *            optional connection, set to null if you need the connection to be determined for you
     * @return boolean indicating success of a renewal. This will be true if this certificate is renewed. Note that this method will return false if it has been called previously - You
     *         can check whether a renewal was attempted using {@link #getIsRenewalAttempted()}
     */
    public boolean renew(char[] password, URLConnection urlc) {
        // Checked before anything else, so only the first call of renew or tmpRenew on an instance
        // gets past this point.
        if (this.getIsRenewalAttempted()) {
            return false;
        }
        // Both flags are set before the try block, so an early failure still uses up the single
        // attempt and unlocks getPrivateKey.
        this.isRenewalAttempted = true;
        isRenewalCheckDone = true;
        try {

            // Only the validity check, the password check and the creation of the request hold the
            // static lock. The network exchange below runs without it, so other credentials are
            // not held up during it.
            synchronized (m_lock) {
                // time check - if this credential is not valid
                // an exception will be thrown and no processing will be done
                this.checkValidity();
                this.isCorrectpassword(password);
                setABRCredentialRequest(new ABRCredentialRequest(this, password));
            }
            // The XML of the request just stored is what HTTPRenewer is given.
            HTTPRenewer renewer = new HTTPRenewer(this.getABRCredentialRequest().getXML());
            renewer.setHttpPost(this, password, urlc);
            byte[] response = renewer.checkResponse();

            // Response handling mirrors processResponse: decode with the store's mapper, require
            // the request's private key, then require a renewed credential.
            CredentialRequestResponse renewalResponse = new CredentialRequestResponse(response);
            renewalResponse.processResponse(getKeyStoreReference().getPBEMapper());
            if (this.getABRCredentialRequest().getRequestPrivateKey() == null) {
                return false;
            }

            this.getABRCredentialRequest().processResponse(renewalResponse);
            if (this.getABRCredentialRequest().getRenewedCredential() == null) {
                return false;
            }

            // Marked modified only on full success; every earlier exit leaves the flag as it was.
            m_isModified = true;
            return true;

        } catch (CertificateExpiredException e) {
            // Only the checked exceptions listed are caught and turned into false. Unchecked ones,
            // such as LoadP7CFailedException from the first load of the delegate, propagate.
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate has expired");
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate is not valid yet");
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate's P7C was invalid");
        } catch (CertificateChainException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "renew attempt failed certificate chain caused an exception");
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "credential was not assigned to a store");
        } catch (ABRUnhandledException e){
        	LoggingUtilities.log(Level.ERROR, getClass(), "ABRUnhandled exception was thrown: " + e);
        } catch (RenewalException e) {
        	LoggingUtilities.log(Level.ERROR, getClass(), "RenewalException exception was thrown: " + e);
		}
        // all errors result in false
        return false;

    }

    /**
     * Renews this certificate, letting the connection be determined for you.
     *
     * @param password
     *            the password of the existing credential
     * @return boolean indicating success of a renewal. This will be true if this certificate is renewed. Note that this method will return false if it has been called previously - You
     *         can check whether a renewal was attempted using {@link #getIsRenewalAttempted()}
     */
    public boolean renew(char[] password) {
        // Passing null leaves the choice of connection to HTTPRenewer.
        return renew(password, null);
    }


    /**
     * Opens a connection to the renewal URI through the factory configured from the store
     * properties, and returns the HTTP status code.
     */
    public int getResponseCode() throws CredentialNotAssignedToStoreException, InvalidP7CException, CertificateChainException, ABRUnhandledException, IOException{
        RenewalConnectionFactory renewalConnectionFactory = RenewalConnectionFactory.getInstance(this.getKeyStoreReference().getProperties());
        String renewalUri = this.getRenewalUri();
        // A renewal URI that is not a valid URL fails here with MalformedURLException, which is an
        // IOException.
        URL renewalUrl = new URL(renewalUri);
        URLConnection con = renewalConnectionFactory.createURLConnection(renewalUrl);
        // request properties must be set before the connection is made
        con.setRequestProperty("Connection", "close");
        // getResponseCode connects and sends the request if that has not happened yet, which is
        // why the request property is set first. The cast requires the factory to return an HTTP
        // connection, otherwise it throws ClassCastException.
        return ((HttpURLConnection) con).getResponseCode();
    }

    /**
     * Checks to see if the credential is current and within the configured number of months of expiry. This is used to check a user can renew a certificate.
     *
     * @return if the credential is within the time at which it can be renewed
     * @throws ABRUnhandledException in the unlikely event that the credential store has no assigned keystore
     */
    public boolean isReadyForRenewal() throws ABRUnhandledException {
    	// Any call, whatever its result or exception, unlocks getPrivateKey.
    	isRenewalCheckDone = true;
        try {
            // First test uses the metadata dates against the current time or the match date; a
            // credential that is already expired or not yet valid is never reported ready.
            this.checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "checked to see if credential is due to be renewed - it has already expired");
            return false;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "checked to see if credential is due to be renewed - it is not yet valid");
            return false;
        }
        try {
            // Second test checks the delegate's validity at the date from renewalDate, at least 14
            // months ahead; if the certificate would be expired by then, it is due. For example,
            // with NotAfter ten months away and 6 configured months raised to 14, the checked date
            // falls after NotAfter, so CertificateExpiredException is caught and true is returned.
            // With NotAfter 20 months away the check passes and the result is false.
            this.checkValidity(renewalDate(this.getKeyStoreReference().getProperties().getExpireTimeMonths()));
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "checked to see if credential is due to be renewed - is due for renewal");
            return true;
        } catch (CertificateNotYetValidException e) {
            // Not-yet-valid at the future date is treated the same way and also returns true.
            LoggingUtilities.log(Level.INFO, getClass(), "checked to see if credential is due to be renewed - is due for renewal");
            return true;
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
        LoggingUtilities.log(Level.INFO, getClass(), "checked to see if credential is due to be renewed - is not due yet");
        return false;
    }

    /**
     * Sets the active {@link ABRCredentialRequest} object that manages the process of renewing this credential.
     *
     * @param request
     *            this credentials current and active request
     */
    protected void setABRCredentialRequest(ABRCredentialRequest request) {
        // The field is volatile, so a request set by one thread is seen by later reads from other
        // threads.
        m_credential_request = request;
    }

    /**
     * Gets the active {@link ABRCredentialRequest} object managing the renewal process that belongs to this credential.
     *
     * @return {@link ABRCredentialRequest}
     */
    protected ABRCredentialRequest getABRCredentialRequest() {
        return m_credential_request;
    }

    // x509 credential methods
    /**
     * Checks to see if this {@link ABRCredential} is valid. If a match date is set it is checked against that date, otherwise against the current time via {@link X509Certificate#checkValidity()}.
     *
     * @see X509Certificate#checkValidity()
     *
     * @throws CertificateExpiredException
     *             exception thrown by a {@link X509Certificate}
     * @throws CertificateNotYetValidException
     *             exception thrown by a {@link X509Certificate}
     */
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Validity is judged from the certificate's own dates through the delegate, unlike
        // checkValidityMetaData, which uses the copies held in the metadata.
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        // With a match date set, that date replaces the current time through checkValidity(Date).
        if (this.m_matchDate != null) {
            checkValidity(this.m_matchDate);
        } else {
            m_X509Delegate.checkValidity();
        }
    }
    /**
     * Checks to see if this {@link ABRCredential} is valid, as {@link #checkValidity()} does, returning false instead of throwing.
     *
     * @return isvalid boolean
     *
     */
    public boolean isCredentialValid() {
        // Gives the same decision as checkValidity, as a boolean. A P7C that cannot be loaded
        // still throws LoadP7CFailedException rather than returning false.
        boolean isvalid = false;
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        if (this.m_matchDate != null) {
            try {
                checkValidity(this.m_matchDate);
                isvalid=true;
            } catch (CertificateExpiredException e) {
                return isvalid;
            } catch (CertificateNotYetValidException e) {
                return isvalid;
            }
        } else {
            try {
                m_X509Delegate.checkValidity();
                isvalid=true;
            } catch (CertificateExpiredException e) {
                return isvalid;
            } catch (CertificateNotYetValidException e) {
                return isvalid;
            }
        }

    return isvalid;
}

    /**
     * Checks this credential is valid using the NotBefore and NotAfter dates held on the {@link CredentialMetaData} object held within this ABRcredential. If the current time is before the NotBefore
     * date, a CertificateNotYetValidException is thrown, and if the current time is after the NotAfter date a CertificateExpiredException is thrown.
     *
     * @throws CertificateExpiredException
     *             The credential has reached and exceeded it's NotAfter date.
     * @throws CertificateNotYetValidException
     *             The credential has yet to reach it's NotBefore date in time
     */

 public void checkValidityMetaData() throws CertificateExpiredException, CertificateNotYetValidException {
        // get the now time
        Date matchDate = this.m_matchDate;

        // No match date means the current time is used. The bounds are inclusive: a time exactly
        // equal to NotBefore or NotAfter passes, since only strictly before or strictly after
        // throws.
        if (matchDate == null) {
            matchDate = new Date();
        }
            // check if it is after the not before date
        if (matchDate.before(this.m_abrCredential.getMetaData().getNotBeforeDate())) {
            throw new CertificateNotYetValidException();
        }

        // check if it is before the not after date
        if (matchDate.after(this.m_abrCredential.getMetaData().getNotAfterDate())) {
            throw new CertificateExpiredException();
        }

     }

	/**
	 * Returns the date the given number of months from now (or from the match date), using at least 14 months.
	 *
	 */
	static Date renewalDate(int expireTimeMonths) {
		// The configured value has a floor of 14 months; for example, 6 becomes 14 and is logged,
		// while 20 stays 20.
		int monthsAhead = expireTimeMonths;
		if (monthsAhead < 14) {
			monthsAhead = 14;
			LoggingUtilities.log(Level.INFO, ABRCredential.class, "You cannot set the expire time to less than 14 months - changed to 14 months");
		}
		// Counting starts from the match date when one is set, otherwise from the current time.
		Calendar riskyRenewalDate = Calendar.getInstance();
		if(m_matchDate!=null){
			riskyRenewalDate.setTime(m_matchDate);
		}
		// Calendar month arithmetic pulls the day back when the target month is shorter; for
		// example, the 31st moved into a 30-day month lands on the 30th.
		riskyRenewalDate.add(Calendar.MONTH, monthsAhead);
		return riskyRenewalDate.getTime();
	}

    /**
     * This and every certificate override below first build the delegate if needed and then
     * forward the call, so a P7C that cannot be loaded makes any of them throw
     * LoadP7CFailedException.
     */
    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.checkValidity(date);
    }

    /**
     * Equality and hashCode come from the delegate certificate, so this credential equals any
     * certificate with the same encoding. The metadata and private key play no part.
     */
    @Override
    public boolean equals(Object other) {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.equals(other);
    }

    @Override
    public int getBasicConstraints() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getBasicConstraints();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getCriticalExtensionOIDs();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getEncoded();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getExtendedKeyUsage();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getExtensionValue(oid);
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerAlternativeNames();
    }

    @Override
    public Principal getIssuerDN() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerDN();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerUniqueID();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerX500Principal();
    }

    @Override
    public boolean[] getKeyUsage() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getKeyUsage();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNonCriticalExtensionOIDs();
    }

    @Override
    public Date getNotAfter() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNotAfter();
    }

    @Override
    public Date getNotBefore() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNotBefore();
    }

    @Override
    public PublicKey getPublicKey() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getPublicKey();
    }

    @Override
    public BigInteger getSerialNumber() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSerialNumber();
    }

    @Override
    public String getSigAlgName() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgParams();
    }

    @Override
    public byte[] getSignature() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSignature();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectAlternativeNames();
    }

    @Override
    public Principal getSubjectDN() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectDN();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectUniqueID();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectX500Principal();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getTBSCertificate();
    }

    @Override
    public int getVersion() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getVersion();
    }

    @Override
    public int hashCode() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.hashCode();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.hasUnsupportedCriticalExtension();
    }

    /**
     * Verification checks the delegate certificate's signature with the given key; the
     * credential's metadata and private key are not involved.
     */
    @Override
    public void verify(PublicKey key, String sigprov) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.verify(key, sigprov);
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.verify(key);
    }

    /**
     * Uses only the metadata dates, so unlike isCredentialValid it never loads the X509 delegate.
     */
    public boolean isCurrent() {

        try {
            this.checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "This credential is expired");
            return false;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "This credential is not yet valid");
            return false;
        }

        return true;
    }

    /**
     * Returns a string representation of this instance
     *
     * @return a string representation of this instance
     */
    @Override
    public String toString() {
        // toString loads the X509 delegate through getNotBefore and recomputes the integrity HMAC.
        // It can therefore throw unchecked exceptions such as LoadP7CFailedException, or
        // IllegalArgumentException when the salt is missing.
        StringBuilder output = new StringBuilder();

        output.append("Salt=");
        output.append(Base64.toBase64String(this.getSalt()));
        output.append(m_seperator);
        output.append("NotBefore=");
        output.append(getNotBefore());
        output.append(m_seperator);
        output.append("NotAfter=");
        output.append(getNotAfter());
        output.append(m_seperator);
        output.append("LegalName=");
        output.append(getLegalName());
        output.append(m_seperator);
        output.append("SerialNumber=");
        output.append(getSerialNo());
        output.append(m_seperator);
        output.append("Sha1fingerprintRaw=");
        output.append(getSHA1FingerPrint());
        output.append(m_seperator);
        output.append("IntegrityValue=");
        output.append(Base64.toBase64String(this.getIntegrityValue()));
        output.append(m_seperator);
        output.append("CreationDate=");
        output.append(getCreationDate());
        output.append(m_seperator);
        output.append("IsCurrent=");
        output.append(isCurrent());
        output.append(m_seperator);
        output.append("IsIntegrityValid=");
        try {
            // Security or IO failures while computing the HMAC are written into the text in place
            // of the boolean.
            output.append(isIntegrityValid());
        } catch (GeneralSecurityException e) {
            output.append(e);
        } catch (IOException e) {
            output.append(e);
        }
        output.append(m_seperator);
        return output.toString();
    }

    /**
     * Unlike isCurrent, this treats a not-yet-valid credential as not expired, so isExpired and
     * isCurrent can both be false at once.
     */
    public boolean isExpired() {
        try {
            this.checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "This credential is expired");
            return true;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(Level.INFO, getClass(), "This credential is not yet valid");
            return false;
        }
        return false;
    }

    public P7C getP7C() {
        return this.m_abrCredential.getP7C();
    }

    /**
     * Checks the consistency of the underlying credential data.
     *
     * @throws InvalidP7CException
     * @throws MismatchedP7Exception
     * @throws CertificateChainException
     */
    public void checkData() throws MismatchedP7Exception, InvalidP7CException, CertificateChainException {
        // Delegates to the implementation; its checked exceptions pass through unchanged.
        this.m_abrCredential.checkData();
    }

}
