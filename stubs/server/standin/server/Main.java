package standin.server;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the stand-in server until the process is stopped.
 *
 * Settings, from arguments or else system properties:
 * --port N (standin.port, default 8443; 0 for a free one),
 * --users FILE (standin.users, default stubs/server/users.txt),
 * --dir DIR (standin.dir, default a new temporary directory) where server_public_key.txt is written.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("standin.port", "8443");
        String users = System.getProperty("standin.users", "stubs/server/users.txt");
        String dir = System.getProperty("standin.dir");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = args[i + 1];
                    break;
                case "--users":
                    users = args[i + 1];
                    break;
                case "--dir":
                    dir = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Usage: --port N --users FILE --dir DIR");
        }
        File stateDir = dir != null ? new File(dir) : Files.createTempDirectory("standin-server").toFile();
        StandInServer server = StandInServer.start(Integer.parseInt(port),
                StandInServer.readUsers(new File(users)), stateDir);
        server.setLog(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server: " + server.getUrl());
        System.out.println("Users from " + users);
        System.out.println("Server public key (jobs are signed with it): "
                + new File(stateDir, "server_public_key.txt").getAbsolutePath());
        System.out.println("Queue a job: curl -k -X POST " + server.getUrl()
                + "/standin/devices/DEVICE_ID/jobs -d '{\"type\":\"cmd-exec-alert\",\"parameters\":{\"message\":\"Hello\"}}'");
        new CountDownLatch(1).await();
    }
}
