/*
 * Public entry point for signing: each public method builds a single CMS signer from a P7C and its
 * private key and signs through the private sign method. sign builds the parameters with
 * CMSParameterFactory, fetches the cached CMS factory from SignatureFactory and returns its
 * Signature. Two methods turn that into bytes: one returns the raw encoded CMS structure, the
 * other Base64-encodes it and prefixes MIME headers.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PackagingFormatNotImplementedException;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * Entry class for signing operations performed by ABR. Provide static methods for signing a file
 * with a specified algorithm using a P7C and it's associated key.
 * 
 */
public final class SigningOperations
{
   /**
    * 
    * Sign for CSI Authentication on some data, returning the base64 encoded CMS signature wrapped
    * in MIME headers.
    * 
    * @param dataToSign The data to be signed
    * @param abrCertificate The signing certificate to use
    * @param privateKey The signing certificates private key
    * @param mapper Supplies the signature algorithm
    * @return The MIME wrapped signature for the provided data with the provided P7C and key
    * @throws SigningException
    * @throws PackagingFormatNotImplementedException
    * @throws IOException 
    */
   public static byte[] signForCSIAuthentication(String dataToSign, P7C abrCertificate, PrivateKey privateKey, PBEMapper mapper)
      throws SigningException, IOException
   {
      // The string is signed as UTF-8 bytes, so the signature covers that encoding; false is
      // passed as the encapsulation setting.
      byte[] signatureBytes = SigningOperations.sign(dataToSign.getBytes("UTF-8"), false, abrCertificate, privateKey,
         PackagingFormat.CMS, mapper).getEncoded();
      byte[] encodedBytes = Base64.encode(signatureBytes);

      // Builds a CRLF-separated header block that starts and ends with a blank line, so the Base64
      // body follows an empty line as a MIME entity body would.
      StringBuffer finalRawData = new StringBuffer();
      finalRawData.append("\r\n");
      finalRawData.append("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n");
      finalRawData.append("Content-Transfer-Encoding: base64\r\n");
      finalRawData.append("Content-Disposition: attachment; filename=smime.p7m\r\n");
      finalRawData.append("\r\n");

      // Base64 output is ASCII only, so decoding it as US-ASCII yields the exact characters; the
      // whole text is then returned as UTF-8 bytes, identical to ASCII for these characters.
      finalRawData.append(new String(encodedBytes, "US-ASCII"));

      return finalRawData.toString().getBytes("UTF-8");
   }

   /**
    * 
    * Sign some data and return the encoded CMS signature.
    * 
    * @param dataToSign The data to be signed
    * @param abrCertificate The signing certificate to use
    * @param privateKey The signing certificates private key
    * @param mapper Supplies the signature algorithm
    * @return The encoded signature for the provided data with the provided P7C and key
    * @throws SigningException
    * @throws PackagingFormatNotImplementedException
    * @throws IOException 
    */
   public static byte[] rawSignature(String dataToSign, P7C abrCertificate, PrivateKey privateKey, PBEMapper mapper)
      throws SigningException, IOException
   {
      // Same signing path as the MIME variant but returns the encoded CMS bytes without Base64 or
      // headers.
      return SigningOperations.sign(dataToSign.getBytes("UTF-8"), false, abrCertificate, privateKey,
         PackagingFormat.CMS, mapper).getEncoded();
   }

   /**
    * Sign some data under a CMS signature, the signature contains only one signer and includes the
    * ABR certificate chain in the signature.
    * 
    * @param dataToSign The data to be signed
    * @param isEncapsulated Passed on in the signing parameters
    * @param abrCertificate The signing certificate to use
    * @param privateKey The signing certificates private key
    * @param mapper Supplies the signature algorithm
    * @return A CMS signature for the provided data with the provided P7C and key
    * @throws SigningException
    * @throws PackagingFormatNotImplementedException
    */
   public static Signature signForAutoRenewal(byte[] dataToSign, boolean isEncapsulated, P7C abrCertificate,
      PrivateKey privateKey, PBEMapper mapper) throws SigningException
   {
      // Unlike the other two, this keeps the caller's encapsulation flag, takes raw bytes and
      // returns the Signature object itself.
      return SigningOperations.sign(dataToSign, isEncapsulated, abrCertificate, privateKey, PackagingFormat.CMS,
         mapper);
   }

   /**
    * Sign some data under a Signature using the specified packaging format and signer. The
    * signature contains only one signer and includes the ABR certificate chain in the signature.
    * 
    * @param dataToSign The data to be signed
    * @param isEncapsulated Passed on in the signing parameters
    * @param abrCertificate The signing certificate to use
    * @param privateKey The signing certificates private key
    * @param packageFormat The package format used by the signature
    * @param mapper Supplies the signature algorithm
    * @return A signature for the provided data with the provided P7C and key
    * @throws SigningException
    * @throws PackagingFormatNotImplementedException
    */

   private static Signature sign(byte[] dataToSign, boolean isEncapsulated, P7C abrCertificate,
      PrivateKey privateKey, PackagingFormat packageFormat, PBEMapper mapper) throws SigningException
   {
      // Null data, certificate or key fails with IllegalArgumentException before any signer is
      // built.
      if (dataToSign == null || abrCertificate == null || privateKey == null)
         throw new IllegalArgumentException("Non-null parameters required");

      // The list holds exactly one signer, so every signature from this class has a single signer
      // info.
      List<ISigner> signerList = new ArrayList<ISigner>();
      if (packageFormat == PackagingFormat.CMS)
      {
         signerList.add(CMSParameterFactory.generateCMSSigner(abrCertificate, privateKey));
         // DeterminedBySigners is stored in the parameters, while the algorithm actually used is
         // read from the mapper by CMSSignatureFactory.
         SigningParameters parameters = CMSParameterFactory.generateCMSParameters(signerList,
            SigningAlgorithm.DeterminedBySigners, isEncapsulated);
         SignatureFactory sigFactory = SignatureFactory.getInstance(packageFormat);
         return sigFactory.generateSignature(dataToSign, parameters, mapper);
      }
      // Any format other than CMS falls through to this exception; a null format also lands here
      // since the equality check fails.
      throw new PackagingFormatNotImplementedException("Packaging format not implemented: " + packageFormat, null);
   }

}
