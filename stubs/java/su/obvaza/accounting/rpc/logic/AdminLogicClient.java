// Stand-in for the accounting server's client library: only the members discountmanagercore calls.
package su.obvaza.accounting.rpc.logic;

import org.apache.thrift.protocol.TProtocol;

import su.obvaza.accounting.rpc.logic.thriftapi.AccountingAdminLogicService;

public class AdminLogicClient extends AbstractAccountingClient<AccountingAdminLogicService.Client> {
	@Override
	protected AccountingAdminLogicService.Client createClient(TProtocol protocol) {
		return new AccountingAdminLogicService.Client(protocol);
	}
}
