// Stand-in for the external accounting server: a small in-memory replacement that serves its
// Thrift API on loopback, for running and testing discountmanagercore. Not the real server.
package su.obvaza.accounting.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import su.obvaza.accounting.domain.AssetStatus;
import su.obvaza.accounting.rpc.logic.thriftapi.AccountingAdminLogicService;
import su.obvaza.accounting.rpc.logic.thriftapi.AccountingLogicService;
import su.obvaza.accounting.rpc.logic.thriftapi.AdditionalAssetInfo;
import su.obvaza.accounting.rpc.logic.thriftapi.AdminResult;
import su.obvaza.accounting.rpc.logic.thriftapi.Asset;
import su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup;
import su.obvaza.accounting.rpc.logic.thriftapi.Card;
import su.obvaza.accounting.rpc.logic.thriftapi.CardStatus;
import su.obvaza.accounting.rpc.logic.thriftapi.Result;
import su.obvaza.accounting.rpc.logic.thriftapi.SortAssetGroupsByField;
import su.obvaza.accounting.rpc.logic.thriftapi.Terminal;
import su.obvaza.accounting.rpc.logic.thriftapi.TransactionStatus;
import su.obvaza.accounting.rpc.logic.thriftapi.Version;
import su.obvaza.discountmanagercore.holders.PropertiesHolder;

/**
 * Serves AccountingLogicService on the base port and AccountingAdminLogicService on the admin port.
 * Result code 0 is success, 1 a refusal told by the message.
 */
public class AccountingServer implements AccountingLogicService.Iface, AccountingAdminLogicService.Iface {
	private static final int OK = 0;
	private static final int REFUSED = 1;

	private final String version;
	private final Map<String, Card> cards = new HashMap<String, Card>();
	/** By session id, with the card number of each in assetCards. */
	private final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();
	private final Map<String, String> assetCards = new HashMap<String, String>();
	private final Map<String, AssetGroup> groups = new LinkedHashMap<String, AssetGroup>();
	private final List<TServer> servers = new ArrayList<TServer>();
	private final List<Thread> threads = new ArrayList<Thread>();

	private AccountingServer(String version) {
		this.version = version;
	}

	/** Arguments: base port, admin port, version (build-rev); by default the ports of accounting.properties. */
	public static void main(String[] args) throws TTransportException {
		int basePort = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort("logic.server.base.location");
		int adminPort = args.length > 1 ? Integer.parseInt(args[1]) : configuredPort("logic.server.admin.location");
		start(basePort, adminPort, args.length > 2 ? args[2] : "170-1");
		System.out.println("Accounting server stand-in on ports " + basePort + " and " + adminPort);
	}

	public static int configuredPort(String key) {
		String location = PropertiesHolder.INSTANCE.getAccountingProperty(key);
		return Integer.parseInt(location.substring(location.lastIndexOf(':') + 1));
	}

	public static AccountingServer start(int basePort, int adminPort, String version) throws TTransportException {
		AccountingServer server = new AccountingServer(version);
		server.serve(basePort, new AccountingLogicService.Processor<AccountingServer>(server));
		server.serve(adminPort, new AccountingAdminLogicService.Processor<AccountingServer>(server));
		return server;
	}

	private void serve(int port, TProcessor processor) throws TTransportException {
		TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
		Thread thread = new Thread(server::serve, "accounting-" + port);
		servers.add(server);
		threads.add(thread);
		thread.start();
	}

	/** Returns once the ports are free again. */
	public void stop() throws InterruptedException {
		for (TServer server : servers) {
			server.stop();
		}
		for (Thread thread : threads) {
			thread.join();
		}
	}

	private long balanceOf(String cardNumber) {
		long balance = 0;
		for (Asset asset : assets.values()) {
			if (cardNumber.equals(assetCards.get(asset.getSessionId())) && asset.getStatus() == AssetStatus.ACTIVE.getValue()) {
				balance += asset.getAmount();
			}
		}
		return balance;
	}

