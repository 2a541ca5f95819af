/* Reads the renewal service's XML reply into the renewed credential's chain, fingerprint and legal name, or an error. */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.ERROR;
import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.TRACE;
import static au.gov.selreto.akm.utilities.LoggingUtilities.Level.WARNING;

/**
 * Parses the renewal service's reply. Any reply that is missing, malformed or lacks a usable
 * certificate chain or fingerprint counts as an error, as does an explicit error element.
 */
// Reply (UTF-8 XML): <response><error>text</error></response> on failure, else <response><p7c>Base64 P7C</p7c><fingerprint>Base64 SHA-1</fingerprint>[<legalName>name</legalName>]</response>.
public class CredentialRequestResponse {

    private static final String ROOT_ELEMENT = "response";
    private static final String ERROR_ELEMENT = "error";
    private static final String P7C_ELEMENT = "p7c";
    private static final String FINGERPRINT_ELEMENT = "fingerprint";
    private static final String LEGAL_NAME_ELEMENT = "legalName";

    /* DECLARE CLASS VARIABLES*/
    private final byte[] m_reply;
    // an unprocessed reply counts as an error
    private boolean m_hasReturnedError = true;
    private String m_p7c = null;
    private String m_fingerPrint = null;
    private String m_legalName = null;

    /**
     * @param reply the raw reply bytes of the renewal service
     */
    public CredentialRequestResponse(byte[] reply) {
        m_reply = reply == null ? null : reply.clone();
    }

    /**
     * Parses the reply. Failures are not thrown but recorded: afterwards {@link #hasReturnedError()}
     * is false only for a well-formed reply with a parsable P7C and a Base64 fingerprint.
     *
     * @param mapper the key store's mapper (the reply carries no protected data, so it is unused)
     */
    public void processResponse(PBEMapper mapper) {
        LoggingUtilities.log(TRACE, getClass(), "+");
        m_hasReturnedError = true;
        m_p7c = null;
        m_fingerPrint = null;
        m_legalName = null;
        try {
            if (m_reply == null || m_reply.length == 0) {
                fail("the renewal service returned an empty reply");
                return;
            }
            Element root = parse(m_reply).getDocumentElement();
            if (!ROOT_ELEMENT.equals(root.getTagName())) {
                fail("unexpected root element <" + root.getTagName() + "> in the renewal reply");
                return;
            }
            Element error = child(root, ERROR_ELEMENT);
            if (error != null) {
                fail("the renewal service returned an error: " + error.getTextContent().trim());
                return;
            }
            String p7c = text(root, P7C_ELEMENT);
            String fingerPrint = text(root, FINGERPRINT_ELEMENT);
            if (p7c == null || p7c.length() == 0 || fingerPrint == null || fingerPrint.length() == 0) {
                fail("the renewal reply lacks the p7c or fingerprint element");
                return;
            }
            // both must decode; the chain must also parse as certificates
            if (CryptoUtils.getCertificateChain(Base64.decode(p7c)).length == 0) {
                fail("the renewal reply's p7c holds no certificate");
                return;
            }
            if (Base64.decode(fingerPrint).length == 0) {
                fail("the renewal reply's fingerprint is empty");
                return;
            }
            m_p7c = p7c;
            m_fingerPrint = fingerPrint;
            m_legalName = text(root, LEGAL_NAME_ELEMENT);
            m_hasReturnedError = false;
        } catch (Exception e) {
            // malformed XML, bad Base64 or an unreadable chain
            LoggingUtilities.log(ERROR, getClass(), "Malformed renewal reply", e);
        } finally {
            LoggingUtilities.log(TRACE, getClass(), "-");
        }
    }

    /**
     * @return true unless {@link #processResponse(PBEMapper)} read a successful reply
     */
    public boolean hasReturnedError() {
        return m_hasReturnedError;
    }

    /**
     * @return the Base64 encoded P7C of the renewed credential, or null
     */
    public String getP7c() {
        return m_p7c;
    }

    /**
     * @return the Base64 encoded fingerprint of the renewed certificate, or null
     */
    public String getFingerPrint() {
        return m_fingerPrint;
    }

    /**
     * @return the legal name in the reply, or null when absent
     */
    public String getLegalName() {
        return m_legalName;
    }

    private void fail(String message) {
        LoggingUtilities.log(WARNING, getClass(), message);
    }

    private static Document parse(byte[] reply) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // the reply comes from the network: no DTDs, no external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // report parse problems as exceptions only, without the parser printing to stderr
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder.parse(new ByteArrayInputStream(reply));
    }

    /** first child element of parent with the given name, or null */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
                return (Element) node;
        }
        return null;
    }

    /** trimmed text of the named child element, or null when absent */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }
}
