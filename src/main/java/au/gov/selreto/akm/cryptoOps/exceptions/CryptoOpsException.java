/*
 * Base exception of the crypto operations, forwarding a numeric code, message and cause to
 * ABRException unchanged.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import au.gov.selreto.akm.exceptions.ABRException;

public class CryptoOpsException extends ABRException
{
   private static final long serialVersionUID = 1L;

   public CryptoOpsException(int code, String message, Throwable cause)
   {
      super(code, message, cause);
   }
}
