package com.ellefen.xquery.xqueryinstaller;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Started by UnpackAndInstall with the folder it unpacked the download into. Without arguments it
 * opens the wizard; with one argument, the install folder, it installs there without the wizard.
 */
public class Installer {

    final InstallInfo info = new InstallInfo();

    MainFrame frame;

    public Installer(File tmpDir) throws Exception {
        info.sourceDir = tmpDir;
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame(info);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /** Installs into args[0]; a wrong argument count or a failed install ends the JVM with status 1. */
    public Installer(File tmpDir, String[] args) {
        if (args.length != 1)
            exit(WizardPanel.msg("usage"));
        info.sourceDir = tmpDir;
        info.installDir = new File(args[0]).getAbsolutePath();
        System.out.println(WizardPanel.msg("license.installing", info.installDir));
        IOException error = new InstallerEngine(info).runInstall();
        if (error != null)
            exit(WizardPanel.msg("license.failed", error.toString()));
        System.out.println(WizardPanel.msg("license.done", info.installDir, info.featureSummary()));
    }

    private static void exit(String message) {
        System.err.println(message);
        System.exit(1);
    }

    /** For an unpacked download: java -jar XQueryInstaller.jar [install folder] */
    public static void main(String[] args) throws Exception {
        File dir = new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        if (args.length == 0)
            new Installer(dir);
        else
            new Installer(dir, args);
    }
}
