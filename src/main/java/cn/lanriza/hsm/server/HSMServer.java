/*
 * Describes one HSM endpoint without mutation: ip, port, timeout, an alive flag and the time that
 * flag was set. updateState returns a fresh copy instead of changing fields. isUsable lets a dead
 * server be tried again once the configured restart interval has passed. response opens a new
 * SocketIO for each request to do one send and receive.
 */
package cn.lanriza.hsm.server;

import cn.lanriza.hsm.config.Configer;
import cn.lanriza.hsm.util.Checker;

import java.io.IOException;

public final class HSMServer  implements IServer, Responder {
	/**
	 * Read once when the class loads. It is compared with differences of System.currentTimeMillis,
	 * so it counts milliseconds.
	 */
	private final static long timeInterval = Configer.RESTART_TIMEOUT.asLong();
	private final String ip;
	private final int port;
	private final int timeout;
	private final boolean alive;
	private final long timestamp;

	public HSMServer(final String ip, final int port, final int timeout) {
		this.ip = Checker.checkNotNull(ip, "ip must not be null.");
		this.port = port;
		this.timeout = timeout;
		this.alive = true;
		this.timestamp = System.currentTimeMillis();
	}

	private HSMServer(final String ip, final int port, final int timeout, final long timestamp, final boolean isAlive) {
		this.ip = Checker.checkNotNull(ip, "ip must not be null.");
		this.port = port;
		this.timeout = timeout;
		this.alive = isAlive;
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns a copy with the same address and timeout but a new state and a timestamp of now.
	 * Callers must keep the returned object, as this one is unchanged.
	 */
	public HSMServer updateState(final boolean state) {
		return new HSMServer(this.ip, this.port, this.timeout, System.currentTimeMillis(), state);
	}
	
	/**
	 * The ip and port are joined with a colon. Group maps use this as the key, so an updated copy
	 * replaces the old entry.
	 */
	public String getName() {
		return this.getIp() + ":" + this.getPort();
	}
	
	public boolean isUsable() {
		if (alive) return true;
		// A live server is always usable. A dead one becomes usable once timeInterval ms have
		// passed since it was marked. With an interval of 30000, a server marked down 10000 ms ago
		// is skipped, and one marked down 30000 ms ago is tried again.
		if(System.currentTimeMillis() - this.timestamp < timeInterval) return false;
		return true;
	}
	
	@Override
	public byte[] response(byte[] request) throws IOException {
		// Each call builds a new socket, and SocketIO.response closes it after one exchange.
		SocketIO io = new SocketIO();
		io.connect(this);
		return io.response(request);
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}
	
	@Override
	public String toString() {
		return "HSMServer [ip=" + ip + ", port=" + port + ", timeout=" + timeout + ", alive=" + alive + ", timestamp="
				+ timestamp + "]";
	}
}
