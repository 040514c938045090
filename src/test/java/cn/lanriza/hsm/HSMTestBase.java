package cn.lanriza.hsm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.config.Configer;
import cn.lanriza.hsm.config.Loader;
import cn.lanriza.hsm.server.HSMServer;
import cn.lanriza.hsm.server.HSMServerGroup;

import hsmstub.HSMStub;

import org.junit.jupiter.api.function.Executable;

/**
 * Starts the HSM stand-in (stubs/) once per test run and loads it as the library's server group,
 * with a header set as a system property and the restart timeout through Loader, both before the
 * library first reads them.
 */
public abstract class HSMTestBase {

    protected static final String HEADER = "HSM0";
    protected static final long RESTART_TIMEOUT = 300;
    protected static final HSMStub STUB = startStub();

    private static HSMStub startStub() {
        System.setProperty(Configer.MESSAGE_HEADER.toString(), HEADER);
        Loader.setProperty(Configer.RESTART_TIMEOUT, String.valueOf(RESTART_TIMEOUT));
        HSMStub stub = start("CERT01", "CN=Test");
        Loader.loadHSMServers(new HSMServerGroup().addServer(new HSMServer("127.0.0.1", stub.getPort(), 3000)));
        return stub;
    }

    /** Starts a stand-in on a free port. */
    protected static HSMStub start(String... certIds) {
        try {
            HSMStub stub = new HSMStub(0, certIds);
            Thread thread = new Thread(stub, "hsm-stub");
            thread.setDaemon(true);
            thread.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HSM's error reaches the caller as an IllegalStateException carrying its HSMErrorCode text. */
    protected static void assertHSMError(String code, Executable call) {
        IllegalStateException e = assertThrows(IllegalStateException.class, call);
        assertTrue(e.getCause().getMessage().startsWith("[" + code + ":"), e.getCause().getMessage());
    }
}
