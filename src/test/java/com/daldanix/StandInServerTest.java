package com.daldanix;

import com.daldanix.stubserver.StubServer;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app against the stand-in server: fresh server state for each test. */
public abstract class StandInServerTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start(8790, Paths.get("stubs/server/seed.json"));
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }
}
