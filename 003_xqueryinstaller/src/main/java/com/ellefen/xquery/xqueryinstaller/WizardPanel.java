/*
 * Base class for every wizard card. The constructor adds the title and the Back/Next button row
 * and wires their listeners. Subclasses add their body at BorderLayout.CENTER and implement
 * next(). They may override shown(), which componentShown calls whenever the card becomes visible.
 * All moves go through showCard on the single MainFrame.contentPane CardLayout.
 */
package com.ellefen.xquery.xqueryinstaller;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * One card of MainFrame: a title from the Messages bundle ("&lt;key&gt;.title"), a body, and Back
 * and Next buttons that move between the cards of MainFrame.contentPane.
 */
abstract class WizardPanel extends JPanel {

    final InstallInfo info;

    final JButton back = new JButton(msg("button.back"));

    final JButton next = new JButton(msg("button.next"));

    WizardPanel(InstallInfo info, String key, final String backCard) {
        super(new BorderLayout(10, 10));
        this.info = info;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JLabel title = new JLabel(msg(key + ".title"));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        add(title, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        add(buttons, BorderLayout.SOUTH);
        // A null backCard leaves Back disabled, as the welcome card needs; subclasses may still
        // toggle it later, as LicensePanel does during an install.
        back.setEnabled(backCard != null);
        back.addActionListener(e -> showCard(backCard));
        next.addActionListener(e -> next());
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                shown();
            }
        });
    }

    /**
     * With no arguments the text is returned unformatted, so quotes and braces in plain messages
     * pass through; with arguments MessageFormat fills {0}, {1}, for example
     * msg("license.installing", dir) puts dir into {0}.
     */
    static String msg(String key, Object... args) {
        return args.length == 0 ? MessageLookup.getMessage(key) : MessageFormat.format(MessageLookup.getMessage(key), args);
    }

    /**
     * The cast requires contentPane to use CardLayout; card names are those of MainFrame's
     * constants.
     */
    static void showCard(String card) {
        ((CardLayout) MainFrame.contentPane.getLayout()).show(MainFrame.contentPane, card);
    }

    /** A read-only, wrapping text block. */
    static JTextArea text(String s) {
        JTextArea area = new JTextArea(s);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Transparent and unfocusable, so the block reads like a label that wraps.
        area.setOpaque(false);
        area.setFocusable(false);
        return area;
    }

    /** Called each time the card comes to the front. */
    void shown() {
    }

    abstract void next();
}
