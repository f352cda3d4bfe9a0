/*
 * Implements AccountingDAO by calling a remote accounting service over Thrift through two clients:
 * an admin client for cards, asset lists, asset groups and version, and a logic client for
 * balance, add, sub and cancel. Each method that reaches the server first calls prepareConnection,
 * which reloads both server locations and the terminal id from PropertiesHolder. It then passes an
 * anonymous Work callback to the client's doWork, which supplies the Thrift client; the callback
 * makes the RPC and converts the reply. Result and AdminResult replies become AccountingResult
 * through copyBaseResult, while assets and groups go through the injected AssetConverter.
 */
package su.obvaza.discountmanagercore.dao.accounting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.domain.AssetGroup;
import su.obvaza.accounting.domain.AssetStatus;
import su.obvaza.accounting.domain.CardStatus;
import su.obvaza.accounting.rpc.logic.AbstractAccountingClient;
import su.obvaza.accounting.rpc.logic.AdminLogicClient;
import su.obvaza.accounting.rpc.logic.LocationNotFound;
import su.obvaza.accounting.rpc.logic.LogicClient;
import su.obvaza.accounting.rpc.logic.thriftapi.AccountingAdminLogicService;
import su.obvaza.accounting.rpc.logic.thriftapi.AccountingLogicService;
import su.obvaza.accounting.rpc.logic.thriftapi.AdditionalAssetInfo;
import su.obvaza.accounting.rpc.logic.thriftapi.AdminResult;
import su.obvaza.accounting.rpc.logic.thriftapi.Card;
import su.obvaza.accounting.rpc.logic.thriftapi.Result;
import su.obvaza.accounting.rpc.logic.thriftapi.SortAssetGroupsByField;
import su.obvaza.accounting.rpc.logic.thriftapi.Version;
import su.obvaza.discountmanagercore.converter.AssetConverter;
import su.obvaza.discountmanagercore.holders.PropertiesHolder;
import su.obvaza.discountmanagercore.model.accounting.AccountingResult;

public class AccountingDAOThriftImpl implements AccountingDAO {

    /**
     * Version builds above this number count as using the newer card status scheme: a version
     * string "161-x" gives 161 > 160, so true, while "160-x" gives false.
     */
    private static final int LAST_BUILD_OF_OLD_STATUS = 160;
	private static final Logger log = LoggerFactory
			.getLogger(AccountingDAOThriftImpl.class);

    /**
     * Re-read on every call, so changed properties take effect on the next request without
     * recreating this object. Each location list holds exactly the one configured string, and
     * terminalId stays null until the first call here.
     */
    private void prepareConnection() {
        adminLogicClient.setLocations(Arrays.asList(PropertiesHolder.INSTANCE
                .getAccountingProperty("logic.server.admin.location")));
        logicClient.setLocations(Arrays.asList(PropertiesHolder.INSTANCE
                .getAccountingProperty("logic.server.base.location")));
        terminalId = PropertiesHolder.INSTANCE
                .getAccountingProperty("terminal.id");
    }

	/**
	 * Both clients are created with the instance; their locations are set by prepareConnection
	 * before each use, not here.
	 */
	private AdminLogicClient adminLogicClient = new AdminLogicClient();
	private LogicClient logicClient = new LogicClient();

	/**
	 * Written only by prepareConnection and sent as the first argument of most RPCs.
	 */
	private String terminalId;
	@Autowired
	private AssetConverter assetConverter;
    /**
     * Tri-state cache: null means the server has not yet been asked. Once set it is never
     * recomputed, even when false came from a failed query.
     */
    private Boolean modernStatusOfCard;

