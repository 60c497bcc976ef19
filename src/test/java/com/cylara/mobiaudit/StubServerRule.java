package com.cylara.mobiaudit;

import com.sun.net.httpserver.HttpsServer;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubserver.StubServer;

/**
 * Runs the survey-server stand-in on port 443 of stub.host (127.0.0.1 unless set) for a test class; the build's JVM settings
 * point customer.example at it and trust its certificate.
 */
public class StubServerRule extends ExternalResource {

    private HttpsServer server;
    StubServer stub;

    @Override
    protected void before() throws Throwable {
        // stub.data and stub.keystore come from the build; without stub.data, new File(null)
        // throws NullPointerException.
        stub = new StubServer(new File(System.getProperty("stub.data")));
        // Port 443 lets https URLs without a port reach this server.
        server = stub.start(System.getProperty("stub.host", "127.0.0.1"), 443,
                System.getProperty("stub.keystore"), "changeit");
    }

    @Override
    protected void after() {
        // A zero delay frees the port at once for the next test class.
        server.stop(0);
    }
}
