// Stand-in for the accounting server's domain library: only the members discountmanagercore calls and reads.
package su.obvaza.accounting.domain;

public class Terminal {
	private String terminalId;
	private boolean blocked;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
