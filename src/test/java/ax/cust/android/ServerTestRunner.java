package ax.cust.android;

import ax.cust.server.StandInServer;

import java.io.File;
import java.net.URI;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner plus the stand-in server (stubs/server): the one place that starts it,
 * once per test JVM, on the port of the ax.server setting (surefire: http://127.0.0.1:18080,
 * which ax.upload and ax.eshop name too), seeded from stubs/server/seed.json. The server's
 * classes stay outside Robolectric's sandbox, so the tests reach the same instance (AppTestBase
 * puts it back to the seed before each test; tests can read an SMS code with StandInServer.smsCode(phone)).
 */
public class ServerTestRunner extends RobolectricTestRunner {

    public ServerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServer.start(URI.create(System.getProperty("ax.server", "http://127.0.0.1:18080")).getPort(),
                    new File("stubs/server/seed.json"));
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("ax.cust.server.")
                .build();
    }
}
