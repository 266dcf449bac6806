// Does the host's part: starts the stand-in (the shipped schema and the run's input: --data file.json
// for the ORM store, --sql file.sql for the app database, --source file.sql for the source system's
// database), then runs the user's actions from a script file (or standard input) on the form runner
// and prints what the forms show. See Script for the commands.
//   mvn -B -q compile exec:java -Dexec.args="<script> [--data f] [--sql f] [--source f]"
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        String script = start(args);
        try (BufferedReader in = script == null || "-".equals(script)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8)) {
            Script.run(in);
        }
        Forms.waitTasks();
    }

    /** For tests: starts afresh with the input files, runs the script text, returns what was printed. */
    public static String run(String script, String... args) {
        Host.reset();
        start(args);
        try {
            Script.run(new BufferedReader(new StringReader(script)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Forms.output();
    }

    /** Starts the stand-in with the input the arguments name; returns the script file, or null. */
    private static String start(String[] args) {
        String script = null;
        String data = null;
        String sql = null;
        String source = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    data = args[++i];
                    break;
                case "--sql":
                    sql = args[++i];
                    break;
                case "--source":
                    source = args[++i];
                    break;
                default:
                    script = args[i];
            }
        }
        Host.start(data, sql, source);
        return script;
    }
}
