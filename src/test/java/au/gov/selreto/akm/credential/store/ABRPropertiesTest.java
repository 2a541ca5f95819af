/*
 * Tests that software info is missing until setSoftwareInfo is called, and that afterwards
 * getSoftwareInfo returns the caller's product and version along with the SDK's name and version
 * fields.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import au.gov.selreto.akm.exceptions.NullReferenceException;

class ABRPropertiesTest {

	@Test
	void softwareInfoIsReadOnlyOnceSetAndCarriesTheSdkInfo() throws Exception {
		// Must run before any setSoftwareInfo in this JVM, since the info is held statically;
		// reading it unset throws NullReferenceException instead of returning null.
		assertThrows(NullReferenceException.class, ABRProperties::getSoftwareInfo);
		ABRProperties.setSoftwareInfo("Citizen Holdings", "Lodger", "2.1", "2026-12-25");
		SoftwareInfo info = ABRProperties.getSoftwareInfo();
		assertEquals("Lodger", info.product());
		assertEquals("2.1", info.version());
		assertEquals("akm", info.sdkName());
		assertEquals("1", info.sdkVersionABI());
		assertEquals("1.0.0", info.sdkVersionFile());
	}
}
