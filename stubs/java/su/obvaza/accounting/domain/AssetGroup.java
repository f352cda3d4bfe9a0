// Stand-in for the accounting server's domain library: only the members discountmanagercore calls and reads.
package su.obvaza.accounting.domain;

import java.util.Date;

public class AssetGroup {
	private String groupId;
	private Integer weight;
	private Date begin;
	private Date end;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
}
