// Stand-in for the accounting server's domain library: only the members discountmanagercore calls and reads.
package su.obvaza.accounting.domain;

import java.util.Date;

public class AdditionalAssetInfo {
	private Date dateFromCash;

	public Date getDateFromCash() {
		return dateFromCash;
	}

	public void setDateFromCash(Date dateFromCash) {
		this.dateFromCash = dateFromCash;
	}
}
