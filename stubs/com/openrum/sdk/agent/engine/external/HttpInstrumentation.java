// Stand-in for the OpenRUM APM agent's network hooks (com.openrum.sdk.agent.engine.external): the connection is handed back as it is.
package com.openrum.sdk.agent.engine.external;

import java.net.URLConnection;

public class HttpInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
