/*
 * Starts AccountingServer on the two ports named in accounting.properties, wires the DAO through
 * Spring as AccountingExample does, and runs each DAO operation against it, checking result codes
 * (0 success, 1 refusal), balances and converted assets. All tests share one server and one DAO
 * bean, so every card and session id comes from unique(), which keeps ids apart whatever order the
 * tests run in. Tests that need fresh connection state build their own bean with newDao.
 * oldOrAbsentServer stops and restarts the shared server and must leave it running at 170-1 for
 * the tests after it.
 */
package su.obvaza.discountmanagercore.dao.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.thrift.transport.TTransportException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.domain.AssetGroup;
import su.obvaza.accounting.domain.AssetStatus;
import su.obvaza.accounting.domain.AssetTransactionStatus;
import su.obvaza.accounting.domain.CardStatus;
import su.obvaza.accounting.domain.TransactionStatus;
import su.obvaza.accounting.rpc.logic.LocationNotFound;
import su.obvaza.accounting.server.AccountingServer;
import su.obvaza.discountmanagercore.converter.AssetConverter;

/** Every job of the DAO, wired by Spring as a caller does, against the stand-in server. */
public class AccountingDAOThriftImplTest {
	private static AccountingServer server;
	private static AnnotationConfigApplicationContext context;
	private static AccountingDAO dao;
	/**
	 * Counter behind unique(). It is static and never reset, so ids stay distinct for the whole
	 * class run.
	 */
	private static int sequence;

	@BeforeClass
	public static void startServerAndWireDao() throws TTransportException {
		startServer("170-1");
		context = new AnnotationConfigApplicationContext(AssetConverter.class, AccountingDAOThriftImpl.class);
		dao = context.getBean(AccountingDAO.class);
	}

	@AfterClass
	public static void stop() throws InterruptedException {
		context.close();
		server.stop();
	}

	private static void startServer(String version) throws TTransportException {
		// configuredPort takes the digits after the last colon of each configured location, so the
		// server listens exactly where the DAO is told to connect.
		server = AccountingServer.start(AccountingServer.configuredPort("logic.server.base.location"),
				AccountingServer.configuredPort("logic.server.admin.location"), version);
	}

	private static AccountingDAO newDao() {
		// createBean builds and autowires a new DAO outside the context's singleton, so its
		// connection state and version are read from whichever server is running at that moment.
		return context.getAutowireCapableBeanFactory().createBean(AccountingDAOThriftImpl.class);
	}

	private static String unique(String prefix) {
		// Pre-increment with one counter for all prefixes: unique("card") may give card-1, and a
		// following unique("s") then gives s-2.
		return prefix + "-" + (++sequence);
	}

	private static String newCard() throws LocationNotFound {
		String card = unique("card");
		// Fails the calling test at once if creation is refused, so later checks never run against
		// a card that does not exist.
		assertEquals(0, dao.createCard(card).getCode());
		return card;
	}

	private static AssetGroup group(String groupId, int weight, long begin, long end) {
		AssetGroup group = new AssetGroup();
		group.setGroupId(groupId);
		group.setWeight(weight);
		group.setBegin(new Date(begin));
		group.setEnd(new Date(end));
		return group;
	}

	@Test
	public void createCardRefusesAnExistingNumber() throws LocationNotFound {
		String card = newCard();
		assertEquals(1, dao.createCard(card).getCode());
	}

	@Test
	public void cardExists() throws LocationNotFound {
		assertEquals(1, dao.cardExists(unique("card")).getCode());
		assertEquals(0, dao.cardExists(newCard()).getCode());
	}

	@Test
	public void addAndSubWithAndWithoutGroupMoveTheBalance() throws LocationNotFound {
		String card = newCard();
		// The balance runs 0 → 100 → 150 → 120 → 100, and each result carries the balance after
		// its own operation.
		assertEquals(100, dao.add(unique("s"), card, 100, "desk", "buy").getBalance());
		assertEquals(150, dao.add(unique("s"), card, 50, "desk", "buy", group("g-add", 1, 1, 2)).getBalance());
		assertEquals(120, dao.sub(unique("s"), card, 30, "desk", "pay").getBalance());
		assertEquals(100, dao.sub(unique("s"), card, 20, "desk", "pay", group("g-sub", 1, 1, 2)).getBalance());
		assertEquals(100, dao.balance(card).getBalance());
		List<Asset> assets = dao.getAssets(card);
		// Assets come back in the order they were recorded, so index 1 is the grouped add and
		// index 3 the grouped sub.
		assertEquals("g-add", assets.get(1).getAssetGroup().getGroupId());
		// A debit is stored as a negative amount, so the sub of 20 appears as -20.
		assertEquals(-20, assets.get(3).getAmount());
		assertEquals("g-sub", assets.get(3).getAssetGroup().getGroupId());
	}

