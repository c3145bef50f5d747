/*
 * Shows a short-lived notification window near the bottom-right corner of the default screen that
 * never takes focus. goster hands all work to the Swing event thread, closes any earlier
 * notification through kapat, then builds a rounded panel holding a status circle (SimgePanel), a
 * product row, the title, the wrapped body and a × label, sizes and places it with sagAltKose, and
 * starts a one-shot timer that calls kapat. The static acikPencere and acikZamanlayici hold the
 * single open window and its timer, and kapat stops and clears both. Colours and fonts come from
 * MainFrame's static fields, and the custom-painted surface and circle read them again on every
 * paint.
 */
package com.jalvator.signer.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Ekranın sağ-alt köşesinde kısa süre görünen, odak almayan bildirim penceresi.
 * Aynı anda yalnızca bir bildirim açık kalır.
 */
final class TepsiBildirimi {

    /** Bildirimin ekranda kalış süresi. */
    private static final int SURE_MS = 9_000;

    /** Gövde metninin piksel genişliği; uzun metin alt satıra kayar. */
    private static final int METIN_GENISLIGI = 300;

    /**
     * Inner padding on the top, right and bottom; the left side uses 20 instead so the content
     * clears the 4-pixel accent stripe.
     */
    private static final int KENAR_BOSLUK = 16;

    /** Ürün amblemi satırındaki simgenin kenarı. */
    private static final int AMBLEM = 16;

    /** Ekran kenarından bırakılan pay. */
    private static final int EKRAN_PAYI = 12;

    /**
     * The one open notification and its close timer, or null when none is shown; they are only
     * changed on the event thread, where invokeLater, timer actions and mouse listeners all run.
     */
    private static JWindow acikPencere;
    private static Timer acikZamanlayici;

    private TepsiBildirimi() {
    }

