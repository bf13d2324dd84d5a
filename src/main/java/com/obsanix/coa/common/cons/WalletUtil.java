package com.obsanix.coa.common.cons;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

/*
 * 钱包工具
 * 统一区块链接口
 * 每一个区块链应用需要实现此接口
 */
public interface WalletUtil {
	
	/*
	 * 创建地址
	 * 创建区块地址
	 */
	String createAddress() throws Exception;
	
	/*
	 * 验证地址有效性
	 * address 地址
	 */
	boolean validateAddress(String address) throws Exception;
	
	/*
	 * 获取地址余额
	 *  addressHash 查询的地址
	 */
	double getBalance(String addressHash);
	
	
	/*
	 * 支持将coin1提取到coin2
	 * @param coin1 提币地址
	 * @param coin2 接收地址
	 * @param money 提币金额
	 */
	String sendTransaction(String coin1, String coin2, double money) throws Exception;
	
	/*
	 * 获取大于xxx币余额的地址列表
	 */
	DataSet getGreaterBalance(String balance);
	
	/*
	 * 获取交易详情
	 */
	Record getTransactionByHash(String txHash);
	
	/*
	 * 检查接口是否可用
	 */
	boolean ping();
	
	/*
	 * 返回异常信息
	 */
	String getMessage();
}
