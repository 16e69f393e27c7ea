package com.ellefen.xquery.xqueryinstaller;

import javax.swing.SwingUtilities;

class CompletionRunnable implements Runnable {

    private final Runnable task;

    private final InstallerEngine installer;

    CompletionRunnable(InstallerEngine installer, Runnable swingTask) {
        this.installer = installer;
        task = swingTask;
    }

    // Runs the install, always releases the worker thread, then hands the follow-up task to Swing.
    public void run() {
        try {
            // The result is stored before the holder is cleared.
            InstallerEngine.storeResult(installer, installer.runInstall());
        } finally {
            InstallerEngine.getWorkerHolder(installer).clear();
        }
        // Reached only if runInstall and storeResult return normally; an exception skips the Swing
        // task.
        SwingUtilities.invokeLater(task);
    }
}
