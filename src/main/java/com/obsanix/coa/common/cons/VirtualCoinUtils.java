/*
 * Looks up coin types and user deposit addresses in the database, and records incoming deposits
 * against user wallets. The constructor loads each coin's id and name into a map, which
 * getCoinType reads, so rows added later are not seen by an existing instance. Each coin-query
 * method returns an opened DataSet ready for fetch and throws when no row matches. appendOpera is
 * the deposit entry point: it skips a hash that is already recorded and finds the owning user
 * through the address table. For non-ETH coins it credits the wallet through updateWallet before
 * it posts the operation row.
 */
package com.obsanix.coa.common.cons;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.IHandle;
import cn.cerc.jdb.core.TDateTime;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VirtualCoinUtils {

	private static final Logger log = Logger.getLogger(VirtualCoinUtils.class);
	/**
	 * Maps the coin id, as text, to the coin name; initCoinType fills it.
	 */
	private Map<String, String> items = new HashMap<>();
	/**
	 * Shared handle for every query here that takes no handle argument.
	 */
	private IHandle handle;

	public VirtualCoinUtils(IHandle handle) {
		this.handle = handle;
		initCoinType(handle);
	}
	
	/**
	 * Puts into items without clearing the map first, so a repeat call only overwrites the names
	 * of the same keys.
	 */
	public void initCoinType(IHandle handle) {
		// 加载所有币种信息
		MyQuery cdsCoin = new MyQuery(handle);
		cdsCoin.add("select fId,fName from %s", "fvirtualcointype");
		cdsCoin.open();
		while (cdsCoin.fetch()) {
			String coinId = cdsCoin.getString("fId");
			String coinName = cdsCoin.getString("fName");
			items.put(coinId, coinName);
		}
	}
	
	/**
	 * Returns null for an id that was not loaded; for example, id 7 looks up the key "7".
	 */
	public String getCoinType(int coinId) {
		return items.get(String.valueOf(coinId));
	}

	/**
	 * Reads the current row of the given DataSet, so the caller must first position it on a coin
	 * row, for example with fetch.
	 */
	public ERCWalletConfig initWallet(DataSet cdsCoin) {
		ERCWalletConfig config = new ERCWalletConfig();
		config.setAccessKey(cdsCoin.getString("faccess_key"));
		config.setSecretKey(cdsCoin.getString("fsecrt_key"));
		config.setIP(cdsCoin.getString("fip"));
		config.setPort(cdsCoin.getString("fport"));
		config.setPassword(cdsCoin.getString("fpassword"));
		config.setMainAddress(cdsCoin.getString("mainAddr"));
		return config;
	}
	
	/**
	 * Selects active, automatic ETH-chain coins that have a main address; there is no token
	 * filter, so both plain and token coins match.
	 */
	public DataSet getETHCoins() {
		MyQuery cdsCoin = new MyQuery(handle);
		cdsCoin.add("select * from %s", "fvirtualcointype");
		cdsCoin.add("where fstatus=1 and fisauto=1");
		cdsCoin.add("and ifnull(mainAddr,'')<>''");
		cdsCoin.add("and fisEth=true");
		cdsCoin.open();
		if (cdsCoin.eof())
			throw new RuntimeException("以太坊种信息为空");
		return cdsCoin;
	}
	
	public DataSet getETHERCCoins() {
		MyQuery cdsCoin = new MyQuery(handle);
		cdsCoin.add("select * from %s", "fvirtualcointype");
		cdsCoin.add("where fstatus=1 and fisauto=1");
		cdsCoin.add("and ifnull(mainAddr,'')<>''");
		cdsCoin.add("and fisEth=true");
		cdsCoin.add("and fisToken=true");
		cdsCoin.open();
		if (cdsCoin.eof())
			throw new RuntimeException("以太坊种信息为空");
		return cdsCoin;
	}
	
	/**
	 * Selects non-ETH coins except the USDT row, which getOmniCoins returns instead.
	 */
	public DataSet getBTCCoins() {
		MyQuery cdsCoin = new MyQuery(handle);
		cdsCoin.add("select * from %s", "fvirtualcointype");
		cdsCoin.add("where fstatus=1 and fisauto=1");
		cdsCoin.add("and ifnull(mainAddr,'')<>''");
		cdsCoin.add("and fisEth=false");
		cdsCoin.add("and fShortName<>'USDT'");
		cdsCoin.open();
		if (cdsCoin.eof())
			throw new RuntimeException("比特币种信息为空");
		return cdsCoin;
	}
	
	public DataSet getOmniCoins() {
		MyQuery cdsCoin = new MyQuery(handle);
		cdsCoin.add("select * from %s", "fvirtualcointype");
		cdsCoin.add("where fstatus=1 and fisauto=1");
		cdsCoin.add("and ifnull(mainAddr,'')<>''");
		cdsCoin.add("and fisEth=false");
		cdsCoin.add("and fShortName='USDT'");
		// Returns one USDT row even when several match.
		cdsCoin.setMaximum(1);
		cdsCoin.open();
		if (cdsCoin.eof())
			throw new RuntimeException("泰达币信息为空");
		return cdsCoin;
	}
	
	/**
	 * True when at least one address row links this coin id to this address.
	 */
	public boolean isBindUser(int coinId, String address) {
		MyQuery cdsAddress = new MyQuery(handle);
		cdsAddress.add("select * from %s", "fvirtualaddress");
		cdsAddress.add("where fVi_fId='%s' and fAdderess='%s'", coinId, address);
		cdsAddress.open();
		return !cdsAddress.eof();
	}

	public void appendOpera(int coinId, String address, String txId, double amount, double fee, boolean isEth) {
		MyQuery cdsOpera = new MyQuery(handle);
		cdsOpera.add("select * from %s", "fvirtualcaptualoperation");
		cdsOpera.add("where ftradeUniqueNumber='%s'", txId);
		cdsOpera.open();
		// A hash that is already recorded was handled before, so returning here keeps repeat calls
		// from crediting twice.
		if (!cdsOpera.eof())
			return;
		MyQuery cdsAddress = new MyQuery(handle);
		cdsAddress.add("select ad.* from %s ad", "fvirtualaddress");
		cdsAddress.add("inner join %s ci on ad.fVi_fId=ci.fId", "fvirtualcointype");
		cdsAddress.add("where ad.fVi_fId='%s' and ad.fAdderess='%s'", coinId, address);
		cdsAddress.open();
		// An address with no bound user is only logged, and no operation row is written.
		if (cdsAddress.eof()) {
			log.warn(String.format("币种 %s, 地址  %s 没有绑定用户", getCoinType(coinId), address));
			return;
		}
		String userId = cdsAddress.getString("fuid");
		cdsOpera.append();
		cdsOpera.setField("FUs_fId2", userId);
		cdsOpera.setField("fVi_fId2", coinId);
		cdsOpera.setField("fCreateTime", TDateTime.Now());
		cdsOpera.setField("ftradeUniqueNumber", txId);
		cdsOpera.setField("fType", 1);
		// ETH deposits get status 2 and no wallet change; other coins get status 3 and are
		// credited at once.
		if (isEth)
			cdsOpera.setField("fStatus", 2);
		else {
			cdsOpera.setField("fStatus", 3); // 直接增加钱包金额
			// Runs before post, so if updateWallet throws, the operation row is never written.
			updateWallet(userId, coinId, amount);
		}
		cdsOpera.setField("recharge_virtual_address", address);
		cdsOpera.setField("fAmount", amount);
		cdsOpera.setField("ffees", fee);
		cdsOpera.setField("fconfirmations", 1);
		cdsOpera.setField("fhasOwner", 1);
		cdsOpera.setField("version", 2);
		cdsOpera.setField("remark", "平台自动审核");
		cdsOpera.setField("flastUpdateTime", TDateTime.Now());
		cdsOpera.post();
	}
	
	// ERC/BTC钱包充值,直接到账，无需审核
	public void updateWallet(String userId, int coinId, double amount) {
		MyQuery cdsWallet = new MyQuery(handle);
		cdsWallet.add("select * from %s where fVi_fId='%s' and fuid='%s'", "fvirtualwallet", coinId, userId);
		cdsWallet.open();
		if (cdsWallet.eof()) {
			// 不存在该币种钱包记录
			throw new RuntimeException(String.format("币种 %s，用户 %s 没有创建钱包信息", coinId, userId));
		}
		double total = cdsWallet.getDouble("fTotal");
		// A negative amount debits the wallet; for example, total 5 with amount -7 gives -2, which
		// throws before any edit.
		if (total + amount < 0){
			throw new RuntimeException("钱包余额不允许为负数！");
		}
		cdsWallet.edit();
		cdsWallet.setField("fTotal", total+amount);
		cdsWallet.setField("fLastUpdateTime", TDateTime.Now());
		cdsWallet.post();
		log.info(String.format("钱包更新成功 用户Id %s，币种Id %s，金额 %s", userId, coinId, amount));
	}
}
