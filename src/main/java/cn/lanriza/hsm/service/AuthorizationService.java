/*
 * Grants, revokes and queries authorization of command codes through cmd1E. A leading digit
 * selects the operation: 1 grants, 0 revokes and 2 queries.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Checker;

/**
 * 授权与许可管理
 */
public final class AuthorizationService {

    private AuthorizationService() {
    }

    /**
     * 授权命令
     *
     * @param cmd 由命令代码构成的字符串
     * @return 是否成功
     */
    public static boolean authorize(String cmd) {
        // Codes are two characters each, so an odd length is rejected. An empty string passes and
        // sends only the leading digit.
        Checker.checkArgument(cmd != null && cmd.length() % 2 == 0, "illegal commands:%s", cmd);

        ByteBuffer buffer = new ByteBuffer("1");
        // Several codes are sent as a semicolon, a two-digit count and the codes, so A0B1 gives
        // 1;02A0B1. A single code is appended as it is.
        buffer = cmd.length() > 2 ? buffer.append(";%02d%s", cmd.length() / 2, cmd) : buffer.append(cmd);
        Commands.cmd1E.execute(buffer);
        // True is returned whenever execute returns; the response is not read.
        return true;
    }

    /**
     * 注销授权命令
     *
     * @param cmd 由命令代码构成的字符串
     * @return 是否成功
     */
    public static boolean cancel(String cmd) {
        Checker.checkArgument(cmd != null && cmd.length() % 2 == 0, "illegal commands:%s", cmd);

        ByteBuffer buffer = new ByteBuffer("0");
        buffer = cmd.length() > 2 ? buffer.append(";%02d%s", cmd.length() / 2, cmd) : buffer.append(cmd);
        Commands.cmd1E.execute(buffer);
        return true;
    }

    /**
     * 查询某条命令是否授权
     *
     * @param cmd 命令代码
     * @return 是否已授权
     */
    public static boolean query(String cmd) {
        Checker.checkArgument(cmd != null && cmd.length() == 2, "illegal commands:%s", cmd);
        ByteBuffer buffer = new ByteBuffer("2%s", cmd);

        byte[] flag = Commands.cmd1E.execute(buffer).get(0);
        // The first response field is parsed as a decimal number, and any nonzero value means
        // authorized. A non-numeric field makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(new String(flag)) != 0;
    }
}
