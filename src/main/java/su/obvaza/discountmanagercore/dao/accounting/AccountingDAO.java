/*
 * Declares accounting operations on cards, their assets and asset groups: lookups, crediting and
 * debiting by session, cancellation, card creation and card status, and asset group changes. Each
 * of these may throw LocationNotFound, while the five trailing methods report connection and
 * configuration details and declare no checked exception.
 */
package su.obvaza.discountmanagercore.dao.accounting;

import java.util.Date;
import java.util.List;

import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.domain.AssetGroup;
import su.obvaza.accounting.domain.AssetStatus;
import su.obvaza.accounting.domain.CardStatus;
import su.obvaza.accounting.rpc.logic.LocationNotFound;
import su.obvaza.discountmanagercore.model.accounting.AccountingResult;

public interface AccountingDAO {
    List<Asset> getAssets(String cardNumber) throws LocationNotFound;

    long getAssetGroupsCount(Date from, Date to) throws LocationNotFound;

    /**
     * Paged counterpart of getAssetGroupsCount over the same date range, sorted by the named field
     * in the given direction.
     */
    List<AssetGroup> getAssetGroups(Date from, Date to, int pageNumber, int pageSize, String sortedByField, boolean ascending) throws LocationNotFound;

    AccountingResult cancel(String sessionId, AssetStatus currentStatus, String source, String reason) throws LocationNotFound;

    AccountingResult add(String sessionId, String cardNumber, long amount, String source, String reason) throws LocationNotFound;

    /**
     * Same as the five-argument add but also passes an AssetGroup; the two sub overloads follow
     * the same pattern.
     */
    AccountingResult add(String sessionId, String cardNumber, long amount, String source, String reason, AssetGroup assetGroup) throws LocationNotFound;

    AccountingResult sub(String sessionId, String cardNumber, long amount, String source, String reason) throws LocationNotFound;

    AccountingResult sub(String sessionId, String cardNumber, long amount, String source, String reason, AssetGroup assetGroup) throws LocationNotFound;

    AccountingResult createCard(String cardNumber) throws LocationNotFound;

    AccountingResult cardExists(String cardNumber) throws LocationNotFound;

    AccountingResult balance(String cardNumber) throws LocationNotFound;

    CardStatus getCardStatus(String cardNumber) throws LocationNotFound;

    AccountingResult setCardStatus(String cardNumber, CardStatus status) throws LocationNotFound;

    AccountingResult setTransactionReason(String sessionId, int transactionItem, String reason) throws LocationNotFound;

    /**
     * The group is picked by its id alone, and the begin and end shifts and the new weight are
     * passed as separate values.
     */
    AccountingResult changeAssetGroup(String groupId, long beginShift, long endShift, int newWeight) throws LocationNotFound;

    List<String> getConnectParameters();

    boolean isBonusServerSpecified();

    boolean isDisposedConnect();

    boolean isModernStatusOfCard();

    long getVersion();
}
