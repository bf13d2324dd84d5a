// Stand-in for the cn.cerc.jdb database library, which no registry here serves: the handle of a database connection.
package cn.cerc.jdb.core;

import java.sql.Connection;

public interface IHandle {

	Connection getConnection();
}
