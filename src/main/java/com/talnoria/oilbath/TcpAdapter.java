package com.talnoria.oilbath;

import com.talnoria.ahd.transport.ApduTransport;
import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.ConnectionFactory;
import com.talnoria.ahd.transport.Grade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IEEE 11073-20601 over TCP: agents connect to a server socket, each socket is one link, and the
 * APDUs on it are framed as they are on the wire (2-byte choice, 2-byte length, body).
 */
public final class TcpAdapter {
    private TcpAdapter() {}

    /**
     * Accepts agents on a port until stopped and hands each link to the connection factory.
     */
    public static final class Server implements Runnable {
        private final ConnectionFactory factory;
        private final ServerSocket serverSocket;
        private final List<Link> links = new CopyOnWriteArrayList<Link>();

        public Server(ConnectionFactory factory, int port) {
            this.factory = factory;
            try {
                serverSocket = new ServerSocket(port);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot listen on TCP port " + port, e);
            }
            Thread acceptor = new Thread(this, "TcpAdapter:" + port);
            acceptor.setDaemon(true);
            acceptor.start();
        }

        @Override
        public void run() {
            while (!serverSocket.isClosed()) {
                try {
                    Link link = new Link(serverSocket.accept(), this);
                    links.add(link);
                    Thread reader = new Thread(link, "TcpAdapter link " + link.getDescription());
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // the server socket was closed by stop()
                }
            }
        }

        /**
         * Closes the server socket and every open link; each link's association is disconnected.
         */
        public void stop() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            for (Link link : links) {
                link.flush();
            }
        }
    }

    /**
     * One agent's socket: a reader thread hands each APDU to the link's Connection, and the
     * manager's APDUs are written back to the socket.
     */
    private static final class Link implements ApduTransport, Runnable {
        private final Socket socket;
        private final Server server;
        private final OutputStream output;

        Link(Socket socket, Server server) throws IOException {
            this.socket = socket;
            this.server = server;
            this.output = socket.getOutputStream();
        }

        @Override
        public void run() {
            Connection connection = server.factory.newConnection(this);
            try {
                InputStream input = new BufferedInputStream(socket.getInputStream());
                while (!socket.isClosed()) {
                    connection.transmit(ApduReader.readApdu(input), Grade.mediumBest);
                }
            } catch (IOException e) {
                // the agent closed the link, or stop() closed it
            } finally {
                connection.disconnect();
                flush();
                server.links.remove(this);
            }
        }

        @Override
        public synchronized void send(byte[] apdu, Grade g, long timeout) throws IOException {
            output.write(apdu);
            output.flush();
        }

        @Override
        public void flush() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public String getDescription() {
            return socket.getInetAddress().getHostAddress() + "." + socket.getPort();
        }
    }
}
