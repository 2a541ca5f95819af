/*
 * Generic result holder that pairs a success flag with the raw response text.
 */
package brileNex.containers;

public class ResponseContainer {

	public boolean succeeded;
	public String rawResponse;

	public ResponseContainer(boolean succeeded, String rawResponse) {
		this.succeeded = succeeded;
		this.rawResponse = rawResponse;
	}
}
