// Stand-in for the accounting server's client library: only the members discountmanagercore calls.
package su.obvaza.accounting.rpc.logic;

/** No configured location of the accounting server answers. */
public class LocationNotFound extends Exception {
	public LocationNotFound(String message) {
		super(message);
	}
}
