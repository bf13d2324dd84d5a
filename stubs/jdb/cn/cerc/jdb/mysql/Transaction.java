// Stand-in for the cn.cerc.jdb database library, which no registry here serves: a transaction on a handle's
// connection; close() rolls back what was not committed.
package cn.cerc.jdb.mysql;

import cn.cerc.jdb.core.IHandle;

import java.sql.Connection;
import java.sql.SQLException;

public class Transaction implements AutoCloseable {
	private Connection connection;
	private boolean committed;

	public Transaction(IHandle handle) throws SQLException {
		connection = handle.getConnection();
		connection.setAutoCommit(false);
	}

	public void commit() throws SQLException {
		connection.commit();
		committed = true;
	}

	@Override
	public void close() throws SQLException {
		if (!committed)
			connection.rollback();
		connection.setAutoCommit(true);
	}
}
