/*
 * Crypto-operations exception whose code defaults to 4503 unless a caller passes a more specific
 * code through the second constructor; message and cause pass through unchanged.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

public class PBEMapperException extends CryptoOpsException
{
   private static final long serialVersionUID = 1L;

   public PBEMapperException(String message, Throwable cause)
   {
      super(4503, message, cause);
   }

   /**
    * An additional constructor allowing a more specific exit code to be assigned.
    */
   public PBEMapperException(int exitCode, String message, Throwable cause)
   {
      super(exitCode, message, cause);
   }
}
