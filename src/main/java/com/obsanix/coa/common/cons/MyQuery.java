/*
 * Extends the in-memory DataSet with SQL. add() builds one statement, open() runs it on the
 * handle's connection and appends one Record per row, and post() writes the current record back.
 * post() reads the table name from that same statement and picks insert or update from the DataSet
 * append flag, so build the query before you append or edit.
 */
package com.obsanix.coa.common.cons;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.IHandle;
import cn.cerc.jdb.core.Record;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 数据查询
 * open() 按 SQL 载入记录，post() 将当前记录写回所查询的表
 */
public class MyQuery extends DataSet {

	private IHandle handle;
	private StringBuilder sql = new StringBuilder();
	private int maximum;

	public MyQuery(IHandle handle) {
		this.handle = handle;
	}

	public void add(String text) {
		// The trailing space keeps fragments apart: add("select *") followed by add("from t")
		// gives "select * from t ".
		sql.append(text).append(" ");
	}

	public void add(String format, Object... args) {
		add(String.format(format, args));
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public void open() {
		try (Statement st = handle.getConnection().createStatement()) {
			// The default maximum of 0 means no row limit in JDBC.
			st.setMaxRows(maximum);
			ResultSet rs = st.executeQuery(sql.toString());
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Record record = new Record();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					record.setField(meta.getColumnLabel(i), rs.getObject(i));
				getRecords().add(record);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// 新增记录 insert，修改记录按 fId update
	public void post() {
		// Takes the first word after FROM, matched in any case: "select * from fvirtualwallet
		// where fuid=7" yields fvirtualwallet.
		Matcher table = Pattern.compile("from\\s+(\\w+)", Pattern.CASE_INSENSITIVE).matcher(sql);
		table.find();
		Record record = current();
		List<String> fields = new ArrayList<>(record.keySet());
		String text;
		if (appending) {
			text = String.format("insert into %s (%s) values (%s)", table.group(1), String.join(",", fields),
					String.join(",", Collections.nCopies(fields.size(), "?")));
		} else {
			fields.remove("fId");
			// For fields fId, fuid, fTotal this gives "update t set fuid=?,fTotal=? where fId=?".
			// Adding fId back at the end makes its value bind to the where placeholder.
			text = String.format("update %s set %s=? where fId=?", table.group(1), String.join("=?,", fields));
			fields.add("fId");
		}
		try (PreparedStatement ps = handle.getConnection().prepareStatement(text)) {
			for (int i = 0; i < fields.size(); i++)
				ps.setObject(i + 1, record.getField(fields.get(i)));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
