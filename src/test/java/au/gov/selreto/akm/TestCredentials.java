package au.gov.selreto.akm;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.akm.cryptoOps.CertificateRequest;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.PWDKDF;
import au.gov.selreto.akm.cryptoOps.RequestOperations;
import au.gov.selreto.akm.utilities.Base64;
import brileNex.containers.P10RequestContainer;
import stubs.StandInCA;

/** Test helper: a user credential request made by RequestOperations, issued by a stand-in CA and added to a store. */
public final class TestCredentials {

	private TestCredentials() {
	}

	/** A P10 request for a user of the store, its key protected by the password. */
	public static P10RequestContainer request(ABRKeyStore store, String givenNames, String familyName, String abn, String personId,
			char[] password) throws Exception {
		byte[] salt = new byte[20];
		new SecureRandom().nextBytes(salt);
		CertificateRequest request = RequestOperations.generateUserP10Request(givenNames, familyName, abn, personId,
				new PWDKDF(password, store.getSalt()), salt, new PBEMapper());
		return new P10RequestContainer(givenNames, familyName, abn, personId, salt, Base64.encodeToString(request.getEncoded()),
				request.getEncryptedPrivateKey().getEncoded());
	}

	/** Issues the request's certificate from the CA and sets its p7 and fingerprint. */
	public static P10RequestContainer issue(StandInCA ca, P10RequestContainer request) throws Exception {
		X509Certificate cert = ca.issue(java.util.Base64.getDecoder().decode(request.p10Base64));
		request.setP7(Base64.encodeToString(ca.p7c(cert)));
		request.setFingerPrint(Base64.encodeToString(StandInCA.thumbprint(cert)));
		return request;
	}

	/** Adds a user credential for Jane Citizen of ABN 51824753556, issued by the CA. */
	public static ABRCredential add(ABRKeyStore store, StandInCA ca, String alias, char[] password) throws Exception {
		return store.addCredential(alias, "U", "Citizen Holdings Pty Ltd",
				issue(ca, request(store, "Jane", "Citizen", "51824753556", "1234", password)));
	}
}
