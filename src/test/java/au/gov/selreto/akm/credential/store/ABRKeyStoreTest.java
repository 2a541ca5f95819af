/*
 * Tests ABRKeyStore round trips through a file: a store is created, given one user credential
 * issued by a StandInCA, saved and loaded back. Checks cover the loaded credential's fields and
 * chain, password checks and signing with the opened private key, password changes kept after
 * saving, a move to another store, and the errors for a missing alias, an existing or missing file
 * and an edited file. The CA is made once for the class, while each test gets a fresh temporary
 * directory.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import au.gov.selreto.akm.TestCredentials;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.IncorrectSourcePasswordException;
import au.gov.selreto.akm.exceptions.KeyStoreDoesNotExistException;
import au.gov.selreto.akm.exceptions.KeyStoreLoadException;
import au.gov.selreto.akm.exceptions.KeystoreCreateException;
import au.gov.selreto.akm.exceptions.NoSuchAliasException;
import au.gov.selreto.akm.exceptions.PasswordPolicyException;
import au.gov.selreto.akm.exceptions.RenewalNotCalledException;
import stubs.StandInCA;

class ABRKeyStoreTest {

	static final char[] PASSWORD = "Password123".toCharArray();
	static StandInCA ca;

	@TempDir
	Path dir;

	@BeforeAll
	static void makeCA() throws Exception {
		ca = new StandInCA();
	}

	/**
	 * Creates store.akm in the test's directory, adds credential "jane" and saves it, returning
	 * the file so callers load a fresh store from disk; create refuses an existing file, so a test
	 * calls this once.
	 */
	private File storeWithCredential() throws Exception {
		File file = dir.resolve("store.akm").toFile();
		ABRKeyStore store = ABRKeyStore.create(file);
		TestCredentials.add(store, ca, "jane", PASSWORD);
		store.save();
		return file;
	}

	@Test
	void savedCredentialLoadsWithItsFields() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(storeWithCredential());
		assertEquals(List.of("jane"), store.getAliases());
		ABRCredential credential = store.getCredential("jane");
		assertTrue(credential instanceof ABRUserCredential);
		assertEquals("51824753556", credential.getABN());
		assertEquals("Citizen Holdings Pty Ltd", credential.getLegalName());
		X509Certificate[] chain = credential.getCertificateChain();
		// chain[0] is the user's certificate issued by the CA; the chain holds one more
		// certificate.
		assertEquals(2, chain.length);
		assertTrue(ca.issued(chain[0]));
		// The serial is checked both as the decimal string from getSerialNo and as the BigInteger
		// from getSerialNumber.
		assertEquals(chain[0].getSerialNumber(), new BigInteger(credential.getSerialNo()));
		assertEquals(chain[0].getSerialNumber(), credential.getSerialNumber());
		// Hex.toHexString gives lower case, so the credential's fingerprint is lowered before
		// comparing.
		assertEquals(Hex.toHexString(StandInCA.thumbprint(chain[0])), credential.getSHA1FingerPrint().toLowerCase());
		assertEquals(chain[0].getNotAfter(), credential.getNotAfter());
		assertTrue(credential.isCredentialValid());
		assertTrue(credential.isIntegrityValid());
	}

	@Test
	void rightPasswordOpensTheKeyAndWrongOneIsRefused() throws Exception {
		ABRCredential credential = ABRKeyStore.load(storeWithCredential()).getCredential("jane");
		// getPrivateKey throws RenewalNotCalledException until isReadyForRenewal has been called;
		// the call below is made only for that, and its result is ignored.
		assertThrows(RenewalNotCalledException.class, () -> credential.getPrivateKey(PASSWORD));
		assertTrue(credential.isCorrectpassword(PASSWORD));
		assertFalse(credential.isCorrectpassword("Wrong12345".toCharArray()));
		assertThrows(IncorrectPasswordException.class, () -> credential.checkCorrectPassword("Wrong12345".toCharArray()));
		credential.isReadyForRenewal();
		// Signing with the decrypted private key and verifying with the public key shows the key
		// opened correctly and matches the certificate.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(credential.getPrivateKey(PASSWORD));
		byte[] data = "text".getBytes(StandardCharsets.UTF_8);
		signature.update(data);
		byte[] signed = signature.sign();
		signature.initVerify(credential.getPublicKey());
		signature.update(data);
		assertTrue(signature.verify(signed));
	}

	@Test
	void changedPasswordIsSavedAndOldOneNoLongerOpens() throws Exception {
		File file = storeWithCredential();
		ABRKeyStore store = ABRKeyStore.load(file);
		char[] newPassword = "NewPassword9".toCharArray();
		// A password too weak for the policy is refused even with the right old password, and a
		// wrong old password gives IncorrectSourcePasswordException; neither changes the stored
		// key.
		assertThrows(PasswordPolicyException.class, () -> store.changePassword("jane", PASSWORD, "short".toCharArray()));
		assertThrows(IncorrectSourcePasswordException.class, () -> store.changePassword("jane", "Wrong12345".toCharArray(), newPassword));
		store.changePassword("jane", PASSWORD, newPassword);
		store.save();
		ABRCredential reloaded = ABRKeyStore.load(file).getCredential("jane");
		assertTrue(reloaded.isCorrectpassword(newPassword));
		// After saving and reloading, only the new password opens the key.
		assertFalse(reloaded.isCorrectpassword(PASSWORD));

		// moved to another store, the key opens under that store's salt
		ABRKeyStore other = ABRKeyStore.create(dir.resolve("other.akm").toFile());
		// Re-protects the key from newPassword to PASSWORD for the other store, then points the
		// credential at that store before the check.
		reloaded.changePasswordForChangeOfStore(newPassword, PASSWORD, other);
		reloaded.setKeyStoreReference(other);
		assertTrue(reloaded.isCorrectpassword(PASSWORD));
	}

	@Test
	void storeErrors() throws Exception {
		File file = storeWithCredential();
		// "john" was never added, so lookup fails rather than returning null.
		assertThrows(NoSuchAliasException.class, () -> ABRKeyStore.load(file).getCredential("john"));
		// create refuses a file that already exists.
		assertThrows(KeystoreCreateException.class, () -> ABRKeyStore.create(file));
		assertThrows(KeyStoreDoesNotExistException.class, () -> ABRKeyStore.load(dir.resolve("missing.akm").toFile()));
		String text = Files.readString(file.toPath());
		// Changing one digit of the ABN in the saved text makes load fail with
		// KeyStoreLoadException, so load detects edits to stored fields.
		Files.writeString(file.toPath(), text.replace("51824753556", "51824753557"));
		assertThrows(KeyStoreLoadException.class, () -> ABRKeyStore.load(file));
	}
}
