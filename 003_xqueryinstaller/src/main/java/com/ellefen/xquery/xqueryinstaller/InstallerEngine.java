package com.ellefen.xquery.xqueryinstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Copies the product files from the unpacked download into the install folder and reads the
 * licence of the installed jar into the InstallInfo. Top-level jars go to lib/, other files keep
 * their place; the installer's own files stay behind.
 */
class InstallerEngine {

    private final InstallInfo info;

    private ThreadHolder workerHolder = new ThreadHolder(null);

    /** Null after a successful install. */
    private IOException result;

    InstallerEngine(InstallInfo info) {
        this.info = info;
    }

    /** Runs the install on a worker thread; swingTask then runs on the event thread. */
    void start(Runnable swingTask) {
        Thread worker = new Thread(new CompletionRunnable(this, swingTask), "Installer");
        workerHolder = new ThreadHolder(worker);
        worker.start();
    }

    IOException getResult() {
        return result;
    }

    IOException runInstall() {
        try {
            Path source = info.sourceDir.toPath();
            Path target = Paths.get(info.installDir);
            try (Stream<Path> files = Files.walk(source)) {
                for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                    Path file = it.next();
                    Path rel = source.relativize(file);
                    String name = rel.toString();
                    if (!Files.isRegularFile(file) || isInstallerFile(rel.getName(0).toString()))
                        continue;
                    Path dest = target.resolve(rel.getNameCount() == 1 && name.endsWith(".jar") ? "lib/" + name : name);
                    Files.createDirectories(dest.getParent());
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (!Files.isRegularFile(target.resolve("lib/ddxq.jar")))
                throw new FileNotFoundException("ddxq.jar: " + source);
            LicenseReader.setInstallDir(info.installDir);
            LicenseReader.readInstallInfo(info);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * The download's launcher classes, the installer jar and the images its class loader wrote, the
     * download jar itself, and META-INF (a file where UnpackAndInstall wrote the folder entry).
     */
    private static boolean isInstallerFile(String name) {
        return name.startsWith("UnpackAndInstall") || name.equalsIgnoreCase("XQueryInstaller.jar")
            || name.equalsIgnoreCase("datadirectxquery.jar") || name.equals("META-INF") || name.endsWith(".gif");
    }

    static void storeResult(InstallerEngine engine, IOException result) {
        engine.result = result;
    }

    static ThreadHolder getWorkerHolder(InstallerEngine engine) {
        return engine.workerHolder;
    }
}
