/*
 * Holds the raw bytes of a certificate chain and parses them lazily: each accessor parses on first
 * use, caches the result and returns the cache on later calls. The chain, whose first element is
 * returned as the user certificate, is parsed through CryptoUtils. The delegate, the first
 * certificate the BC factory yields, is parsed and cached separately. Both reach the bytes only
 * through getRawData, so a null array surfaces as CertificateChainException on first use.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.ERROR;

/**
 * This class is used to parse and extract information from AUSKey PKC files which would be subsequently processed
 */
public class P7C {

    /* DECLARE CLASS VARIABLES*/
    private byte[] m_rawData = null;
    private X509Certificate[] m_certs = null;
    private X509Certificate m_X509Delegate = null;

    /* PRIVATE CLASS METHODS */

    private byte[] getRawData () throws CertificateChainException {
        try {
            // The constructor accepts null, so null raw data is logged here and turned into
            // CertificateChainException.
            if (m_rawData == null) throw new NullPointerException();
        } catch (NullPointerException e) {
            LoggingUtilities.log(ERROR, this.getClass(),
                    "NullPointerException occurred in ABRCertificateChain: " + e);
            throw new CertificateChainException(e);
        }
        return m_rawData;
    }

    private X509Certificate getDelegate () throws InvalidP7CException, CertificateChainException {
        if (m_X509Delegate == null)
            try {
                Object[] objCerts;
                X509Certificate[] x509Certs;
                CertificateFactory cf = new CertificateFactory();
                objCerts = cf.engineGenerateCertificates(new ASN1InputStream(getRawData())).toArray();
                x509Certs = new X509Certificate[objCerts.length];
                for (int i = 0; i < objCerts.length; i++) {
                    x509Certs[i] = (X509Certificate) objCerts[i];
                }
                // An empty parse result makes this index throw, which is logged and turned into
                // InvalidP7CException below.
                this.m_X509Delegate = x509Certs[0];
            } catch (CertificateParsingException e) {
                LoggingUtilities.log(ERROR, this.getClass(),
                        "CertificateException occurred in ABRCertificateChain: " + e);
                throw new InvalidP7CException(e);
            } catch (CertificateException e) {
                LoggingUtilities.log(ERROR, this.getClass(),
                        "CertificateException occurred in ABRCertificateChain: " + e);
                throw new InvalidP7CException(e);
            } catch (ArrayIndexOutOfBoundsException e) {
                LoggingUtilities.log(ERROR, this.getClass(),
                        "CertificateException occurred in ABRCertificateChain, parsed certificate collection is empty: " + e);
                throw new InvalidP7CException(e);
            }
        return m_X509Delegate;
    }
        
        private X509Certificate[] getCerts () throws InvalidP7CException, CertificateChainException {
        if (m_certs == null)
            try {
                // IO and certificate failures are both logged and rethrown as InvalidP7CException,
                // so callers handle one exception for bad content.
                m_certs = CryptoUtils.getCertificateChain(getRawData());
            } catch (IOException e) {
                LoggingUtilities.log(ERROR, this.getClass(),
                                "IOException occurred in ABRCertificateChain: " + e);
                throw new InvalidP7CException(e);
            } catch (CertificateException e) {
                LoggingUtilities.log(ERROR, this.getClass(),
                                "CertificateException occurred in ABRCertificateChain: " + e);
                throw new InvalidP7CException(e);
            }
        return m_certs;
    }

    public P7C (byte[] certBytes) {
        // Keeps the caller's array itself, so caller changes to it are seen by any parse not yet
        // cached; copy gives an independent instance.
        m_rawData = certBytes;
    }

    /* PUBLIC CLASS METHODS*/

    public X509Certificate getX509UserCertificate () throws CertificateChainException, InvalidP7CException {
        // Relies on getCerts returning at least one certificate, and takes the first as the user
        // certificate.
        return getCerts()[0];
    }

    public X509Certificate[] getX509CertificateChain () throws CertificateChainException, InvalidP7CException {
        return getCerts();
    }

    /**
     * Returns the internal array itself, with no null check.
     */
    public byte[] rawData () {
        return m_rawData;
    }
    
    public X509Certificate getX509Delegate () throws CertificateChainException, InvalidP7CException {
        return getDelegate();
    }

    public P7C copy () throws CertificateChainException {
        // Clones the bytes so the copy shares no array with this instance; its caches start empty
        // and parse again on demand.
        return new P7C(getRawData().clone());
    }

}
