/*
 * Marker for anything that can sign in a SigningParameters list.
 */
package au.gov.selreto.akm.cryptoOps.signing;

public interface ISigner
{
}
