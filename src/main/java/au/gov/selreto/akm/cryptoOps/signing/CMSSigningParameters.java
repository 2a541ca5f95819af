/*
 * Holds the signer list, algorithm and encapsulation flag built by CMSParameterFactory and hands
 * them to the signature factory unchanged.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.util.List;

class CMSSigningParameters implements SigningParameters
{
   private List<ISigner> signers;
   private SigningAlgorithm algorithm;
   private boolean isEncapsulated;

   public CMSSigningParameters(List<ISigner> signers, SigningAlgorithm algorithm, boolean isEncapsulated)
   {
      this.signers = signers;
      this.algorithm = algorithm;
      this.isEncapsulated = isEncapsulated;
   }

   public SigningAlgorithm getSigningAlgorithm()
   {
      return algorithm;
   }

   /**
    * Fixed to CMS whatever the constructor received, matching the format key SignatureFactory uses
    * for this class.
    */
   public PackagingFormat getPackagingFormat()
   {
      return PackagingFormat.CMS;
   }

   public List<ISigner> getSigners()
   {
      return signers;
   }

   public boolean isEncapsulated()
   {
      return isEncapsulated;
   }

}
