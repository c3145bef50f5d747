package com.jalvator.signer.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sürüm notlarını {@code /surum-gecmisi.txt} kaynağından okur.
 *
 * <p>Dosya {@code [s.s.s] etiket} başlıklarından ve {@code -} ile başlayan
 * maddelerden oluşur ({@link #ayristir}). Çalışan sürüm en üstteki girdidir.
 */
public final class SurumGecmisi {

    private static final Logger log = LoggerFactory.getLogger(SurumGecmisi.class);

    private static final String KAYNAK = "/surum-gecmisi.txt";

    /** Sürüm dosyası okunamazsa ya da girdi yoksa gösterilecek değer. */
    public static final String BILINMEYEN = "?";

    /**
     * Bir sürüm başlığı ve altındaki maddeler. {@code etiket} köşeli ayracın
     * ardındaki metindir ({@code [1.6.0] başlık} → {@code başlık}); yoksa boş
     * string.
     */
    public record Girdi(String surum, String etiket, List<String> maddeler) {}

    /** İlk çağrıda okunup saklanan liste. */
    private static List<Girdi> onbellek;

    private SurumGecmisi() {
    }

    /**
     * Sürüm notları, dosyadaki sırayla. Dosya okunamazsa ya da boşsa boş
     * liste döner.
     */
    public static synchronized List<Girdi> girdiler() {
        // Only a null cache triggers a read, and oku never returns null. So a missing or empty
        // file is read once, and the empty result is kept for the rest of the run.
        if (onbellek == null) {
            onbellek = oku();
        }
        return onbellek;
    }

    /**
     * Çalışan sürümün numarası — listenin ilk girdisi. Girdi yoksa
     * {@link #BILINMEYEN}.
     */
    public static String guncelSurum() {
        List<Girdi> g = girdiler();
        // The newest version must be the first header in the file. The order is taken as written
        // and is never sorted.
        return g.isEmpty() ? BILINMEYEN : g.get(0).surum();
    }

    /** Çalışan sürümün etiketi; etiketsizse ya da hiç girdi yoksa boş. */
    public static String guncelEtiket() {
        List<Girdi> g = girdiler();
        return g.isEmpty() ? "" : g.get(0).etiket();
    }

    private static List<Girdi> oku() {
        try (InputStream in = SurumGecmisi.class.getResourceAsStream(KAYNAK)) {
            if (in == null) {
                log.warn("SÜRÜM GEÇMİŞİ — {} sınıf yolunda bulunamadı; sürüm '{}' gösterilecek",
                        KAYNAK, BILINMEYEN);
                return List.of();
            }
            List<Girdi> sonuc = ayristir(new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)));
            log.info("SÜRÜM GEÇMİŞİ — {} girdi okundu, çalışan sürüm {}",
                    sonuc.size(), sonuc.isEmpty() ? BILINMEYEN : sonuc.get(0).surum());
            return sonuc;
        } catch (IOException e) {
            log.warn("SÜRÜM GEÇMİŞİ — {} okunamadı; sürüm '{}' gösterilecek",
                    KAYNAK, BILINMEYEN, e);
            return List.of();
        }
    }

    /**
     * Metni ayrıştırır. Boş satırları ve {@code #} yorumlarını atlar;
     * {@code [s.s.s] etiket} başlıklarını ve {@code -} maddelerini tanır. İlk
     * sürüm başlığından önceki maddeler yok sayılır.
     */
    static List<Girdi> ayristir(BufferedReader r) throws IOException {
        List<Girdi> sonuc = new ArrayList<>();
        String surum = null;
        String etiket = "";
        List<String> maddeler = new ArrayList<>();
        String satir;
        while ((satir = r.readLine()) != null) {
            String s = satir.strip();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            if (s.startsWith("[")) {
                int kapanis = s.indexOf(']');
                // A skipped header does not close the previous entry, so items below it stay with
                // the earlier version.
                if (kapanis < 0) {
                    continue; // kapanış ayracı olmayan başlık atlanır
                }
                if (surum != null) {
                    sonuc.add(new Girdi(surum, etiket, List.copyOf(maddeler)));
                }
                // The first ']' ends the version. "[1.6.0] başlık" gives surum "1.6.0" and etiket
                // "başlık", while "[1.6.0]" alone gives an empty etiket.
                surum = s.substring(1, kapanis).strip();
                etiket = s.substring(kapanis + 1).strip();
                maddeler = new ArrayList<>();
            } else if (s.startsWith("-") && surum != null) {
                maddeler.add(s.substring(1).strip());
            }
        }
        // The last entry has no following header to close it, so it is added here.
        if (surum != null) {
            sonuc.add(new Girdi(surum, etiket, List.copyOf(maddeler)));
        }
        // The list is cached and handed to every caller, so it and each item list are read-only.
        return Collections.unmodifiableList(sonuc);
    }
}
