/*
 * STAND-IN, not the real service: the test certificate authority of the stand-in identity and
 * renewal services (StandInServer). It makes a self-signed root at start and issues a certificate
 * for the key and subject of a PKCS#10, with a fresh serial number and a one-year validity.
 */
package stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class StandInCA {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

	public StandInCA() throws Exception {
		caKeys = rsaKeys();
		caCert = selfSigned(caKeys, "CN=Stand-in Test CA,O=Stand-in", serials.incrementAndGet());
	}

	/** A fresh RSA 2048 key pair. */
	static KeyPair rsaKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A self-signed certificate for the keys, valid for ten years from now. */
	static X509Certificate selfSigned(KeyPair keys, String name, long serial) throws Exception {
		X500Name x500Name = new X500Name(name);
		return sign(new JcaX509v3CertificateBuilder(x500Name, BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3650 * DAY), x500Name, keys.getPublic()), keys.getPrivate());
	}

	/** Issues a certificate for the subject and key of a DER PKCS#10 whose signature verifies. */
	public X509Certificate issue(byte[] p10Der) throws Exception {
		PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(p10Der);
		if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())))
			throw new IllegalArgumentException("The PKCS#10 signature does not verify");
		long now = System.currentTimeMillis();
		return sign(new JcaX509v3CertificateBuilder(new X500Name(caCert.getSubjectX500Principal().getName()),
				BigInteger.valueOf(serials.incrementAndGet()), new Date(now - 60000), new Date(now + 365 * DAY), p10.getSubject(),
				new JcaPKCS10CertificationRequest(p10).getPublicKey()), caKeys.getPrivate());
	}

	/** Whether a certificate was issued by this CA. */
	public boolean issued(X509Certificate cert) {
		try {
			cert.verify(caKeys.getPublic());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A PKCS#7 certificate chain, the issued certificate first, then this CA's. */
	public byte[] p7c(X509Certificate cert) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(Arrays.asList(cert, caCert)));
		return generator.generate(new CMSAbsentContent()).getEncoded();
	}

	/** SHA-1 thumbprint of a certificate. */
	public static byte[] thumbprint(X509Certificate cert) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}
}