	@Test
	public void refusedOperationsLeaveTheBalance() throws LocationNotFound {
		String card = newCard();
		String session = unique("s");
		dao.add(session, card, 100, "desk", "buy");
		// Reusing a session id is refused even with a different amount.
		assertEquals(1, dao.add(session, card, 5, "desk", "buy").getCode());
		// 101 against a balance of 100 would go below zero, so it is refused.
		assertEquals(1, dao.sub(unique("s"), card, 101, "desk", "pay").getCode());
		assertEquals(0, dao.setCardStatus(card, CardStatus.BLOCKED).getCode());
		assertEquals(CardStatus.BLOCKED, dao.getCardStatus(card));
		// While the card is blocked an add is refused, which is why the balance is still 100
		// below.
		assertEquals(1, dao.add(unique("s"), card, 5, "desk", "buy").getCode());
		assertEquals(100, dao.balance(card).getBalance());
		// An unknown card gives code 1 here rather than an exception, unlike getCardStatus.
		assertEquals(1, dao.balance(unique("card")).getCode());
	}

	@Test
	public void cancelTakesTheAmountOutOfTheBalanceOnce() throws LocationNotFound {
		String card = newCard();
		String session = unique("s");
		dao.add(session, card, 100, "desk", "buy");
		// Cancelling the only asset drops the balance from 100 to 0, because only active assets
		// count toward it.
		assertEquals(0, dao.cancel(session, AssetStatus.ACTIVE, "desk", "mistake").getBalance());
		// The asset is no longer ACTIVE, so a second cancel that names ACTIVE as its current
		// status is refused.
		assertEquals(1, dao.cancel(session, AssetStatus.ACTIVE, "desk", "mistake").getCode());
		Asset asset = dao.getAssets(card).get(0);
		assertEquals(AssetStatus.CANCELLED, asset.getStatus());
		assertEquals(TransactionStatus.CANCELLED, asset.getLastStatus());
		// Index 0 carries the cancel's reason, "mistake", not the original "buy".
		assertEquals("mistake", asset.getAssetTransactionStatuses().get(0).getTransactionReason());
	}

	@Test
	public void getAssetsConvertsTheServersAssets() throws LocationNotFound {
		String card = newCard();
		String session = unique("s");
		dao.add(session, card, 100, "desk", "buy", group("g-assets", 3, 1000, 2000));
		List<Asset> assets = dao.getAssets(card);
		assertEquals(1, assets.size());
		Asset asset = assets.get(0);
		assertEquals(session, asset.getSessionId());
		assertNotNull(asset.getId());
		assertEquals(100, asset.getAmount());
		assertEquals(AssetStatus.ACTIVE, asset.getStatus());
		assertEquals(TransactionStatus.ACCRUED, asset.getLastStatus());
		AssetTransactionStatus status = asset.getAssetTransactionStatuses().get(0);
		assertEquals("buy", status.getTransactionReason());
		assertEquals("desk", status.getTransactionSource());
		// "discountmanager" is also the third connect parameter checked in
		// serverVersionAndConnectionOfANewDao.
		assertEquals("discountmanager", status.getTerminal().getTerminalId());
		assertNotNull(asset.getAdditionalInfo().getDateFromCash());
		assertEquals(Integer.valueOf(3), asset.getAssetGroup().getWeight());
		assertEquals(new Date(2000), asset.getAssetGroup().getEnd());
		// The asset date is the clock at the moment of recording, so it must lie within the last
		// minute.
		assertTrue(System.currentTimeMillis() - asset.getDate().getTime() < 60000);
		assertEquals("discountmanager", asset.getTerminal().getTerminalId());
	}

