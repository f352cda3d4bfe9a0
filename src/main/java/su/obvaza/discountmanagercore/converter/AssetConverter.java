/*
 * Translates accounting records between the Thrift RPC types and the domain types: a Thrift asset
 * becomes a domain Asset with its transaction statuses, additional info, asset group and terminal,
 * and asset groups convert in both directions. The public asset conversion hands each transaction
 * status to the private static status converter, so each status builds its own Terminal apart from
 * the asset's. Dates travel as epoch milliseconds on the Thrift side, where 0 marks an absent
 * group begin or end date and becomes null in the domain, and null becomes 0 going back. The class
 * keeps no state besides its logger.
 */
package su.obvaza.discountmanagercore.converter;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.accounting.domain.AdditionalAssetInfo;
import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.domain.AssetGroup;
import su.obvaza.accounting.domain.AssetStatus;
import su.obvaza.accounting.domain.AssetTransactionStatus;
import su.obvaza.accounting.domain.Terminal;
import su.obvaza.accounting.rpc.logic.thriftapi.TransactionStatus;

public class AssetConverter {
    private static final Logger log = LoggerFactory.getLogger(AssetConverter.class);

    public Asset convert(su.obvaza.accounting.rpc.logic.thriftapi.Asset assetThrift) {
        Asset assetInner = new Asset();
        // Every step sits in one try block, so an exception from any step, such as a missing
        // terminal, is only logged, and the asset comes back filled up to the step that failed.
        try {
            assetInner.setAmount(assetThrift.getAmount());
            assetInner.setId(assetThrift.getId());
            assetInner.setSessionId(assetThrift.getSessionId());
            assetInner.setStatus(AssetStatus.findByValue(assetThrift.getStatus()));

            if (assetThrift.getTransactionStatuses() != null) {
                for (TransactionStatus transactionStatus : assetThrift.getTransactionStatuses()) {
                    assetInner.addAssetTrasactionStatus(convert(transactionStatus));
                }
            }
            AssetTransactionStatus lastStatusInner = null;
            // The last status is used only when no status list came, so it is never added twice;
            // in that case it becomes the asset's sole status and also sets its lastStatus.
            if (assetThrift.getLastStatus() != null && assetThrift.getTransactionStatuses() == null) {
                lastStatusInner = convert(assetThrift.getLastStatus());
                assetInner.setLastStatus(lastStatusInner.getTransactionStatus());
                assetInner.addAssetTrasactionStatus(lastStatusInner);
            }

            if (assetThrift.getAdditionalInfo() != null) {
                AdditionalAssetInfo additionalAssetInfo = new AdditionalAssetInfo();
                if (assetThrift.getAdditionalInfo().getDateFromCash() != 0) {
                    additionalAssetInfo.setDateFromCash(new Date(assetThrift.getAdditionalInfo()
                            .getDateFromCash()));
                }

                // Reason and source from the additional info only fill gaps in the last status
                // built above; the AdditionalAssetInfo itself receives just the cash date, and
                // only when that field is nonzero.
                if (lastStatusInner != null) {
                    if (lastStatusInner.getTransactionReason() == null) {
                        lastStatusInner.setTransactionReason(assetThrift.getAdditionalInfo().getReason());
                    }
                    if (lastStatusInner.getTransactionSource() == null) {
                        lastStatusInner.setTransactionSource(assetThrift.getAdditionalInfo().getSource());
                    }
                }

                assetInner.setAdditionalInfo(additionalAssetInfo);
            }

            if (assetThrift.getAssetGroup() != null) {
                AssetGroup assetGroup = new AssetGroup();
                assetGroup.setGroupId(assetThrift.getAssetGroup().getGroupId());
                assetGroup.setWeight(assetThrift.getAssetGroup().getWeight());

                // Same zero-to-null rule as the group converter below: beginDate 0 gives a null
                // begin, while 1000 gives a Date one second after the epoch.
                long beginTime = assetThrift.getAssetGroup().getBeginDate();
                assetGroup.setBegin(beginTime == 0 ? null : new Date(beginTime));

                long endTime = assetThrift.getAssetGroup().getEndDate();
                assetGroup.setEnd(endTime == 0 ? null : new Date(endTime));

                assetInner.setAssetGroup(assetGroup);
            }

            assetInner.setDate(new Date(assetThrift.getTime()));
            Terminal terminalInner = new Terminal();
            terminalInner.setTerminalId(assetThrift.getTerminal().getId());
            terminalInner.setBlocked(assetThrift.getTerminal().isBlocked());
            assetInner.setTerminal(terminalInner);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return assetInner;
    }

    /**
     * The resulting status always carries a Terminal; when the Thrift status has none, that
     * Terminal is left empty rather than null.
     */
    private static AssetTransactionStatus convert(TransactionStatus status) {
        AssetTransactionStatus statusInner = new AssetTransactionStatus();
        statusInner.setDate(new Date(status.getDate()));
        Terminal terminalInner = new Terminal();
        if (status.getTerminal() != null) {
            terminalInner.setBlocked(status.getTerminal().isBlocked());
            terminalInner.setTerminalId(status.getTerminal().getId());
        }
        statusInner.setTerminal(terminalInner);

        statusInner.setTransactionReason(status.getReason());
        statusInner.setTransactionSource(status.getSource());
        statusInner.setTransactionStatus(su.obvaza.accounting.domain.TransactionStatus.findByValue(status.getStatus()));
        return statusInner;
    }

    public AssetGroup convert(su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup assetGroupThrift) {
        AssetGroup assetGroupInner = new AssetGroup();
        assetGroupInner.setGroupId(assetGroupThrift.getGroupId());
        assetGroupInner.setWeight(assetGroupThrift.getWeight());

        assetGroupInner.setBegin(assetGroupThrift.getBeginDate() == 0 ? null :
                new Date(assetGroupThrift.getBeginDate()));
        assetGroupInner.setEnd(assetGroupThrift.getEndDate() == 0 ? null :
                new Date(assetGroupThrift.getEndDate()));

        return assetGroupInner;
    }

    /**
     * Inverse of the converter above: a null weight or date is sent as 0, so a group with no end
     * comes back with a null end, and a Date exactly at epoch 0 also comes back as null.
     */
    public su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup convert(AssetGroup assetGroup) {
        su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup assetGroupThrift =
                new su.obvaza.accounting.rpc.logic.thriftapi.AssetGroup();
        assetGroupThrift.setGroupId(assetGroup.getGroupId());
        assetGroupThrift.setWeight(assetGroup.getWeight() == null ? 0 : assetGroup.getWeight());

        assetGroupThrift.setBeginDate(assetGroup.getBegin() == null ? 0 :
                assetGroup.getBegin().getTime());
        assetGroupThrift.setEndDate(assetGroup.getEnd() == null ? 0 :
                assetGroup.getEnd().getTime());

        return assetGroupThrift;
    }
}
