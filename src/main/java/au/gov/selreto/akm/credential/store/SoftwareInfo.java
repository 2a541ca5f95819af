package au.gov.selreto.akm.credential.store;

import java.util.Date;

/**
 * Software information class providing identification information
 *  - product name
 *  - organisation name
 *  - version
 *  - creation timestamp
 *  - information related to the ABR SDK
 */

public class SoftwareInfo {

    private String m_organisation; 
    private String m_product; 
    private String m_version;
    private String m_timestamp; 

    /**
     * Constructor for the immutable SoftwareInfo class
     * @param p_organisation
     * @param p_product
     * @param p_version
     * @param p_timestamp
     */
    SoftwareInfo(String p_organisation, String p_product, String p_version, String p_timestamp) {
        
        this.m_organisation = p_organisation;
        this.m_product = p_product;
        this.m_version = p_version;
        this.m_timestamp = p_timestamp;
    }

    /**
     * Accessor method for the organisation name
     * @return the organisation name
     */
    public String organisation() {
        
        return this.m_organisation;
    }
    
    /**
     * Accessor method for the product name
     * @return the product name
     */
    public String product() {
        
        return this.m_product;
    }
    
    /**
     * Accessor method for the version of the product
     * @return - the product version 
     */
    public String version() {
        
        return this.m_version;
    }

    /**
     * Accessor method for the time stamp
     * @return - the time stamp
     */
    public String timestamp() {
        
        return this.m_timestamp;
    }

    /**
     * The ABR SDK ABI version
     * @return - the ABR SDK ABI version
     */
    public String sdkVersionABI() {
        
        return ABRInfo.getABRInfo().sdkVersionAbi();
    }
    
    /**
     * The ABR SDK file version
     * @return - the ABR SDK file version
     */
    public String sdkVersionFile() {
        
        return ABRInfo.getABRInfo().sdkVersionFile();
    }

    /**
     * The ABR SDK name
     * @return - the ABR SDK name
     */
    public String sdkName() {
        
        return ABRInfo.getABRInfo().sdkName();
    }

    /**
     * The embedded ABR SDK Expiry Date
     * @return the embedded SDK expiry date
     */
    public Date sdkExpiryDate() {
        
        return ABRInfo.getABRInfo().sdkExpiryDate();
    }

    /**
     * Custom to string method representing all fields in this class
     * @return to string output
     */
    @Override
    public String toString() {
        
        return "Organisation=" + this.organisation() + ";"
                + "Product=" + this.product() + ";"
                + "Version=" + this.version() + ";"
                + "Timestamp=" + this.timestamp() + ";"
                + " [" + ABRInfo.getABRInfo() + "]";
    }
}
