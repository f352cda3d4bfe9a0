// Stand-in for the accounting server's client library: only the members discountmanagercore calls.
package su.obvaza.accounting.rpc.logic;

import org.apache.thrift.protocol.TProtocol;

import su.obvaza.accounting.rpc.logic.thriftapi.AccountingLogicService;

public class LogicClient extends AbstractAccountingClient<AccountingLogicService.Client> {
	@Override
	protected AccountingLogicService.Client createClient(TProtocol protocol) {
		return new AccountingLogicService.Client(protocol);
	}
}
