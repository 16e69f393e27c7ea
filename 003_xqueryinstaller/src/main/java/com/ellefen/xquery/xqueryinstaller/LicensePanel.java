/*
 * Each time this card is shown, it builds an InstallerEngine for the folder in info and starts it.
 * The status area then reports the folder and feature summary on success, or the engine's error on
 * failure. Success records the folder, and only success enables Next to the features card.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Installs into the chosen folder on a worker thread, then reports what LicenseReader read from
 * the installed jar. The install runs again only when the folder has changed.
 */
public class LicensePanel extends WizardPanel {

    final JTextArea status = text("");

    final JProgressBar progress = new JProgressBar();

    private String installedDir;

    public LicensePanel(InstallInfo info) {
        super(info, "license", MainFrame.INSTALL_TYPE_CARD);
        add(status, BorderLayout.CENTER);
        progress.setIndeterminate(true);
        add(progress, BorderLayout.EAST);
    }

    void shown() {
        if (info.installDir.equals(installedDir))
            return;
        // Cleared before starting, so that if this install fails, coming back to the folder
        // installed earlier runs the install again instead of skipping it.
        installedDir = null;
        // Both buttons stay disabled while the engine works, so the user can neither leave the
        // card nor go on mid-install.
        back.setEnabled(false);
        next.setEnabled(false);
        progress.setVisible(true);
        status.setText(msg("license.installing", info.installDir));
        final InstallerEngine engine = new InstallerEngine(info);
        // A null getResult counts as success; any other result is shown through toString, and Next
        // stays disabled while Back is enabled again.
        engine.start(() -> {
            progress.setVisible(false);
            back.setEnabled(true);
            if (engine.getResult() == null) {
                installedDir = info.installDir;
                status.setText(msg("license.done", info.installDir, info.featureSummary()));
                next.setEnabled(true);
            } else
                status.setText(msg("license.failed", engine.getResult().toString()));
        });
    }

    void next() {
        showCard(MainFrame.FEATURES_CARD);
    }
}
