package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;

import javax.swing.JTextArea;

/** Sums up the install: the folder and the features its licence enables. */
public class ConfirmationPanel extends WizardPanel {

    final JTextArea summary = text("");

    public ConfirmationPanel(InstallInfo info) {
        super(info, "confirmation", MainFrame.FEATURES_CARD);
        add(summary, BorderLayout.CENTER);
    }

    void setSummary(String installDir, String features) {
        summary.setText(msg("confirmation.text", installDir, features));
    }

    void next() {
        showCard(MainFrame.FINISH_CARD);
    }
}
