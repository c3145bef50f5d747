package com.jalvator.signer.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Ayar ve giriş pencerelerinin ortak bileşen fabrikaları. */
final class DialogKit {

    /** Açıklama metinlerinin sarıldığı sütun genişliği. */
    static final int METIN_GENISLIGI = 540;

    private DialogKit() {
    }

    /** Koyu temalı tek satırlık metin alanı; değer null ise boş metinle başlar. */
    static JTextField alan(String deger) {
        JTextField f = new JTextField(deger == null ? "" : deger);
        bicimlendir(f);
        return f;
    }

    /**
     * Shared by text and password fields, since a JPasswordField is a JTextField; the inner
     * padding is 7 px vertical and 9 px horizontal.
     */
    static void bicimlendir(JTextField f) {
        f.setFont(MainFrame.FONT_UI);
        f.setForeground(MainFrame.TEXT_PRIMARY);
        f.setCaretColor(MainFrame.ACCENT_CYAN);
        f.setBackground(MainFrame.BG_ELEVATED);
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MainFrame.BORDER_COLOR),
                new EmptyBorder(7, 9, 7, 9)));
    }

    /** Yukarıdaki biçimlendirmenin parola alanı için karşılığı. */
    static JPasswordField sifreAlani(String deger) {
        JPasswordField f = new JPasswordField(deger == null ? "" : deger);
        bicimlendir(f);
        return f;
    }

    /** Üstte etiket + ipucu, altta girdi alanı bulunan sol hizalı tam genişlik blok. */
    static JPanel satir(String etiket, JTextField girdi, String ipucu) {
        JPanel p = new JPanel(new BorderLayout(0, 4));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Height capped at 60 so a vertical BoxLayout does not stretch the row; width is unlimited
        // so the row fills the column.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        JLabel l = new JLabel(ipucu == null ? etiket : etiket + "   (" + ipucu + ")");
        l.setFont(MainFrame.FONT_LABEL);
        l.setForeground(MainFrame.TEXT_SECONDARY);
        // Preferred width 0 leaves the width to BorderLayout's CENTER, which stretches the field
        // to the panel; only the 32 px height is fixed.
        girdi.setPreferredSize(new Dimension(0, 32));
        p.add(l, BorderLayout.NORTH);
        p.add(girdi, BorderLayout.CENTER);
        return p;
    }

    /**
     * {@link #METIN_GENISLIGI} genişliğine sarılan salt okunur açıklama metni.
     */
    static JComponent aciklama(String metin) {
        JTextArea a = new JTextArea(metin);
        a.setEditable(false);
        a.setFocusable(false);
        a.setOpaque(false);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setBorder(null);
        a.setFont(MainFrame.FONT_UI);
        a.setForeground(MainFrame.TEXT_SECONDARY);
        a.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Genişlik sabitlenince tercih edilen yükseklik sarılmış metne göre hesaplanır.
        a.setSize(new Dimension(METIN_GENISLIGI, Short.MAX_VALUE));
        // Read after setSize, so the height covers every wrapped line; pinning the maximum as well
        // keeps BoxLayout from growing or widening the text.
        Dimension d = new Dimension(METIN_GENISLIGI, a.getPreferredSize().height);
        a.setPreferredSize(d);
        a.setMaximumSize(d);
        return a;
    }

    /** Bir bileşeni sol hizalar. */
    static JComponent hizala(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * Dolgulu, düz renkli düğme; birincil düğme vurgu rengiyle çizilir.
     */
    static JButton dugme(String metin, boolean birincil) {
        JButton b = new JButton(metin);
        b.setFont(MainFrame.FONT_UI_BOLD);
        b.setForeground(birincil ? MainFrame.BG_BASE : MainFrame.TEXT_PRIMARY);
        b.setBackground(birincil ? MainFrame.ACCENT_CYAN : MainFrame.BG_ELEVATED);
        b.setOpaque(true);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Primary buttons are 110 px wide and others 130 px, both 34 px tall.
        b.setPreferredSize(new Dimension(birincil ? 110 : 130, 34));
        return b;
    }

    /** Aynı eylemi ekleme, silme ve değişiklik olaylarına bağlayan belge dinleyicisi. */
    record SimpleDocListener(Runnable action) implements DocumentListener {
        /**
         * A replace on the document can arrive as a remove followed by an insert, so the action
         * may run twice for one edit and must tolerate repeats.
         */
        public void insertUpdate(DocumentEvent e) {
            action.run();
        }

        public void removeUpdate(DocumentEvent e) {
            action.run();
        }

        public void changedUpdate(DocumentEvent e) {
            action.run();
        }
    }
}
