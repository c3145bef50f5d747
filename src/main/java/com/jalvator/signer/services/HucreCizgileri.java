/*
 * Collects table rules from one page by replaying its content stream through PDFBox's graphics
 * engine. Path callbacks build up the open path, with segments going into yol and rectangle bounds
 * into dikdortgenler. The painting callback then decides what reaches cizgiler: a stroke keeps
 * every segment, a fill keeps only the centre lines of thin rectangles, fill-and-stroke does both,
 * and ending a path discards it. topla creates a fresh instance per page because all of this state
 * lives in the instance.
 */
package com.jalvator.signer.services;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;

/**
 * Sayfadaki tablo çizgilerini toplar: çizilen (stroke) doğru parçaları ve dikdörtgen kenarları,
 * ince dolu dikdörtgenlerin (tablo kenarlığı olarak çizilenler) orta çizgileri.
 * Her eleman {@code {x1, y1, x2, y2}}, döndürülmemiş PDF kullanıcı uzayında.
 */
final class HucreCizgileri extends PDFGraphicsStreamEngine {

    /** Dolu bir dikdörtgenin çizgi sayılacağı en büyük kalınlık (pt). */
    private static final float INCE = 3f;

    private final List<float[]> cizgiler = new ArrayList<>();
    /** Açık yolun parçaları. */
    private final List<float[]> yol = new ArrayList<>();
    /** Açık yoldaki dikdörtgenler {x1, y1, x2, y2}. */
    private final List<float[]> dikdortgenler = new ArrayList<>();
    private float bx, by, x, y;

    private HucreCizgileri(PDPage sayfa) {
        super(sayfa);
    }

    static List<float[]> topla(PDPage sayfa) throws IOException {
        HucreCizgileri motor = new HucreCizgileri(sayfa);
        motor.processPage(sayfa);
        return motor.cizgiler;
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        Point2D[] k = {p0, p1, p2, p3};
        for (int i = 0; i < 4; i++) {
            Point2D a = k[i], b = k[(i + 1) % 4];
            yol.add(new float[] {(float) a.getX(), (float) a.getY(), (float) b.getX(), (float) b.getY()});
        }
        // p0 and p2 are opposite corners, so their minimum and maximum give the bounds whichever
        // direction the rectangle was drawn in; the current point then moves to p0.
        dikdortgenler.add(new float[] {
                (float) Math.min(p0.getX(), p2.getX()), (float) Math.min(p0.getY(), p2.getY()),
                (float) Math.max(p0.getX(), p2.getX()), (float) Math.max(p0.getY(), p2.getY())});
        x = bx = (float) p0.getX();
        y = by = (float) p0.getY();
    }

    @Override
    public void moveTo(float mx, float my) {
        x = bx = mx;
        y = by = my;
    }

    @Override
    public void lineTo(float lx, float ly) {
        yol.add(new float[] {x, y, lx, ly});
        x = lx;
        y = ly;
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        // A curve adds no segment and only moves the current point, so rounded borders never yield
        // lines.
        x = x3;
        y = y3;
    }

    @Override
    public Point2D getCurrentPoint() {
        return new Point2D.Float(x, y);
    }

    @Override
    public void closePath() {
        lineTo(bx, by);
    }

    @Override
    public void endPath() {
        yol.clear();
        dikdortgenler.clear();
    }

    @Override
    public void strokePath() {
        cizgiler.addAll(yol);
        endPath();
    }

    @Override
    public void fillPath(int windingRule) {
        for (float[] d : dikdortgenler) {
            float en = d[2] - d[0], boy = d[3] - d[1];
            if (en <= INCE && boy > en) {
                float cx = (d[0] + d[2]) / 2f;
                cizgiler.add(new float[] {cx, d[1], cx, d[3]});
            } else if (boy <= INCE && en > boy) {
                float cy = (d[1] + d[3]) / 2f;
                cizgiler.add(new float[] {d[0], cy, d[2], cy});
            }
        }
        endPath();
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
        // Segments are copied before fillPath runs, because fillPath ends the path and clears yol.
        cizgiler.addAll(yol);
        fillPath(windingRule);
    }

    @Override
    public void clip(int windingRule) {
    }

    @Override
    public void drawImage(PDImage pdImage) {
    }

    @Override
    public void shadingFill(COSName shadingName) {
    }
}
