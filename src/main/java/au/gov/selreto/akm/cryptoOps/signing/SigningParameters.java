/*
 * What a SignatureFactory needs to sign: the signers, the algorithm, the format and encapsulation.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.util.List;

public interface SigningParameters
{
   List<ISigner> getSigners();

   SigningAlgorithm getSigningAlgorithm();

   PackagingFormat getPackagingFormat();

   boolean isEncapsulated();
}
