package com.obsanix.coa.common.tool;

import static com.obsanix.coa.common.TestDb.coin;
import static com.obsanix.coa.common.TestDb.exec;
import static com.obsanix.coa.common.TestDb.query;
import static com.obsanix.coa.common.TestDb.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.cerc.jdb.core.Record;

import com.obsanix.coa.common.TestDb;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.http.HttpService;

/*
 * 对 stubs/eth 本地链上的第二个代币转账（直接或经 Payer 合约），由 run() 的监听入账
 */
public class AutoChargeETHERCTest {

	// stubs/eth/chain.js 中首个账户 FIRST 部署的两个代币与 Payer
	private static final String TOKEN1 = "0xe78a0f7e598cc8b0bb87894b0f60dd2a88d6a8ab";
	/**
	 * coin2 is registered with TOKEN2 as its contract, and every transfer here uses TOKEN2.
	 */
	private static final String TOKEN2 = "0x5b1869d9a4c187f2eaa108f3062412ecf0526b24";
	private static final String PAYER = "0xcfeb869f69431e42cdb54a4f4f105c19c080a601";
	/**
	 * FIRST sends every transaction through the node. It is also the main address that coin()
	 * writes and the address bound to user 10.
	 */
	private static final String FIRST = "0x90f8bf6a479f320ead074411a4b0e7944ea8c9c1";
	private static Web3j web3j = Web3j.build(new HttpService("http://127.0.0.1:8545/"));
	private static int coin2, connections;
	private static String bound, held, stranger, withdrawn;
	private static String depositTx, withdrawalTx, payTx;

	private static String newAddress() {
		// A random 160-bit number printed as 40 zero-padded hex digits, so each run uses new
		// addresses.
		return String.format("0x%040x", new BigInteger(160, new SecureRandom()));
	}

	private static String send(String contract, Function function) throws Exception {
		// Uses eth_sendTransaction with nonce, gas price and gas limit left null, so the node
		// fills them in and signs for FIRST. Returns the transaction hash.
		return web3j.ethSendTransaction(Transaction.createFunctionCallTransaction(FIRST, null, null, null, contract,
				FunctionEncoder.encode(function))).send().getTransactionHash();
	}

	private static String transfer(String to, String tokens) throws Exception {
		// Scales the token amount by 10^18, so "1.5" becomes 1500000000000000000 base units.
		return send(TOKEN2, new Function("transfer", Arrays.asList(new Address(to),
				new Uint256(new BigDecimal(tokens).scaleByPowerOfTen(18).toBigInteger())), Collections.emptyList()));
	}

	private static int connections() throws Exception {
		// Counts the MySQL server's open client connections.
		return query("show status like 'Threads_connected'").get(0).getInt("Value");
	}

	private static List<Record> operations(String txId) throws Exception {
		return query("select * from fvirtualcaptualoperation where ftradeUniqueNumber=?", txId);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.clear();
		coin("Token1", "TK1", 1, true, true, TOKEN1);
		coin2 = coin("Token2", "TK2", 1, true, true, TOKEN2);
		// 其他充值程序写入的记录，fconfirmations 为 1：从区块 0 开始监听
		exec("insert into fvirtualcaptualoperation (ftradeUniqueNumber,fType,fStatus,fconfirmations) values ('eth',1,3,1)");
		bound = newAddress();
		held = newAddress();
		stranger = newAddress();
		withdrawn = newAddress();
		String[] addresses = { bound, held, withdrawn, FIRST }; // 用户 7、8、9、10
		for (int i = 0; i < addresses.length; i++)
			exec("insert into fvirtualaddress (fVi_fId,fAdderess,fuid) values (?,?,?)", coin2, addresses[i], 7 + i);
		// User 8 already holds 1, so the 2-token deposit must add to it and give 3.
		exec("insert into fvirtualwallet (fVi_fId,fuid,fTotal) values (?,8,1)", coin2);
		depositTx = transfer(bound, "1.5");
		transfer(held, "2");
		transfer(stranger, "1");
		withdrawalTx = transfer(withdrawn, "3");
		// confirmedWithdrawalIsNotADeposit expects this row, and no new deposit, to end with
		// status 3, and expects no wallet for user 9.
		exec("insert into fvirtualcaptualoperation (ftradeUniqueNumber,fStatus,fType) values (?,5,2)", withdrawalTx);
		payTx = send(PAYER, new Function("pay", Arrays.asList(new Address(TOKEN2)), Collections.emptyList()));
		// Taken before run() so that connectionsAreReleased can compare the counts.
		connections = connections();
		new AutoChargeETHERC().run();
	}

	@Test
	public void depositIsBookedAndCredited() throws Exception {
		org.web3j.protocol.core.methods.response.Transaction tx = web3j.ethGetTransactionByHash(depositTx).send().getTransaction().get();
		List<Record> rows = operations(depositTx);
		assertEquals(1, rows.size());
		Record row = rows.get(0);
		// fconfirmations must equal the block number of the deposit transaction.
		assertEquals(Arrays.asList(1, 3, bound, coin2, 7, tx.getBlockNumber().intValue()), Arrays.asList(row.getInt("fType"), row.getInt("fStatus"),
				row.getString("recharge_virtual_address"), row.getInt("fVi_fId2"), row.getInt("FUs_fId2"), row.getInt("fconfirmations")));
		assertEquals(1.5, row.getDouble("fAmount"), 0);
		// The fee is gas limit times gas price in wei, divided by 10^18; for example, 21000 gas at
		// 20 gwei gives 0.00042.
		assertEquals(tx.getGas().doubleValue() * tx.getGasPrice().doubleValue() / 1e18, row.getDouble("ffees"), 1e-6);
		assertEquals(1.5, total(7, coin2), 0);
		assertEquals(3, total(8, coin2), 0);
	}

	@Test
	public void depositThroughAContractIsBooked() throws Exception {
		List<Record> rows = operations(payTx);
		assertEquals(1, rows.size());
		// The Payer call counts as a 1-token deposit to FIRST's address, booked for user 10.
		assertEquals(Arrays.asList(FIRST, 10, 1.0), Arrays.asList(rows.get(0).getString("recharge_virtual_address"),
				rows.get(0).getInt("FUs_fId2"), rows.get(0).getDouble("fAmount")));
	}

	@Test
	public void connectionsAreReleased() throws Exception {
		assertEquals(connections, connections());
	}

	@Test
	public void confirmedWithdrawalIsNotADeposit() throws Exception {
		List<Record> rows = operations(withdrawalTx);
		assertEquals(1, rows.size());
		assertEquals(3, rows.get(0).getInt("fStatus"));
		assertTrue(query("select * from fvirtualwallet where fuid=9").isEmpty());
	}

	@Test
	public void repeatsAndStrangersAreNotBooked() throws Exception {
		assertTrue(query("select * from fvirtualcaptualoperation where recharge_virtual_address=?", stranger).isEmpty());
		int count = query("select * from fvirtualcaptualoperation").size();
		// A second run must add no rows and leave user 7's balance at 1.5.
		new AutoChargeETHERC().run();
		assertEquals(count, query("select * from fvirtualcaptualoperation").size());
		assertEquals(1.5, total(7, coin2), 0);
	}
}
