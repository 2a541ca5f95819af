package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

/**
 * This class encapsulates the meta data associated with a credential.
 */
class CredentialMetaData {
   
    /**
     * String Alias by which the credential is known in the key store 
     */
    private String m_alias = null;
      
    /**
     * String name1 (Given Names) associated with the credential 
     */
    private String m_name1 = null;
    
    /**
     * String name2 (surname) associated with the credential 
     */
    private String m_name2 = null;
    
    /**
     * String ABN of the credential holder's organisation 
     */
    private String m_organisationABN = null;
    
    /**
     * String Legal Name of the credential holders organisation 
     */
    private String m_organisationLegalName = null;

    /**
     * String Identifier of the person related to the alias 
     */
    private String m_personID = null;
    
    /**
     * Date Creation date of the credential 
     */
    private Date m_creationDate = null;    
    
    /**
     * byte array SHA-1 fingerprint of the public certificate 
     */
    private byte[] m_sha1Fingerprint = null;
    
    /**
     * byte array HMAC_SHA1 integrity check value 
     */
    private byte[] m_integrityValue = null;
    
    /**
     * String Credential type
     */
    private String m_credentialType = "";
    
    /**
     * byte array protection salt 
     */
    private byte[] m_protectionSalt = null;
    
    /**
     * serial number of the certificate (can be large)
     */
    private BigInteger m_serialNumber = null;
    
    /**
     * Date certificate presentation start time
     */
    private Date m_notBeforeDate = null;
    
    /**
     * Date certificate presentation end time
     */
    private Date m_notAfterDate = null;

    /**
     * Constructor
     * @param p_alias 
     * @param p_name1 
     * @param p_name2
     * @param p_organisationABN 
     * @param p_organisationLegalName 
     * @param p_personID
     * @param p_creationDate 
     * @param p_sha1Fingerprint 
     * @param p_integrityValue 
     * @param p_credentialType
     * @param p_protectionSalt
     * @param p_serialNumber
     * @param p_notBeforeDate
     * @param p_notAfterDate
     */
    CredentialMetaData(String p_alias, 
            String p_name1, 
            String p_name2, 
            String p_organisationABN, 
            String p_organisationLegalName, 
            String p_personID,
            Date p_creationDate, 
            byte[] p_sha1Fingerprint, 
            byte[] p_integrityValue,
            String p_credentialType,
            byte[] p_protectionSalt,
            BigInteger p_serialNumber,
            Date p_notBeforeDate, 
            Date p_notAfterDate) {
        
        this.m_alias = p_alias;
        this.m_name1 = p_name1;
        this.m_name2 = p_name2;
        this.m_organisationABN = p_organisationABN;
        this.m_organisationLegalName = p_organisationLegalName;
        this.m_personID = p_personID;
        this.m_creationDate = p_creationDate;
        this.m_sha1Fingerprint = p_sha1Fingerprint;
        this.m_integrityValue = p_integrityValue;
        this.m_credentialType = p_credentialType;
        this.m_protectionSalt = p_protectionSalt;
        this.m_serialNumber = p_serialNumber;
        this.m_notBeforeDate = p_notBeforeDate;
        this.m_notAfterDate = p_notAfterDate;
    }
    
    /**
     * Access method for the alias
     * @return the alias
     */
    String getAlias() {
        return this.m_alias;
    }

    /**
     * @return the name
     */
    String getName1() {
        return this.m_name1;
    }
    
    /**
     * @return the name
     */
    String getName2() {
        return this.m_name2;
    }
    
    /**
     * @return the organisation ABN
     */
    String getOrganisationABN() {
        return this.m_organisationABN;
    }
    
    /**
     * @return the organisation legal name
     */
    String getOrganisationLegalName() {
        return this.m_organisationLegalName;
    }
 
    /**
     * @return the personID
     */
    String getPersonID() {
        return this.m_personID;
    }
   
    /**
     * Getter method for the creationDate
     * @return the creationDate clone
     */
    Date getCreationDate() {
        return (Date)this.m_creationDate.clone();
    }  
    
    /**
     * Access method for the SHA1 fingerprint
     * @return byte array the SHA1 fingerprint
     */ 
    byte[] getSha1Fingerprint() {
        return this.m_sha1Fingerprint.clone();
    }
    
    /**
     * Accessor method for the integrity value
     * @return byte array - the integrity value
     */
    byte[] getIntegrityValue() {
        return this.m_integrityValue.clone();
    }
    
