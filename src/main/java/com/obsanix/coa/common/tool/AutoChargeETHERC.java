/*
 * Watches ERC20 Transfer events on configured token contracts and turns them into deposit records
 * and wallet credits. run loads each active token coin and passes it to ERC2Listen, which
 * subscribes to that contract's Transfer logs starting 50 blocks below the highest stored block.
 * For each log, the callback fetches the transaction from the node and takes the recipient and
 * amount from the event. It then either moves a matching status-5 operation to status 3, or, for a
 * new hash sent to a bound address, inserts an operation row and credits the wallet in one
 * transaction. Most helpers open and close their own Mysql handle.
 */
package com.obsanix.coa.common.tool;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;
import cn.cerc.jdb.core.TDateTime;
import cn.cerc.jdb.mysql.Transaction;

import com.obsanix.coa.common.cons.ERCWalletConfig;
import com.obsanix.coa.common.cons.ETHUtils;
import com.obsanix.coa.common.cons.MyQuery;
import com.obsanix.coa.common.cons.Mysql;
import com.obsanix.coa.common.cons.VirtualCoinUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.sf.json.JSONObject;

import okhttp3.OkHttpClient;

import org.apache.log4j.Logger;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.http.HttpService;

import site.jayun.vcoin.bourse.dao.WalletException;

/*
 * 以太坊 充值程序
 */
public class AutoChargeETHERC {
	
	private static final Logger log = Logger.getLogger(AutoChargeETHERC.class);
	private Mysql handle;
	private VirtualCoinUtils vcoin;
	
