package com.ellefen.autorestphoenix.portal;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.autorestphoenix.api.PhoenixDriver;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.RandomUtil;
import com.ellefen.jdbc.autorestbase.StringUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Embedded web server to display the Phoenix portal.
 * Extends Thread to support processing of concurrent client sessions.
 */
public class PortalServer extends Thread {
    final PhoenixDriver source;
    final String driverName;
    final boolean odbcMode;
    final CountDownLatch finishedLatch = new CountDownLatch(1);
    volatile boolean stopRequested = false;

    InetAddress localAddress = null;
    ServerSocket serverSocket = null;
    long expiryTime;

    // Credentials set by setCredentials
    int authType;
    String user;
    ObjectNode properties = CoreUtil.MAPPER.createObjectNode();

    // Client sessions by key
    Map<String, Session> sessions = new HashMap<String, Session>();

    public PortalServer(PhoenixDriver source, boolean odbcMode) {
        this.source = source;
        this.odbcMode = odbcMode;
        driverName = StringUtil.stripSuffix(source.toString(), "Driver");
    }

    /**
     * Create a server socket and start the embedded web server thread.
     * @return  local port number
     */
    public int startServer() {
        try {
            // With a null host name this returns the loopback address, so the server listens only
            // on the local machine.
            localAddress = InetAddress.getByName(null);
        } catch (UnknownHostException e) {
            // Allow localAddress to default to null, which is INADDR_ANY.
        }
        // Retry on random ports until a server socket could be created
        while (serverSocket == null) {
            try {
                // Tries random ports from 49152 to 61000, with backlog 0 meaning the platform
                // default. There is no limit on retries.
                serverSocket = new ServerSocket(RandomUtil.nextInt(49152, 61000),
                       0, localAddress);
                // accept() throws SocketTimeoutException, an IOException, after 5 s with no
                // connection, which ends run().
                serverSocket.setSoTimeout(1000 * TIMEOUT_SECONDS);
            } catch (Exception e) { }
        }
        // expiryTime starts at 0, so it must be extended before start(); otherwise run() would see
        // no time remaining and exit at once.
        extendLifetime(TIMEOUT_SECONDS);
        start();

        String page = odbcMode ? "odbc.html" : "jdbc.html";
        // In ODBC mode on Windows, no browser window is opened.
        openBrowser(page, odbcMode && System.getProperty("os.name").startsWith("Windows"));
        return serverSocket.getLocalPort();
    }

    /**
     * Accept and process client socket connect requests
     * until stopped, expired or the accept fails or times out.
     */
    @Override
    public void run() {
        Thread.currentThread().setName(driverName + ' ' + (odbcMode ? "ODBC" : "JDBC") + " Portal");
        // Stops on request, when the lifetime has expired, or when accept() fails or times out.
        // Each accepted socket gets its own handler thread.
        while (! stopRequested && remainingSeconds() > 0) {
            try {
                Socket socket = serverSocket.accept();
                new ConnectionHandler(this, socket).start();
            } catch (IOException e) {
                break;
            }
        }

        // The listening socket is closed and the latch released on every exit from the loop, so
        // that the port is free and awaitShutdown() returns.
        try {
            serverSocket.close();
        } catch (IOException e) { }
        finishedLatch.countDown();
    }

    public void awaitShutdown() {
        try {
            finishedLatch.await();
        } catch (InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
    }

    static final int TIMEOUT_SECONDS = 5;

    /**
     * Open a native browser window on the portal HTML page.
     * @param page  file name of the default HTML page to load
     * @param skipBrowser  use true to not attempt to load a browser window
     */
    private final void openBrowser(String page, boolean skipBrowser) {
        if (!skipBrowser) {
            try {
                URI uri = new URI("http://" + localAddress.getHostAddress()
                   + ":" + serverSocket.getLocalPort() + '/' + page);
                Desktop.getDesktop().browse(uri);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            } catch (URISyntaxException e) {
                e.printStackTrace(System.err);
            }
        }
    }

    private final synchronized int remainingSeconds() {
        long time = System.currentTimeMillis();
        // Integer division truncates: 1999 ms left gives 1, 999 ms gives 0, so the loop ends once
        // less than a second remains.
        return (int) ((expiryTime - time) / 1000);
    }

    final synchronized void extendLifetime(int seconds) {
        long time = System.currentTimeMillis();
        // Math.max means the lifetime can only grow. With 10 s left, extendLifetime(5) keeps the
        // later expiry.
        expiryTime = Math.max(expiryTime, time + 1000L * seconds);
    }

    /**
     * Store the credentials; props holds name/value pairs, each terminated by a NUL character.
     */
    public void setCredentials(int authType, char[] user, char[] props) {
        this.authType = authType;
        this.user = new String(user);
        StringBuilder temp = new StringBuilder();
        boolean isValue = false;
        String key = null;
        // Terminators alternate between ending a name and ending a value: "a\0x\0b\0y\0" stores
        // a=x and b=y. Trailing characters without a NUL are dropped. A repeated name overwrites
        // the earlier value.
        for (char ch : props) {
            if (ch ==  0) {
                // Split into name/value complete value
                if (!isValue) {
                    key = temp.toString();
                } else {
                    properties.put(key, temp.toString());
                    key = null;
                }
                temp.setLength(0);
                isValue = !isValue;
            } else {
                // Append regular character to current value.
                temp.append(ch);
            }
        }
    }

    /**
     * An OAuth2 authorization waiting for its callback
     */
    static class Session {
        String clientId = null;
        String clientSecret = null;
        String tokenUri = null;
        String redirectUri = null;
        String scope = null;
        String accessToken = null;
        String refreshToken = null;
        String authorizationCode = null;
        String error = "";
        boolean consoleMode = false;
        /**
         * volatile so a change made by one thread is seen by the others without locking.
         */
        volatile boolean awaitingCallback = false;
    }
}
