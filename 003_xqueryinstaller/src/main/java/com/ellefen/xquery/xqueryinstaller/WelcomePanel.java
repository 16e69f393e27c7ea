/*
 * The first wizard card shows welcome text; Back stays disabled because no back card is passed.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;

public class WelcomePanel extends WizardPanel {

    public WelcomePanel(InstallInfo info) {
        super(info, "welcome", null);
        add(text(msg("welcome.text")), BorderLayout.CENTER);
    }

    void next() {
        showCard(MainFrame.LICENSE_AGREEMENT_CARD);
    }
}
