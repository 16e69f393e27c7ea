/*
 * Last panel of the wizard: its Next button becomes Finish, and pressing it disposes of the window
 * that contains the panel.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

/** Next becomes Finish, which closes the wizard. */
public class FinishPanel extends WizardPanel {

    public FinishPanel(InstallInfo info) {
        super(info, "finish", MainFrame.CONFIRMATION_CARD);
        next.setText(msg("button.finish"));
        add(text(msg("finish.text")), BorderLayout.CENTER);
    }

    void next() {
        // Disposes of the whole window holding the panel, not just the panel.
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
