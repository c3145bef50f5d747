package com.jalvator.signer.ui;

import com.jalvator.signer.runtime.RuntimeDescriptorStore;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

/**
 * Uygulamanın renk paletleri ve aralarında geçiş.
 *
 * <p>Koyu tema öntanımlıdır. Geçerli temanın renkleri {@link MainFrame}'in
 * aynı anlamdaki renk alanlarına yazılır. Tema değiştiğinde açık pencerelerde
 * eski paletin bir rengini taşıyan bileşenler yeni paletin karşılığıyla yeniden
 * boyanır; seçim {@code tema.txt} dosyasında saklanır.
 *
 * <p>Ağaçta bulunmayan bileşenler {@link #ayricaBoya} ile kaydolup geçişte
 * onlar da yeniden boyanır.
 */
public enum Tema {

    /**
     * Values are 0xRRGGBB, except the last (selection background), which is 0xAARRGGBB. For
     * example, 0x20 is an alpha of 32 out of 255.
     */
    KOYU("Koyu",
            0x0E0F11, 0x16181D, 0x1E2129, 0x2A2D35,
            0x00D4FF, 0x00E676, 0xFFB300, 0xFF4C4C, 0xAA88FF,
            0xECEFF4, 0x7A8394, 0x4A5060, 0x1A1D23,
            // log metni, kaydırma tutacı, kaydırma yolu, seçim zemini
            0x4AE3B5, 0x2E3340, 0x16181D, 0x2000D4FF),

    ACIK("Açık",
            0xEDF0F5, 0xF7F9FC, 0xFFFFFF, 0xC7CFDB,
            0x006E96, 0x0E7A45, 0x8F5A00, 0xC62828, 0x6D46C8,
            0x12161C, 0x55606F, 0x6B7686, 0xF2F5F9,
            0x0E7A5A, 0xC2CAD6, 0xEDF0F5, 0x30006E96);

    /** Tema tercihinin dosyası; içerik "koyu" ya da "acik". */
    static final String DOSYA_ADI = "tema.txt";

    private final String ad;

    // Paletin renkleri; seçim zemini alfa değerlidir.
    final Color bgBase, bgSurface, bgElevated, kenarlik;
    final Color cyan, yesil, kehribar, kirmizi, mor;
    final Color metinBirincil, metinIkincil, metinSolgun, serit;
    final Color gunlukMetin, kaydirmaTutac, kaydirmaYol, secimZemin;

    /** Geçişte eski paletten yenisine eşlenen renkler, iki temada aynı sırayla. */
    private final Color[] eslenenler;

    /**
     * Only baslangicta and uygula change this. Its palette is the one whose colors are currently
     * in the MainFrame fields.
     */
    private static Tema simdiki = KOYU;
    private static final List<WeakReference<Component>> ekBilesenler = new ArrayList<>();

    Tema(String ad,
         int bgBase, int bgSurface, int bgElevated, int kenarlik,
         int cyan, int yesil, int kehribar, int kirmizi, int mor,
         int metinBirincil, int metinIkincil, int metinSolgun, int serit,
         int gunlukMetin, int kaydirmaTutac, int kaydirmaYol, int secimRgb) {
        this.ad = ad;
        this.bgBase = new Color(bgBase);
        this.bgSurface = new Color(bgSurface);
        this.bgElevated = new Color(bgElevated);
        this.kenarlik = new Color(kenarlik);
        this.cyan = new Color(cyan);
        this.yesil = new Color(yesil);
        this.kehribar = new Color(kehribar);
        this.kirmizi = new Color(kirmizi);
        this.mor = new Color(mor);
        this.metinBirincil = new Color(metinBirincil);
        this.metinIkincil = new Color(metinIkincil);
        this.metinSolgun = new Color(metinSolgun);
        this.serit = new Color(serit);
        this.gunlukMetin = new Color(gunlukMetin);
        this.kaydirmaTutac = new Color(kaydirmaTutac);
        this.kaydirmaYol = new Color(kaydirmaYol);
        // true keeps the top byte as alpha. Every other color here is built opaque.
        this.secimZemin = new Color(secimRgb, true);
        // The index pairs an old color with a new one, so both palettes must list them in this
        // order. Colors within one palette must differ, or the later index overwrites the earlier
        // mapping. Strip, scrollbar and selection colors are not listed, so components carrying
        // them are not remapped.
        this.eslenenler = new Color[] { this.bgBase, this.bgSurface, this.bgElevated, this.kenarlik,
                this.cyan, this.yesil, this.kehribar, this.kirmizi, this.mor, this.metinBirincil,
                this.metinIkincil, this.metinSolgun, this.gunlukMetin };
    }

    /** Temanın görünen adı. */
    public String ad() {
        return ad;
    }

    /** Şu an uygulanan tema. */
    public static Tema simdiki() {
        return simdiki;
    }

    /** Şu an uygulanmayan tema. */
    public static Tema digeri() {
        return simdiki == KOYU ? ACIK : KOYU;
    }

    /**
     * Bileşeni tema geçişinde ayrıca boyanacaklar listesine ekler; zayıf
     * referansla tutulur, toplanan bileşenler geçişte listeden düşer.
     */
    public static void ayricaBoya(Component c) {
        if (c != null) {
            ekBilesenler.add(new WeakReference<>(c));
        }
    }

    /** Başlangıç temasını ayarlar; null ise koyu. */
    static void baslangicta(Tema tema) {
        simdiki = (tema == null) ? KOYU : tema;
        simdiki.sabitleriYaz();
    }

