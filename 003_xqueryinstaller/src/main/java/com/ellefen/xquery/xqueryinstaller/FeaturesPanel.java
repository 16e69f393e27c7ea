/*
 * Wizard panel that shows, as disabled check boxes, the features the licence enables, refilled
 * from InstallInfo by shown(). next() hands InstallInfo's feature summary to the confirmation
 * panel and shows its card, so setConfirmationPanel must be called before next() runs, or the
 * field is still null.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Shows, read only, which features the installed licence enables. */
public class FeaturesPanel extends WizardPanel {

    /**
     * Nine boxes, one for each entry of features() and cpuCounts().
     */
    final JCheckBox[] boxes = new JCheckBox[9];

    private ConfirmationPanel confirmationPanel;

    public FeaturesPanel(InstallInfo info) {
        super(info, "features", MainFrame.LICENSE_CARD);
        JPanel list = new JPanel(new GridLayout(0, 1));
        list.add(text(msg("features.text")));
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new JCheckBox();
            boxes[i].setEnabled(false);
            list.add(boxes[i]);
        }
        add(list, BorderLayout.CENTER);
    }

    void setConfirmationPanel(ConfirmationPanel panel) {
        confirmationPanel = panel;
    }

    void shown() {
        boolean[] on = info.features();
        String[] cpus = info.cpuCounts();
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setSelected(on[i]);
            // The label is the feature's message, followed by the CPU count text only when the
            // licence gives one.
            boxes[i].setText(msg("feature." + i) + (cpus[i] == null ? "" : " " + msg("features.cpus", cpus[i])));
        }
    }

    void next() {
        confirmationPanel.setSummary(info.installDir, info.featureSummary());
        showCard(MainFrame.CONFIRMATION_CARD);
    }
}
