package com.jalvator.signer.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.runtime.PortResolver;
import com.jalvator.signer.runtime.SystemInfo;
import java.awt.Font;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.junit.jupiter.api.Test;

class PencereKaynaklariTest {

    @Test
    void fontsIconsAndVersionHistoryLoad() throws Exception {
        for (String f : new String[] {"inter/Inter_18pt-Regular", "inter/Inter_18pt-Medium",
                "inter/Inter_18pt-SemiBold", "firaCode/FiraCode-Regular", "firaCode/FiraCode-Light"}) {
            try (InputStream in = getClass().getResourceAsStream("/fonts/" + f + ".ttf")) {
                String aile = Font.createFont(Font.TRUETYPE_FONT, in).getFamily();
                assertTrue(aile.startsWith(f.startsWith("inter") ? "Inter" : "Fira Code"), aile);
            }
            // the PAdES box embeds the Inter files: PDFBox takes TrueType outlines only, not CFF
            try (PDDocument d = new PDDocument(); InputStream in = getClass().getResourceAsStream("/fonts/" + f + ".ttf")) {
                assertTrue(PDType0Font.load(d, in).getStringWidth("İmzalayan ĞÜŞÖÇ") > 0);
            }
        }
        for (int boyut : new int[] {16, 32, 48, 64, 128, 256}) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("icons/jalvator-icon-" + boyut + ".png")) {
                assertEquals(boyut, ImageIO.read(in).getWidth());
            }
        }
        assertTrue(SurumGecmisi.guncelSurum().matches("\\d+\\.\\d+\\.\\d+"), SurumGecmisi.guncelSurum());
        assertFalse(SurumGecmisi.girdiler().get(0).maddeler().isEmpty());
    }

    @Test
    void cardTestPageAsksTheAgentOverItsPortRange() throws Exception {
        String sayfa;
        try (InputStream in = getClass().getResourceAsStream("/arac/tarayici-kart-testi.html")) {
            sayfa = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(sayfa.contains("'/api/v2/esign' + yol"));
        assertTrue(sayfa.contains("sor(port, '/system/info')"));
        assertTrue(sayfa.contains("sor(port, '/certificates')"));
        assertTrue(sayfa.contains("=== '" + SystemInfo.APP_NAME + "'"));
        assertTrue(sayfa.contains("ILK = " + PortResolver.DEFAULT_RANGE.start()
                + ", SON = " + PortResolver.DEFAULT_RANGE.end()));
    }
}
