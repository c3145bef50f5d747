/*
 * Checks that the window's bundled resources load and that a card-test HTML page stays in step
 * with the agent. The first test checks the families of MainFrame's fonts, the icon widths from
 * loadAppIcons, and the version and history from SurumGecmisi. The second reads the page from the
 * classpath and matches literal strings in it against ESignatureController's request mappings,
 * SystemInfo.APP_NAME and PortResolver.DEFAULT_RANGE, so changing one side without the other fails
 * here.
 */
package com.jalvator.signer.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.controller.ESignatureController;
import com.jalvator.signer.runtime.PortResolver;
import com.jalvator.signer.runtime.SystemInfo;
import java.awt.Font;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

class PencereKaynaklariTest {

    @Test
    void windowFontsIconsAndVersionLoad() {
        for (Font f : new Font[] {MainFrame.FONT_UI, MainFrame.FONT_UI_BOLD, MainFrame.FONT_LABEL, MainFrame.FONT_TITLE}) {
            assertTrue(f.getFamily().startsWith("Inter"), f.toString());
        }
        for (Font f : new Font[] {MainFrame.FONT_MONO, MainFrame.FONT_MONO_SM}) {
            assertTrue(f.getFamily().startsWith("Fira Code"), f.toString());
        }
        // The widths must come back in exactly this order, so loadAppIcons has to return the icons
        // smallest first, with no size missing or doubled.
        assertEquals(List.of(16, 32, 48, 64, 128, 256),
                MainFrame.loadAppIcons().stream().map(i -> i.getWidth(null)).toList());
        // matches needs the whole string to fit, so only plain numbers such as 1.4.2 pass, and a
        // version like 1.4.2-SNAPSHOT fails.
        assertTrue(SurumGecmisi.guncelSurum().matches("\\d+\\.\\d+\\.\\d+"), SurumGecmisi.guncelSurum());
        assertFalse(SurumGecmisi.girdiler().get(0).maddeler().isEmpty());
    }

    @Test
    void cardTestPageAsksTheAgentOverItsPortRange() throws Exception {
        String sayfa;
        try (InputStream in = getClass().getResourceAsStream("/arac/tarayici-kart-testi.html")) {
            // getResourceAsStream gives null for a missing page, so a wrong resource path fails
            // here with a NullPointerException rather than an assertion message.
            sayfa = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the paths the page asks are GET endpoints of the agent's controller
        assertTrue(List.of(ESignatureController.class.getAnnotation(RequestMapping.class).value()).contains("/api/v2/esign"));
        assertTrue(sayfa.contains("'/api/v2/esign' + yol"));
        List<String> getler = Arrays.stream(ESignatureController.class.getMethods())
                .map(m -> m.getAnnotation(GetMapping.class)).filter(g -> g != null).flatMap(g -> Arrays.stream(g.value())).toList();
        // Each path must be both a GetMapping value on the controller and the literal call
        // sor(port, '<path>') in the page, which appends it to the '/api/v2/esign' prefix checked
        // above.
        for (String yol : new String[] {"/system/info", "/certificates"}) {
            assertTrue(getler.contains(yol) && sayfa.contains("sor(port, '" + yol + "')"), yol);
        }
        assertTrue(sayfa.contains("=== '" + SystemInfo.APP_NAME + "'"));
        // The page must spell its bounds exactly as "ILK = start, SON = end", so changing
        // DEFAULT_RANGE fails here until the page is edited too.
        assertTrue(sayfa.contains("ILK = " + PortResolver.DEFAULT_RANGE.start()
                + ", SON = " + PortResolver.DEFAULT_RANGE.end()));
    }
}
