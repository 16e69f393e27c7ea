/*
 * Shows the agreement text above an accept check box. Next is disabled at build time and then
 * follows the box, so the wizard reaches the install-type card only while the box is ticked. Back
 * returns to the welcome card.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Next stays disabled until the agreement is accepted. */
public class LicenseAgreementPanel extends WizardPanel {

    final JCheckBox accept = new JCheckBox(msg("agreement.accept"));

    public LicenseAgreementPanel(InstallInfo info) {
        super(info, "agreement", MainFrame.WELCOME_CARD);
        JPanel body = new JPanel(new BorderLayout());
        body.add(text(msg("agreement.text")), BorderLayout.CENTER);
        body.add(accept, BorderLayout.SOUTH);
        add(body, BorderLayout.CENTER);
        next.setEnabled(false);
        // Unticking the box disables Next again, so acceptance can be withdrawn before moving on.
        accept.addActionListener(e -> next.setEnabled(accept.isSelected()));
    }

    void next() {
        showCard(MainFrame.INSTALL_TYPE_CARD);
    }
}
