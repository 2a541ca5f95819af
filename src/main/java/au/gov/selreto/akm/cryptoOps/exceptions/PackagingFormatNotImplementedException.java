/*
 * A SigningException fixed to code 4501, thrown in this package when a packaging format other than
 * CMS is requested.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

public class PackagingFormatNotImplementedException extends SigningException
{
   private static final long serialVersionUID = 1L;

   public PackagingFormatNotImplementedException(String message, Throwable cause)
   {
      super(4501, message, cause);
   }
}
