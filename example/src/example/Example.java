/*
 * A short example of the library's use, run against the stand-in services (stubs/) started
 * in-process: a device and an account device are registered with the identity service, a
 * credential is requested with a PKCS#10 and added to a new keystore, then loaded, read, used to
 * sign, renewed and saved.
 */
package example;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.UUID;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.akm.cryptoOps.CertificateRequest;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.PWDKDF;
import au.gov.selreto.akm.cryptoOps.RequestOperations;
import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import au.gov.selreto.akm.utilities.Base64;
import brileNex.FidsServiceRequests;
import brileNex.containers.CreateDeviceContainer;
import brileNex.containers.GetP7Container;
import brileNex.containers.P10RequestContainer;
import brileNex.containers.RegisterAccountDeviceContainer;
import brileNex.containers.RegisterCredentialCertRequestContainer;
import stubs.StandInServer;

public class Example {

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(0, 0);
		try {
			String identity = "http://localhost:" + server.httpPort() + "/fids/";
			char[] password = "Password123".toCharArray();
			File dir = Files.createTempDirectory("akm-example").toFile();
			File file = new File(dir, "store.akm");
			Files.writeString(new File(dir, "store.akm.properties").toPath(),
					"renewal.uri=http://localhost:" + server.httpPort() + "/renew/test\n");

			// register a device and an account device with the identity service
			FidsServiceRequests client = new FidsServiceRequests(false);
			String deviceToken = UUID.randomUUID().toString();
			CreateDeviceContainer device = client.createDeviceNoNotificationToken(identity, "Example PC", "none", "Linux", "6.1", deviceToken);
			RegisterAccountDeviceContainer account = client.registerAccountDevice(identity, "jane.citizen", device.deviceId, deviceToken);

			// request a credential with a new key protected by the password, and add it to a new keystore
			ABRKeyStore store = ABRKeyStore.create(file);
			byte[] salt = new byte[20];
			new SecureRandom().nextBytes(salt);
			CertificateRequest p10 = RequestOperations.generateUserP10Request("Jane", "Citizen", "51824753556", "1234",
					new PWDKDF(password, store.getSalt()), salt, new PBEMapper());
			P10RequestContainer request = new P10RequestContainer("Jane", "Citizen", "51824753556", "1234", salt,
					Base64.encodeToString(p10.getEncoded()), p10.getEncryptedPrivateKey().getEncoded());
			RegisterCredentialCertRequestContainer registered = client.registerCredentialCertRequest(identity, deviceToken,
					device.deviceId, account.accountDeviceId, request.p10Base64);
			GetP7Container p7 = client.getP7(identity, deviceToken, registered.getTransactionNumber(), account.accountDeviceId,
					registered.getCredentialId(), device.deviceId);
			request.setP7(p7.PKCS_7);
			request.setFingerPrint(p7.getFingerPrint());
			store.addCredential("jane", "U", "Citizen Holdings Pty Ltd", request);
			store.save();

			// load the keystore again and read the credential
			store = ABRKeyStore.load(file);
			ABRCredential credential = store.getCredential("jane");
			System.out.println("ABN " + credential.getABN() + ", " + credential.getLegalName() + ", serial " + credential.getSerialNo()
					+ ", SHA-1 " + credential.getSHA1FingerPrint() + ", valid until " + credential.getNotAfter());
			System.out.println("password right: " + credential.isCorrectpassword(password) + ", wrong: "
					+ credential.isCorrectpassword("Wrong12345".toCharArray()));

			// sign with the private key, then renew the credential and save the store
			System.out.println("due for renewal: " + credential.isReadyForRenewal());
			PrivateKey key = credential.getPrivateKey(password);
			byte[] signed = SigningOperations.signForCSIAuthentication("Hello", credential.getP7C(), key, store.getPBEMapper());
			System.out.println("CSI signature: " + signed.length + " bytes");
			System.out.println("renewed: " + credential.renew(password));
			store.save();
			System.out.println("serial after renewal: " + ABRKeyStore.load(file).getCredential("jane").getSerialNo());
		} finally {
			server.stop();
		}
	}
}
