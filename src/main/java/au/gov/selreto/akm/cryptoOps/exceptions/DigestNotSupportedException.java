/*
 * A SigningException that always carries the fixed code 4500, so handlers catching
 * SigningException also catch it.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

public class DigestNotSupportedException extends SigningException
{
   private static final long serialVersionUID = 1L;

   public DigestNotSupportedException(String message, Throwable cause)
   {
      super(4500, message, cause);
   }
}
