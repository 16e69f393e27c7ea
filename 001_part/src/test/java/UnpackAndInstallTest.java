import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackAndInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int status;

    /** The download jar unpacks itself, starts the installer from XQueryInstaller.jar, which installs lib/ddxq.jar. */
    @Test
    public void downloadJarInstallsWithArguments() throws Exception {
        File target = new File(tmp.getRoot(), "xq");
        String output = run(target.getPath());
        assertEquals(output, 0, status);
        File installed = new File(target, "lib/ddxq.jar");
        assertTrue(installed.isFile());
        try (ZipFile download = new ZipFile("target/datadirectxquery.jar")) {
            assertEquals(download.getEntry("ddxq.jar").getSize(), installed.length());
        }
    }

    /** A target that is a file, or two arguments: the installer's own message and status 1, not the unpack text. */
    @Test
    public void downloadJarReportsInstallMistakes() throws Exception {
        String file = tmp.newFile("file").getPath();
        String[][] args = { { file }, { file, "b" } };
        String[] expected = { "The installation failed: ", "Usage: java -jar datadirectxquery.jar" };
        for (int i = 0; i < args.length; i++) {
            String output = run(args[i]);
            assertEquals(output, 1, status);
            assertTrue(output, output.contains(expected[i]));
            assertFalse(output, output.contains("unpack the jar"));
        }
    }

    /** Runs the download jar in a JVM of its own; its unpack folder must be gone when it ends. */
    private String run(String... args) throws Exception {
        File tmpDir = tmp.newFolder();
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Djava.io.tmpdir=" + tmpDir, "-jar", "target/datadirectxquery.jar"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        status = p.waitFor();
        assertArrayEquals(output, new String[0], tmpDir.list());
        return output;
    }
}
