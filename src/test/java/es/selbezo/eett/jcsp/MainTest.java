/*
 * Runs jcsp through Main in a child JVM, as a user starts it, and checks the files it writes.
 */
package es.selbezo.eett.jcsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    File dir;

    String run(int exitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "es.selbezo.eett.jcsp.Main"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), out);
        return out;
    }

    /** The suppressed cells of a .sol or .heur file. */
    Set<String> pattern(File sol) throws Exception {
        Set<String> keys = new TreeSet<>();
        for (String line : Files.readAllLines(sol.toPath())) {
            if (line.contains("=1.0")) {
                keys.add(line.split("=")[0].trim());
            }
        }
        return keys;
    }

    File file(String path) {
        return new File(dir, path);
    }

    @Test
    void exampleIsSolvedWithTheDefaultMethod() throws Exception {
        Files.copy(Path.of("example/table2d.csp"), file("table2d.csp").toPath());
        run(0, "-f", "table2d.csp", "-t", "20");
        // Primaries (1,1)=20 and (2,2)=30 share the rectangle closed by (1,2)=15 and (2,1)=12, the
        // cheapest pair of secondaries that lets both move by 5: weight 20 + 15 + 12 + 30 = 77.
        Set<String> rectangle = Set.of("1 1", "1 2", "2 1", "2 2");
        assertEquals(rectangle, pattern(file("outputs/table2d.sol")));
        assertTrue(Files.readString(file("outputs/table2d.sol").toPath()).contains("zWeight* = 77"));
        assertEquals(rectangle, pattern(file("outputs/table2d.heur")));
        List<String> log = Files.readAllLines(file("outputs/secret.log").toPath());
        assertEquals(2, log.size());
        assertTrue(log.get(1).startsWith("table2d.csp\t16\t8\t2\t2\t77\t"), log.get(1));
        assertTrue(log.get(1).contains("\tB&C\t"), log.get(1));
    }
}
