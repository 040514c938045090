/*
 * Endpoint settings read by SocketIO.connect: host, port, and a timeout used for both connecting
 * and reading.
 */
package cn.lanriza.hsm.server;

public interface IServer {
	public String getIp();
	
	public int getPort();
	
	public int getTimeout();
}
