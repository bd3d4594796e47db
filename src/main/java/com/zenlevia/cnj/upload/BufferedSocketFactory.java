/*
 * Socket factory that gives every socket the same SO_SNDBUF value. Each createSocket overload
 * builds a plain Socket and passes it through configure before returning it. The constructor only
 * records the size and logs the default it replaces.
 */
package com.zenlevia.cnj.upload;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

/**
 * SocketFactory that sets a fixed send buffer size on every socket it creates.
 */
public class BufferedSocketFactory extends SocketFactory {

    private static final String logTag = BufferedSocketFactory.class.getSimpleName();
    private int sendBufferSize;
    public BufferedSocketFactory(int bufferSize) {
        this.sendBufferSize = bufferSize;
        // A throwaway unconnected socket is made only to read the platform's default send buffer
        // size. For example, with bufferSize 65536 the warning reads "from <default> to 65536". A
        // SocketException here is ignored, so a failure to log never stops construction.
        try {
            final Socket socket = new Socket();
            final String logMessage = String.format("Changing SO_SNDBUF on new sockets " +
                    "from %d to %d.", socket.getSendBufferSize(), this.sendBufferSize);
            Log.w(logTag, logMessage);
        }
        catch (SocketException ignored) {}
    }

    private Socket configure(Socket socket) throws SocketException {
        // The size is only a hint to the OS, which may adjust it, and any failure reaches the
        // caller as a SocketException.
        socket.setSendBufferSize(this.sendBufferSize);
        return socket;
    }

    @Override
    public Socket createSocket() throws SocketException {
        return configure(new Socket());
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        // The connecting overloads set the buffer only after the connection is made, while
        // createSocket() configures an unconnected socket before any connect.
        return configure(new Socket(host, port));
    }

    @Override
    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort) throws IOException {
        return configure(new Socket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return configure(new Socket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address,
                               final int port,
                               final InetAddress localAddress,
                               final int localPort) throws IOException {
        return configure(new Socket(address, port, localAddress, localPort));
    }
}
