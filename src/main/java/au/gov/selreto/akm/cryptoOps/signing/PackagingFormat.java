/*
 * Packaging formats a SignatureFactory can produce.
 */
package au.gov.selreto.akm.cryptoOps.signing;

public enum PackagingFormat
{
   CMS
}
