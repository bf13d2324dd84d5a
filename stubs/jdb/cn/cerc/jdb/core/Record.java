// Stand-in for the cn.cerc.jdb database library, which no registry here serves: one row, field by field.
package cn.cerc.jdb.core;

import java.util.LinkedHashMap;

public class Record extends LinkedHashMap<String, Object> {

	public void setField(String field, Object value) {
		put(field, value);
	}

	public Object getField(String field) {
		return get(field);
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? "" : value.toString();
	}

	public double getDouble(String field) {
		Object value = get(field);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return getString(field).isEmpty() ? 0 : Double.parseDouble(getString(field));
	}

	public int getInt(String field) {
		return (int) getDouble(field);
	}
}
