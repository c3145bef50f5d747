/*
 * Builds an in-memory one-page PDF that carries a single signature field and draws that field's
 * visible appearance. sablon creates the page, the AcroForm, the field and its widget, and an
 * appearance form sized to the box. It then passes a content stream to ciz, which paints the
 * background and frame, an optional QR code via karekodCiz, and text rows. Those rows are sized by
 * sigdir and shortened by kisalt. The document is saved to a byte array, so it can be closed
 * before the caller reads the returned stream.
 */
package com.jalvator.signer.services;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Sade bir imza görünümü çizer:
 * beyaz zemin, ince çerçeve, solda isteğe bağlı karekod, sağda ad / rol /
 * açıklama / tarih / 5070 notu. Ad çerçeveye sığmazsa yazı küçültülür,
 * yine de sığmazsa üç noktaya kısaltılır.
 */
final class ImzaGorunumu {

    /**
     * Classpath font resources read by yukle; if either one is absent, sablon fails with an
     * IOException.
     */
    private static final String YAZI = "/fonts/inter/Inter_18pt-Regular.ttf";
    private static final String KALIN = "/fonts/inter/Inter_18pt-SemiBold.ttf";
    /**
     * Colour of the frame stroke; SOLUK is the grey used for the header, date and law-note rows.
     */
    private static final Color CERCEVE = new Color(0x1F4E79);
    private static final Color SOLUK = new Color(0x555F6B);

    private ImzaGorunumu() {
    }

    /**
     * A blank ad becomes "-", and blank rol or aciklama rows are left out. zaman must be non-null
     * because ciz formats it in its own time zone. A blank karekod skips the QR code.
     */
    record Bilgi(String ad, String rol, String aciklama, Calendar zaman, String karekod) {
    }

