/*
 * Lazily creates and caches one factory per packaging format, returning the same instance on later
 * calls. Only CMS has an implementation; any other format throws
 * PackagingFormatNotImplementedException and nothing is cached for it. Subclasses implement
 * generateSignature to turn content and parameters into a Signature.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PackagingFormatNotImplementedException;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class producing one cached signature factory for each packaging format.
 */
abstract class SignatureFactory
{
   private static final Map<PackagingFormat, SignatureFactory> m_factoryCache;
   static
   {
      m_factoryCache = new HashMap<PackagingFormat, SignatureFactory>();

   }

   public abstract Signature generateSignature(byte[] content, SigningParameters parameters, PBEMapper mapper)
      throws SigningException;

   public final static synchronized SignatureFactory getInstance(PackagingFormat packageFormat)
      throws PackagingFormatNotImplementedException
   {
      if (packageFormat == null)
         throw new IllegalArgumentException("Non-null packageFormat is required");

      // On the first request for CMS a CMSSignatureFactory is stored, so a second call skips this
      // block and returns the cached object.
      if (!m_factoryCache.containsKey(packageFormat))
      {
         if (packageFormat.equals(PackagingFormat.CMS))
         {
            m_factoryCache.put(packageFormat, new CMSSignatureFactory());
         }
         else
            throw new PackagingFormatNotImplementedException("Algorithm " + packageFormat.name() + " not implemented.",
               null);
      }
      return m_factoryCache.get(packageFormat);
   }

}
