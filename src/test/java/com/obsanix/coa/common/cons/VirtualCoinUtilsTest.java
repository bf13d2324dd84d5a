/*
 * Tests VirtualCoinUtils on the test database. Before each test, setUp empties the tables and
 * inserts four enabled coins of different kinds plus one disabled token. It then makes a new
 * VirtualCoinUtils on the shared handle, and the tests read results back through TestDb.
 */
package com.obsanix.coa.common.cons;

import static com.obsanix.coa.common.TestDb.coin;
import static com.obsanix.coa.common.TestDb.exec;
import static com.obsanix.coa.common.TestDb.handle;
import static com.obsanix.coa.common.TestDb.query;
import static com.obsanix.coa.common.TestDb.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.cerc.jdb.core.DataSet;

import com.obsanix.coa.common.TestDb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;

public class VirtualCoinUtilsTest {

	private int eth, token, btc, usdt;
	private VirtualCoinUtils vcoin;

	@Before
	public void setUp() throws SQLException {
		TestDb.clear();
		eth = coin("ETH", "ETH", 1, true, false, null);
		token = coin("Token", "TKN", 1, true, true, "0xtoken");
		btc = coin("BTC", "BTC", 1, false, false, null);
		usdt = coin("USDT", "USDT", 1, false, false, null);
		// The disabled coin has both the Ethereum and token flags set, yet coinListsOfEachKind
		// expects it in no list.
		coin("Off", "OFF", 0, true, true, "0xoff");
		vcoin = new VirtualCoinUtils(handle);
	}

	/**
	 * fetch() starts before the first row, so the loop visits every row once.
	 */
	private static List<Integer> ids(DataSet cds) {
		List<Integer> ids = new ArrayList<>();
		while (cds.fetch())
			ids.add(Integer.valueOf(cds.getString("fId")));
		return ids;
	}

	@Test
	public void coinListsOfEachKind() {
		// Order follows insertion. The ETH list holds both Ethereum coins, eth then token, while
		// the ERC list holds only the token.
		assertEquals(Arrays.asList(eth, token), ids(vcoin.getETHCoins()));
		assertEquals(Arrays.asList(token), ids(vcoin.getETHERCCoins()));
		assertEquals(Arrays.asList(btc), ids(vcoin.getBTCCoins()));
		assertEquals(Arrays.asList(usdt), ids(vcoin.getOmniCoins()));
	}

	@Test
	public void coinListsThrowTheirMessageWhenEmpty() throws SQLException {
		// With every coin disabled, each list must throw with its own message; the two Ethereum
		// lists share one message.
		exec("update fvirtualcointype set fstatus=0");
		List<Supplier<DataSet>> lists = Arrays.asList(vcoin::getETHCoins, vcoin::getETHERCCoins, vcoin::getBTCCoins, vcoin::getOmniCoins);
		List<String> messages = Arrays.asList("以太坊种信息为空", "以太坊种信息为空", "比特币种信息为空", "泰达币信息为空");
		for (int i = 0; i < lists.size(); i++)
			assertEquals(messages.get(i), assertThrows(RuntimeException.class, lists.get(i)::get).getMessage());
	}

	@Test
	public void getCoinType() {
		assertEquals("BTC", vcoin.getCoinType(btc));
	}

	@Test
	public void initWallet() {
		// The config comes from the token row, which coin() gave the local node's address and
		// port.
		ERCWalletConfig config = vcoin.initWallet(vcoin.getETHERCCoins());
		assertEquals("127.0.0.1", config.getIP());
		assertEquals("8545", config.getPort());
	}

	@Test
	public void isBindUser() throws SQLException {
		exec("insert into fvirtualaddress (fVi_fId,fAdderess,fuid) values (?,'0xa',7)", token);
		assertTrue(vcoin.isBindUser(token, "0xa"));
		// Binding is per coin, so the address bound under token is not bound under eth.
		assertFalse(vcoin.isBindUser(eth, "0xa"));
	}

	@Test
	public void appendOpera() throws SQLException {
		for (int coinId : new int[] { eth, token }) {
			exec("insert into fvirtualaddress (fVi_fId,fAdderess,fuid) values (?,'0xa',7)", coinId);
			exec("insert into fvirtualwallet (fVi_fId,fuid,fTotal) values (?,7,1)", coinId);
		}
		// Each coin starts with user 7 bound to 0xa and a balance of 1. With the last argument
		// true, the operation is stored with status 2 and the balance stays at 1.
		vcoin.appendOpera(eth, "0xa", "tx1", 2.5, 0.01, true);
		vcoin.appendOpera(token, "0xa", "tx2", 2.5, 0.01, false);
		// The repeated tx2 call must neither add a second row nor credit again. The expected
		// result is one status 3 row for user 7 and a balance of 1 + 2.5 = 3.5.
		vcoin.appendOpera(token, "0xa", "tx2", 2.5, 0.01, false);
		// 0xb is bound to no user, so tx3 stores nothing.
		vcoin.appendOpera(token, "0xb", "tx3", 2.5, 0.01, false);

		assertEquals(2, query("select * from fvirtualcaptualoperation where ftradeUniqueNumber=?", "tx1").get(0).getInt("fStatus"));
		assertEquals(1, total(7, eth), 0);
		List<?> rows = query("select * from fvirtualcaptualoperation where ftradeUniqueNumber=? and fStatus=3 and FUs_fId2=7", "tx2");
		assertEquals(1, rows.size());
		assertEquals(3.5, total(7, token), 0);
		assertTrue(query("select * from fvirtualcaptualoperation where ftradeUniqueNumber=?", "tx3").isEmpty());
	}

	@Test
	public void updateWallet() throws SQLException {
		exec("insert into fvirtualwallet (fVi_fId,fuid,fTotal) values (?,7,1)", token);
		// updateWallet adds the amount: 1 + 2 = 3.
		vcoin.updateWallet("7", token, 2);
		assertEquals(3, total(7, token), 0);
		// Both calls must throw: user 8 has no wallet, and -4 would take the balance from 3 to -1.
		// Neither call changes the balance.
		assertThrows(RuntimeException.class, () -> vcoin.updateWallet("8", token, 2));
		assertThrows(RuntimeException.class, () -> vcoin.updateWallet("7", token, -4));
		assertEquals(3, total(7, token), 0);
	}
}