    /**
     * Boş bir PDF (tek sayfa, boyutu {@code hedefSayfa}'dakiyle aynı) üretir;
     * {@code kutu} koordinatlarında isimlendirilmiş bir imza alanı ekler ve
     * görünümünü çizer.
     */
    static InputStream sablon(PDPage hedefSayfa, PDRectangle kutu, String alanAdi, Bilgi bilgi) throws IOException {
        try (PDDocument d = new PDDocument()) {
            // Only the target page's media box is reused, so the template page is empty apart from
            // the widget.
            PDPage sayfa = new PDPage(hedefSayfa.getMediaBox());
            d.addPage(sayfa);

            // --- İmza alanı (form alanı + widget) ---
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            PDSignatureField alan = new PDSignatureField(form);
            alan.setPartialName(alanAdi);
            // A new PDSignatureField already holds one widget, and index 0 is that widget.
            PDAnnotationWidget widget = alan.getWidgets().get(0);
            form.setSignaturesExist(true);
            // These set the SignaturesExist and AppendOnly bits of the form's SigFlags entry.
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            form.getFields().add(alan);

            // kutu is given in page coordinates, but the appearance BBox below starts at 0,0 with
            // the same width and height. Drawing in ciz therefore uses local coordinates from 0 to
            // en and 0 to boy.
            widget.setRectangle(kutu);
            widget.setPage(sayfa);
            widget.setPrinted(true);
            widget.setLocked(true);
            sayfa.getAnnotations().add(widget);

            PDStream akis = new PDStream(d);
            PDFormXObject xo = new PDFormXObject(akis);
            xo.setResources(new PDResources());
            xo.setFormType(1);
            xo.setBBox(new PDRectangle(kutu.getWidth(), kutu.getHeight()));
            PDAppearanceDictionary gorunum = new PDAppearanceDictionary();
            gorunum.getCOSObject().setDirect(true);
            // The appearance stream wraps the same COS object as xo, so whatever is drawn into ga
            // fills xo.
            PDAppearanceStream ga = new PDAppearanceStream(xo.getCOSObject());
            gorunum.setNormalAppearance(ga);
            widget.setAppearance(gorunum);

            // The third argument of load set to true embeds only the used glyphs as a subset.
            PDFont yazi = yukle(d, YAZI);
            PDFont kalin = yukle(d, KALIN);
            // The content stream is closed by try-with-resources before d.save, so the drawing is
            // complete when the file is written.
            try (PDPageContentStream cs = new PDPageContentStream(d, ga)) {
                ciz(cs, kutu.getWidth(), kutu.getHeight(), bilgi, yazi, kalin);
            }

            // Returning a ByteArrayInputStream lets the PDDocument close when the outer try ends.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private static PDFont yukle(PDDocument d, String yol) throws IOException {
        // getResourceAsStream returns null for a missing path, and that null is turned into an
        // IOException.
        try (InputStream in = ImzaGorunumu.class.getResourceAsStream(yol)) {
            if (in == null) {
                throw new IOException("Yazı tipi bulunamadı: " + yol);
            }
            return PDType0Font.load(d, in, true);
        }
    }

    private static void ciz(PDPageContentStream cs, float en, float boy, Bilgi b,
                            PDFont yazi, PDFont kalin) throws IOException {
        // The margin is 5% of the shorter side, but never below 2pt. Example: a 200x60 box gives
        // 3, while a 30x20 box gives 1, which is raised to 2.
        float pay = Math.max(2f, Math.min(en, boy) * 0.05f);

        // Zemin + ince çerçeve
        cs.setNonStrokingColor(Color.WHITE);
        cs.addRect(0, 0, en, boy);
        cs.fill();
        cs.setStrokingColor(CERCEVE);
        cs.setLineWidth(0.8f);
        // The rectangle is inset by half the 0.8 line width, so the stroke stays inside the BBox.
        cs.addRect(0.4f, 0.4f, en - 0.8f, boy - 0.8f);
        cs.stroke();

        // Sol: karekod (varsa) — kare
        float metinSol = pay;
        boolean karekodVar = b.karekod() != null && !b.karekod().isBlank();
        if (karekodVar) {
            // The QR square is the height minus both margins, capped at 45% of the width. Example:
            // en 200, boy 60, pay 3 gives kenar 54, which is under the cap of 90. The code is
            // placed at y (60-54)/2 = 3, and the text starts at metinSol 3+54+3 = 60.
            float kenar = boy - 2f * pay;
            if (kenar > en * 0.45f) {
                kenar = en * 0.45f; // çok basık görünümde karekod şişmesin
            }
            karekodCiz(cs, b.karekod(), pay, (boy - kenar) / 2f, kenar);
            metinSol = pay + kenar + pay;
        }

        // Sağ taraf: satırları önceden hazırla, sığdırma hesapla
        List<Object[]> satirlar = new ArrayList<>();
        satirlar.add(new Object[]{"Elektronik olarak imzalanmıştır", yazi, 0.8f, SOLUK});
        satirlar.add(new Object[]{bos(b.ad()) ? "-" : b.ad(), kalin, 1.15f, Color.BLACK});
        if (!bos(b.rol())) {
            satirlar.add(new Object[]{b.rol(), yazi, 1.0f, Color.BLACK});
        }
        if (!bos(b.aciklama())) {
            satirlar.add(new Object[]{b.aciklama(), yazi, 0.9f, Color.BLACK});
        }
        SimpleDateFormat bicim = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("tr"));
        bicim.setTimeZone(b.zaman().getTimeZone());
        satirlar.add(new Object[]{"Tarih: " + bicim.format(b.zaman().getTime()), yazi, 0.9f, SOLUK});
        satirlar.add(new Object[]{"5070 sayılı Elektronik İmza Kanunu", yazi, 0.7f, SOLUK});

        // With the example above, the text area is 200-60-3 = 137 wide and 54 high.
        float metinEn = en - metinSol - pay;
        float metinBoy = boy - 2f * pay;
        float temel = sigdir(satirlar, metinEn, metinBoy);

        float toplam = 0f;
        for (Object[] s : satirlar) {
            toplam += temel * (float) s[2] * 1.2f;
        }
        // Each row takes 1.2 times its point size, and the block is centred vertically by
        // splitting the leftover height equally.
        float y = boy - pay - (metinBoy - toplam) / 2f;

        for (Object[] s : satirlar) {
            float pt = temel * (float) s[2];
            // Moving y down by one row height gives the row's bottom. The text is then raised by
            // 0.22·pt to leave room for descenders.
            y -= pt * 1.2f;
            // Only the name row was width-checked in sigdir, so any other row may still be cut
            // here.
            String metin = kisalt((String) s[0], (PDFont) s[1], pt, metinEn);
            cs.beginText();
            cs.setFont((PDFont) s[1], pt);
            cs.setNonStrokingColor((Color) s[3]);
            cs.newLineAtOffset(metinSol, y + pt * 0.22f);
            cs.showText(metin);
            cs.endText();
        }
    }