	private static TransactionStatus status(String terminalId, AdditionalAssetInfo info,
			su.obvaza.accounting.domain.TransactionStatus status) {
		return new TransactionStatus(System.currentTimeMillis(), new Terminal(terminalId, false), info.getReason(),
				info.getSource(), status.getValue());
	}

	@Override
	public Result add(String terminalId, String sessionId, String cardNumber, long amount, AdditionalAssetInfo info,
			AssetGroup assetGroup) {
		return record(terminalId, sessionId, cardNumber, amount, info, assetGroup,
				su.obvaza.accounting.domain.TransactionStatus.ACCRUED);
	}

	@Override
	public Result sub(String terminalId, String sessionId, String cardNumber, long amount, AdditionalAssetInfo info,
			AssetGroup assetGroup) {
		return record(terminalId, sessionId, cardNumber, -amount, info, assetGroup,
				su.obvaza.accounting.domain.TransactionStatus.WRITTEN_OFF);
	}

	private synchronized Result record(String terminalId, String sessionId, String cardNumber, long amount,
			AdditionalAssetInfo info, AssetGroup assetGroup, su.obvaza.accounting.domain.TransactionStatus kind) {
		Card card = cards.get(cardNumber);
		if (card == null) {
			return new Result(REFUSED, "Card not found", 0);
		}
		long balance = balanceOf(cardNumber);
		if (card.getStatus() == CardStatus.BLOCKED) {
			return new Result(REFUSED, "Card is blocked", balance);
		}
		if (assets.containsKey(sessionId)) {
			return new Result(REFUSED, "Session already used", balance);
		}
		if (balance + amount < 0) {
			return new Result(REFUSED, "Not enough bonus", balance);
		}
		Asset asset = new Asset().setId(String.valueOf(assets.size() + 1)).setSessionId(sessionId)
				.setAmount(amount).setStatus(AssetStatus.ACTIVE.getValue())
				.setTime(System.currentTimeMillis()).setTerminal(new Terminal(terminalId, false))
				.setAdditionalInfo(info).setAssetGroup(assetGroup);
		asset.addToTransactionStatuses(status(terminalId, info, kind));
		if (assetGroup != null) {
			groups.put(assetGroup.getGroupId(), assetGroup);
		}
		assets.put(sessionId, asset);
		assetCards.put(sessionId, cardNumber);
		return new Result(OK, "OK", balance + amount);
	}

	@Override
	public synchronized Result cancel(String terminalId, String sessionId, int currentStatus, AdditionalAssetInfo info) {
		Asset asset = assets.get(sessionId);
		if (asset == null) {
			return new Result(REFUSED, "Asset not found", 0);
		}
		String cardNumber = assetCards.get(sessionId);
		if (asset.getStatus() != currentStatus) {
			return new Result(REFUSED, "Asset status is " + asset.getStatus(), balanceOf(cardNumber));
		}
		asset.setStatus(AssetStatus.CANCELLED.getValue());
		asset.addToTransactionStatuses(status(terminalId, info, su.obvaza.accounting.domain.TransactionStatus.CANCELLED));
		return new Result(OK, "OK", balanceOf(cardNumber));
	}

	@Override
	public synchronized Result balance(String terminalId, String cardNumber, boolean withAssets) {
		if (!cards.containsKey(cardNumber)) {
			return new Result(REFUSED, "Card not found", 0);
		}
		return new Result(OK, "OK", balanceOf(cardNumber));
	}

	@Override
	public synchronized List<Asset> getAssetList(String terminalId, String cardNumber, boolean withStatuses) {
		List<Asset> list = new ArrayList<Asset>();
		for (Asset asset : assets.values()) {
			if (cardNumber.equals(assetCards.get(asset.getSessionId()))) {
				Asset copy = asset.deepCopy();
				if (!withStatuses) {
					List<TransactionStatus> statuses = copy.getTransactionStatuses();
					copy.setLastStatus(statuses.get(statuses.size() - 1)).setTransactionStatuses(null);
				}
				list.add(copy);
			}
		}
		return list;
	}

