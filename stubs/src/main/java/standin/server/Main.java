// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the shell entry point.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * {@code java -cp "stubs/target/zendalor-stubs-1.0.0.jar:stubs/target/lib/*" standin.server.Main
 * --plugin target/zendalor-1.0.0.jar --data run}: starts the server, then reads the console from
 * standard input, one line a step, until {@code stop} or the end of input.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path jar = null;
        Path data = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> jar = Path.of(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                default -> {
                    System.err.println("usage: standin.server.Main --plugin JAR [--data FOLDER]");
                    System.exit(2);
                }
            }
        }
        if (jar == null) {
            System.err.println("usage: standin.server.Main --plugin JAR [--data FOLDER]");
            System.exit(2);
        }
        StandinServer server = StandinServer.start(data, jar, true);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = console.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
