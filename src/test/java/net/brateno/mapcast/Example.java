package net.brateno.mapcast;

import org.apache.log4j.BasicConfigurator;

/**
 * Starts one node and keeps it running until it is killed.
 * Arguments: context dbFilename port [discoveryInterface]
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        BasicConfigurator.configure();

        ReplicatedMapServer server = new ReplicatedMapServer(args[0], args[1]);
        server.setPort(Integer.valueOf(args[2]));
        if (args.length > 3) {
            server.setDiscoveryInterface(args[3]);
        }
        server.start();

        Thread.currentThread().join();
    }

}
