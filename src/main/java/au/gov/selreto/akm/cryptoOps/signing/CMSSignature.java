/*
 * Wraps a generated CMSSignedData together with the signers used to make it; getEncoded hands back
 * the signed data's own encoding.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;

/**
 * Key signature class for CMS signatures.
 */
class CMSSignature implements Signature
{
   private CMSSignedData cmsSignedData;
   private List<ISigner> signers;

   public CMSSignature(CMSSignedData cmsSignedData)
   {
      this.cmsSignedData = cmsSignedData;
   }

   public CMSSignature(CMSSignedData cmsSignedData, List<ISigner> signers)
   {
      this.cmsSignedData = cmsSignedData;
      this.signers = signers;
   }

   public byte[] getEncoded() throws IOException
   {
      return cmsSignedData.getEncoded();
   }

   /**
    * Returns null when built with the one-argument constructor, since that constructor leaves
    * signers unset.
    */
   public List<ISigner> getSigners()
   {
      return signers;
   }

}
