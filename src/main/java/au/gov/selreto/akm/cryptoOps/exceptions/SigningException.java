/*
 * Signing failure exception with default code 4502; subclasses and callers can supply their own
 * code through the second constructor, which CryptoOpsException forwards to ABRException.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

public class SigningException extends CryptoOpsException
{
   private static final long serialVersionUID = 1L;

   public SigningException(String message, Throwable cause)
   {
      super(4502, message, cause);
   }

   /**
    * An additional constructor allowing a more specific exit code to be assigned.
    */
   public SigningException(int exitCode, String message, Throwable cause)
   {
      super(exitCode, message, cause);
   }
}
