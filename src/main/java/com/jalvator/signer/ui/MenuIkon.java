/*
 * Draws twenty small line icons with Java2D shapes on a 16×16 grid, so each constant is a ready
 * Swing Icon. paintIcon prepares a private copy of the Graphics: antialiasing, exact stroke
 * placement, the origin moved to x,y, the component's foreground colour and a thin round-capped
 * stroke. It then hands that copy to ciz, which switches on the constant and draws only that
 * icon's shapes. The constants hold no state; the size and stroke-width constants are the only
 * shared values.
 */
package com.jalvator.signer.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Menü için 16×16 çizgi ikonları — hepsi yuvarlak uçlu, ince çubukla çizilir.
 * Sabit bir renk yerine bileşenin ön plan rengini kullanırlar; bileşen ya da
 * rengi yoksa gri çizilir.
 */
enum MenuIkon implements Icon {

    LISTE,
    BELGE,
    KOD,
    MUHUR,
    ROZET,
    KALKAN,
    BULUT,
    ANAHTAR,
    SAAT,
    NABIZ,
    KURE,
    PENCERE,
    YUKARI,
    KALEM,
    DISLI,
    SORU,
    YENILE,
    KART,
    KATMAN,
    INDIR;

    /**
     * Used for both width and height. Every coordinate in ciz is written for this 16-unit box, so
     * changing this value alone changes only the reported size, not the drawn shapes.
     */
    private static final int BOYUT = 16;
    /** Çubuk kalınlığı. */
    private static final float KALINLIK = 1.35f;

    @Override
    public int getIconWidth() {
        return BOYUT;
    }

    @Override
    public int getIconHeight() {
        return BOYUT;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the hints, translation, colour and stroke set below never leak into
        // the caller's Graphics; the finally block disposes the copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // Pure stroke control stops Java2D from nudging strokes to whole pixels, so fractional
            // coordinates in ciz such as 1.5 or 3.65 land where they are written.
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);
            // After this shift, shapes drawn between (0,0) and (16,16) fall inside the icon's cell
            // at (x, y).
            g2.translate(x, y);
            // The colour is read on every paint, so the same constant follows whatever foreground
            // the painting component has at that moment.
            Color renk = c != null && c.getForeground() != null
                    ? c.getForeground() : Color.GRAY;
            g2.setColor(renk);
            g2.setStroke(new BasicStroke(KALINLIK,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            ciz(g2);
        } finally {
            g2.dispose();
        }
    }

