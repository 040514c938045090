/*
 * One blocking exchange of request bytes for response bytes, which may throw IOException. The
 * single server, its socket helper and the server group all implement it.
 */
package cn.lanriza.hsm.server;

import java.io.IOException;

public interface Responder {

	public byte[] response(final byte[] request) throws IOException; 
}
