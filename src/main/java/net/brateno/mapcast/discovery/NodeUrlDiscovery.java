/*
 * Finds peers by UDP multicast on a fixed group and port. ping() sends "PING <context> <node>
 * <httpPort>" to the group. A daemon thread started by start() receives packets, ignores any from
 * another context or from this node, and stores the sender's IP address with the advertised port
 * through NodeUrlDao. start() must run before ping() or stop(), because it opens the socket and
 * resolves the group that they use.
 */
package net.brateno.mapcast.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

import net.brateno.mapcast.util.HttpServer;

import org.apache.log4j.Logger;

public class NodeUrlDiscovery implements Runnable {

    private static final Logger log = Logger.getLogger(NodeUrlDiscovery.class);

    private static final String HOST = "239.54.113.10";
    private static final Integer PORT = 4446;

    private static final String COMMAND_PING = "PING";

    private String context;
    private String node;
    private NodeUrlDao nodeUrlDao;
    private HttpServer httpServer;
    private String networkInterface;

    private Thread thread;
    private MulticastSocket socket;
    private InetAddress group;


    public NodeUrlDiscovery(
            String context,
            String node,
            NodeUrlDao nodeUrlDao,
            HttpServer httpServer,
            String networkInterface) {

        this.context = context;
        this.node = node;
        this.nodeUrlDao = nodeUrlDao;
        this.httpServer = httpServer;
        this.networkInterface = networkInterface;
    }


    public void start() {
        try {
            socket = new MulticastSocket(PORT);
            group = InetAddress.getByName(HOST);
            // Unset, the system's default interface is used for the join and every PING.
            if (networkInterface != null) {
                socket.setNetworkInterface(NetworkInterface.getByName(networkInterface));
            }
            socket.joinGroup(group);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The thread name has the form "<context>-NodeUrlDiscovery".
        thread = new Thread(this, context + "-" + this.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }


    @Override
    public void run() {
        try {
            while (!thread.isInterrupted()) {
                // Any bytes of a datagram beyond 256 are discarded on receive, and only
                // packet.getLength() bytes are decoded on the next lines.
                byte[] buf = new byte[256];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String data = new String(Arrays.copyOf(packet.getData(), packet.getLength()), "UTF-8");
                InetSocketAddress address = (InetSocketAddress) packet.getSocketAddress();
                // A bad packet is logged and the loop goes on. For example, a packet with fewer
                // than three space-separated fields throws ArrayIndexOutOfBoundsException, which
                // is caught here.
                try {
                    receive(address.getAddress().getHostAddress(), data);
                } catch (RuntimeException e) {
                    log.warn(String.format("Error handling packet data [%s] from host [%s]", data, address), e);
                }
            }

        } catch (IOException e) {
            // stop() closes the socket to end a blocked receive
            if (!thread.isInterrupted()) throw new RuntimeException(e);
        
        } finally {
            // When stop() has already closed the socket this step is skipped; otherwise the group
            // is left and the socket closed here.
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.leaveGroup(group);
                } catch (IOException e) {
                    log.error("Error shutting down, meh", e);
                }
                socket.close();
            }
        }
    }


    /**
     * The interrupt comes before close so that run sees the flag when the closed socket makes
     * receive throw, and ends quietly instead of rethrowing. join then waits for run's finally
     * block.
     */
    public void stop() {
        thread.interrupt();
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    public void ping() {
        log.info("Sending ping");
        // receive splits the message on single spaces, so the port is the fourth field.
        send(COMMAND_PING + " " + context + " " + node + " " + httpServer.getPort());
    }


    private void send(String data) {
        try {
	        byte[] bytes = data.getBytes("UTF-8");
	        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, group, PORT);
            socket.send(packet);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    private void receive(String host, String data) {
        String[] parts = data.split(" ");
        String command = parts[0];
        String remoteContext = parts[1];
        String remoteNode = parts[2];

        if (!context.equals(remoteContext)) {
            log.debug(String.format("Ignoring packet from other context [%s]", remoteContext));
            return;
        }
        if (node.equals(remoteNode)) {
            log.debug("Ignoring packet from our node");
            return;
        }

        if (COMMAND_PING.equals(command)) {
            // A port field that is not a number throws NumberFormatException, which run logs. The
            // stored URL is the sender's IP address, a colon and the port.
            Long port = Long.valueOf(parts[3]);
            String url = host + ":" + port;

            log.info(String.format("Got a PING command, storing URL [%s]", url));
            nodeUrlDao.putUrl(url);

        } else {
            log.warn(String.format("Unrecognised packet data [%s] from host [%s]", data, host));
        }
    }

}
