/*
 * Carries the outcome of completing authentication requests: an overall success flag, counts of
 * succeeded and failed items, and the raw response text.
 */
package brileNex.containers;

public class CompleteAuthReqContainer {

		public boolean succeeded;
		public String rawResponse;
		public int numSuccess;
		public int numFailed;
		
		public CompleteAuthReqContainer(boolean succeeded,int numSuccess, int numFailed,String rawResponse){
			this.succeeded=succeeded;
			this.rawResponse=rawResponse;
			this.numSuccess=numSuccess;
			this.numFailed=numFailed;
		}
}
