package com.lanvadex.airspeed.main;

import java.net.ServerSocket;

/** Starts and stops the program as Main does, on a free port, for test classes in other packages. */
public final class TestServer {
    private TestServer() {
    }

    public static int start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("airspeed.http.port", String.valueOf(port));
        Main.loadSettings();
        Main.start();
        return port;
    }

    public static void stop() {
        Main.stop();
    }
}
