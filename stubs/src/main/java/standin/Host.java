// The stand-in's start: loads the shipped schema (src/main/resources/schema/*.sql, base.sql first) into the
// app database once, and takes the run's input: a JSON data file for the ORM store, an SQL file for the app
// database, an SQL file for the source system's database. reset() starts over (for tests).
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static volatile boolean started;
    private static final List<Runnable> RESETS = new ArrayList<>();

    private Host() {
    }

    /** Starts the stand-in once: the store's reference hook and the app database with the shipped schema. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Store.newId();
        List<String> schemas = Layouts.list("schema", ".sql");
        if (schemas.remove("base.sql")) {
            schemas.add(0, "base.sql");
        }
        for (String name : schemas) {
            Sql.script(Sql.open(Sql.APP_URL), new StringReader(Layouts.resource("schema/" + name)));
        }
    }

    /** Starts the stand-in with the run's input; each file may be null. */
    public static void start(String dataJson, String appSql, String sourceSql) {
        start();
        if (dataJson != null) {
            loadData(Paths.get(dataJson));
        }
        if (appSql != null) {
            Sql.script(Sql.app(), new StringReader(read(Paths.get(appSql))));
        }
        if (sourceSql != null) {
            Sql.script(Sql.source(), new StringReader(read(Paths.get(sourceSql))));
        }
    }

    /** Loads {entityNumber: [objects...]} into the ORM store. */
    public static void loadData(Path file) {
        start();
        Store.loadJson(read(file));
    }

    /** Registers what another part of the stand-in clears on reset (caches, tasks). */
    public static synchronized void onReset(Runnable clear) {
        RESETS.add(clear);
    }

    /** Empties the store and both databases and loads the schema again. */
    public static synchronized void reset() {
        start();
        Store.clear();
        Layouts.reset();
        Sql.wipe(Sql.open(Sql.APP_URL));
        Sql.wipe(Sql.open(Sql.SOURCE_URL));
        kd.bos.context.RequestContext.reset();
        for (Runnable clear : RESETS) {
            clear.run();
        }
        started = false;
        start();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
