/*
 * Checks two rules of AssetConverter, from Thrift types to domain types, with no server involved.
 * A group time of 0 becomes a null Date, while any other value becomes a Date of that many
 * milliseconds. A converted transaction status takes from the additional info only the reason and
 * source it lacks. The test also fixes what an asset with no terminal converts to.
 */
package su.obvaza.discountmanagercore.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.domain.AssetTransactionStatus;
import su.obvaza.accounting.rpc.logic.thriftapi.AdditionalAssetInfo;
import su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup;
import su.obvaza.accounting.rpc.logic.thriftapi.TransactionStatus;

public class AssetConverterTest {
	private final AssetConverter converter = new AssetConverter();

	@Test
	public void zeroGroupDatesBecomeNull() {
		AssetGroup group = new AssetGroup("g", 1, 0, 0);
		assertNull(converter.convert(group).getBegin());
		assertNull(converter.convert(group).getEnd());
		Asset asset = converter.convert(new su.obvaza.accounting.rpc.logic.thriftapi.Asset().setAssetGroup(group));
		assertNull(asset.getAssetGroup().getBegin());
		assertNull(asset.getAssetGroup().getEnd());
		// Begin 5 is not zero, so it converts to new Date(5) rather than null.
		assertEquals(new Date(5), converter.convert(new AssetGroup("g", 1, 5, 0)).getBegin());
	}

	@Test
	public void lastStatusTakesOnlyMissingReasonAndSourceFromAdditionalInfo() {
		su.obvaza.accounting.rpc.logic.thriftapi.Asset thrift = new su.obvaza.accounting.rpc.logic.thriftapi.Asset()
				.setLastStatus(new TransactionStatus().setSource("own source"))
				.setAdditionalInfo(new AdditionalAssetInfo(0, "info source", "info reason")).setTime(7);
		Asset asset = converter.convert(thrift);
		// The Thrift asset carries only a last status and no status list, so the first converted
		// status comes from that last status, as its own source "own source" shows.
		AssetTransactionStatus status = asset.getAssetTransactionStatuses().get(0);
		assertEquals("info reason", status.getTransactionReason());
		assertEquals("own source", status.getTransactionSource());
		assertNull(asset.getAdditionalInfo().getDateFromCash());
		// No terminal: the asset comes back with its date but without a terminal.
		assertEquals(new Date(7), asset.getDate());
		assertNull(asset.getTerminal());
		// The status is still given a terminal object, even though the asset itself gets none.
		assertNotNull(status.getTerminal());
	}
}
