/*
 * A signer that holds the credential whose certificate signs.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

public abstract class Signer implements ISigner
{
   public abstract P7C getSigningCredential();
}
