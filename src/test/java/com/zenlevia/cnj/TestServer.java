package com.zenlevia.cnj;

import com.zenlevia.cnj.server.ApiServer;

/**
 * The backend replacement for the tests, started once per Robolectric sandbox on a free port of
 * 127.0.0.1. Tests call {@link #get()} in {@code @Before}, before any code loads {@code ApiUrls},
 * which reads the base URL setting once.
 */
public final class TestServer {

    private static ApiServer server;

    public static synchronized ApiServer get() {
        if (server == null) {
            server = new ApiServer();
            server.start(0);
            System.setProperty("api.base.url", server.getBaseUrl());
        }
        return server;
    }
}
