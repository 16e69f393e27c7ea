/*
 * Builds the installer's fixed-size window as a card stack of seven wizard panels that all share
 * one InstallInfo. initialize sets the look and feel, then creates the panels and adds each under
 * a card name constant. Other code shows a step by name through the static contentPane's
 * CardLayout, so the names used there must match these constants. The features panel is given the
 * confirmation panel, so the confirmation panel must be created first.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class MainFrame extends JFrame {

    static final String WELCOME_CARD = "Welcome";

    static final String LICENSE_AGREEMENT_CARD = "License Agreement";

    static final String LICENSE_CARD = "License";

    static final String FEATURES_CARD = "Features";

    static final String CONFIRMATION_CARD = "Confirmation";

    static final String FINISH_CARD = "Finish";

    static final String INSTALL_TYPE_CARD = "Install Type";

    /**
     * Static, so only the most recently built frame's pane is reachable here; it is assigned in
     * initialize.
     */
    static Container contentPane;

    WelcomePanel welcomePanel;

    LicenseAgreementPanel licenseAgreementPanel;

    LicensePanel licensePanel;

    FeaturesPanel featuresPanel;

    ConfirmationPanel confirmationPanel;

    FinishPanel finishPanel;

    InstallTypePanel installTypePanel;

    InstallInfo installInfo;

    /**
     * Any exception from initialize is printed, not thrown, so the frame may come back with only
     * some of its panels added.
     */
    public MainFrame(InstallInfo info) {
      this.installInfo = info;
      try {
        initialize();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void initialize() throws Exception {
      try {
        // Set before any panel is created so the new components pick up this look and feel; a
        // failure here is printed and setup goes on with the current one.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      } catch (Exception e) {
        e.printStackTrace();
      }

      MainFrame.contentPane = getContentPane();
      MainFrame.contentPane.setLayout(new CardLayout());
      setSize(new Dimension(500, 500));
      setTitle("DataDirect XQuery");
      setBackground(Color.white);
      setResizable(false);

      // Set icon image
      Image image = Toolkit.getDefaultToolkit().createImage( MainFrame.class.getResource("icon.gif") );
      this.setIconImage(image);

      welcomePanel = new WelcomePanel(installInfo);
      licenseAgreementPanel = new LicenseAgreementPanel(installInfo);
      installTypePanel = new InstallTypePanel(installInfo);
      licensePanel = new LicensePanel(installInfo);
      featuresPanel = new FeaturesPanel(installInfo);
      confirmationPanel = new ConfirmationPanel(installInfo);
      featuresPanel.setConfirmationPanel(confirmationPanel);
      finishPanel = new FinishPanel(installInfo);

      // Add order fixes the order that CardLayout's next and previous step through: Welcome,
      // License Agreement, Install Type, License, Features, Confirmation, Finish; the first card
      // added is the one shown first.
      contentPane.add(welcomePanel, WELCOME_CARD);
      contentPane.add(licenseAgreementPanel, LICENSE_AGREEMENT_CARD);
      contentPane.add(installTypePanel, INSTALL_TYPE_CARD);
      contentPane.add(licensePanel, LICENSE_CARD);
      contentPane.add(featuresPanel, FEATURES_CARD);
      contentPane.add(confirmationPanel, CONFIRMATION_CARD);
      contentPane.add(finishPanel, FINISH_CARD);

    }

}
