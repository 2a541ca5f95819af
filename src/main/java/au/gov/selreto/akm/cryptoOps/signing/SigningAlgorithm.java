/*
 * How the signature algorithm is chosen.
 */
package au.gov.selreto.akm.cryptoOps.signing;

public enum SigningAlgorithm
{
   DeterminedBySigners
}
