/*
 * Opens one JDBC connection on first use, from the url, user and password in the classpath
 * resource mysql.properties. Every later call returns that same connection.
 */
package com.obsanix.coa.common.cons;

import cn.cerc.jdb.core.IHandle;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/*
 * MySQL/MariaDB 数据库连接
 * 连接参数见 mysql.properties，首次使用时打开
 */
public class Mysql implements IHandle, AutoCloseable {

	private static final Logger log = Logger.getLogger(Mysql.class);
	private Connection connection;

	@Override
	public Connection getConnection() {
		if (connection == null) {
			try (InputStream in = Mysql.class.getResourceAsStream("/mysql.properties")) {
				Properties config = new Properties();
				config.load(in);
				connection = DriverManager.getConnection(config.getProperty("url"), config.getProperty("user"),
						config.getProperty("password"));
			} catch (Exception e) {
				// Any failure surfaces as a RuntimeException. connection stays null, so the next
				// call tries to connect again.
				throw new RuntimeException("数据库连接失败：" + e.getMessage(), e);
			}
		}
		return connection;
	}

	@Override
	public void close() {
		try {
			// Closing a handle that never connected does nothing, and close errors are logged
			// rather than thrown.
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
