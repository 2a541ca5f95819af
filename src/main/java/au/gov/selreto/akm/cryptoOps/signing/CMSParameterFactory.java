/*
 * Builds the signer and parameter objects for CMS signing, checking that every signer in the list
 * is a CMSSigner so CMSSignatureFactory can cast each one without failing.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

import java.security.PrivateKey;
import java.util.List;

class CMSParameterFactory
{
   public static Signer generateCMSSigner(P7C abrCertificate, PrivateKey privateKey)
   {
      return new CMSSigner(abrCertificate, privateKey);
   }

   public static SigningParameters generateCMSParameters(List<ISigner> signers, SigningAlgorithm algorithm,
         boolean isEncapsulated)
   {
      if (signers == null || algorithm == null)
         throw new IllegalArgumentException("Non-null parameters required");

      if (signers.size() == 0)
         throw new IllegalArgumentException("Require at least one signer");

      // The check covers each element, because CMSSignatureFactory later casts every signer to
      // CMSSigner and would otherwise throw ClassCastException.
      for (ISigner signer : signers)
      {
         if (!(signer instanceof CMSSigner))
            throw new IllegalArgumentException("Signers are not appropriate type");
      }

      return new CMSSigningParameters(signers, algorithm, isEncapsulated);
   }
}
