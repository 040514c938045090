/*
 * Performs one framed exchange with an HSM over a single TCP socket. connect applies the server's
 * timeout, send writes a two-byte big-endian length and then the body, and recv reads the same
 * framing and checks the two-digit error code in the reply. response sends, receives and closes in
 * a finally block, so an instance serves one request, and connect must come first.
 */
package cn.lanriza.hsm.server;

import cn.lanriza.hsm.enumeration.HSMErrorCode;
import cn.lanriza.hsm.util.Checker;
import cn.lanriza.hsm.util.Constant;
import cn.lanriza.hsm.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于进行Socket连接、发送、接收和关闭socket连接
 */

final class SocketIO implements Responder {
	/**
	 * One socket per instance, created in the constructor; it is never reopened after close.
	 */
	private final Socket socket;

	private static final Logger logger = LoggerFactory.getLogger(SocketIO.class);

	public SocketIO() {
		this.socket = new Socket();
	}

	public void connect(final IServer server) throws IOException {
		logger.debug("Connect to {}", server.toString());
		InetSocketAddress address = new InetSocketAddress(server.getIp(), server.getPort());
		socket.connect(address, server.getTimeout());

		socket.setSoTimeout(server.getTimeout());
		// With SO_LINGER on and a zero time, close resets the connection at once instead of
		// waiting to flush unsent data.
		socket.setSoLinger(true, 0);
	}

	public void send(final byte[] msg) throws IOException {
		OutputStream outputStream = this.socket.getOutputStream();
		logger.debug("Send Data:{}", Hex.encode(msg));

		// Only the low 16 bits of the length are written, so bodies must be at most 65535 bytes. A
		// 300-byte body is prefixed 0x01 0x2C.
		outputStream.write((byte) (msg.length >>> 8));
		outputStream.write((byte) (msg.length & 0xff));
		outputStream.write(msg);
		outputStream.flush();
	}

	public byte[] recv() throws IOException {
		InputStream inputStream = this.socket.getInputStream();
		// read() returns -1 at end of stream, which the check below rejects before the length is
		// built.
		int highlen = inputStream.read();
		int lowlen = inputStream.read();
		Checker.checkState((highlen != -1 && lowlen != -1), "read message from HSM failed.");
		// For example, high byte 0x01 and low byte 0x2C give 256 + 44 = 300.
		int len = (highlen << 8) | lowlen;

		byte[] recvMsg = new byte[len];
		int recvlen = 0;
		while (recvlen < len) {
			// A read may return fewer bytes than asked for, so the loop continues from recvlen
			// until the whole body is in.
			int read = inputStream.read(recvMsg, recvlen, len - recvlen);
			// 连接在报文读完之前被关闭
			Checker.checkState(read != -1, "read message from HSM failed.");
			recvlen += read;
		}
		logger.debug("Recv Data:{}", Hex.encode(recvMsg));

		Checker.checkState(recvMsg.length >= Constant.recvmsg_min_length, "recv message exception, data=%s",
				Hex.encode(recvMsg));
		// The error code is two ASCII decimal digits after the header and the command. Example:
		// "15" gives (0x31-0x30)*10 + (0x35-0x30) = 15. Any non-zero code fails the check with the
		// HSMErrorCode text.
		int errindex = Constant.msg_header_length + Constant.command_length;
		int errcode = (recvMsg[errindex] - 0x30) * 10 + (recvMsg[errindex + 1] - 0x30);
		Checker.checkState(errcode == 0, HSMErrorCode.of(errcode).toString());
		return recvMsg;
	}

	public void close() {
		// Close errors are logged, not thrown, so a failed close does not hide the result or
		// exception of response.
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				logger.error("close socket failed", e);
			}
		}
	}

	@Override
	public byte[] response(final byte[] request) throws IOException {
		try {
			// The timing covers send and recv only; connect has already run.
			long starttime = System.currentTimeMillis();
			send(request);
			byte[] ret = recv();
			logger.info("HSM time-consuming:{} ms", System.currentTimeMillis() - starttime);
			return ret;
		} finally {
			// Runs whether send or recv succeeds or throws, so the socket is released after every
			// exchange.
			close();
		}
	}
}
