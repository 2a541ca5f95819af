/*
 * Tests the CMS signatures SigningOperations makes with a credential from a fresh StandInCA,
 * loaded once for the class and unlocked for signing. The verifies helper parses a signature,
 * attached or detached, and checks every signer against the credential's certificate; a digest
 * mismatch counts as false rather than an error. Tests cover the MIME-wrapped detached signature
 * for CSI authentication, a raw detached signature, encapsulated and detached auto-renewal
 * signatures, and the errors for a wrong key type, null data and a null factory argument.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import au.gov.selreto.akm.TestCredentials;
import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;
import stubs.StandInCA;

class SigningOperationsTest {

	static final char[] PASSWORD = "Password123".toCharArray();
	static final String TEXT = "Authenticate me";
	static ABRCredential credential;
	static PrivateKey key;
	static PBEMapper mapper;

	@BeforeAll
	static void loadCredential(@TempDir Path dir) throws Exception {
		ABRKeyStore store = ABRKeyStore.create(dir.resolve("store.akm").toFile());
		TestCredentials.add(store, new StandInCA(), "jane", PASSWORD);
		store.save();
		store = ABRKeyStore.load(dir.resolve("store.akm").toFile());
		credential = store.getCredential("jane");
		credential.isReadyForRenewal();
		key = credential.getPrivateKey(PASSWORD);
		mapper = store.getPBEMapper();
	}

	/** Whether the detached or encapsulated CMS signature verifies over the content against the credential's certificate. */
	static boolean verifies(byte[] cms, byte[] content) throws Exception {
		// Null content means the signature carries its content; otherwise the given bytes are
		// supplied as the detached content.
		CMSSignedData signed = content == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(content), cms);
		X509Certificate cert = credential.getX509Certificate();
		// Each signature must hold exactly one signer and two certificates.
		assertEquals(1, signed.getSignerInfos().size());
		assertEquals(2, signed.getCertificates().getMatches(null).size());
		try {
			// verify throws CMSSignerDigestMismatchException when the content differs from what
			// was signed; it is caught below and reported as false.
			for (SignerInformation signer : signed.getSignerInfos().getSigners())
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
					return false;
			return true;
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		}
	}

	@Test
	void csiAuthenticationIsMimeWrappedDetachedCms() throws Exception {
		String mime = new String(SigningOperations.signForCSIAuthentication(TEXT, credential.getP7C(), key, mapper), StandardCharsets.UTF_8);
		assertTrue(mime.startsWith("\r\nContent-Type: application/pkcs7-mime;"));
		// The Base64 CMS body follows the last blank line, so 4 is added to skip the CRLF CRLF.
		byte[] cms = Base64.getDecoder().decode(mime.substring(mime.lastIndexOf("\r\n\r\n") + 4));
		// No signed content inside shows the signature is detached.
		assertNull(new CMSSignedData(cms).getSignedContent());
		assertTrue(verifies(cms, TEXT.getBytes(StandardCharsets.UTF_8)));
		// Changing one letter to "E" must fail verification.
		assertFalse(verifies(cms, "Authenticate mE".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void rawSignatureIsDetachedCms() throws Exception {
		byte[] cms = SigningOperations.rawSignature(TEXT, credential.getP7C(), key, mapper);
		assertTrue(verifies(cms, TEXT.getBytes(StandardCharsets.UTF_8)));
		assertFalse(verifies(cms, (TEXT + ".").getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void autoRenewalSignatureEncapsulatesOrDetachesAsAsked() throws Exception {
		byte[] data = { 1, 2, 3, 4 };
		byte[] encapsulated = SigningOperations.signForAutoRenewal(data, true, credential.getP7C(), key, mapper).getEncoded();
		// The encapsulated content comes back byte for byte, and verification with null uses that
		// embedded copy.
		assertArrayEquals(data, (byte[]) new CMSSignedData(encapsulated).getSignedContent().getContent());
		assertTrue(verifies(encapsulated, null));
		Signature detached = SigningOperations.signForAutoRenewal(data, false, credential.getP7C(), key, mapper);
		assertEquals(1, detached.getSigners().size());
		assertNull(new CMSSignedData(detached.getEncoded()).getSignedContent());
		assertTrue(verifies(detached.getEncoded(), data));
		// Changing the last byte from 4 to 5 must fail the detached signature.
		assertFalse(verifies(detached.getEncoded(), new byte[] { 1, 2, 3, 5 }));
	}

	@Test
	void signingFailures() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		PrivateKey ecKey = generator.generateKeyPair().getPrivate();
		// An EC key does not fit the credential's RSA certificate, and rawSignature reports this
		// as SigningException.
		assertThrows(SigningException.class, () -> SigningOperations.rawSignature(TEXT, credential.getP7C(), ecKey, mapper));
		assertThrows(IllegalArgumentException.class, () -> SigningOperations.signForAutoRenewal(null, true, credential.getP7C(), key, mapper));
		// Both signForAutoRenewal with null data and SignatureFactory.getInstance with null reject
		// the argument with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SignatureFactory.getInstance(null));
	}
}
