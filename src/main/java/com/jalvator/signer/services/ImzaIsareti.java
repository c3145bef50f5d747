package com.jalvator.signer.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Metin-işaretçi imza sistemi: PDF şablonlarına imza yeri şu desenle yazılır:
 * <pre>{{imza:Rol, TC}}</pre>
 * Desen PDF metninden PDFBox konum-duyarlı metin çıkarımıyla aranır. Opsiyonel boyut
 * eki {@code {{imza:Rol, TC, GENİŞLİK x YÜKSEKLİK}}} (mm) ile kutu boyutu
 * doğrudan verilir; ek verilmezse kutu, işaretin çevresindeki
 * çerçeve/hücre çizgilerinden çıkarılır; o da bulunamazsa varsayılan kutu kullanılır.
 * Kısa biçim {@code <<11 rakam>>} (ya da {@code «11 rakam»}) rolsüz bir işaret verir.
 *
 * @param sayfa sıfırdan başlayan sayfa numarası
 * @param rol  imzalayanın rol metni (küçük harfe çevrilmiş; kısa biçimde boş)
 * @param tc   normalize edilmiş (yalnız rakamlar) TC; eşleştirme için
 * @param kutu imzanın çizileceği yer
 */
public record ImzaIsareti(int sayfa, String rol, String tc, PDRectangle kutu) {

    public static final float VARSAYILAN_EN_MM = 70f;
    public static final float VARSAYILAN_BOY_MM = 25f;

    /**
     * Points per millimetre, about 2.835. The default 70x25 mm is about 198.4x70.9 pt.
     */
    private static final float MM = 72f / 25.4f;
    /**
     * Lowercasing with Turkish rules maps "I" to "ı" and "İ" to "i".
     */
    private static final Locale TR = Locale.forLanguageTag("tr");

    /** Uzun biçim: {@code {{imza:Rol, TC}}}, isteğe bağlı {@code , EN x BOY} eki ile. */
    private static final Pattern DESEN = Pattern.compile(
            "\\{\\{\\s*[iİIı]mza\\s*:\\s*([^,{}]+?)\\s*,\\s*([0-9 ]{11,15}?)"
            + "\\s*(?:,\\s*(\\d+(?:[.,]\\d+)?)\\s*[xX×]\\s*(\\d+(?:[.,]\\d+)?)\\s*)?\\}\\}");

    /** Kısa biçim: {@code <<11 rakam>>} ya da {@code «11 rakam»}; rakamlar arasında boşluk olabilir. */
    private static final Pattern KISA_DESEN = Pattern.compile("(?:<<|«)\\s*((?:\\d\\s*){11})(?:>>|»)");

    @Override
    public String toString() {
        // Only the last four digits are shown. For example, 12345678901 becomes *******8901. The
        // page is printed 1-based.
        String maskeli = tc.length() > 4
                ? "*******" + tc.substring(tc.length() - 4) : "****";
        return "ImzaIsareti[sayfa=" + (sayfa + 1) + ", rol=" + rol
                + ", tc=" + maskeli + ", kutu=" + kutu + "]";
    }

    /**
     * Belgedeki tüm imza işaretlerini sayfa sırasıyla döndürür.
     *
     * @throws IOException belge okunamazsa ya da işaret döndürülmüş bir sayfadaysa
     */
    public static List<ImzaIsareti> bul(PDDocument belge) throws IOException {
        List<ImzaIsareti> sonuc = new ArrayList<>();
        // Runs a separate text extraction for each page, so results come out in page order.
        for (int i = 0; i < belge.getNumberOfPages(); i++) {
            sonuc.addAll(sayfadaBul(belge, i));
        }
        return sonuc;
    }

    /**
     * {@link #bul} sonucundan TC'si verilen TC ile (yalnız rakamlar karşılaştırılarak)
     * tam eşleşen işaretleri döndürür. TC boşsa liste boştur.
     */
    public static List<ImzaIsareti> tcIcin(List<ImzaIsareti> isaretler, String tc) {
        String aranan = rakamlar(tc);
        List<ImzaIsareti> sonuc = new ArrayList<>();
        if (aranan.isEmpty()) {
            return sonuc;
        }
        for (ImzaIsareti is : isaretler) {
            // Both sides are digit-only strings, so this is an exact digit comparison.
            if (is.tc().equals(aranan)) {
                sonuc.add(is);
            }
        }
        return sonuc;
    }

