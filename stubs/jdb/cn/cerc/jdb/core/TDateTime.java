// Stand-in for the cn.cerc.jdb database library, which no registry here serves: a point in time.
package cn.cerc.jdb.core;

import java.sql.Timestamp;

public class TDateTime extends Timestamp {

	public TDateTime(long time) {
		super(time);
	}

	public static TDateTime Now() {
		return new TDateTime(System.currentTimeMillis());
	}
}
