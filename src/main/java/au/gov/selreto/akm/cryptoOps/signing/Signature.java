/*
 * A signature made by a SignatureFactory, in its encoded form.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.io.IOException;
import java.util.List;

public interface Signature
{
   byte[] getEncoded() throws IOException;

   List<ISigner> getSigners();
}
