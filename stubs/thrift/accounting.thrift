// Stand-in for the external accounting server's Thrift API: only what discountmanagercore calls.
namespace java su.obvaza.accounting.rpc.logic.thriftapi

enum CardStatus { ACTIVE = 0, BLOCKED = 1 }

enum SortAssetGroupsByField { GROUPID = 0, BEGINDATE = 1, ENDDATE = 2, WEIGHT = 3 }

struct Terminal { 1: string id, 2: bool blocked }

// status: the su.obvaza.accounting.domain.TransactionStatus value.
struct TransactionStatus { 1: i64 date, 2: Terminal terminal, 3: string reason, 4: string source, 5: i32 status }

struct AssetGroup { 1: string groupId, 2: i32 weight, 3: i64 beginDate, 4: i64 endDate }

struct AdditionalAssetInfo { 1: i64 dateFromCash, 2: string source, 3: string reason }

// id: the server's asset id; sessionId: the session that made it; status: the su.obvaza.accounting.domain.AssetStatus value; time in ms.
struct Asset {
  1: string id, 2: i64 amount, 3: i32 status, 4: i64 time, 5: Terminal terminal,
  6: list<TransactionStatus> transactionStatuses, 7: TransactionStatus lastStatus,
  8: AdditionalAssetInfo additionalInfo, 9: AssetGroup assetGroup, 10: string sessionId
}

struct Card { 1: string cardNumber, 2: CardStatus status }

// code 0 is success; any other code is a refusal told by message.
struct Result { 1: i32 code, 2: string message, 3: i64 balance }

struct AdminResult { 1: i32 code, 2: string message }

struct Version { 1: string version }

service AccountingLogicService {
  Result add(1: string terminalId, 2: string sessionId, 3: string cardNumber, 4: i64 amount,
             5: AdditionalAssetInfo info, 6: AssetGroup assetGroup),
  Result sub(1: string terminalId, 2: string sessionId, 3: string cardNumber, 4: i64 amount,
             5: AdditionalAssetInfo info, 6: AssetGroup assetGroup),
  // Cancels the session's asset when its status is currentStatus.
  Result cancel(1: string terminalId, 2: string sessionId, 3: i32 currentStatus, 4: AdditionalAssetInfo info),
  Result balance(1: string terminalId, 2: string cardNumber, 3: bool withAssets)
}

service AccountingAdminLogicService {
  // withStatuses false: each asset carries its last status only.
  list<Asset> getAssetList(1: string terminalId, 2: string cardNumber, 3: bool withStatuses),
  AdminResult createCard(1: string terminalId, 2: Card card),
  AdminResult cardExists(1: string terminalId, 2: Card card),
  // An unknown number gives an empty Card.
  Card getCard(1: string terminalId, 2: string cardNumber),
  AdminResult setCardStatus(1: string terminalId, 2: Card card, 3: CardStatus status, 4: string reason),
  AdminResult setTransactionReason(1: string terminalId, 2: string sessionId, 3: i32 item, 4: string reason),
  // 0 is an open bound; pageNumber counts from 0.
  list<AssetGroup> getAssetGroups(1: string terminalId, 2: i64 dateFrom, 3: i64 dateTo, 4: i32 pageNumber,
                                  5: i32 pageSize, 6: SortAssetGroupsByField sortField, 7: bool ascending),
  i64 getAssetGroupsCount(1: string terminalId, 2: i64 dateFrom, 3: i64 dateTo),
  AdminResult changeAssetGroupParams(1: string terminalId, 2: string groupId, 3: i64 beginShift,
                                     4: i64 endShift, 5: i32 newWeight),
  Version version()
}
