/*
 * Builds a Spring context from the asset converter and the Thrift-backed DAO, then takes one card
 * through its life: create it, credit 100, debit 30, read the balance, print each asset with its
 * statuses and terminal, and read the card status. Each result is printed as returned, so a
 * refused call shows only in its code and message.
 */
package su.obvaza.discountmanagercore.example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import su.obvaza.accounting.domain.Asset;
import su.obvaza.accounting.rpc.logic.LocationNotFound;
import su.obvaza.discountmanagercore.converter.AssetConverter;
import su.obvaza.discountmanagercore.dao.accounting.AccountingDAO;
import su.obvaza.discountmanagercore.dao.accounting.AccountingDAOThriftImpl;

/**
 * Does the caller's part: wires the DAO with Spring and runs a few jobs against the accounting
 * server named in accounting.properties.
 */
public class AccountingExample {
	public static void main(String[] args) throws LocationNotFound {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				AssetConverter.class, AccountingDAOThriftImpl.class)) {
			AccountingDAO dao = context.getBean(AccountingDAO.class);
			// The millisecond timestamp gives each run its own card number, and the two session
			// ids are that number plus -1 and -2, so they differ from each other.
			String card = "card-" + System.currentTimeMillis();
			System.out.println("createCard " + card + ": " + dao.createCard(card));
			System.out.println("add 100: " + dao.add(card + "-1", card, 100, "cash desk", "purchase"));
			System.out.println("sub 30: " + dao.sub(card + "-2", card, 30, "cash desk", "payment"));
			System.out.println("balance: " + dao.balance(card));
			for (Asset asset : dao.getAssets(card)) {
				System.out.println("asset " + asset.getSessionId() + ": amount " + asset.getAmount() + ", "
						+ asset.getStatus() + ", last status " + asset.getLastStatus() + " at "
						+ asset.getDate() + " on terminal " + asset.getTerminal().getTerminalId());
			}
			System.out.println("card status: " + dao.getCardStatus(card));
		}
	}
}
