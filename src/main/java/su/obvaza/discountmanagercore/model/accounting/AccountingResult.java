package su.obvaza.discountmanagercore.model.accounting;

/**
 * The answer of the accounting server: its properties carry the fields of the Thrift Result and
 * AdminResult under the same names, as copyBaseResult copies them by name. Code 0 is success.
 */
public class AccountingResult {
	private int code;
	private String message;
	private long balance;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		return "AccountingResult{code=" + code + ", message=" + message + ", balance=" + balance + "}";
	}
}
