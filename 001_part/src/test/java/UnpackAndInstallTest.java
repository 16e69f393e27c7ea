import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackAndInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The download jar unpacks itself, starts the installer from XQueryInstaller.jar, which installs lib/ddxq.jar. */
    @Test
    public void downloadJarInstallsWithArguments() throws Exception {
        File jar = new File("target/datadirectxquery.jar");
        File target = new File(tmp.getRoot(), "xq");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-jar", jar.getPath(), target.getPath()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(output, 0, p.waitFor());
        File installed = new File(target, "lib/ddxq.jar");
        assertTrue(installed.isFile());
        try (ZipFile download = new ZipFile(jar)) {
            assertEquals(download.getEntry("lib/ddxq.jar").getSize(), installed.length());
        }
    }
}
