/*
 * Writes every message to the SLF4J logger at the matching level. Once setLogArea has attached a
 * JTextArea, it also appends a timestamped, labelled line there. Appends always run on the Swing
 * event thread, either directly or through invokeLater. Each append trims the area so its line
 * count stays near AZAMI_SATIR.
 */
package com.jalvator.signer.services;

import java.awt.Color;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Uygulamadaki log atmaları tek noktadan.
 * - Tüm mesajlar slf4j ile kaydedilir.
 * - Bir JTextArea bağlandıysa mesajlar zaman damgasıyla oraya da eklenir.
 */
@Slf4j
@Service
public class LogService {

    private static final DateTimeFormatter SAAT_FORMATI = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Line cap that ekle enforces by removing the oldest text from the start of the document.
     */
    private static final int AZAMI_SATIR = 1000;

    /**
     * swingYaz skips the text area while this is still null.
     */
    private JTextArea logAlani;

    /** Swing log alanını bağlar. */
    public void setLogArea(JTextArea logAlani) {
        this.logAlani = logAlani;
        log.info("Swing log alanı bağlandı.");
    }

    /** Genel bilgi. */
    public void bilgi(String mesaj) {
        log.info(mesaj);
        swingYaz("BİLGİ", mesaj, Color.WHITE);
    }

    /** Uyarı. */
    public void uyari(String mesaj) {
        log.warn(mesaj);
        swingYaz("UYARI", mesaj, new Color(255, 220, 80));
    }

    /** Hata (istisnasız). */
    public void hata(String mesaj) {
        log.error(mesaj);
        swingYaz("HATA ", mesaj, new Color(255, 90, 90));
    }

    /** Hata (istisnalı). */
    public void hata(String mesaj, Throwable t) {
        log.error(mesaj, t);
        // t must be non-null, because its message is read here after logging.
        swingYaz("HATA ", mesaj + " → " + t.getMessage(), new Color(255, 90, 90));
    }

    /** Başarılı işlem. */
    public void basari(String mesaj) {
        log.info("[OK] " + mesaj);
        // Labels are padded to the same width as "BİLGİ" and "UYARI", so the columns line up.
        swingYaz(" OK ", mesaj, new Color(80, 220, 120));
    }

    // ---------- Yardımcılar ----------

    private void swingYaz(String seviye, String mesaj, Color renk) {
        if (logAlani == null) return;
        String satir = String.format("[%s] [%s] %s%n",
                LocalTime.now().format(SAAT_FORMATI), seviye, mesaj);
        // Swing text components must be changed only on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            ekle(satir);
        } else {
            SwingUtilities.invokeLater(() -> ekle(satir));
        }
    }

    private void ekle(String satir) {
        try {
            Document doc = logAlani.getDocument();
            doc.insertString(doc.getLength(), satir, null);

            // Azami satır sayısını aşarsa en eskileri kes
            String icerik = logAlani.getText();
            // The -1 limit keeps the empty piece after the final newline. Example: 1000
            // newline-ended lines split into 1001 pieces, so fazla is 1 and the first line is
            // removed.
            String[] satirlar = icerik.split("\n", -1);
            if (satirlar.length > AZAMI_SATIR) {
                int silinecekKarakter = 0;
                int fazla = satirlar.length - AZAMI_SATIR;
                for (int i = 0; i < fazla; i++) {
                    // The +1 also removes each dropped line's newline character.
                    silinecekKarakter += satirlar[i].length() + 1;
                }
                // Math.min keeps the removal within the document length.
                doc.remove(0, Math.min(silinecekKarakter, doc.getLength()));
            }

            // Otomatik kaydırma
            logAlani.setDocument(doc);
            // Moving the caret to the end scrolls the area to the newest line.
            logAlani.setCaretPosition(doc.getLength());
        } catch (BadLocationException e) {
            // Metin alanına yazma başarısız olursa uygulamayı bozmasın.
        }
    }
}