	/**
	 * One OkHttpClient is shared by every node connection built in ERC2Listen.
	 */
	private static OkHttpClient client = new OkHttpClient.Builder().connectTimeout(300L, TimeUnit.SECONDS) // 默认10秒
			.writeTimeout(100L, TimeUnit.SECONDS) // 默认10秒
			.readTimeout(300L, TimeUnit.SECONDS).build(); // 默认10秒
	
	
	/**
	 * Called once after container construction, and also from main; it registers the subscriptions
	 * and returns, so the callbacks never use this handle.
	 */
	@PostConstruct
	public void run() {
		handle = new Mysql();
		vcoin = new VirtualCoinUtils(handle);
		try (Transaction tx = new Transaction(handle)) {
			DataSet cdsCoin = vcoin.getETHERCCoins(); // ETH相关币种信息
			while(cdsCoin.fetch()){
				// getLastblack runs a fresh query at each call here; a stored maximum of 1000
				// gives start block 950, and a maximum of 30 gives 0.
				log.info(cdsCoin.getString("fName")+"的交易监听已开启,从区块高度为:"+Math.max(getLastblack()-50, 0)+"开始监听");
				ERC2Listen(cdsCoin, cdsCoin.getString("faddress"),Math.max(getLastblack()-50, 0));
			}
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage());
		}  finally {
			handle.close();
		}
	}
	
	
	/**
	 * ERC20监听 订阅式
	 * @param cdsCoin 币种信息
	 * @param contractAddress 合约地址
	 * @param Block 起始区块高度
	 */
	public void ERC2Listen(DataSet cdsCoin, String contractAddress, int Block) {
		// initWallet reads only the passed row, so this handle is closed right after the config is
		// built.
		Mysql handle = new Mysql();
		VirtualCoinUtils vcoin = new VirtualCoinUtils(handle);
		ERCWalletConfig config = vcoin.initWallet(cdsCoin);
		handle.close();
		String coinId = cdsCoin.getString("fId");
		Web3j web3j = Web3j.build(new HttpService("http://" + config.getIP() + ":" + config.getPort() + "/", client, false));
		EthFilter filter = new EthFilter(DefaultBlockParameter.valueOf(BigInteger.valueOf(Block)), DefaultBlockParameterName.LATEST, contractAddress);
		// 监听 ERC20 Transfer 转账事件
		Event event = new Event("Transfer", Arrays.asList(new TypeReference<Address>() {
		}, new TypeReference<Address>() {
		}), Arrays.asList(new TypeReference<Uint256>() {
		}));
		// The topic is the hash of the signature Transfer(address,address,uint256), so the filter
		// matches only Transfer logs from this contract.
		String topicData = EventEncoder.encode(event);
		filter.addSingleTopic(topicData);
		web3j.ethLogObservable(filter).subscribe((Log ethLog) -> {
			log.info("begin:" + "监听到交易信息，当前交易区块高度： " + ethLog.getBlockNumber());
			log.info("当前交易ID： " + ethLog.getTransactionHash());
			Record record = getTransactionErcByHash(ethLog.getTransactionHash(), config);
			List<String> topics = ethLog.getTopics();
			// Topics 1 and 2 hold the indexed from and to addresses, and data holds the value; a
			// data string of just "0x" has length 2 and is skipped.
			if (record == null || topics == null || topics.size() < 3 || ethLog.getData() == null
					|| ethLog.getData().length() <= 2) {
				log.info("交易信息不完整，忽略： " + ethLog.getTransactionHash());
				return;
			}
			// 接收地址与金额以合约 Transfer 事件为准
			record.setField("to", "0x" + topics.get(2).substring(26));
			record.setField("amount", parseAmount(ethLog.getData()));
			record.setField("fVi_fId", coinId);	//获取币种ID
			record.setField("FUs_fId", getAddressTofid((String) record.getField("to")));	//获取用户ID
			// getTXidExist returns true when no status-5 row has this hash, so this branch runs
			// only when such a row exists.
			if(!getTXidExist(ethLog.getTransactionHash())) {				//如果该提币TXID已经存在
				updateCaptualoperation(ethLog.getTransactionHash());
				log.info("确认体现交易成功信息，并修改单据状态");
			}else {
				try {
					if(getTXidExistOnly(ethLog.getTransactionHash())) 	//如果该 TXID已经存在
						log.info("重复的交易信息,不允许重复插入");
					// A recipient with no bound user resolves to 0, and nothing is credited.
					if(getAddressTofid((String) record.getField("to")) != 0  && !getTXidExistOnly(ethLog.getTransactionHash())) {	//判断用户首先存在，其次交易信息不存在
						record.setField("fuid", getAddressTofid((String) record.getField("to")));
						updateWallet(record);	//写入交易表并更新个人钱包
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			log.info("end:" + "监听结束，当前交易概要信息： " + record);
			log.info("");
		});
	}
	
	
	/**
	 * ERC20转账交易查询
	 *
	 * @param txHash
	 * @param config
	 * @return
	 */
	public static Record getTransactionErcByHash(String txHash, ERCWalletConfig config) {
		ETHUtils ut = new ETHUtils(config);

		if (!ut.exec("eth_getTransactionByHash", txHash)) {
			return null; // 查询失败，不中断监听
		}
		Object result = ut.getData().toString();
		if (result == null || "".equals(result) || "null".equals(result))
			return null;
		Record record = new Record();
		JSONObject json = JSONObject.fromObject(result);
		record.setField("from", json.getString("from"));
		// Input starts with "0x", then an 8-digit selector and 24 padding digits, which end at
		// index 34; the 40-digit recipient then runs to 74.
		if (json.getString("input").length() >= 78) { // 经其他合约转账时调用数据可能更短
			record.setField("to", "0x"+ json.getString("input").substring(34,74));
			record.setField("amount", parseAmount(json.getString("input").substring(78, json.getString("input").length())));// 截掉方法签名和接收地址，剩余部分为金额
		}
		
		double gas = parseAmountNotws(json.getString("gas"));
		double gasPrice = parseAmountNotws(json.getString("gasPrice"));
		// Multiplies the gas limit by the gas price in wei, then scales to ether; for example,
		// 21000 times 1000000000 is 2.1e13 wei, stored as "0.000021".
		double fee = new BigDecimal(gas * gasPrice).setScale(6, RoundingMode.HALF_DOWN).doubleValue();
		BigDecimal bigDecimal = new BigDecimal(fee / Math.pow(10, 18)).setScale(6, RoundingMode.HALF_DOWN);
		record.setField("fee", bigDecimal.toString());
		record.setField("txId", json.getString("hash"));
		// Stores the block number, parsed from hex, as confirmations; getLastblack later reads it
		// back as a start height.
		long blockNumber = Long.parseLong(json.getString("blockNumber").substring(2), 16);
		record.setField("confirmations", blockNumber);
		return record;
	}

	/**
	 * Treats the value as having 18 decimals; for example, "0xde0b6b3a7640000" is 10^18 and gives
	 * 1.0, at double precision.
	 */
	private static double parseAmount(String hexval) {
		String val = hexval.substring(2);
		BigInteger intVal = new BigInteger(val, 16);
		return intVal.doubleValue() / Math.pow(10, 18);
	}
	
	//不需要除以10的18次方 用于GAS
	private static double parseAmountNotws(String hexval) {
		String val = hexval.substring(2);
		BigInteger intVal = new BigInteger(val, 16);
		return intVal.doubleValue();
	}

	
//	更新个人钱包
	private void updateWallet(Record record) {
		
		int fVi_fId = record.getInt("fVi_fId");
		String fuid = record.getString("fuid");
		double amount = record.getDouble("amount");
		
		// Invalid input is only logged; no row is written and no exception escapes.
		if (fVi_fId==0 || amount<=0.0 || "".equals(fuid)) {
			log.info("充值失败，请币种、用户ID或者充值金额不合法！");
		}else {
			try {
				try (Mysql handle = new Mysql()) {
					try (Transaction tx = new Transaction(handle)) {
						// The operation row and the wallet change share this transaction, so an
						// exception before commit leaves both uncommitted.
						InsertOpera(handle, record);	//写入交易表，与钱包同一事务
						MyQuery ds = new MyQuery(handle);
						ds.add("select * from %s ", "fvirtualwallet");
						ds.add("where fVi_fId=%d ", fVi_fId);
						ds.add("and fuid=%s ", fuid);
						ds.open();
						if (!ds.eof()) {
							ds.edit();
							ds.setField("fTotal", ds.getDouble("fTotal") + amount);
							ds.setField("fLastUpdateTime", TDateTime.Now());
							ds.post();
						}else {
							ds.append();
                            ds.setField("fVi_fId", fVi_fId);
                            ds.setField("fuid", fuid);
                            ds.setField("fTotal", amount);
                            ds.setField("fLastUpdateTime", TDateTime.Now());
                            ds.post();
						}
						tx.commit();
						log.info(String.format("%S于%s成功充值%s。",fuid,TDateTime.Now(),amount));
					} 
				}
			} catch (Exception e) {
				// Logs the exception without rethrowing it, so the subscription callback returns
				// normally.
				log.error(String.format("充值失败，%s。",e.getMessage()));
			}
		}

	}

	// 获取地址对应的用户ID
	private int getAddressTofid(String address) {
		Mysql handle = new Mysql();
		MyQuery ds = new MyQuery(handle);
		ds.add("SELECT * from fvirtualaddress");
		ds.add("WHERE fAdderess = '%s'", address);
		ds.setMaximum(1);
		ds.open();
		handle.close();
		int fid = 0;
		try {
			// No row, or a field that is not an Integer, throws here and leaves 0, which callers
			// read as no bound user.
			fid = (int) ds.getRecords().get(0).getField("fuid");
		} catch (Exception e) {
			log.error("未找到此地址绑定的用户");
		}
		return fid;
	}
	
//	判断是否提交体现TXID
	private boolean getTXidExist(String txid) {
		Mysql handle = new Mysql();
		MyQuery ds = new MyQuery(handle);
		ds.add("SELECT * from fvirtualcaptualoperation");
		ds.add("WHERE ftradeUniqueNumber = '%s'", txid);
		ds.add("and fStatus = %s",5);
		ds.open();
		handle.close();
		return ds.eof();
	}
	
	//提币TXID是否存在
	private boolean getTXidExistOnly(String txid) {
		Mysql handle = new Mysql();
		MyQuery ds = new MyQuery(handle);
		ds.add("SELECT * from fvirtualcaptualoperation");
		ds.add("WHERE ftradeUniqueNumber = '%s'", txid);
		ds.open();
		handle.close();
		// True when any row with this hash exists, whatever its status.
		return !ds.eof();
	}

//	更新体现状态为审核成功
	private boolean updateCaptualoperation(String txid) {
		Mysql handle = new Mysql();
		MyQuery ds = new MyQuery(handle);
		ds.add("SELECT * from fvirtualcaptualoperation");
		ds.add("WHERE ftradeUniqueNumber = '%s'", txid);
		ds.add("and fStatus = %s",5);
		ds.open();
		ds.edit();
		ds.setField("fStatus", 3);
		ds.post();
		handle.close();
		return true;
	}

	public static void main(String[] args) {
		AutoChargeETHERC acer = new AutoChargeETHERC();
		acer.run();
	}

	private void InsertOpera(Mysql handle, Record record) throws WalletException {
		String txId = record.getString("txId");
		MyQuery cdsOpera = new MyQuery(handle);
		cdsOpera.add("select * from %s", "fvirtualcaptualoperation");
		cdsOpera.add("where ftradeUniqueNumber='%s'", txId);
		cdsOpera.open(); 
		// The select above serves only to get a dataset to append the new row to.
		cdsOpera.append();
		double amount = record.getDouble("amount");
		cdsOpera.setField("fStatus", 3); // 直接增加钱包金额 默认为审核成功状态
		cdsOpera.setField("flastUpdateTime", TDateTime.Now());
		cdsOpera.setField("fCreateTime", TDateTime.Now());
		cdsOpera.setField("fhasOwner", 0);
		cdsOpera.setField("version", 0);
		cdsOpera.setField("fAmount", amount);
		cdsOpera.setField("ffees", record.getDouble("fee"));
		cdsOpera.setField("recharge_virtual_address", record.getString("to"));
		cdsOpera.setField("ftradeUniqueNumber", record.getString("txId"));
		cdsOpera.setField("fType", 1);
		cdsOpera.setField("fVi_fId2", record.getString("fVi_fId"));
		cdsOpera.setField("FUs_fId2", record.getString("FUs_fId"));
		cdsOpera.setField("remark", "充值记录");
		cdsOpera.setField("fconfirmations", record.getField("confirmations"));
		cdsOpera.post();
		log.info("插入充值记录成功");
	}
	/**
	 * fconfirmations holds the block numbers written by InsertOpera, so the largest value is the
	 * latest block recorded.
	 */
	public int getLastblack() {
		Mysql handle = new Mysql();
		MyQuery ds = new MyQuery(handle);
		ds.add("SELECT * from fvirtualcaptualoperation");
		ds.add("order by fconfirmations desc");
		ds.open();
		handle.close();
		ds.setMaximum(1);
		return ds.eof() ? 0 : ds.getRecords().get(0).getInt("fconfirmations"); // 尚无记录时为 0
	}
	
}
