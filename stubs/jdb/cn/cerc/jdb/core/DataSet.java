// Stand-in for the cn.cerc.jdb database library, which no registry here serves: rows in memory with a cursor
// that stands on the first row once they are loaded.
package cn.cerc.jdb.core;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
	private List<Record> records = new ArrayList<>();
	private int recNo = 0;
	private int fetchNo = -1;
	protected boolean appending;

	public List<Record> getRecords() {
		return records;
	}

	protected Record current() {
		return records.get(recNo);
	}

	public boolean eof() {
		return recNo >= records.size();
	}

	public boolean fetch() {
		recNo = ++fetchNo;
		return !eof();
	}

	public void append() {
		records.add(new Record());
		recNo = records.size() - 1;
		appending = true;
	}

	public void edit() {
		appending = false;
	}

	public void setField(String field, Object value) {
		current().setField(field, value);
	}

	public String getString(String field) {
		return current().getString(field);
	}

	public double getDouble(String field) {
		return current().getDouble(field);
	}
}
