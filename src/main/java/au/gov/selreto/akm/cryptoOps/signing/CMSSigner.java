/*
 * Pairs a P7C credential with its private key for CMS signing; the key getter is package-private
 * so only classes in this package, such as CMSSignatureFactory, can read it.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

import java.security.PrivateKey;

/**
 * Key signer class for CMS signers.
 */
class CMSSigner extends Signer
{
   private P7C abrCertificate;
   private PrivateKey privateKey;

   CMSSigner(P7C abrCertificate, PrivateKey privateKey)
   {
      this.abrCertificate = abrCertificate;
      this.privateKey = privateKey;
   }

   @Override
   public P7C getSigningCredential()
   {
      return abrCertificate;
   }

   PrivateKey getPrivateKey()
   {
      return privateKey;
   }

   @Override
   public boolean equals(Object obj)
   {
      return super.equals(obj);
   }
}
