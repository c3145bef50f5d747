/*
 * Signs a PDF containing a <<TC>> mark and inspects the visible signature: the page is rendered
 * and its QR code read back, then the widget's width and font are checked and the form flattened
 * so its text becomes page content.
 */
package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import stubs.TestPki;

/** Görünür PAdES imzası: <<TC>> işaretine Inter yazılı ad ve karekodlu kutu. */
class GorunurImzaTest extends KartTestTabani {

    @Autowired
    PadesService pades;

    @Test
    void tcMarkGetsABoxWithTheSignersNameAndQrCode() throws Exception {
        byte[] imzali = pades.signPades(pdf("<<" + TestPki.TC + ">>"),
                yazilimKarti(PKI.imzaci(TestPki.TC, TestPki.AD)), false, false);
        try (PDDocument d = Loader.loadPDF(imzali)) {
            // The page is rendered at 300 DPI and read into one packed RGB int per pixel, row by
            // row, which is the layout RGBLuminanceSource takes.
            BufferedImage sayfa = new PDFRenderer(d).renderImageWithDPI(0, 300);
            int[] p = sayfa.getRGB(0, 0, sayfa.getWidth(), sayfa.getHeight(), null, 0, sayfa.getWidth());
            String karekod = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(sayfa.getWidth(), sayfa.getHeight(), p)))).getText();
            assertTrue(karekod.startsWith("Elektronik imza\n" + TestPki.AD), karekod);

            PDAcroForm form = d.getDocumentCatalog().getAcroForm();
            PDAnnotationWidget kutu = form.getFields().get(0).getWidgets().get(0);
            // The box is taken as the first widget of the first AcroForm field, which assumes the
            // signature field is the form's first field.
            assertEquals(197.6f, kutu.getRectangle().getWidth(), 0.01f);
            PDResources r = kutu.getNormalAppearanceStream().getResources();
            assertTrue(r.getFont(r.getFontNames().iterator().next()).getName().contains("Inter"));
            // Before flattening, the name exists only in the widget's appearance stream, which
            // PDFTextStripper does not read; flattening copies it into the page content.
            form.flatten();
            assertTrue(new PDFTextStripper().getText(d).contains(TestPki.AD));
        }
    }
}
