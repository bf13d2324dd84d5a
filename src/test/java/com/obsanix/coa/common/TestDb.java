/*
 * Test helpers over one static Mysql handle that all tests share. clear() empties the four tables
 * the tests touch, and coin() inserts a coin type. exec() runs a parameterised statement and
 * returns any generated key. query() and total() read rows back as Records keyed by column label.
 */
package com.obsanix.coa.common;

import cn.cerc.jdb.core.Record;

import com.obsanix.coa.common.cons.Mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/*
 * 测试库 vcoin_test 的数据准备与查询
 */
public class TestDb {

	public static final Mysql handle = new Mysql();

	public static void clear() throws SQLException {
		for (String table : new String[] { "fvirtualcointype", "fvirtualaddress", "fvirtualcaptualoperation", "fvirtualwallet" })
			exec("delete from " + table);
	}

	// 启用、自动充值的币种，节点为本机 8545
	public static int coin(String name, String shortName, int status, boolean isEth, boolean isToken, String contract)
			throws SQLException {
		// Status, the Ethereum and token flags, and the contract come from the caller. A status of
		// 0 gives a disabled coin, and the return value is the new fId.
		return exec("insert into fvirtualcointype (fName,fShortName,fstatus,fisauto,mainAddr,fisEth,fisToken,faddress,fip,fport)"
				+ " values (?,?,?,1,'0x90f8bf6a479f320ead074411a4b0e7944ea8c9c1',?,?,?,'127.0.0.1','8545')",
				name, shortName, status, isEth, isToken, contract);
	}

	// 返回新记录的 fId
	public static int exec(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = handle.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// Statements that generate no key, such as delete or update, return 0.
			return keys.next() ? keys.getInt(1) : 0;
		}
	}

	// 用户某币种的钱包余额
	public static double total(int userId, int coinId) throws SQLException {
		// Throws IndexOutOfBoundsException when the user has no wallet row for that coin.
		return query("select fTotal from fvirtualwallet where fuid=? and fVi_fId=?", userId, coinId).get(0).getDouble("fTotal");
	}

	public static List<Record> query(String sql, Object... args) throws SQLException {
		List<Record> rows = new ArrayList<>();
		try (PreparedStatement ps = handle.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Record row = new Record();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.setField(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