    @Override
	public List<Asset> getAssets(final String cardNumber)
			throws LocationNotFound {
        log.trace("cardNumber={}", cardNumber);
        // Must run before doWork, otherwise the client would use stale or unset locations.
        prepareConnection();
		Object res = adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						List<Asset> assets = new ArrayList<Asset>();
						List<su.obvaza.accounting.rpc.logic.thriftapi.Asset> inner = client
								.getAssetList(terminalId, cardNumber, false);

						// Converts each Thrift asset one to one, so the returned list keeps the
						// server's order and size.
						for (su.obvaza.accounting.rpc.logic.thriftapi.Asset tAsset : inner) {
							Asset asset = assetConverter.convert(tAsset);
							assets.add(asset);
						}

						return assets;
					}
				});

		// doWork returns Object; the cast relies on the callback above always returning an
		// ArrayList of Asset.
		return (List<Asset>) res;
	}

	@Override
	public AccountingResult cancel(final String sessionId,
			final AssetStatus currentStatus, final String source,
			final String reason) throws LocationNotFound {
		log.trace("sessionId={}", sessionId);
        prepareConnection();
		AccountingResult res = (AccountingResult) logicClient
				.doWork(new AbstractAccountingClient.Work<AccountingLogicService.Client>() {
					public Object doIt(AccountingLogicService.Client client)
							throws TException {
						// currentStatus must be non-null, since only its integer value is sent;
						// source and reason travel inside a freshly stamped AdditionalAssetInfo.
						Result tResult = client.cancel(terminalId, sessionId,
								currentStatus.getValue(),
								getAdditionalAssetInfo(source, reason));
						return copyBaseResult(tResult);
					}

				});

		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult add(final String sessionId,
			final String cardNumber, final long amount, final String source,
			final String reason) throws LocationNotFound {
		// Delegates with a null group, which the six-argument overload forwards as a null Thrift
		// group.
		return add(sessionId, cardNumber, amount, source, reason, null);
	}

	@Override
	public AccountingResult add(final String sessionId,
			final String cardNumber, final long amount, final String source,
			final String reason, final AssetGroup assetGroup)
			throws LocationNotFound {
		log.trace("sessionId={} cardNumber={} amount={} assetGroup={}",
				sessionId, cardNumber, amount, assetGroup);
        prepareConnection();
		AccountingResult res = (AccountingResult) logicClient
				.doWork(new AbstractAccountingClient.Work<AccountingLogicService.Client>() {
					public Object doIt(AccountingLogicService.Client client)
							throws TException {
						su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup assetGroupInner = null;
						// Without a group the request carries null instead of a converted group.
						if (assetGroup != null) {
							assetGroupInner = assetConverter
									.convert(assetGroup);
						}
						Result tResult = client.add(terminalId, sessionId,
								cardNumber, amount,
								getAdditionalAssetInfo(source, reason),
								assetGroupInner);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult sub(final String sessionId,
			final String cardNumber, final long amount, final String source,
			final String reason) throws LocationNotFound {
		// Delegates with a null group, as add does.
		return sub(sessionId, cardNumber, amount, source, reason, null);
	}

	@Override
	public AccountingResult sub(final String sessionId,
			final String cardNumber, final long amount, final String source,
			final String reason, final AssetGroup assetGroup)
			throws LocationNotFound {
		log.trace("sessionId={} cardNumber={} amount={} assetGroup={}",
				sessionId, cardNumber, amount, assetGroup);
        prepareConnection();
		AccountingResult res = (AccountingResult) logicClient
				.doWork(new AbstractAccountingClient.Work<AccountingLogicService.Client>() {
					public Object doIt(AccountingLogicService.Client client)
							throws TException {
						su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup assetGroupInner = null;
						if (assetGroup != null) {
							assetGroupInner = assetConverter
									.convert(assetGroup);
						}
						Result tResult = client.sub(terminalId, sessionId,
								cardNumber, amount,
								getAdditionalAssetInfo(source, reason),
								assetGroupInner);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult createCard(final String cardNumber)
			throws LocationNotFound {
		log.trace("cardNumber={}", cardNumber);
        prepareConnection();
		AccountingResult res = (AccountingResult) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						// Only the card number is filled; that is all the server gets to identify
						// the card.
						Card card = new Card();
						card.setCardNumber(cardNumber);
						AdminResult tResult = client.createCard(terminalId,
								card);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult cardExists(final String cardNumber)
			throws LocationNotFound {
		log.trace("cardNumber={}", cardNumber);
        prepareConnection();
		AccountingResult res = (AccountingResult) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						Card card = new Card();
						card.setCardNumber(cardNumber);
						AdminResult tResult = client
								.cardExists(terminalId, card);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult balance(final String cardNumber)
			throws LocationNotFound {
		log.trace("cardNumber={}", cardNumber);
        prepareConnection();
		AccountingResult res = (AccountingResult) logicClient
				.doWork(new AbstractAccountingClient.Work<AccountingLogicService.Client>() {
					public Object doIt(AccountingLogicService.Client client)
							throws TException {
						Result tResult = client.balance(terminalId, cardNumber,
								false);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	/**
	 * BeanUtils copies each readable property of the Thrift reply onto the same-named writable
	 * property of AccountingResult. On any copy failure the error is only logged and a new or
	 * partly filled result is still returned, so callers never see the exception. The Object
	 * return type is why every caller casts.
	 */
	protected Object copyBaseResult(Object tResult) {
		AccountingResult result = new AccountingResult();
		try {
			BeanUtils.copyProperties(result, tResult);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public boolean isDisposedConnect() {
        prepareConnection();
		// Returns the client's own location lookup result directly, after locations have been
		// refreshed.
		return logicClient.findLocation();
	}

	@Override
	public CardStatus getCardStatus(final String cardNumber)
			throws LocationNotFound {
		log.trace("cardNumber={}", cardNumber);
        prepareConnection();
		CardStatus cardStatus = (CardStatus) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						Card card = client.getCard(terminalId, cardNumber);
						// A returned card with a null number is treated as "not found", and the
						// callback then yields null instead of a status.
						if (card.getCardNumber() != null) {
							// Thrift and domain card statuses are matched by their integer value,
							// not by name.
							return CardStatus.findByValue(card.getStatus()
									.getValue());
						}
						return null;
					}
				});
		// A missing card becomes an IllegalStateException here, so callers never receive a null
		// status.
		if (cardStatus == null) {
			log.warn("Accounting server didn't find card with cardNumber={}",
					cardNumber);
			throw new IllegalStateException(
					"Card not found on accounting server!");
		}
		log.trace("cardStatus for card:{} = {}", cardNumber, cardStatus);
		return cardStatus;
	}

	@Override
	public AccountingResult setCardStatus(final String cardNumber,
			final CardStatus cardStatus) throws LocationNotFound {
		log.trace("set status {} for cardNumber={}", cardStatus, cardNumber);
        prepareConnection();
		AccountingResult res = (AccountingResult) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						Card card = new Card();
						card.setCardNumber(cardNumber);
						// The domain status is translated to the Thrift enum through its integer
						// value; a value with no Thrift counterpart yields null in the request.
						AdminResult tResult = client.setCardStatus(terminalId,
								card, su.obvaza.accounting.rpc.logic.thriftapi.CardStatus
										.findByValue(cardStatus.getValue()),
								null);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	@Override
	public AccountingResult setTransactionReason(final String sessionId,
			final int transactionItem, final String reason)
			throws LocationNotFound {
		log.trace("set reason {} for sessionId={}", reason, sessionId);
        prepareConnection();
		AccountingResult res = (AccountingResult) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						AdminResult tResult = client.setTransactionReason(
								terminalId, sessionId, transactionItem, reason);
						return copyBaseResult(tResult);
					}
				});
		log.trace("result={}", res);
		return res;
	}

	private AdditionalAssetInfo getAdditionalAssetInfo(String source,
			String reason) {
		AdditionalAssetInfo additionalAssetInfo = new AdditionalAssetInfo();
		// Stamped with the local clock in milliseconds at the moment the request is built, not
		// when the server handles it.
		additionalAssetInfo.setDateFromCash(new Date().getTime());
		additionalAssetInfo.setSource(source);
		additionalAssetInfo.setReason(reason);
		return additionalAssetInfo;
	}

	/**
	 * Matching is exact and case-sensitive: "begin" gives BEGINDATE, while "Begin", any unknown
	 * name or null gives null.
	 */
	private SortAssetGroupsByField getAssetGroupSort(Object sourceFieldValue) {
		SortAssetGroupsByField result = null;
		if (sourceFieldValue != null) {
			if ("groupId".equals(sourceFieldValue)) {
				result = SortAssetGroupsByField.GROUPID;
			} else if ("begin".equals(sourceFieldValue)) {
				result = SortAssetGroupsByField.BEGINDATE;
			} else if ("end".equals(sourceFieldValue)) {
				result = SortAssetGroupsByField.ENDDATE;
			} else if ("weight".equals(sourceFieldValue)) {
				result = SortAssetGroupsByField.WEIGHT;
			}
		}
		return result;
	}

	@Override
	public List<AssetGroup> getAssetGroups(final Date dateBiggerThan,
			final Date dateLessThan, final int pageNumber, final int pageSize,
			String sortedByField, final boolean ascending)
			throws LocationNotFound {
		// Resolved before connecting; an unrecognised field name is sent as a null sort field.
		final SortAssetGroupsByField sortedField = getAssetGroupSort(sortedByField);
        prepareConnection();
		Object res = adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						List<AssetGroup> assetsGroups = new ArrayList<AssetGroup>();
						List<su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup> inner = client
								.getAssetGroups(
										terminalId,
										dateBiggerThan == null ? 0L
												: dateBiggerThan.getTime(),
										dateLessThan == null ? 0L
												: dateLessThan.getTime(),
										pageNumber, pageSize, sortedField,
										ascending);

						for (su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup tAssetGroup : inner) {
							AssetGroup assetGroup = assetConverter
									.convert(tAssetGroup);
							assetsGroups.add(assetGroup);
						}

						return assetsGroups;
					}
				});

		return (List<AssetGroup>) res;
	}

	@Override
	public long getAssetGroupsCount(final Date dateBiggerThan,
			final Date dateLessThan) throws LocationNotFound {
        prepareConnection();
		// The callback's long is boxed to Long by doWork and unboxed here by the cast.
		long count = (Long) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						return client
								.getAssetGroupsCount(terminalId,
										dateBiggerThan == null ? 0L
												: dateBiggerThan.getTime(),
										dateLessThan == null ? 0L : dateLessThan
												.getTime());
					}
				});

		return count;
	}

	@Override
	public AccountingResult changeAssetGroup(final String groupId,
			final long beginShift, final long endShift, final int newWeight)
			throws LocationNotFound {
        prepareConnection();
		AccountingResult result = (AccountingResult) adminLogicClient
				.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
					public Object doIt(AccountingAdminLogicService.Client client)
							throws TException {
						// The shifts and weight are forwarded unchanged; only the reply is
						// converted.
						return copyBaseResult(client
								.changeAssetGroupParams(terminalId, groupId,
										beginShift, endShift, newWeight));
					}
				});
		return result;
	}

	@Override
	public List<String> getConnectParameters() {
		// Order is logic locations, then admin locations, then terminalId, all as left by the last
		// prepareConnection call; terminalId is null if no call has run yet.
		List<String> parametersList = new ArrayList<String>();
		parametersList.addAll(logicClient.getLocations());
		parametersList.addAll(adminLogicClient.getLocations());
		parametersList.add(terminalId);
		return parametersList;
	}

	@Override
	public boolean isBonusServerSpecified() {
		// Reads the property directly instead of the terminalId field, so it works even before
		// prepareConnection has run.
		if (PropertiesHolder.INSTANCE.getAccountingProperty("terminal.id") != null) {
			return true;
		}
		return false;
	}

    @Override
    public boolean isModernStatusOfCard() {
        Boolean result = false;
        // Only the first call per instance queries the server; later calls return the cached
        // value.
        if (modernStatusOfCard == null) {
            prepareConnection();
            Version ver = null;
            try {
                ver = (Version) adminLogicClient.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
                    @Override
                    public Object doIt(AccountingAdminLogicService.Client client) throws TException {
                        return client.version();
                    }

                });
            } catch (LocationNotFound e1) {
                log.error(e1.getMessage(), e1);
            }

            if (ver == null) {
                result = false;
            } else {
                try {
                    // Only the part before the first '-' is parsed: "175-abc" gives 175 > 160, so
                    // true. A non-numeric prefix or a null version string throws a
                    // RuntimeException, caught below.
                    result = Integer.valueOf(ver.getVersion().split("-")[0]) > LAST_BUILD_OF_OLD_STATUS;
                } catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                    result = false;
                }
            }

            modernStatusOfCard = result;
        }

        return modernStatusOfCard;
    }

    @Override
    public long getVersion() {
        // Stays 0 when the call or parsing fails, so 0 means "unknown" to callers.
        Long result = 0L;
        prepareConnection();
        try {
            result = (Long) adminLogicClient.doWork(new AbstractAccountingClient.Work<AccountingAdminLogicService.Client>() {
                @Override
                public Object doIt(AccountingAdminLogicService.Client client) throws TException {
                    // Same prefix parsing as isModernStatusOfCard: "175-abc" becomes 175L.
                    return Long.valueOf(client.version().getVersion().split("-")[0]);
                }
            });
        } catch (Exception e) {
            // Catches every failure, including LocationNotFound and NumberFormatException, so this
            // method never throws.
            log.error(e.getMessage(), e);
        }
        return result;
    }
}