	@Test
	public void getCardStatusOfAnUnknownCardThrows() throws LocationNotFound {
		assertEquals(CardStatus.ACTIVE, dao.getCardStatus(newCard()));
		try {
			// Unlike balance, an unknown card here surfaces as an IllegalStateException instead of
			// a result code.
			dao.getCardStatus(unique("card"));
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void setTransactionReason() throws LocationNotFound {
		String card = newCard();
		String session = unique("s");
		dao.add(session, card, 100, "desk", "buy");
		// Item is a zero-based index into the asset's transaction statuses. The new asset has one,
		// so 0 is accepted and 1 refused.
		assertEquals(0, dao.setTransactionReason(session, 0, "gift").getCode());
		assertEquals(1, dao.setTransactionReason(session, 1, "gift").getCode());
		assertEquals("gift", dao.getAssets(card).get(0).getAssetTransactionStatuses().get(0).getTransactionReason());
	}

	@Test
	public void assetGroupsInARangeArePagedSortedCountedAndChanged() throws LocationNotFound {
		String card = newCard();
		// A base far from the epoch keeps these groups out of the range filter, while the other
		// tests' groups use dates near the epoch.
		long base = 5000000000000L;
		dao.add(unique("s"), card, 1, "desk", "buy", group("g-b", 2, base + 10, base + 20));
		dao.add(unique("s"), card, 1, "desk", "buy", group("g-a", 3, base + 30, base + 40));
		dao.add(unique("s"), card, 1, "desk", "buy", group("g-c", 1, base + 50, base + 90));
		// g-out ends at base+200, past the range end of base+100, so only three groups are
		// counted.
		dao.add(unique("s"), card, 1, "desk", "buy", group("g-out", 9, base + 50, base + 200));
		Date from = new Date(base);
		Date to = new Date(base + 100);
		assertEquals(3, dao.getAssetGroupsCount(from, to));
		// Descending weight orders the groups 3, 2, 1 (g-a, g-b, g-c). Page 0 of size 2 takes the
		// first two and page 1 takes the rest.
		assertEquals(Arrays.asList("g-a", "g-b"), ids(dao.getAssetGroups(from, to, 0, 2, "weight", false)));
		assertEquals(Arrays.asList("g-c"), ids(dao.getAssetGroups(from, to, 1, 2, "weight", false)));
		assertEquals(Arrays.asList("g-a", "g-b", "g-c"), ids(dao.getAssetGroups(from, to, 0, 5, "groupId", true)));
		// Descending end puts g-c (+90) first, then g-a (+40), then g-b (+20).
		assertEquals(Arrays.asList("g-c", "g-a", "g-b"), ids(dao.getAssetGroups(from, to, 0, 5, "end", false)));

		// Shifts g-c's begin by -5 (base+50 to +45) and its end by +5 (+90 to +95), and sets its
		// weight to 7. An unknown id below is refused.
		assertEquals(0, dao.changeAssetGroup("g-c", -5, 5, 7).getCode());
		assertEquals(1, dao.changeAssetGroup("g-none", 0, 0, 7).getCode());
		// A descending sort on begin puts the latest begin first. After the shift, g-c at +45 is
		// still later than g-a at +30 and g-b at +10.
		AssetGroup changed = dao.getAssetGroups(from, to, 0, 1, "begin", false).get(0);
		assertEquals("g-c", changed.getGroupId());
		assertEquals(new Date(base + 45), changed.getBegin());
		assertEquals(new Date(base + 95), changed.getEnd());
		assertEquals(Integer.valueOf(7), changed.getWeight());
	}

	private static List<String> ids(List<AssetGroup> groups) {
		return groups.stream().map(AssetGroup::getGroupId).collect(Collectors.toList());
	}

	@Test
	public void serverVersionAndConnectionOfANewDao() {
		// A DAO built while the server runs reports true, whereas oldOrAbsentServer expects false
		// when nothing answers.
		assertTrue(newDao().isDisposedConnect());
		AccountingDAO fresh = newDao();
		assertEquals(170, fresh.getVersion());
		assertTrue(fresh.isModernStatusOfCard());
		assertEquals(Arrays.asList("localhost:9090", "localhost:9091", "discountmanager"), fresh.getConnectParameters());
		assertTrue(fresh.isBonusServerSpecified());
	}

	@Test
	public void oldOrAbsentServer() throws Exception {
		// Stops the shared server so the new DAO finds nothing listening; the finally block
		// restarts it at 170-1 so later tests still have it.
		server.stop();
		try {
			AccountingDAO fresh = newDao();
			try {
				// With no server answering, the call throws LocationNotFound rather than returning
				// a result.
				fresh.balance("any");
				fail();
			} catch (LocationNotFound expected) {
			}
			assertFalse(fresh.isDisposedConnect());
			// No version could be read, so it stays 0.
			assertEquals(0, fresh.getVersion());
			// Version 160-9 reads as 160, and the DAO then reports no modern card status.
			startServer("160-9");
			fresh = newDao();
			assertFalse(fresh.isModernStatusOfCard());
			assertEquals(160, fresh.getVersion());
			// Stopped here so the finally block can bind the same ports again for 170-1.
			server.stop();
		} finally {
			startServer("170-1");
		}
	}
}