    /**
     * Access method for the integrity value
     * @param p_integrityValue the integrity value
     */
    void setIntegrityValue(byte[] p_integrityValue) {
        this.m_integrityValue = p_integrityValue;
    }    
 
    /**
     * Accessor method of the credential type
     * @return - the credential type
     */
    String getCredentialType() {       
        return this.m_credentialType;       
    }    
    
    /**
     * Accessor method for the protection salt; a new random salt is generated if none is set
     * @return - byte array - the credential's protection salt
     */
    byte[] getProtectionSalt() {
        
        if (this.m_protectionSalt == null) {
            
            LoggingUtilities.log(
                LoggingUtilities.Level.INFO,
                this.getClass(), 
                "No salt set, generating a new one");            
            
            this.m_protectionSalt = new byte[20];

            SecureRandom rand = new SecureRandom();
            rand.nextBytes(this.m_protectionSalt);
        }
        return this.m_protectionSalt.clone();
    }
    
    /**
     * access the serial number of the cert for unique identification
     * @return BigInteger the certificate serial number
     */
    BigInteger getSerialNumber () {
        
        return this.m_serialNumber;
    }
    
    /**
     * @return date the earliest time certificate can be presented
     */
    Date getNotBeforeDate() {
        
        return this.m_notBeforeDate;
    }

    /**
     * @return date the latest time certificate can be presented
     */
    Date getNotAfterDate() {
        
        return this.m_notAfterDate;
    }
  
    /**
     * Clone method
     */
    @Override
    protected CredentialMetaData clone() {
                
        byte[] shaFingerPrint = new byte[this.m_sha1Fingerprint.length];
        System.arraycopy(this.m_sha1Fingerprint, 0, shaFingerPrint, 0, this.m_sha1Fingerprint.length);

        byte[] integVal = new byte[this.m_integrityValue.length];
        System.arraycopy(this.m_integrityValue, 0, integVal, 0, this.m_integrityValue.length);
        
        byte[] protectSalt = null;
        
        if (this.m_protectionSalt != null) {
        
            protectSalt = new byte[this.m_protectionSalt.length];
            System.arraycopy(this.m_protectionSalt, 0, protectSalt, 0, this.m_protectionSalt.length);
        }
        
        return new CredentialMetaData(
            this.m_alias, 
            this.m_name1, 
            this.m_name2, 
            this.m_organisationABN, 
            this.m_organisationLegalName, 
            this.m_personID, 
            (Date)this.m_creationDate.clone(),
            shaFingerPrint,
            integVal,
            this.m_credentialType,
            protectSalt,
            this.m_serialNumber,
            this.m_notBeforeDate,
            this.m_notAfterDate);
    }
    
    /**
     * Equals method
     * @param p_obj
     * @return true if the object is equal else false
     */
    @Override
    public boolean equals(Object p_obj) {
        
        boolean isEqual = false;
        
        do {
            
            if (p_obj == null) {
                
                break;
            }
            
            if (!(p_obj instanceof CredentialMetaData)) {
                
                break;
            }
            
            CredentialMetaData o = (CredentialMetaData)p_obj;
            
            boolean saltsEqual = false;
            
            if (this.m_protectionSalt == null) {
                
                if (o.m_protectionSalt == null) {
                    
                    saltsEqual = true;
                }
            }
            
            else {
                
                saltsEqual = Arrays.equals(this.m_protectionSalt, o.m_protectionSalt);
            }
            
            // compares the meta data only, serial number and validity dates are not included
            isEqual = (this.m_alias.equals(o.m_alias) &&
                    this.m_name1.equals(o.m_name1) && 
                    this.m_name2.equals(o.m_name2) && 
                    this.m_organisationABN.equals(o.m_organisationABN) && 
                    this.m_organisationLegalName.equals(o.m_organisationLegalName) && 
                    this.m_personID.equals(o.m_personID) && 
                    this.m_creationDate.equals(o.m_creationDate) && 
                    Arrays.equals(this.m_sha1Fingerprint, o.m_sha1Fingerprint) &&
                    Arrays.equals(this.m_integrityValue, o.m_integrityValue) &&
                    this.m_credentialType.equals(o.m_credentialType) &&
                    saltsEqual);
                    
        } while (false);
        
        return isEqual;
    }
}
