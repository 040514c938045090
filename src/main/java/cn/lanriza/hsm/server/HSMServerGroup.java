/*
 * Routes a request across HSMServer entries keyed by "ip:port". A round-robin counter picks the
 * first server, and the rest are tried in key order after it until one answers. After each try the
 * entry is replaced by a copy holding the new state, so isUsable can skip recently failed servers.
 * The backup map is only counted by size.
 */
package cn.lanriza.hsm.server;

import cn.lanriza.hsm.util.Checker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HSMServerGroup implements Responder {
	private final Map<String, HSMServer> master;
	private final Map<String, HSMServer> backup;
	/**
	 * Next round-robin index into master.values(), kept in the range 0 to size-1 by the modulo in
	 * getServerWithPolling.
	 */
	private final AtomicInteger counts;

	private static final Logger logger = LoggerFactory.getLogger(HSMServerGroup.class);

	public HSMServerGroup() {
		this.master = new ConcurrentHashMap<String, HSMServer>();
		this.backup = new ConcurrentHashMap<String, HSMServer>();
		this.counts = new AtomicInteger(0);
	}

	public HSMServerGroup(final Map<String, HSMServer> group) {
		// Copies the given map into a ConcurrentHashMap, so later edits to the caller's map do not
		// reach the group. A null map gives an empty group.
		this.master = group == null ? new ConcurrentHashMap<String, HSMServer>() : new ConcurrentHashMap<String, HSMServer>(group);
		this.backup = new ConcurrentHashMap<String, HSMServer>();
		this.counts = new AtomicInteger(0);
	}

	public HSMServerGroup addServer(HSMServer server) {
		logger.debug("add server {}.", server);
		Checker.checkNotNull(server, "server can not be null.");
		master.put(server.getName(), server);
		return this;
	}

	public HSMServerGroup updataServer(HSMServer server, final boolean isNormal) {
		logger.debug("updata {} new status = {}.", server.toString(), isNormal);
		Checker.checkNotNull(server, "server can not be null.");
		// Stores a copy with the new state and a fresh timestamp under the same name, replacing
		// the earlier entry. The object passed in is not changed.
		server = server.updateState(isNormal);
		master.put(server.getName(), server);
		return this;
	}
	
	@Override
	public byte[] response(final byte[] request) throws IOException {
		// 只轮询一次取首个服务器，失败时从它往后依次切换，不受其他并发请求的计数影响
		String polled = master.isEmpty() ? null : getServerWithPolling().getName();
		// Works on a snapshot of the keys, so servers added while the loop runs are not tried for
		// this request.
		List<String> names = new ArrayList<String>(master.keySet());
		int size = names.size();
		// With an empty group, polled is null and size is 0, so the loop is skipped and the
		// IOException below is thrown.
		int first = names.indexOf(polled);
		byte[] ret = null;
		// Walks the names cyclically from the polled one. With 3 names and first = 2, it tries
		// indices 2, 0, 1, so each server is tried at most once per request.
		for (int i = 0; i < size; i++) {
			HSMServer server = master.get(names.get((first + i) % size));
			if (server.isUsable()/* 先检测是否可用 */) {
				logger.info("get server {}", server.toString());
				try {
					// A successful reply marks the server alive and refreshes its timestamp. An
					// IOException marks it dead and moves on to the next server.
					ret = server.response(request);
					updataServer(server, true);
					return ret;
				} catch (IOException e) {
					logger.error("get response failed form " + server.toString(), e);
					updataServer(server, false);
				}
			}
		}
		logger.error("All the server is not available.");
		throw new IOException("All the server is not available.");
	}

	/**
	 * 先获取索引，再取计数累加
	 */
	protected synchronized HSMServer getServerWithPolling() {
		// synchronized keeps this read and the set below together, so two threads cannot get the
		// same index. With 3 servers, successive calls return positions 0, 1, 2, 0. The master map
		// must not be empty, because modulo 0 throws, and response checks isEmpty before calling.
		int index = this.counts.get();
		this.counts.set((index + 1) % master.size());
		List<HSMServer> servers = new ArrayList<HSMServer>(master.values());
		return servers.get(index);
	}
	
	public int size() {
		// Counts entries in both maps, although response only uses master.
		return master.size() + backup.size();
	}
	@Override
	public String toString() {
		return "HSMServerGroup [group=" + master + ", counts=" + counts + "]";
	}
}
