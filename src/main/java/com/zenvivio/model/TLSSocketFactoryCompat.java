/*
 * Wraps the platform's default SSL socket factory and passes every socket it creates through
 * enableTLS before returning it. Cipher suites come straight from the delegate. A socket that is
 * not an SSLSocket is returned unchanged.
 */
package com.zenvivio.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default TLS socket factory, with TLS 1.1 and 1.2 enabled on every socket where the
 * platform supports them (older Android versions have them off by default).
 */
public class TLSSocketFactoryCompat extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public TLSSocketFactoryCompat() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the context use the default key managers, trust managers and random
        // source, so certificate checking is the platform default.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // Starts from the protocols already enabled, so existing ones are kept and only newer
            // ones are added.
            ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            for (String p : new String[]{"TLSv1.1", "TLSv1.2"}) {
                // A protocol is added only if the socket supports it, because setEnabledProtocols
                // throws IllegalArgumentException for unsupported names. For example, enabled
                // {TLSv1} with supported {TLSv1, TLSv1.1, TLSv1.2} becomes {TLSv1, TLSv1.1,
                // TLSv1.2}.
                if (!protocols.contains(p) && Arrays.asList(ssl.getSupportedProtocols()).contains(p))
                    protocols.add(p);
            }
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, for example a tunnel through a proxy. With
        // autoClose set, closing the TLS socket also closes s.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }
}