    /**
     * Bildirimi göster; açık olan önceki bildirim kapatılır.
     *
     * @param uyari   true → uyarı vurgusu, false → bilgi vurgusu
     * @param tiklama gövdeye tıklama davranışı; null ise pencere salt bilgi amaçlıdır
     */
    static void goster(String baslik, String govde, boolean uyari, Runnable tiklama) {
        // Because everything runs inside invokeLater, goster may be called from any thread, and
        // the static fields are never changed off the event thread.
        SwingUtilities.invokeLater(() -> {
            // Closing first keeps at most one window and also stops the old timer; otherwise that
            // timer would later call kapat and dispose the new window.
            kapat();

            Color vurgu = uyari ? MainFrame.ACCENT_AMBER : MainFrame.ACCENT_CYAN;

            // Yuvarlak köşeli yüzey, kenarlık ve solda vurgu şeridi.
            JPanel govdePanel = new JPanel(new BorderLayout(12, 0)) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(MainFrame.BG_ELEVATED);
                    // The border is drawn one pixel smaller than the fill so its right and bottom
                    // edges stay inside the component; the panel is not opaque and the window
                    // background is fully transparent, so the area outside the rounded corners
                    // stays see-through.
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                    g2.setColor(MainFrame.BORDER_COLOR);
                    g2.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1f, getHeight() - 1f, 10, 10));
                    g2.setColor(uyari ? MainFrame.ACCENT_AMBER : MainFrame.ACCENT_CYAN);
                    // A 4-pixel accent stripe down the left edge, amber for warnings and cyan for
                    // info, matching SimgePanel.
                    g2.fill(new RoundRectangle2D.Float(0, 0, 4, getHeight(), 4, 4));
                    g2.dispose();
                }
            };
            govdePanel.setOpaque(false);
            govdePanel.setBorder(BorderFactory.createEmptyBorder(KENAR_BOSLUK, 20, KENAR_BOSLUK, KENAR_BOSLUK));

            JPanel sol = new SimgePanel(uyari);
            govdePanel.add(sol, BorderLayout.WEST);

            JPanel metin = new JPanel();
            metin.setOpaque(false);
            metin.setLayout(new BoxLayout(metin, BoxLayout.Y_AXIS));

            // Üst satır: amblem ve ürün adı.
            JPanel urunSatiri = new JPanel();
            urunSatiri.setLayout(new BoxLayout(urunSatiri, BoxLayout.X_AXIS));
            urunSatiri.setOpaque(false);
            urunSatiri.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Caps the row at 18 pixels, so when the window is stretched to the minimum height the
            // vertical BoxLayout does not hand the extra space to this row.
            urunSatiri.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
            // A 32-pixel icon is requested and scaled down to AMBLEM; if it is null, the row shows
            // only the name, without the 6-pixel gap.
            Image amblem = MainFrame.loadIcon(32);
            if (amblem != null) {
                urunSatiri.add(new JLabel(new ImageIcon(
                        amblem.getScaledInstance(AMBLEM, AMBLEM, Image.SCALE_SMOOTH))));
                urunSatiri.add(Box.createHorizontalStrut(6));
            }
            JLabel urunAdi = new JLabel("Jalvator Signer");
            urunAdi.setFont(MainFrame.FONT_UI.deriveFont(Font.BOLD, 10.5f));
            urunAdi.setForeground(MainFrame.TEXT_DIM);
            urunSatiri.add(urunAdi);
            urunSatiri.add(Box.createHorizontalGlue());

            JLabel baslikEtiket = new JLabel(baslik);
            baslikEtiket.setFont(MainFrame.FONT_UI_BOLD);
            baslikEtiket.setForeground(MainFrame.TEXT_PRIMARY);
            baslikEtiket.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Gövde, sabit genişlikli HTML ile satır kaydırır; metin kaçırılır.
            JLabel govdeEtiket = new JLabel("<html><body style='width:" + METIN_GENISLIGI
                    + "px'>" + kacir(govde) + "</body></html>");
            govdeEtiket.setFont(MainFrame.FONT_UI);
            govdeEtiket.setForeground(MainFrame.TEXT_SECONDARY);
            govdeEtiket.setAlignmentX(Component.LEFT_ALIGNMENT);

            metin.add(urunSatiri);
            metin.add(Box.createVerticalStrut(5));
            metin.add(baslikEtiket);
            metin.add(Box.createVerticalStrut(4));
            metin.add(govdeEtiket);
            govdePanel.add(metin, BorderLayout.CENTER);

            // Kapat düğmesi.
            JLabel kapatDugme = new JLabel("×");
            kapatDugme.setFont(MainFrame.FONT_UI.deriveFont(Font.BOLD, 16f));
            kapatDugme.setForeground(MainFrame.TEXT_DIM);
            kapatDugme.setVerticalAlignment(SwingConstants.TOP);
            kapatDugme.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            kapatDugme.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    kapatDugme.setForeground(MainFrame.TEXT_PRIMARY);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    kapatDugme.setForeground(MainFrame.TEXT_DIM);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // The × label has its own listener and is not given the click action below, so
                    // pressing it only closes the notification and never runs tiklama.
                    e.consume();
                    kapat();
                }
            });
            govdePanel.add(kapatDugme, BorderLayout.EAST);

            JWindow w = new JWindow();
            // Bildirim odak çalmaz.
            w.setFocusableWindowState(false);
            w.setAlwaysOnTop(true);
            w.setBackground(new Color(0, 0, 0, 0));
            w.setContentPane(govdePanel);
            w.pack();

            // En az 84 piksel yükseklik.
            if (w.getHeight() < 84) {
                w.setSize(w.getWidth(), 84);
            }

            // Gövdeye tıklanınca bildirim kapanır ve verilen eylem çalışır.
            if (tiklama != null) {
                govdePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                MouseAdapter ac = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Skips the action when another listener on the same component has already
                        // consumed this click.
                        if (e.isConsumed()) {
                            return;
                        }
                        kapat();
                        tiklama.run();
                    }
                };
                // The click action is shared by the body panel and each text component; each click
                // closes the window before running tiklama, so the action never sees the
                // notification still open.
                govdePanel.addMouseListener(ac);
                metin.addMouseListener(ac);
                urunSatiri.addMouseListener(ac);
                urunAdi.addMouseListener(ac);
                baslikEtiket.addMouseListener(ac);
                govdeEtiket.addMouseListener(ac);
            }

            // Placement is computed after pack and the minimum-height adjustment, so it uses the
            // final size.
            w.setLocation(sagAltKose(w.getSize()));
            w.setVisible(true);
            // Stored only after the window is visible, so a later kapat or goster disposes this
            // window.
            acikPencere = w;

            // A one-shot timer whose action runs on the event thread after SURE_MS; kapat stops it
            // early if the user closes the notification first.
            acikZamanlayici = new Timer(SURE_MS, e -> kapat());
            acikZamanlayici.setRepeats(false);
            acikZamanlayici.start();
        });
    }

    /**
     * Safe to call repeatedly: each field is null-checked and then cleared, so the timer, the ×
     * label, a body click and the next goster can all call it in any order.
     */
    private static void kapat() {
        if (acikZamanlayici != null) {
            acikZamanlayici.stop();
            acikZamanlayici = null;
        }
        if (acikPencere != null) {
            acikPencere.dispose();
            acikPencere = null;
        }
    }

    /** Varsayılan ekranda, görev çubuğu payı düşülmüş sağ-alt köşe konumu. */
    private static Point sagAltKose(Dimension boyut) {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle ekran = gc.getBounds();
        Insets ekler = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Example: a 1920×1080 screen at (0,0) with a 40-pixel bottom inset and a 360×100 window
        // gives x = 1920 − 0 − 360 − 12 = 1548 and y = 1080 − 40 − 100 − 12 = 928.
        int x = ekran.x + ekran.width - ekler.right - boyut.width - EKRAN_PAYI;
        int y = ekran.y + ekran.height - ekler.bottom - boyut.height - EKRAN_PAYI;
        return new Point(x, y);
    }

    /** HTML özel karakterlerini kaçırır. */
    private static String kacir(String s) {
        // s must not be null. & is replaced first so the entities added after it are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Daire üzerinde durum simgesi: bilgi için {@code i}, uyarı için {@code !}.
     */
    private static final class SimgePanel extends JPanel {

        private final boolean uyari;

        private SimgePanel(boolean uyari) {
            this.uyari = uyari;
            setOpaque(false);
            // Reserves 28×28 pixels so the 26-pixel circle drawn at y = 2 fits, with one pixel to
            // spare on each side horizontally.
            setPreferredSize(new Dimension(28, 28));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Color vurgu = uyari ? MainFrame.ACCENT_AMBER : MainFrame.ACCENT_CYAN;
            int c = 26;
            // Centres the circle horizontally; for example, a width of 28 gives x = (28 − 26) / 2
            // = 1.
            int x = (getWidth() - c) / 2;
            int y = 2;
            g2.setColor(vurgu);
            g2.fillOval(x, y, c, c);
            // The glyph is drawn in the surface colour, so it looks cut out of the coloured
            // circle.
            g2.setColor(MainFrame.BG_ELEVATED);
            g2.setFont(MainFrame.FONT_UI_BOLD.deriveFont(Font.BOLD, 16f));
            String im = uyari ? "!" : "i";
            FontMetrics fm = g2.getFontMetrics();
            int tx = x + (c - fm.stringWidth(im)) / 2;
            // Starting from the top of a text line of height fm.getHeight() centred inside the
            // circle, adding the ascent gives the baseline that drawString needs.
            int ty = y + (c - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(im, tx, ty);
            g2.dispose();
        }
    }
}