    /** Temayı uygula, açık pencereleri yeniden boya ve seçimi kaydet. */
    public static void uygula(Tema yeni) {
        // Eşleme geçerli paletten yapılacağı için MainFrame önce yüklenmiş olmalı.
        MainFrame.sinifiYukle();
        // Choosing the theme already in use repaints nothing and writes no file.
        if (yeni == null || yeni == simdiki) {
            return;
        }
        // The map must be built from simdiki before it is replaced. Keys match on RGB and alpha
        // through Color.equals.
        Map<Color, Color> harita = new HashMap<>();
        for (int i = 0; i < simdiki.eslenenler.length; i++) {
            harita.put(simdiki.eslenenler[i], yeni.eslenenler[i]);
        }
        simdiki = yeni;
        // This is written before repainting, because the table selection background and the paint
        // code read these MainFrame fields.
        yeni.sabitleriYaz();
        for (Window w : Window.getWindows()) {
            yenidenBoya(w, harita);
            w.repaint();
        }
        // Cleared references are removed here, which is the only place the list shrinks.
        for (var it = ekBilesenler.iterator(); it.hasNext(); ) {
            Component c = it.next().get();
            if (c == null) {
                it.remove();
            } else {
                yenidenBoya(c, harita);
            }
        }
        // The choice is saved only on a real change. baslangicta never writes the file.
        kaydet(yeni);
    }

    private void sabitleriYaz() {
        MainFrame.BG_BASE = bgBase;
        MainFrame.BG_SURFACE = bgSurface;
        MainFrame.BG_ELEVATED = bgElevated;
        MainFrame.BORDER_COLOR = kenarlik;
        MainFrame.ACCENT_CYAN = cyan;
        MainFrame.ACCENT_GREEN = yesil;
        MainFrame.ACCENT_AMBER = kehribar;
        MainFrame.ACCENT_RED = kirmizi;
        MainFrame.ACCENT_PURPLE = mor;
        MainFrame.TEXT_PRIMARY = metinBirincil;
        MainFrame.TEXT_SECONDARY = metinIkincil;
        MainFrame.TEXT_DIM = metinSolgun;
        MainFrame.SERIT = serit;
        MainFrame.LOG_METIN = gunlukMetin;
        MainFrame.KAYDIRMA_TUTAC = kaydirmaTutac;
        MainFrame.KAYDIRMA_YOL = kaydirmaYol;
        MainFrame.SECIM_ZEMIN = secimZemin;
    }

    /**
     * Bileşeni ve altını, eski paletteki bir rengi birebir taşıyorsa yeni
     * palettekine çevirerek boyar; eşlemede olmayan renklere dokunmaz.
     */
    private static void yenidenBoya(Component c, Map<Color, Color> harita) {
        // Only exact matches change. A color not taken from the old palette, such as a blend,
        // keeps its value.
        Color yeniZemin = harita.get(c.getBackground());
        if (yeniZemin != null) {
            c.setBackground(yeniZemin);
        }
        Color yeniYazi = harita.get(c.getForeground());
        if (yeniYazi != null) {
            c.setForeground(yeniYazi);
        }
        if (c instanceof JComponent jc) {
            kenarlikBoya(jc, harita);
        }
        if (c instanceof JTextComponent tc) {
            Color imlec = harita.get(tc.getCaretColor());
            if (imlec != null) {
                tc.setCaretColor(imlec);
            }
        }
        if (c instanceof JTable t) {
            // Seçim zemini eşlemede yok; doğrudan güncel temadan yazılır.
            t.setSelectionBackground(MainFrame.SECIM_ZEMIN);
            Color secimYazi = harita.get(t.getSelectionForeground());
            if (secimYazi != null) {
                t.setSelectionForeground(secimYazi);
            }
        }
        // A Window is a Container, so one call covers the whole window tree.
        if (c instanceof Container k) {
            for (Component cocuk : k.getComponents()) {
                yenidenBoya(cocuk, harita);
            }
        }
    }

    private static void kenarlikBoya(JComponent jc, Map<Color, Color> harita) {
        Border b = jc.getBorder();
        // These borders have no color setter, so a new border with the same thickness, corners or
        // insets replaces the old one. Other border types are left as they are. So is a
        // MatteBorder tiled with an icon, whose null color has no map entry.
        if (b instanceof LineBorder lb) {
            Color yeni = harita.get(lb.getLineColor());
            if (yeni != null) {
                jc.setBorder(BorderFactory.createLineBorder(yeni, lb.getThickness(), lb.getRoundedCorners()));
            }
        } else if (b instanceof MatteBorder mb) {
            Color yeni = harita.get(mb.getMatteColor());
            if (yeni != null) {
                Insets i = mb.getBorderInsets();
                jc.setBorder(BorderFactory.createMatteBorder(i.top, i.left, i.bottom, i.right, yeni));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Kalıcılık
    // -------------------------------------------------------------------------

    /** Dosyadan okur; yoksa ya da içerik tanınmıyorsa koyu döner. */
    static Tema yukle() {
        try {
            Path p = dosya();
            if (p == null || !Files.isReadable(p)) {
                return KOYU;
            }
            String s = Files.readString(p, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            return "acik".equals(s) ? ACIK : KOYU;
        } catch (Exception e) {
            return KOYU;
        }
    }

    static void kaydet(Tema tema) {
        try {
            Path p = dosya();
            if (p == null) {
                return;
            }
            // The directory may not exist yet on the first save.
            Files.createDirectories(p.getParent());
            Files.writeString(p, tema == ACIK ? "acik" : "koyu", StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Yazılamazsa sessizce geçilir; sonraki açılışta tema koyu olur.
        }
    }

    /**
     * Any failure to find the directory gives null, which both yukle and kaydet treat as having no
     * file.
     */
    private static Path dosya() {
        try {
            return RuntimeDescriptorStore.defaultDirectory().resolve(DOSYA_ADI);
        } catch (Exception e) {
            return null;
        }
    }
}
