/*
 * Produces a CMS signed-data structure over the content, adding one signer info and the
 * certificate chain for each CMSSigner in the parameters. The signature algorithm name comes from
 * the mapper rather than the parameters' algorithm, and both signing and digesting use the BC
 * security provider. Library and certificate failures are logged and rethrown as SigningException
 * with the cause attached.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

class CMSSignatureFactory extends SignatureFactory
{
   /*
    * (non-Javadoc)
    * 
    * @see au.gov.selreto.akm.cryptoOps.signing.SignatureFactory#generateSignature(byte[],
    * au.gov.selreto.akm.cryptoOps.signing.SigningParameters, au.gov.selreto.akm.cryptoOps.PBEMapper)
    */
   @Override
   public Signature generateSignature(byte[] content, SigningParameters parameters, PBEMapper mapper)
      throws SigningException
   {
      // The signer list is taken to hold only CMSSigner objects, which CMSParameterFactory
      // enforces before parameters reach here.
      if (content == null || parameters == null)
         throw new IllegalArgumentException("Non-null parameters required");

      try
      {
         // One generator accumulates every signer and certificate, so all signers end up in a
         // single signed-data object.
         CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

         for (ISigner s : parameters.getSigners())
         {
            CMSSigner signer = (CMSSigner) s;

            PrivateKey pk = signer.getPrivateKey();
            X509Certificate cert = signer.getSigningCredential().getX509Delegate();

            // The chain is copied into a list because JcaCertStore takes a Collection; for a chain
            // of three certificates all three are added.
            X509Certificate[] chain = signer.getSigningCredential().getX509CertificateChain();

            List certList = new ArrayList();
            for (X509Certificate c : chain)
            {
               certList.add(c);
            }
            JcaCertStore certs = new JcaCertStore(certList);

            // The signer is built on the BC provider, which must be registered with the JCA
            // before this call or building fails with OperatorCreationException.
            ContentSigner contentSigner = new JcaContentSignerBuilder(mapper.getSignatureAlg()).setProvider("BC")
                  .build(pk);

            // The signer info pairs the content signer with the P7C's signing certificate, and the
            // digest is computed with the same provider.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                  new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner, cert));

            gen.addCertificates(certs);
         }

         // The content is embedded when the parameters ask for encapsulation; the result keeps
         // the original signer list for callers.
         CMSSignedData sigData = gen.generate(new CMSProcessableByteArray(content), parameters.isEncapsulated());
         return new CMSSignature(sigData, parameters.getSigners());
      }
      catch (CMSException e)
      {
    	  // Each failure type is logged and wrapped the same way, so callers only ever see
    	  // SigningException with the original as its cause.
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
         throw new SigningException("General exception while adding provided Signers", e);
      }
      catch (CertificateChainException e)
      {
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
         throw new SigningException("General exception while adding provided Signers", e);
      }
      catch (InvalidP7CException e)
      {
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
         throw new SigningException("General exception while adding provided Signers", e);
      }
      catch (OperatorCreationException e)
      {
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
         throw new SigningException("General exception while adding provided Signers", e);
      }
      catch (CertificateEncodingException e)
      {
    	  LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Exception occured in CMSSignatureFactory: "+e);
         throw new SigningException("General exception while adding provided Signers", e);
      }
   }

}
