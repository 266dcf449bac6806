/*
 * Reads a file as UTF-8 text for the tests.
 */
package kd.imsc.dmw;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** For the tests: the text of a script or input file. */
public final class TestFiles {
    private TestFiles() {
    }

    public static String text(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so tests can call text without
            // declaring throws.
            throw new IllegalStateException(e);
        }
    }
}
