/*
 * STAND-IN, not the real service: the credential renewal service that akm's HTTPRenewer posts to.
 * It reads the posted request document, takes the CMS message from cmsB64, verifies its signature
 * against the requesting certificate (which this stand-in's CA must have issued), reads the
 * PKCS#10 inside it and issues a new certificate for that key and subject. The reply is the
 * document CredentialRequestResponse reads: p7c and SHA-1 fingerprint in Base64 and, when the
 * request carries a notlegal-legalName (test renewal URIs), that legal name; or an error.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RenewalService implements HttpHandler {

	private final StandInCA ca;

	public RenewalService(StandInCA ca) {
		this.ca = ca;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = renew(StandInServer.body(exchange));
		} catch (Exception e) {
			reply = "<response><error>" + escape(String.valueOf(e.getMessage())) + "</error></response>";
		}
		StandInServer.reply(exchange, 200, "text/xml", reply);
	}

	private String renew(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		String cms = text(document, "cmsB64");
		if (cms == null)
			throw new IllegalArgumentException("The request holds no cmsB64");
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(cms.trim()));
		if (signed.getSignedContent() == null)
			throw new IllegalArgumentException("The CMS message holds no PKCS#10");
		X509Certificate requester = null;
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
			if (matches.isEmpty())
				throw new IllegalArgumentException("The signer's certificate is not in the CMS message");
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
				throw new IllegalArgumentException("The CMS signature does not verify");
			requester = cert;
		}
		if (requester == null || !ca.issued(requester))
			throw new IllegalArgumentException("The requesting certificate was not issued by this service");
		byte[] p10 = (byte[]) signed.getSignedContent().getContent();
		if (!new PKCS10CertificationRequest(p10).getSubject().equals(new X509CertificateHolder(requester.getEncoded()).getSubject()))
			throw new IllegalArgumentException("The PKCS#10 subject is not the requesting certificate's");
		X509Certificate issued = ca.issue(p10);
		Base64.Encoder encoder = Base64.getEncoder();
		String legalName = text(document, "notlegal-legalName");
		return "<response><p7c>" + encoder.encodeToString(ca.p7c(issued)) + "</p7c><fingerprint>"
				+ encoder.encodeToString(StandInCA.thumbprint(issued)) + "</fingerprint>"
				+ (legalName == null ? "" : "<legalName>" + escape(legalName) + "</legalName>") + "</response>";
	}

	private static String text(Document document, String name) {
		NodeList nodes = document.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
