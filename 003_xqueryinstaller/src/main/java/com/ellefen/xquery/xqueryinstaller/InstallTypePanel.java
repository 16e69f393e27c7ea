/*
 * Wizard panel that chooses the install folder: Typical uses a default folder in the user's home,
 * while Custom enables the text field and a Browse button. Each radio change runs enableFolder,
 * which also resets the text to the default when Typical is chosen. next() stores the folder as an
 * absolute path in info.installDir and shows the licence card; when the field is blank, the panel
 * stays put.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Typical installs into the default folder; Custom installs into the folder typed or browsed for.
 */
public class InstallTypePanel extends WizardPanel {

    /**
     * A fixed subfolder of the user's home directory, shown in the Typical label and used as the
     * field's starting text.
     */
    static final String DEFAULT_DIR = new File(System.getProperty("user.home"), "DataDirectXQuery").getPath();

    final JRadioButton typical = new JRadioButton(msg("installType.typical", DEFAULT_DIR), true);

    final JRadioButton custom = new JRadioButton(msg("installType.custom"));

    final JTextField folder = new JTextField(DEFAULT_DIR);

    final JButton browse = new JButton(msg("installType.browse"));

    public InstallTypePanel(InstallInfo info) {
        super(info, "installType", MainFrame.LICENSE_AGREEMENT_CARD);
        ButtonGroup group = new ButtonGroup();
        group.add(typical);
        group.add(custom);
        JPanel choice = new JPanel(new GridLayout(0, 1));
        choice.add(text(msg("installType.text")));
        choice.add(typical);
        choice.add(custom);
        JPanel folderRow = new JPanel(new BorderLayout(5, 0));
        folderRow.add(folder, BorderLayout.CENTER);
        folderRow.add(browse, BorderLayout.EAST);
        choice.add(folderRow);
        JPanel body = new JPanel(new BorderLayout());
        body.add(choice, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        // Either radio button refreshes the enabled state and the folder text.
        typical.addActionListener(e -> enableFolder());
        custom.addActionListener(e -> enableFolder());
        browse.addActionListener(e -> {
            // The chooser opens at the folder now typed and accepts only directories.
            JFileChooser chooser = new JFileChooser(folder.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                folder.setText(chooser.getSelectedFile().getPath());
        });
        // Typical starts selected, so the field and Browse start disabled.
        enableFolder();
    }

    private void enableFolder() {
        folder.setEnabled(custom.isSelected());
        browse.setEnabled(custom.isSelected());
        // Going back to Typical throws away any custom folder text.
        if (typical.isSelected())
            folder.setText(DEFAULT_DIR);
    }

    void next() {
        // A blank or whitespace-only folder leaves the wizard on this panel.
        if (folder.getText().trim().length() == 0)
            return;
        // A relative entry is resolved against the working directory.
        info.installDir = new File(folder.getText().trim()).getAbsolutePath();
        showCard(MainFrame.LICENSE_CARD);
    }
}