    /** Kutu; desenden ya da çevre çizgilerden gelene kadar henüz bilinmez. */
    private static final class Taslak {
        final String rol;          // boş olabilir (kısa biçim)
        final String tc;
        final PDRectangle kutu;    // boyut ekiyle verildiyse dolu
        final float x, y;          // desen metninin sol üstü
        final float cx, cy;        // desenin ilk glifinin merkezi

        Taslak(String rol, String tc, PDRectangle kutu, float x, float y, float cx, float cy) {
            this.rol = rol;
            this.tc = tc;
            this.kutu = kutu;
            this.x = x;
            this.y = y;
            this.cx = cx;
            this.cy = cy;
        }
    }

    private static List<ImzaIsareti> sayfadaBul(PDDocument belge, int sayfaNo) throws IOException {
        PDPage sayfa = belge.getPage(sayfaNo);
        PDRectangle kirpma = sayfa.getCropBox();
        List<Taslak> taslaklar = new ArrayList<>();

        // getText() yerine stripper: TextPosition konumlarına erişim gerekli.
        // sb'deki her karakterin glif konumu indeks'te aynı sırada tutulur
        // (ayırıcılar için null).
        StringBuilder sb = new StringBuilder();
        // Kept in step with sb. A glyph whose Unicode text has several chars is added once per
        // char, so m.start() always maps back to its glyph.
        List<TextPosition> indeks = new ArrayList<>();
        // writeString ile gelen her sözcüğün glif konumları.
        List<List<TextPosition>> sozcukler = new ArrayList<>();

        PDFTextStripper ayiklayici = new PDFTextStripper() {
            @Override
            protected void writeString(String metin, List<TextPosition> konumlar) {
                if (!konumlar.isEmpty()) {
                    sozcukler.add(new ArrayList<>(konumlar)); // paylaşımlı listeyi kopyala
                }
                for (TextPosition tp : konumlar) {
                    String u = tp.getUnicode();
                    for (int k = 0; k < u.length(); k++) {
                        sb.append(u.charAt(k));
                        indeks.add(tp);
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                sb.append(' ');
                indeks.add(null);
            }

            @Override
            protected void writeLineSeparator() {
                sb.append('\n');
                indeks.add(null);
            }

            @Override
            protected void endPage(PDPage islenenSayfa) {
                // Only one page is extracted, so this runs once with that page's full text.
                Matcher m = DESEN.matcher(sb);
                while (m.find()) {
                    taslaklar.add(taslak(kirpma, indeks.get(m.start()),
                            m.group(1).trim().toLowerCase(TR),
                            rakamlar(m.group(2)),
                            m.group(3), m.group(4)));
                }
                // Short markers are matched word by word because they may be split across words or
                // lines.
                kisaIsaretleriBul(sozcukler, kirpma, taslaklar);
            }
        };
        // Position sorting orders the text by layout, so a marker split across text runs is joined
        // in reading order.
        ayiklayici.setSortByPosition(true);
        ayiklayici.setStartPage(sayfaNo + 1);
        ayiklayici.setEndPage(sayfaNo + 1);
        // The returned text is not used; the call only drives the overrides above.
        ayiklayici.getText(belge);

        // Döndürülmüş sayfalarda koordinat dönüşümü desteklenmiyor; işaret
        // varsa yanlış yere çizmek yerine reddedilir.
        if (sayfa.getRotation() % 360 != 0 && !taslaklar.isEmpty()) {
            throw new IOException("İmza işareti döndürülmüş bir sayfada ("
                    + sayfa.getRotation() + "°); bu sayfa düzeni henüz desteklenmiyor.");
        }

        // Çizgi/hücre araması yalnız boyutu olmayan işaretçiler için yapılır.
        List<float[]> cizgiler = taslaklar.stream().anyMatch(t -> t.kutu == null)
                ? HucreCizgileri.topla(sayfa) : List.of();

        List<ImzaIsareti> sonuc = new ArrayList<>();
        for (Taslak t : taslaklar) {
            PDRectangle kutu = t.kutu != null ? t.kutu : hucreYaDaVarsayilan(t, cizgiler);
            sonuc.add(new ImzaIsareti(sayfaNo, t.rol, t.tc, kutu));
        }
        return sonuc;
    }

    /**
     * Kısa biçimi ({@code <<11 rakam>>}) sözcük listesinde arar. Açılış işareti
     * içeren bir sözcükten başlayarak, kapanış bulunana dek en çok dört devam
     * sözcüğü eklenir ve birleşik metin kısa desenle eşleştirilir.
     */
    private static void kisaIsaretleriBul(List<List<TextPosition>> sozcukler,
                                          PDRectangle kirpma, List<Taslak> taslaklar) {
        for (List<TextPosition> bas : sozcukler) {
            String ilkMetin = metin(bas);
            // When both opening styles appear in the word, the later one wins.
            int ac = Math.max(ilkMetin.indexOf("<<"), ilkMetin.indexOf('«'));
            if (ac < 0) {
                continue;
            }
            StringBuilder parca = new StringBuilder(ilkMetin.substring(ac));
            List<TextPosition> son = bas;
            // Extends by at most four words and stops early once any closing mark is present.
            for (int adim = 0; adim < 4 && !kapali(parca); adim++) {
                List<TextPosition> devam = devamSozcugu(sozcukler, bas, son);
                if (devam == null) {
                    break;
                }
                parca.append(metin(devam));
                son = devam;
            }
            Matcher k = KISA_DESEN.matcher(parca);
            // lookingAt requires the pattern to match right at the opening mark.
            if (k.lookingAt()) {
                // Konum, açılış işaretinin bulunduğu ilk sözcükten alınır.
                taslaklar.add(taslak(kirpma, bas.get(Math.min(ac, bas.size() - 1)),
                        "", rakamlar(k.group(1)), null, null));
            }
        }
    }

    private static boolean kapali(CharSequence s) {
        String t = s.toString();
        return t.contains(">>") || t.contains("»");
    }

    /**
     * {@code son} sözcüğünden sonra gelen olası devam sözcüğünü döndürür:
     * aynı satırda hemen sağdaki en yakın sözcük ya da, o yoksa, alt satırda
     * {@code bas} ile soldan hizalı en yakın sözcük. Bulunamazsa {@code null}.
     */
    private static List<TextPosition> devamSozcugu(List<List<TextPosition>> sozcukler,
                                                   List<TextPosition> bas,
                                                   List<TextPosition> son) {
        TextPosition b = bas.get(0);
        TextPosition s0 = son.get(0);
        TextPosition sSon = son.get(son.size() - 1);
        float sagKenar = sSon.getXDirAdj() + sSon.getWidthDirAdj();
        // The floor of 1 keeps the tolerances non-zero for glyphs with zero height.
        float h = Math.max(s0.getHeightDir(), 1f);
        List<TextPosition> enIyi = null;
        float enIyiUzaklik = Float.MAX_VALUE;
        for (List<TextPosition> w : sozcukler) {
            if (w == son || w == bas) {
                continue; // başlangıç ve son sözcük aday değil
            }
            TextPosition w0 = w.get(0);
            float dy = w0.getYDirAdj() - s0.getYDirAdj();
            float uzaklik;
            // With h = 10, a same-line word must start 0.5pt left of the right edge or further
            // right, with a gap under 15.
            if (Math.abs(dy) < h * 0.3f && w0.getXDirAdj() >= sagKenar - 0.5f
                    && w0.getXDirAdj() - sagKenar < h * 1.5f) {
                uzaklik = w0.getXDirAdj() - sagKenar; // aynı satır, hemen yanı
            } else if (dy > h * 0.3f && dy < h * 2.5f
                    && Math.abs(w0.getXDirAdj() - b.getXDirAdj()) < h) {
                // The 1000 offset makes any same-line candidate beat every next-line one.
                uzaklik = 1000f + dy; // taşmış satır, soldan hizalı
            } else {
                continue;
            }
            if (uzaklik < enIyiUzaklik) {
                enIyiUzaklik = uzaklik;
                enIyi = w;
            }
        }
        return enIyi;
    }

    private static String metin(List<TextPosition> w) {
        StringBuilder sb = new StringBuilder();
        for (TextPosition tp : w) {
            sb.append(tp.getUnicode());
        }
        return sb.toString();
    }

    /** Desen eşleşmesinin ilk glifinden taslak kurar: x/y = sol üst köşe,
     * cx/cy = ilk glifin merkezi; boyut verildiyse kutu da kurulur. */
    private static Taslak taslak(PDRectangle kirpma, TextPosition ilk, String rol, String tc,
                                 String enMm, String boyMm) {
        float solX = kirpma.getLowerLeftX() + ilk.getXDirAdj();
        // YDirAdj is the baseline measured from the top, so subtracting the height gives the glyph
        // top. For example, a top of 842, YDirAdj 100 and height 8 gives ustY 750.
        float ustY = kirpma.getUpperRightY() - (ilk.getYDirAdj() - ilk.getHeightDir());
        PDRectangle kutu = null;
        if (enMm != null && boyMm != null) {
            float en = boyut(enMm) * MM;
            float boy = boyut(boyMm) * MM;
            // Boyut ekinde konum verilmez; kutunun üst kenarı metin üst kenarı
            // hizasında kabul edilir.
            kutu = new PDRectangle(solX, ustY - boy, en, boy);
        }
        return new Taslak(rol, tc, kutu, solX, ustY,
                solX + ilk.getWidthDirAdj() / 2f,
                ustY - ilk.getHeightDir() / 2f);
    }

    /**
     * İşaretin merkezinden solda/sağda en yakın dikey ve üstte/altta en yakın
     * yatay çizgileri arar; makul boyutlu bir hücre bulunursa onun içini,
     * yoksa metnin sol üstünden başlayan varsayılan boyutlu kutuyu döndürür.
     */
    private static PDRectangle hucreYaDaVarsayilan(Taslak t, List<float[]> cizgiler) {
        float sol = Float.NEGATIVE_INFINITY, sag = Float.POSITIVE_INFINITY,
                ust = Float.POSITIVE_INFINITY, alt = Float.NEGATIVE_INFINITY;
        for (float[] c : cizgiler) {
            float x1 = Math.min(c[0], c[2]);
            float x2 = Math.max(c[0], c[2]);
            float y1 = Math.min(c[1], c[3]);
            float y2 = Math.max(c[1], c[3]);
            // dikey çizgi: merkezin yüksekliğinden geçiyor mu
            if (x2 - x1 < 0.6f && y1 - 0.5f <= t.cy && t.cy <= y2 + 0.5f) {
                if (x1 < t.cx) {
                    sol = Math.max(sol, x1);
                } else {
                    sag = Math.min(sag, x1);
                }
            // yatay çizgi: merkezin hizasından geçiyor mu
            } else if (y2 - y1 < 0.6f && x1 - 0.5f <= t.cx && t.cx <= x2 + 0.5f) {
                if (y1 > t.cy) {
                    ust = Math.min(ust, y1);
                } else {
                    alt = Math.max(alt, y1);
                }
            }
        }
        float en = sag - sol;
        float boy = ust - alt;
        // If any side is missing, the size is infinite and the default box is used.
        if (Float.isFinite(en) && Float.isFinite(boy) && en >= 25f && boy >= 12f
                && en <= 400f && boy <= 250f) {
            float pay = 1.2f; // çizgi kalınlıklarının içinde kalmasın
            // For example, sol 100, sag 300, alt 400 and ust 460 give the box (101.2, 401.2,
            // 197.6, 57.6).
            return new PDRectangle(sol + pay, alt + pay, en - 2f * pay, boy - 2f * pay);
        }
        float en0 = VARSAYILAN_EN_MM * MM;
        float boy0 = VARSAYILAN_BOY_MM * MM;
        return new PDRectangle(t.x, t.y - boy0, en0, boy0);
    }

    private static float boyut(String deger) {
        // Accepts comma decimals, so "12,5" becomes 12.5.
        return Float.parseFloat(deger.replace(',', '.'));
    }

    private static String rakamlar(String s) {
        // A null value gives "", which tcIcin treats as no match.
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }
}
