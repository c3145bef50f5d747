/*
 * Drives the timestamp settings dialog through Swing against a local RFC 3161 server signed by the
 * test PKI. The test thread never touches components directly: every read or click goes through
 * edt, which runs it on the event dispatch thread and waits for it. ac polls for the dialog window
 * by its title, and bekle polls the dialog's labels until a status text the dialog sets later
 * appears. bul walks the component tree, so fields are found by type and position and buttons by
 * their visible text.
 */
package com.jalvator.signer.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TsaSaglayici;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;
import stubs.ZamanDamgasiSunucusu;

/** Ayarlar → Zaman Damgası Ayarları, ZDK stand-in'ine karşı (xvfb altında). */
class TimestampSettingsDialogTest {

    /** "Diğer" + adres: Sına damga zamanını gösterir, Kaydet timestamp.dat yazar, yeniden açılınca aynı; İBYS kendi yolundan sınanır. */
    @Test
    void digerSinanirKaydedilirIbysKendiYolundanSinanir(@TempDir Path dizin) throws Exception {
        var t = TestPki.ac(dizin.resolve("pki")).tsa();
        try (var tsa = new ZamanDamgasiSunucusu(t.getPrivateKey(), (X509Certificate) t.getCertificate(), 0, null, null, 0)) {
            var config = new TimestampConfig("", "", "", dizin);
            String url = "http://127.0.0.1:" + tsa.port() + "/tsa";
            JDialog d = ac(config);
            // get(0) depends on the provider combo being the first JComboBox in depth-first
            // component order, so adding a combo above it would change which one is picked.
            edt(() -> { bul(d, JComboBox.class).get(0).setSelectedItem(TsaSaglayici.DIGER); return null; });
            // The text is set and the button clicked in one edt call, so the click sees the new
            // URL. The check's result arrives later, which is why the next line polls with bekle
            // instead of reading the label at once.
            edt(() -> { bul(d, JTextField.class).get(0).setText(url); dugme(d, "Bağlantıyı Sına").doClick(); return null; });
            assertTrue(bekle(d, "Başarılı — damga zamanı:").contains("Test Zaman Damgasi"));
            edt(() -> { dugme(d, "Kaydet").doClick(); return null; });
            bekle(d, "Kaydedildi.");
            // bekle has already seen "Kaydedildi.", so the file check below runs only after the
            // save has finished.
            edt(() -> { d.dispose(); return null; });
            assertTrue(Files.isRegularFile(dizin.resolve(TimestampConfig.DATA_FILE_NAME)));

            // A fresh TimestampConfig over the same folder reads back the file Kaydet wrote. A
            // matching URL and provider therefore show that the settings survived a reopen, not
            // just the first dialog's memory.
            JDialog d2 = ac(new TimestampConfig("", "", "", dizin));
            assertEquals(url, edt(() -> bul(d2, JTextField.class).get(0).getText()));
            assertSame(TsaSaglayici.DIGER, edt(() -> bul(d2, JComboBox.class).get(0).getSelectedItem()));
            // İBYS seçiliyken sınama İBYS yolundan gider (Bearer ister), ham RFC 3161 isteği göndermez.
            edt(() -> { bul(d2, JComboBox.class).get(0).setSelectedItem(TsaSaglayici.IBYS);
                        bul(d2, JTextField.class).get(0).setText("http://127.0.0.1:" + tsa.port());
                        dugme(d2, "Bağlantıyı Sına").doClick(); return null; });
            assertTrue(bekle(d2, "HATA").contains("İBYS üzerinden zaman damgası için oturum bilgisi yok"));
            edt(() -> { d2.dispose(); return null; });
        }
    }

    static JDialog ac(TimestampConfig config) throws Exception {
        // show is queued with invokeLater rather than run through edt, so the test thread is not
        // held while the dialog opens. The loop then polls 200 times at 50 ms, about 10 seconds,
        // before failing.
        SwingUtilities.invokeLater(() -> TimestampSettingsDialog.show(null, config));
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // isShowing skips a disposed dialog with the same title that Window.getWindows can
                // still list, so the second call returns the new window.
                if (w instanceof JDialog j && j.isShowing() && "Zaman Damgası Ayarları".equals(j.getTitle())) return j;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("pencere açılmadı");
    }

    /** Bir etiketin metni {@code onek} ile başlayana dek bekler ve o metni döndürür. */
    static String bekle(JDialog d, String onek) throws Exception {
        // 300 polls of 50 ms give the status about 15 seconds to appear, which covers the round
        // trip to the local server.
        for (int i = 0; i < 300; i++) {
            // The first label whose text starts with onek wins. Labels with null text are skipped,
            // and texts are read on the event thread because that is where the dialog sets them.
            String m = edt(() -> bul(d, JLabel.class).stream().map(JLabel::getText)
                    .filter(s -> s != null && s.startsWith(onek)).findFirst().orElse(null));
            if (m != null) return m;
            Thread.sleep(50);
        }
        throw new AssertionError("durum gelmedi: " + onek);
    }

    static AbstractButton dugme(Container c, String metin) {
        // If no button has exactly this text, orElseThrow raises NoSuchElementException, so a
        // renamed button fails the test with that exception.
        return bul(c, AbstractButton.class).stream().filter(b -> metin.equals(b.getText())).findFirst().orElseThrow();
    }

    static <T> List<T> bul(Container c, Class<T> tur) {
        List<T> l = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (tur.isInstance(k)) l.add(tur.cast(k));
            // Every nested Container is searched, and results come in depth-first order, which the
            // get(0) lookups above rely on.
            if (k instanceof Container alt) l.addAll(bul(alt, tur));
        }
        return l;
    }

    static <T> T edt(Callable<T> is) throws Exception {
        // One-element arrays carry the result and the exception out of the Runnable, because a
        // lambda can only capture effectively final locals.
        Object[] sonuc = new Object[1];
        Exception[] hata = new Exception[1];
        // edt must be called off the event thread, since invokeAndWait throws an Error when called
        // on it.
        SwingUtilities.invokeAndWait(() -> {
            try { sonuc[0] = is.call(); } catch (Exception e) { hata[0] = e; }
        });
        // A checked or runtime exception from the task is rethrown as itself on the calling
        // thread. An Error such as AssertionError is not caught above, so it reaches
        // invokeAndWait, which wraps it in InvocationTargetException.
        if (hata[0] != null) throw hata[0];
        @SuppressWarnings("unchecked") T t = (T) sonuc[0];
        return t;
    }
}
