// Stand-in for the accounting server's domain library: only the members discountmanagercore calls and reads.
package su.obvaza.accounting.domain;

/** The value is the position, as the Thrift API numbers it. */
public enum TransactionStatus {
	ACCRUED, WRITTEN_OFF, CANCELLED;

	public int getValue() {
		return ordinal();
	}

	public static TransactionStatus findByValue(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
