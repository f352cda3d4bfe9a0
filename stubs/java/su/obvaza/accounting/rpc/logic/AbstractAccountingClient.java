// Stand-in for the accounting server's client library: only the members discountmanagercore calls.
package su.obvaza.accounting.rpc.logic;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Runs a unit of work on a Thrift client of the first location (host:port) that answers, over a
 * plain socket with the binary protocol, one connection a unit.
 */
public abstract class AbstractAccountingClient<C> {
	private static final int TIMEOUT_MS = 5000;

	public interface Work<C> {
		Object doIt(C client) throws TException;
	}

	private List<String> locations = new ArrayList<String>();

	public List<String> getLocations() {
		return locations;
	}

	public void setLocations(List<String> locations) {
		this.locations = locations;
	}

	protected abstract C createClient(TProtocol protocol);

	public Object doWork(Work<C> work) throws LocationNotFound {
		TSocket socket = open();
		try {
			return work.doIt(createClient(new TBinaryProtocol(socket)));
		} catch (TException e) {
			throw new IllegalStateException("Accounting server call failed: " + e.getMessage(), e);
		} finally {
			socket.close();
		}
	}

	/** Tells whether a configured location answers. */
	public boolean findLocation() {
		try {
			open().close();
			return true;
		} catch (LocationNotFound e) {
			return false;
		}
	}

	private TSocket open() throws LocationNotFound {
		for (String location : locations) {
			int colon = location.lastIndexOf(':');
			try {
				TSocket socket = new TSocket(location.substring(0, colon),
						Integer.parseInt(location.substring(colon + 1)), TIMEOUT_MS);
				socket.open();
				return socket;
			} catch (TTransportException e) {
				// try the next location
			}
		}
		throw new LocationNotFound("No accounting server answers at " + locations);
	}
}
