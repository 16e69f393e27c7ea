/*
 * Runs Installer against a made-up unpacked folder. One test passes a target on the command line.
 * Two tests walk the Swing wizard by clicking buttons on the event thread and checking which card
 * is visible. The GUI tests are skipped on headless machines.
 */
package com.ellefen.xquery.xqueryinstaller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder as UnpackAndInstall leaves it: the product jar beside the installer's own files. */
    private File unpacked() throws Exception {
        File dir = tmp.newFolder("unpacked");
        // Only the product jar has content; the other names are empty placeholders that the
        // install must not copy into the target.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "ddxq.jar")))) {
            zip.putNextEntry(new ZipEntry("com/ellefen/xquery/readme.txt"));
            zip.write("engine".getBytes());
        }
        // META-INF is made as an empty file here, not a folder.
        for (String name : new String[] { "XQueryInstaller.jar", "UnpackAndInstall.class", "icon.gif", "META-INF" })
            new File(dir, name).createNewFile();
        return dir;
    }

    @Test
    public void installsWithArguments() throws Exception {
        // The parent folder "new" does not exist yet, so the install has to create nested folders.
        File target = new File(tmp.getRoot(), "new/ddxq");
        // The assertions follow at once, so with a target argument the install completes inside
        // the constructor and puts the jar under lib/.
        new Installer(unpacked(), new String[] { target.getPath() });
        assertTrue(new File(target, "lib/ddxq.jar").isFile());
        assertFalse(new File(target, "XQueryInstaller.jar").exists());
        assertFalse(new File(target, "lib/XQueryInstaller.jar").exists());
    }

    @Test
    public void wizardWalksThroughTheCards() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File target = new File(tmp.getRoot(), "wizard");
        MainFrame f = new Installer(unpacked()).frame;
        click(f.welcomePanel.next, f.licenseAgreementPanel);
        click(f.licenseAgreementPanel.accept, f.licenseAgreementPanel);
        click(f.licenseAgreementPanel.next, f.installTypePanel);
        click(f.installTypePanel.custom, f.installTypePanel);
        SwingUtilities.invokeAndWait(() -> f.installTypePanel.folder.setText(target.getPath()));
        click(f.installTypePanel.next, f.licensePanel);
        // Polls up to 100 times at 100 ms, about ten seconds, for the worker install to enable
        // Next; if it never does, the click below leaves the license card up and the assertion
        // fails.
        for (int i = 0; i < 100 && !f.licensePanel.next.isEnabled(); i++)
            Thread.sleep(100);
        click(f.licensePanel.next, f.featuresPanel);
        click(f.featuresPanel.next, f.confirmationPanel);
        assertTrue(f.confirmationPanel.summary.getText().contains(target.getPath()));
        click(f.confirmationPanel.next, f.finishPanel);
        assertTrue(new File(target, "lib/ddxq.jar").isFile());
        // Next on the finish card closes the frame; the visibility check still passes because
        // isVisible reads the panel's own flag.
        click(f.finishPanel.next, f.finishPanel);
        assertFalse(f.isDisplayable());
    }

    /** After a failed install, going back to the folder installed before shows that install again. */
    @Test
    public void wizardReturnsToInstalledFolderAfterFailure() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        MainFrame f = new Installer(unpacked()).frame;
        click(f.welcomePanel.next, f.licenseAgreementPanel);
        click(f.licenseAgreementPanel.accept, f.licenseAgreementPanel);
        click(f.licenseAgreementPanel.next, f.installTypePanel);
        click(f.installTypePanel.custom, f.installTypePanel);
        // bad lies beneath a regular file, so that folder cannot be created and the install fails.
        String good = new File(tmp.getRoot(), "good").getPath(), bad = new File(tmp.newFile("file"), "bad").getPath();
        // The order good, bad, good checks that a failure forgets the earlier install, so the
        // third pass installs again and re-enables Next.
        for (String dir : new String[] { good, bad, good }) {
            SwingUtilities.invokeAndWait(() -> f.installTypePanel.folder.setText(dir));
            click(f.installTypePanel.next, f.licensePanel);
            for (int i = 0; i < 100 && !f.licensePanel.back.isEnabled(); i++)
                Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { }); // the install's Swing task enables back, then next
            // The == comparison works because dir takes the very String objects stored in the
            // array.
            assertTrue(f.licensePanel.next.isEnabled() == (dir == good));
            click(f.licensePanel.back, f.installTypePanel);
        }
        // This test never reaches the finish card, so it disposes the frame itself.
        SwingUtilities.invokeAndWait(f::dispose);
    }

    private static void click(AbstractButton button, JComponent expected) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
        SwingUtilities.invokeAndWait(() -> { }); // lets the card's componentShown run first
        // The expected panel's class name becomes the failure message.
        assertTrue(expected.getClass().getSimpleName(), expected.isVisible());
    }
}
