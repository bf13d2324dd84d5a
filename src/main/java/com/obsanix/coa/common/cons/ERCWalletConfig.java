/*
 * Holds the address and credentials of one wallet node. Only IP and port can be read back, and
 * ETHUtils builds its request URL from those two; the other four fields can be set but have no
 * getter.
 */
package com.obsanix.coa.common.cons;

/*
 * 钱包节点配置
 */
public class ERCWalletConfig {

	private String accessKey;
	private String secretKey;
	private String IP;
	private String port;
	private String password;
	private String mainAddress;

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMainAddress(String mainAddress) {
		this.mainAddress = mainAddress;
	}
}