	@Override
	public synchronized AdminResult createCard(String terminalId, Card card) {
		if (cards.containsKey(card.getCardNumber())) {
			return new AdminResult(REFUSED, "Card exists");
		}
		cards.put(card.getCardNumber(), new Card(card.getCardNumber(), CardStatus.ACTIVE));
		return new AdminResult(OK, "OK");
	}

	@Override
	public synchronized AdminResult cardExists(String terminalId, Card card) {
		return cards.containsKey(card.getCardNumber()) ? new AdminResult(OK, "OK")
				: new AdminResult(REFUSED, "Card not found");
	}

	@Override
	public synchronized Card getCard(String terminalId, String cardNumber) {
		Card card = cards.get(cardNumber);
		return card == null ? new Card() : card.deepCopy();
	}

	@Override
	public synchronized AdminResult setCardStatus(String terminalId, Card card, CardStatus status, String reason) {
		Card kept = cards.get(card.getCardNumber());
		if (kept == null) {
			return new AdminResult(REFUSED, "Card not found");
		}
		kept.setStatus(status);
		return new AdminResult(OK, "OK");
	}

	@Override
	public synchronized AdminResult setTransactionReason(String terminalId, String sessionId, int item, String reason) {
		Asset asset = assets.get(sessionId);
		if (asset == null || item < 0 || item >= asset.getTransactionStatusesSize()) {
			return new AdminResult(REFUSED, "Transaction item not found");
		}
		asset.getTransactionStatuses().get(item).setReason(reason);
		return new AdminResult(OK, "OK");
	}

	private List<AssetGroup> groupsWithin(long dateFrom, long dateTo) {
		List<AssetGroup> list = new ArrayList<AssetGroup>();
		for (AssetGroup group : groups.values()) {
			if ((dateFrom == 0 || group.getBeginDate() >= dateFrom) && (dateTo == 0 || group.getEndDate() <= dateTo)) {
				list.add(group.deepCopy());
			}
		}
		return list;
	}

	@Override
	public synchronized List<AssetGroup> getAssetGroups(String terminalId, long dateFrom, long dateTo, int pageNumber,
			int pageSize, SortAssetGroupsByField sortField, boolean ascending) {
		List<AssetGroup> list = groupsWithin(dateFrom, dateTo);
		if (sortField != null) {
			Comparator<AssetGroup> order = switch (sortField) {
				case GROUPID -> Comparator.comparing(AssetGroup::getGroupId);
				case BEGINDATE -> Comparator.comparingLong(AssetGroup::getBeginDate);
				case ENDDATE -> Comparator.comparingLong(AssetGroup::getEndDate);
				case WEIGHT -> Comparator.comparingInt(AssetGroup::getWeight);
			};
			list.sort(order);
		}
		if (!ascending) {
			Collections.reverse(list);
		}
		int from = Math.min(pageNumber * pageSize, list.size());
		return new ArrayList<AssetGroup>(list.subList(from, Math.min(from + pageSize, list.size())));
	}

	@Override
	public synchronized long getAssetGroupsCount(String terminalId, long dateFrom, long dateTo) {
		return groupsWithin(dateFrom, dateTo).size();
	}

	@Override
	public synchronized AdminResult changeAssetGroupParams(String terminalId, String groupId, long beginShift,
			long endShift, int newWeight) {
		AssetGroup group = groups.get(groupId);
		if (group == null) {
			return new AdminResult(REFUSED, "Asset group not found");
		}
		group.setBeginDate(group.getBeginDate() + beginShift).setEndDate(group.getEndDate() + endShift)
				.setWeight(newWeight);
		return new AdminResult(OK, "OK");
	}

	@Override
	public Version version() {
		return new Version(version);
	}
}