    /** Ad satırı genişliğe, tüm satırlar yüksekliğe sığana kadar temel yazı boyutunu düşürür. */
    private static float sigdir(List<Object[]> satirlar, float en, float boy) throws IOException {
        // The base size starts at 11 and drops by 0.25 while it stays above 2. Example: the four
        // fixed rows have factors summing to 3.55, and 3.55 × 1.2 × 11 = 46.86. That is at most
        // 54, so 11 is returned if the name also fits.
        for (float temel = 11f; temel > 2f; temel -= 0.25f) {
            float toplam = 0f;
            boolean sigiyor = true;
            for (Object[] s : satirlar) {
                float pt = temel * (float) s[2];
                toplam += pt * 1.2f;
                // Object[] equality is identity, so indexOf returns 1 only for the name row
                // itself.
                if (s[1] != null && satirlar.indexOf(s) == 1 && genislik((String) s[0], (PDFont) s[1], pt) > en) {
                    sigiyor = false; // ad satırı sığmıyor
                }
            }
            if (sigiyor && toplam <= boy) {
                return temel;
            }
        }
        // When no size fits, 2 is used; rows may then exceed the height, and kisalt handles width
        // only.
        return 2f;
    }

    /** En son çare: genişliğe sığmayan metni kırp + üç nokta. */
    private static String kisalt(String metin, PDFont f, float pt, float en) throws IOException {
        if (genislik(metin, f, pt) <= en) {
            return metin;
        }
        String s = metin;
        // Characters are dropped from the end until the text plus the ellipsis fits. The loop
        // stops at one character, so the result can still be wider than en.
        while (s.length() > 1 && genislik(s + "\u2026", f, pt) > en) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    private static float genislik(String metin, PDFont f, float pt) throws IOException {
        // getStringWidth is in 1/1000 em units. Example: 5000 units at 10pt give 50pt.
        return f.getStringWidth(metin) / 1000f * pt;
    }

    private static void karekodCiz(PDPageContentStream cs, String icerik, float x, float y, float kenar)
            throws IOException {
        BitMatrix m;
        try {
            // With width and height 0, ZXing returns one matrix cell per module, and margin 0
            // removes the quiet zone. Error correction level L is used for content longer than 100
            // characters, and M otherwise.
            m = new QRCodeWriter().encode(icerik, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8",
                            // Uzun içerikte karekod sürümü şişmesin.
                            EncodeHintType.ERROR_CORRECTION,
                            icerik.length() > 100 ? ErrorCorrectionLevel.L : ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 0));
        } catch (Exception e) {
            // Any encoding failure from ZXing is rethrown as an IOException with the original as
            // its cause.
            throw new IOException("Karekod üretilemedi: " + e.getMessage(), e);
        }
        int n = m.getWidth();
        // Matrix row r is measured from the top, while PDF y grows upward. That is why each
        // rectangle's bottom is kenar - (r+1)·modul above y.
        float modul = kenar / n;
        cs.setNonStrokingColor(Color.BLACK);
        for (int r = 0; r < n; r++) {
            int c = 0;
            // Runs of dark modules in a row are merged into one rectangle, and all the rectangles
            // are filled with the single fill at the end.
            while (c < n) {
                if (!m.get(c, r)) {
                    c++;
                    continue;
                }
                int bas = c;
                while (c < n && m.get(c, r)) {
                    c++;
                }
                cs.addRect(x + bas * modul, y + kenar - (r + 1) * modul, (c - bas) * modul, modul);
            }
        }
        cs.fill();
    }

    private static boolean bos(String s) {
        return s == null || s.isBlank();
    }
}
