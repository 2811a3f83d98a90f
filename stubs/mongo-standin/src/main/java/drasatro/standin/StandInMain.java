/*
 * Stand-in for a MongoDB server, for trying and testing the portal on a machine without one.
 * Data lives in memory only and is gone when the process ends.
 */
package drasatro.standin;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Starts the stand-in: {@code java -jar mongo-standin.jar USER PASSWORD AUTH_DB [HOST] [PORT]}.
 * The one user may sign in (SCRAM-SHA-256) on AUTH_DB only, which is the portal's own database.
 */
public final class StandInMain {

    private StandInMain() {
    }

    public static void main(String[] args) {
        if (args.length < 3 || args.length > 5) {
            System.err.println("usage: java -jar mongo-standin.jar USER PASSWORD AUTH_DB [HOST (127.0.0.1)] [PORT (27017)]");
            System.exit(2);
        }
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 27017;

        MongoServer server = new MongoServer(new StandInBackend(args[0], args[1], args[2]));
        server.bind(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow, "standin-shutdown"));
        System.out.println("MongoDB stand-in listening on " + host + ":" + port + ", user '" + args[0]
                + "' on database '" + args[2] + "' (SCRAM-SHA-256), data in memory only");
    }
}
