// Stand-in for the accounting server's domain library: only the members discountmanagercore calls and reads.
package su.obvaza.accounting.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Asset {
	private String id;
	private long amount;
	private String sessionId;
	private AssetStatus status;
	private TransactionStatus lastStatus;
	private final List<AssetTransactionStatus> assetTransactionStatuses = new ArrayList<AssetTransactionStatus>();
	private AdditionalAssetInfo additionalInfo;
	private AssetGroup assetGroup;
	private Date date;
	private Terminal terminal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public AssetStatus getStatus() {
		return status;
	}

	public void setStatus(AssetStatus status) {
		this.status = status;
	}

	public TransactionStatus getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(TransactionStatus lastStatus) {
		this.lastStatus = lastStatus;
	}

	public List<AssetTransactionStatus> getAssetTransactionStatuses() {
		return assetTransactionStatuses;
	}

	public void addAssetTrasactionStatus(AssetTransactionStatus status) {
		assetTransactionStatuses.add(status);
	}

	public AdditionalAssetInfo getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(AdditionalAssetInfo additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public AssetGroup getAssetGroup() {
		return assetGroup;
	}

	public void setAssetGroup(AssetGroup assetGroup) {
		this.assetGroup = assetGroup;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public void setTerminal(Terminal terminal) {
		this.terminal = terminal;
	}
}
