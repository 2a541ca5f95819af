/*
 * Tests that CryptoUtils.decryptPrivateKey opens an RSA key that CryptoUtilsP encrypted under the
 * given legacy PKCS#12 PBE OID, using the key password PWDKDF derives from the password and store
 * salt.
 */
package au.gov.selreto.akm.cryptoOps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

	@Test
	void legacyPkcs12KeyOpensWithItsPassword() throws Exception {
		// Adds the BouncyCastle provider for the whole JVM; adding it again when already installed
		// leaves the list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		PrivateKey key = generator.generateKeyPair().getPrivate();
		char[] password = "Password123".toCharArray();
		byte[] storeSalt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		EncryptedPrivateKeyContainer legacy = new EncryptedPrivateKeyContainer(CryptoUtilsP.encryptPrivateKey(key,
				new PWDKDF(password, storeSalt).getKeyPassword(), new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 }, 2048, "1.2.840.113549.1.12.1.3"));
		// Passes the plain password and store salt, not the derived key password, so
		// decryptPrivateKey must derive it the same way; equality shows the original key came
		// back.
		assertEquals(key, CryptoUtils.decryptPrivateKey(legacy, password, null, storeSalt, new PBEMapper()));
	}
}