    private void ciz(Graphics2D g) {
        // Each of the twenty constants has its own case; a constant added without a case falls to
        // default and paints nothing while still reporting a 16×16 size.
        switch (this) {
            case LISTE:
                // Üç madde: tik + çubuk satırlar.
                for (int i = 0; i < 3; i++) {
                    // Rows sit at y = 3.5, 8 and 12.5; each row draws a check mark between x 1.5
                    // and 5.2 and a line from x 7 to 14.5 at the same height.
                    float sy = 3.5f + i * 4.5f;
                    Path2D.Float centik = new Path2D.Float();
                    centik.moveTo(1.5f, sy);
                    centik.lineTo(2.8f, sy + 1.3f);
                    centik.lineTo(5.2f, sy - 1.4f);
                    g.draw(centik);
                    g.draw(new Line2D.Float(7, sy, 14.5f, sy));
                }
                break;
            case BELGE: {
                // The five-point outline has its top-right corner cut from (9.5,1.5) to
                // (12.5,4.5); the second path draws the folded corner's two inner edges over that
                // cut.
                Path2D.Float p = new Path2D.Float();
                p.moveTo(3.5f, 1.5f);
                p.lineTo(9.5f, 1.5f);
                p.lineTo(12.5f, 4.5f);
                p.lineTo(12.5f, 14.5f);
                p.lineTo(3.5f, 14.5f);
                p.closePath();
                g.draw(p);
                Path2D.Float kivrim = new Path2D.Float();
                kivrim.moveTo(9.5f, 1.5f);
                kivrim.lineTo(9.5f, 4.5f);
                kivrim.lineTo(12.5f, 4.5f);
                g.draw(kivrim);
                break;
            }
            case KOD: {
                // </>
                Path2D.Float sol = new Path2D.Float();
                sol.moveTo(5.5f, 4);
                sol.lineTo(1.8f, 8);
                sol.lineTo(5.5f, 12);
                g.draw(sol);
                Path2D.Float sag = new Path2D.Float();
                sag.moveTo(10.5f, 4);
                sag.lineTo(14.2f, 8);
                sag.lineTo(10.5f, 12);
                g.draw(sag);
                // The slash runs from upper right to lower left between the two brackets.
                g.draw(new Line2D.Float(9.2f, 2.8f, 6.8f, 13.2f));
                break;
            }
            case MUHUR: {
                // The circle spans x 2.5 to 13.5 and y 1.5 to 12.5; the two short lines hang below
                // it from y 12.2 to 15, spreading outward.
                g.draw(new Ellipse2D.Float(2.5f, 1.5f, 11, 11));
                Path2D.Float tik = new Path2D.Float();
                tik.moveTo(5.6f, 7);
                tik.lineTo(7.4f, 8.9f);
                tik.lineTo(10.6f, 5.2f);
                g.draw(tik);
                g.draw(new Line2D.Float(5.8f, 12.2f, 5.0f, 15.0f));  // şeritler
                g.draw(new Line2D.Float(10.2f, 12.2f, 11.0f, 15.0f));
                break;
            }
            case ROZET: {
                g.draw(new RoundRectangle2D.Float(1.5f, 2.5f, 13, 9, 2.5f, 2.5f));
                g.draw(new Ellipse2D.Float(3.6f, 4.6f, 4.6f, 4.6f));   // fotoğraf yuvası
                g.draw(new Line2D.Float(10.0f, 5.8f, 12.8f, 5.8f));    // yazı satırları
                g.draw(new Line2D.Float(10.0f, 8.4f, 12.8f, 8.4f));
                g.draw(new Line2D.Float(4.0f, 13.6f, 12.0f, 13.6f));
                break;
            }
            case KALKAN: {
                // Kalkan ve içinde tik.
                Path2D.Float k = new Path2D.Float();
                k.moveTo(8.0f, 1.4f);
                k.lineTo(13.6f, 3.6f);
                // The two cubic curves run from the upper right corner down to the point at (8,
                // 14.6) and back up to the left corner, mirrored about x = 8; closePath adds the
                // top edge.
                k.curveTo(13.6f, 10.0f, 11.2f, 13.2f, 8.0f, 14.6f);
                k.curveTo(4.8f, 13.2f, 2.4f, 10.0f, 2.4f, 3.6f);
                k.closePath();
                g.draw(k);
                Path2D.Float tik = new Path2D.Float();
                tik.moveTo(5.6f, 7.6f);
                tik.lineTo(7.3f, 9.4f);
                tik.lineTo(10.6f, 5.8f);
                g.draw(tik);
                break;
            }
            case BULUT: {
                // Üç kabarcık tek yolda birleşir.
                Path2D.Float b = new Path2D.Float();
                b.moveTo(4.4f, 12.2f);
                // The three curves go up the left side, over the top and down the right; closePath
                // supplies the straight bottom from (11.4,12.2) back to (4.4,12.2).
                b.curveTo(1.6f, 12.2f, 1.4f, 8.2f, 4.2f, 7.8f);
                b.curveTo(4.4f, 4.2f, 9.6f, 3.4f, 10.8f, 6.8f);
                b.curveTo(14.0f, 6.6f, 14.6f, 12.2f, 11.4f, 12.2f);
                b.closePath();
                g.draw(b);
                break;
            }
            case ANAHTAR: {
                g.draw(new Ellipse2D.Float(1.6f, 5.4f, 6.2f, 6.2f));  // halka
                g.draw(new Line2D.Float(7.2f, 7.6f, 14.4f, 3.4f));    // sap (köşegen)
                g.draw(new Line2D.Float(11.6f, 4.2f, 13.0f, 6.2f));   // dişler
                g.draw(new Line2D.Float(13.4f, 3.2f, 14.6f, 5.1f));
                break;
            }
            case SAAT: {
                g.draw(new Ellipse2D.Float(1.6f, 1.6f, 12.8f, 12.8f));
                // The circle's centre is (8,8) with radius 6.4; both hands start at (8, 8.2), one
                // going straight up to y 4.6 and one toward the lower right.
                g.draw(new Line2D.Float(8, 4.6f, 8, 8.2f));
                g.draw(new Line2D.Float(8, 8.2f, 10.9f, 9.9f));
                break;
            }
            case NABIZ: {
                Path2D.Float n = new Path2D.Float();
                n.moveTo(1.4f, 8.4f);
                n.lineTo(4.4f, 8.4f);
                n.lineTo(6.1f, 3.6f);
                n.lineTo(8.6f, 12.8f);
                n.lineTo(10.4f, 8.4f);
                n.lineTo(14.6f, 8.4f);
                g.draw(n);
                break;
            }
            case KURE: {
                g.draw(new Ellipse2D.Float(1.6f, 1.6f, 12.8f, 12.8f));
                g.draw(new Line2D.Float(1.6f, 8, 14.4f, 8));          // ekvator
                // This narrower ellipse has the circle's full height and is centred on x = 8.
                g.draw(new Ellipse2D.Float(5.2f, 1.6f, 5.6f, 12.8f)); // meridyen
                break;
            }
            case PENCERE: {
                g.draw(new RoundRectangle2D.Float(1.6f, 2.4f, 12.8f, 11.2f, 2.5f, 2.5f));
                g.draw(new Line2D.Float(1.6f, 6, 14.4f, 6));          // başlık çubuğu
                for (int i = 0; i < 3; i++) {                          // başlıktaki noktalar
                    // Dot centres are at x = 3.6, 5.8 and 8.0. Each 1.1-wide circle is centred at
                    // y 4.2, between the frame top at 2.4 and the bar at 6. The dots are filled
                    // rather than stroked, so the line width does not apply to them.
                    float cx = 3.6f + i * 2.2f;
                    g.fill(new Ellipse2D.Float(cx - 0.55f, 3.65f, 1.1f, 1.1f));
                }
                break;
            }
            case YUKARI: {
                g.draw(new Line2D.Float(8, 14.2f, 8, 3.4f));
                Path2D.Float ok = new Path2D.Float();
                ok.moveTo(4.2f, 7.2f);
                ok.lineTo(8, 3.2f);
                ok.lineTo(11.8f, 7.2f);
                g.draw(ok);
                break;
            }
            case INDIR: {
                // Aşağı ok ve altında zemin çizgisi.
                g.draw(new Line2D.Float(8, 1.8f, 8, 10.6f));
                Path2D.Float inen = new Path2D.Float();
                inen.moveTo(4.2f, 6.8f);
                inen.lineTo(8, 10.8f);
                inen.lineTo(11.8f, 6.8f);
                g.draw(inen);
                g.draw(new Line2D.Float(3.0f, 13.6f, 13.0f, 13.6f));
                break;
            }
            case KART: {
                g.draw(new RoundRectangle2D.Float(1.4f, 3.4f, 13.2f, 9.2f, 2.2f, 2.2f));
                g.draw(new RoundRectangle2D.Float(3.4f, 5.6f, 4.2f, 3.4f, 1, 1));
                g.draw(new Line2D.Float(9.2f, 6.4f, 12.8f, 6.4f));
                g.draw(new Line2D.Float(9.2f, 8.6f, 12.8f, 8.6f));
                break;
            }
            case KALEM: {
                // 45° kalem: gövde, uç ve üstte ayrı çizgi.
                Path2D.Float govde = new Path2D.Float();
                // The body is a parallelogram along the 45° diagonal, 2 units wide. The tip path
                // starts and ends on the body's two lower corners and meets at (2.4,15.6).
                govde.moveTo(4.4f, 11.6f);
                govde.lineTo(11.2f, 4.8f);
                govde.lineTo(13.2f, 6.8f);
                govde.lineTo(6.4f, 13.6f);
                govde.closePath();
                g.draw(govde);
                Path2D.Float uc = new Path2D.Float();
                uc.moveTo(4.4f, 11.6f);
                uc.lineTo(2.4f, 15.6f);
                uc.lineTo(6.4f, 13.6f);
                g.draw(uc);
                // This separate line is parallel to the body's upper end, drawn beyond it toward
                // the top right.
                g.draw(new Line2D.Float(10.4f, 2.2f, 13.8f, 5.6f));
                break;
            }
            case DISLI: {
                // Halka ve çevresinde 60°'de bir 6 diş.
                g.draw(new Ellipse2D.Float(4.6f, 4.6f, 6.8f, 6.8f));
                // For i = 0 to 5 the angle is 0°, 60° and so on up to 300°. Each tooth runs from
                // radius 4.0 to 6.2 around (8,8). The ring's radius is 3.4, so the teeth start 0.6
                // outside it. For i = 0 the tooth runs from (12,8) to (14.2,8).
                for (int i = 0; i < 6; i++) {
                    double aci = Math.toRadians(i * 60);
                    float ic = 4.0f, dis = 6.2f;
                    g.draw(new Line2D.Float(
                            (float) (8 + Math.cos(aci) * ic), (float) (8 + Math.sin(aci) * ic),
                            (float) (8 + Math.cos(aci) * dis), (float) (8 + Math.sin(aci) * dis)));
                }
                break;
            }
            case SORU: {
                g.draw(new Ellipse2D.Float(1.6f, 1.6f, 12.8f, 12.8f));
                // Soru işaretinin kavisi tek yol olarak çiziliyor, nokta ayrıca dolduruluyor.
                Path2D.Float kavis = new Path2D.Float();
                // The hook starts on the left, arcs over the top to the right and back toward the
                // centre, then drops straight to (8,10). The filled dot below it spans x 7.3 to
                // 8.8.
                kavis.moveTo(5.8f, 6.2f);
                kavis.quadTo(6.2f, 4.2f, 8.2f, 4.4f);
                kavis.quadTo(10.4f, 4.6f, 10.0f, 6.6f);
                kavis.quadTo(9.7f, 8.0f, 8.0f, 8.8f);
                kavis.lineTo(8.0f, 10.0f);
                g.draw(kavis);
                g.fill(new Ellipse2D.Float(7.3f, 11.3f, 1.5f, 1.5f));
                break;
            }
            case YENILE: {
                // Arc2D angles run counter-clockwise from three o'clock, so the arc starts at 60°
                // and sweeps to 320°, leaving a 100° gap on the right. Its start point, about
                // (10.9, 3.0) on radius 5.8 around (8,8), is where the arrowhead below is drawn.
                g.draw(new Arc2D.Float(2.2f, 2.2f, 11.6f, 11.6f, 60, 260, Arc2D.OPEN));
                Path2D.Float ok = new Path2D.Float();
                ok.moveTo(10.2f, 1.4f);
                ok.lineTo(13.4f, 4.2f);
                ok.lineTo(9.8f, 5.6f);
                g.draw(ok);
                break;
            }
            case KATMAN: {
                // The top layer is a closed diamond with its lower tip at y 8.6. The two layers
                // below are open V shapes with tips at (8,11) and (8,13.6).
                Path2D.Float ust = new Path2D.Float();
                ust.moveTo(8, 1.8f);
                ust.lineTo(14.4f, 5.2f);
                ust.lineTo(8, 8.6f);
                ust.lineTo(1.6f, 5.2f);
                ust.closePath();
                g.draw(ust);
                g.draw(new Line2D.Float(2.6f, 8.2f, 8, 11));
                g.draw(new Line2D.Float(13.4f, 8.2f, 8, 11));
                g.draw(new Line2D.Float(2.6f, 10.8f, 8, 13.6f));
                g.draw(new Line2D.Float(13.4f, 10.8f, 8, 13.6f));
                break;
            }
            default:
                break;
        }
    }
}
