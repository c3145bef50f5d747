package com.jalvator.signer.ui;

import com.jalvator.signer.EimzaApplication;
import com.jalvator.signer.remote.RemoteSignService;
import com.jalvator.signer.runtime.RuntimeInfo;
import com.jalvator.signer.timestamp.TimestampConfig;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Jalvator Signer ana penceresi.
 *
 * <ul>
 *   <li>Üst şerit: menü dropdown'ları (Kart / İmzala / Ayarlar / Yardım)</li>
 * </ul>
 */
@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    /** Etkin UI rolü; tanı menülerinin görünürlüğünü belirler. */
    private UiRole uiRole = UiRole.DEFAULT;

    // ── Renkler ──────────────────────────────────────────────────
    static Color BG_SURFACE   = new Color(0x16181D);
    static Color BG_ELEVATED  = new Color(0x1E2129);
    static Color BORDER_COLOR = new Color(0x2A2D35);
    static Color ACCENT_CYAN  = new Color(0x00D4FF);
    static Color ACCENT_GREEN = new Color(0x00E676);
    static Color ACCENT_AMBER = new Color(0xFFB300);
    static Color ACCENT_RED   = new Color(0xFF4C4C);
    static Color TEXT_PRIMARY = new Color(0xECEFF4);
    static Color TEXT_SECONDARY = new Color(0x7A8394);
    static final Font FONT_UI;
    static final Font FONT_TITLE;

    private final TimestampConfig timestampConfig;
    private final RemoteSignService remoteSignService;

    // ── Destek log gönderimi (uygulama yapılandırması seviyesinde; belge imzalamaya ait değildir) ──
    @Value("${logging.file.name:logs/esign-v2/spring.log}")
    private String logFileName;
    /**
     * Defaults to false, so without explicit configuration no upload request is ever made.
     */
    @Value("${app.support.logUploadEnabled:false}")
    private boolean logUploadEnabled;
    @Value("${app.support.logUploadUrl:}")
    private String logUploadUrl;
    @Value("${app.support.email:}")
    private String supportEmail;

    // ══════════════════════════════════════════════════════════════
    // Üst Şerit (Menü Çubuğu)
    // ══════════════════════════════════════════════════════════════

    private JPanel buildTopBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_SURFACE);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        bar.setPreferredSize(new Dimension(0, 60));

        // Sol: Logo + başlık
        JPanel sol = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        sol.setOpaque(false);
        // The 60 px strut matches the bar's preferred height of 60, so FlowLayout centres the row
        // vertically.
        sol.add(Box.createVerticalStrut(60));
        JLabel logo = buildLogoLabel(36);
        sol.add(logo);
        JLabel title = new JLabel("Jalvator Signer");
        title.setFont(FONT_TITLE);
        title.setForeground(TEXT_PRIMARY);
        sol.add(title);
        sol.add(Box.createHorizontalStrut(8));

        // Menü butonları
        JPopupMenu kartMenu = buildPopupMenu();
        addMenuItem(kartMenu, MenuIkon.YENILE, "Kart Listesini Yenile", e -> refreshTable());
        addMenuItem(kartMenu, MenuIkon.KART, "Kartı Sına (PIN)", e -> handleLogin());
        addMenuItem(kartMenu, MenuIkon.ROZET, "Sertifika Bilgisi", e -> handleShowCertificate());
        sol.add(buildMenuButton("Kart", MenuIkon.KART, ACCENT_GREEN, kartMenu));

        JPopupMenu imzaMenu = buildPopupMenu();
        addMenuItem(imzaMenu, MenuIkon.LISTE, "Toplu İmzala", e -> handleBatchSign());
        imzaMenu.addSeparator();
        addMenuItem(imzaMenu, MenuIkon.BELGE, "PDF İmzala (tek dosya)", e -> handlePdfSign());
        addMenuItem(imzaMenu, MenuIkon.KOD, "XML İmzala (XAdES)", e -> handleXadesSign());
        addMenuItem(imzaMenu, MenuIkon.MUHUR, "CAdES İmzala", e -> handleCadesSign());
        imzaMenu.addSeparator();
        addMenuItem(imzaMenu, MenuIkon.KALKAN, "İmza Doğrula (kart gerekmez)", e -> handleVerify());
        sol.add(buildMenuButton("İmzala", MenuIkon.KALEM, ACCENT_AMBER, imzaMenu));

        JPopupMenu ayarMenu = buildPopupMenu();
        // uiRole is read only while the bar is built. Changing it afterwards does not add or
        // remove these items.
        if (uiRole.canUseDiagnostics()) {
            addMenuItem(ayarMenu, MenuIkon.SAAT, "Zaman Damgası Ayarları",
                    e -> TimestampSettingsDialog.show(this, timestampConfig));
        }
        addMenuItem(ayarMenu, MenuIkon.BULUT, "Uzaktan İmza Ayarları",
                e -> RemoteSignSettingsDialog.show(this, remoteSignService));
        addMenuItem(ayarMenu, MenuIkon.ANAHTAR, "Jalvator İBYS Girişi", e -> handleIbysLogin());
        sol.add(buildMenuButton("Ayarlar", MenuIkon.DISLI, ACCENT_CYAN, ayarMenu));

        JPopupMenu yardimMenu = buildPopupMenu();
        if (uiRole.canUseDiagnostics()) {
            addMenuItem(yardimMenu, MenuIkon.NABIZ, "Sistem Tanısı", e -> handleDiagnostics());
            addMenuItem(yardimMenu, MenuIkon.KURE, "SGK Erişim Testi", e -> handleSgkErisimTesti());
            addMenuItem(yardimMenu, MenuIkon.PENCERE, "Tarayıcı Kart Testi", e -> handleBrowserCardTest());
            // The separators sit inside the role check, so without diagnostics the Help menu does
            // not open with a stray separator.
            yardimMenu.addSeparator();
            addMenuItem(yardimMenu, MenuIkon.YUKARI, "Log Gönder", e -> handleSendLog());
            addMenuItem(yardimMenu, MenuIkon.INDIR, "Güncellemeleri Denetle", e -> handleGuncellemeDenetle());
            yardimMenu.addSeparator();
        }
        addMenuItem(yardimMenu, MenuIkon.KATMAN, "Sürüm Geçmişi", e -> surumGecmisiPenceresi());
        sol.add(buildMenuButton("Yardım", MenuIkon.SORU, TEXT_SECONDARY, yardimMenu));

        bar.add(sol, BorderLayout.WEST);
        return bar;
    }

    /**
     * Kaynak görüntüyü her adımda yarıya indirerek kademeli küçültür, sonra hedef
     * boyuta bikübik ölçekler; tek adımlı büyük küçültmedeki örnekleme bozulmasını azaltır.
     */
    private static BufferedImage kademeliKucult(BufferedImage kaynak, int hedefG, int hedefY) {
        // Each pass halves both sides, and stops as soon as one more halving would reach or go
        // below the target on either axis. For a 256×256 source and a 36×36 target, the passes
        // give 128 and then 64; the final bicubic draw then takes 64 down to 36. If the target is
        // not smaller than half the source, no pass runs and only the final draw scales.
        BufferedImage o = kaynak;
        int g = kaynak.getWidth();
        int y = kaynak.getHeight();
        while (g / 2 > hedefG && y / 2 > hedefY) {
            g /= 2;
            y /= 2;
            BufferedImage ara = new BufferedImage(g, y, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ga = ara.createGraphics();
            ga.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ga.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ga.drawImage(o, 0, 0, g, y, null);
            ga.dispose();
            o = ara;
        }
        BufferedImage sonuc = new BufferedImage(hedefG, hedefY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gs = sonuc.createGraphics();
        gs.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        gs.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        gs.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gs.drawImage(o, 0, 0, hedefG, hedefY, null);
        gs.dispose();
        return sonuc;
    }

    /**
     * Jalvator marka ikonunu yükler ve üst çubuk için verilen yüksekliğe ölçekler.
     * Sırasıyla 256, 128 ve 64 px'lik classpath kaynakları denenir; hiçbiri
     * okunamazsa yerine bir glif döner.
     */
    private static JLabel buildLogoLabel(int targetHeight) {
        String[] adaylar = {"icons/jalvator-icon-256.png", "icons/jalvator-icon-128.png", "icons/jalvator-icon-64.png"};
        for (String kaynak : adaylar) {
            try (InputStream is = EimzaApplication.class.getClassLoader().getResourceAsStream(kaynak)) {
                if (is == null) continue;
                BufferedImage src = ImageIO.read(is);
                if (src == null || src.getHeight() <= 0) continue;
                // Width keeps the source aspect ratio; for a 256×256 source and height 36 it comes
                // out as 36. Math.max keeps a very tall image from producing a zero width, which
                // BufferedImage would reject.
                int w = Math.max(1, Math.round(src.getWidth() * (targetHeight / (float) src.getHeight())));
                BufferedImage dst = kademeliKucult(src, w, targetHeight);
                JLabel l = new JLabel(new ImageIcon(dst));
                l.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
                return l;
            } catch (IOException | RuntimeException e) {
                // bir sonraki adaya düş
            }
        }
        // This glyph is shown only when none of the three PNG resources can be read.
        JLabel yedek = new JLabel("\u29c1");
        yedek.setFont(FONT_TITLE.deriveFont(Font.BOLD, 18f));
        yedek.setForeground(ACCENT_CYAN);
        return yedek;
    }

    /** Pencere simgesi: marka ikonunun 16–256 px çok-boyut kümesi. */
    static List<Image> loadAppIcons() {
        List<Image> ikonlar = new ArrayList<>();
        // Sizes with no matching resource are left out, so the list may be shorter than six, or
        // empty.
        for (int boyut : new int[]{16, 32, 48, 64, 128, 256}) {
            Image i = loadIcon(boyut);
            if (i != null) ikonlar.add(i);
        }
        return ikonlar;
    }

    /** classpath'teki marka PNG'sini verilen boyutta yükler; yoksa {@code null}. */
    static Image loadIcon(int boyut) {
        String yol = "icons/jalvator-icon-" + boyut + ".png";
        try (InputStream is = EimzaApplication.class.getClassLoader().getResourceAsStream(yol)) {
            return is == null ? null : ImageIO.read(is);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static JPopupMenu buildPopupMenu() {
        JPopupMenu m = new JPopupMenu();
        m.setBackground(BG_ELEVATED);
        m.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        Tema.ayricaBoya(m);
        return m;
    }

    private static void addMenuItem(JPopupMenu menu, MenuIkon ikon, String label, ActionListener action) {
        JMenuItem item = new JMenuItem(label);
        item.setBackground(BG_ELEVATED);
        item.setForeground(TEXT_PRIMARY);
        item.setFont(FONT_UI);
        item.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 16));
        item.setIcon(ikon);
        item.setIconTextGap(10);
        item.addActionListener(action);
        menu.add(item);
    }

    private JButton buildMenuButton(String label, Color accent, JPopupMenu menu) {
        return buildMenuButton(label, null, accent, menu);
    }

    /** İkonlu üst-çubuk menü düğmesi; açılır menü düğmenin altına bağlanır. */
    private JButton buildMenuButton(String label, MenuIkon ikon, Color accent, JPopupMenu menu) {
        JButton b = buildIconButton(label + menuArrow(), accent, null);
        if (ikon != null) {
            b.setIcon(ikon);
            b.setIconTextGap(6);
            dugmeOlcusunuTazele(b);
        }
        // The popup opens 2 px below the button's bottom edge, aligned with its left side.
        b.addActionListener(e -> menu.show(b, 0, b.getHeight() + 2));
        return b;
    }

    /** Menü açılır oku — fontun gerçekten gösterebildiği ilk glifi seçer (tofu önleme). */
    private static String menuArrow() {
        int[] adaylar = {0x2304 /* ⌄ */, 0x25BC /* ▼ */, 0x203A /* › */};
        for (int c : adaylar) {
            // FONT_UI is checked for null before use. When it can display none of the candidates,
            // the label gets no arrow at all rather than an undisplayable box.
            if (FONT_UI != null && FONT_UI.canDisplay(c)) {
                return "  " + new String(Character.toChars(c));
            }
        }
        return "";
    }

    private void handleSendLog() {
        // Günlük dosyasının çözümlenmesi ve eski günlüklerin taranması diske erişir;
        // çağıran iş parçacığını bloklamasın.
        new Thread(() -> {
            File resolved = resolveLogFile();
            long size = (resolved == null) ? 0 : resolved.length();
            // Burada yalnızca özet bilgiler toplanır; arşiv sonraki adımda hazırlanır.
            List<File> eskiler = (resolved == null) ? List.of() : dondurulmusGunlukler(resolved);
            // These are lengths of the .gz files themselves, which is why the dialogs call the
            // figure compressed.
            long eskiBoyut = eskiler.stream().mapToLong(File::length).sum();
            // The dialogs are opened back on the event dispatch thread, after the disk work has
            // finished on the helper thread. When no log file is found, the size is 0 and the list
            // of old logs is empty.
            SwingUtilities.invokeLater(() -> continueSendLog(resolved, size, eskiler, eskiBoyut));
        }, "log-gonder-cozumleme").start();
    }

    private void continueSendLog(File logFile, long logSize, List<File> eskiler, long eskiBoyut) {

        // The checks run in a fixed order: missing file, upload disabled, empty URL, non-https
        // URL, then user approval. Only a run that passes all of them reaches a network call.
        if (logFile == null) {
            String expected = new File(logFileName).getAbsolutePath();
            logError("Log dosyası bulunamadı: " + expected);
            setStatus("Log dosyası yok", false);
            showErrDlg("Log Dosyası Yok",
                    "Gönderilecek günlük dosyası bulunamadı: " + expected);
            return;
        }

        // Gönderim yalnızca açık yapılandırmayla gerçekleşir.
        // Gönderim etkin değilse hiçbir ağ isteği yapılmaz; günlük yalnızca
        // kullanıcı isterse ZIP olarak diske kaydedilir.
        if (!logUploadEnabled) {
            boolean save = showConfirmDlg(
                    "Log Gönderimi Kapalı", ACCENT_AMBER, "Diske Kaydet",
                    "Günlüğün destek birimine GÖNDERİLMESİ bu kurulumda kapalıdır; "
                            + "hiçbir ağ isteği yapılmayacaktır.", "",
                    "Günlük dosyası SGK/Medula iletişimine ve imzalama işlemlerine ait teşhis verisi içerebileceği için "
                            + "ürünle birlikte hazır bir gönderim adresi GELMEZ. Sistem yöneticisi kendi destek uç noktasını "
                            + "app.support.logUploadEnabled, app.support.logUploadUrl ve app.support.email ayarlarıyla tanımlamalıdır.",
                    "", "Dilerseniz günlüğü ZIP olarak diske kaydedip destek birimine kendiniz iletebilirsiniz.",
                    "Arşive bugünün günlüğüyle birlikte " + eskiler.size() + " önceki gün günlüğü de eklenir ("
                            + eskiBoyut + " bayt, sıkıştırılmış).");
            if (save) {
                saveLogArchive(logFile, eskiler);
            }
            return;
        }

        String url = (logUploadUrl != null) ? logUploadUrl.trim() : "";
        if (url.isEmpty()) {
            boolean save = showConfirmDlg(
                    "Yapılandırma Eksik", ACCENT_AMBER, "Diske Kaydet",
                    "Log gönderimi açık ancak destek adresi (app.support.logUploadUrl) tanımlı değil; gönderim yapılmadı.", "",
                    "Yöneticinizden kurumunuzun destek uç noktasını tanımlamasını isteyin. Bu arada günlüğü ZIP olarak "
                            + "diske kaydedip elden iletebilirsiniz.", "",
                    "Arşive bugünün günlüğüyle birlikte " + eskiler.size() + " önceki gün günlüğü de eklenir ("
                            + eskiBoyut + " bayt, sıkıştırılmış).");
            if (save) {
                saveLogArchive(logFile, eskiler);
            }
            return;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://")) {
            // Günlük şifrelenmemiş bir bağlantı üzerinden gönderilmez.
            logError("Log gönderimi reddedildi, destek adresi https:// değil: " + url);
            setStatus("Gönderim reddedildi", false);
            showErrDlg("Güvensiz Destek Adresi",
                    "app.support.logUploadUrl değeri https:// ile başlamıyor: " + url
                            + " — günlük şifrelenmemiş bir bağlantı üzerinden gönderilmez.");
            return;
        }

        // ── Açık onayı; hiçbir şey onaysız gönderilmez ─────────
        String recipient = (supportEmail != null) ? supportEmail.trim() : "";
        String instanceId = RuntimeInfo.isInitialized()
                ? RuntimeInfo.getInstanceId() : "bilinmiyor";
        boolean approved = showConfirmDlg(
                "Log Gönderim Onayı", ACCENT_RED, "Gönder",
                "Aşağıdaki günlük dosyası ZIP'lenip destek birimine gönderilecektir:", "",
                "Dosya  : " + logFile.getAbsolutePath(),
                "Boyut  : " + logSize + " bayt",
                "Eskiler: " + eskiler.size() + " önceki gün günlüğü (" + eskiBoyut + " bayt, sıkıştırılmış)",
                "Adres  : " + url,
                "Alıcı  : " + (recipient.isEmpty() ? "(destek uç noktasının varsayılanı)" : recipient),
                "Oturum : " + instanceId, "",
                "Günlük; SGK/Medula işlem kodlarını, kart ve terminal bilgisini, imzalama "
                        + "adımlarını ve hata ayrıntılarını içerir. Kimlik alanları kısaltılmış olarak yer alır: "
                        + "TC kimlik numarasının SON 4 HANESİ ve ad-soyadın BAŞ HARFLERİ. Onaylamazsanız hiçbir "
                        + "şey gönderilmez.");
        if (!approved) {
            logToArea("Log gönderimi kullanıcı tarafından iptal edildi.");
            return;
        }

        // Arşivleme ve gönderim, arayüzü dondurmamak için arka plan iş parçacığında yürütülür.
        File file = logFile;
        String targetUrl = url;
        String targetRecipient = recipient;
        String subjectId = instanceId;
        new Thread(() -> uploadLogArchive(file, targetUrl, targetRecipient, subjectId, eskiler)).start();
    }

    /** Günlük dosyasını çözümler: önce yapılandırılan yol, yoksa çalışma dizinindeki {@code spring.log}. */
    private File resolveLogFile() {
        File configured = new File(logFileName);
        if (configured.exists()) return configured;
        // The fallback is relative to the process working directory, not to the configured log
        // folder.
        File legacy = new File("spring.log");
        return legacy.exists() ? legacy : null;
    }

    /** Günlüğü ve döndürülmüş eski günlükleri bir ZIP bayt dizisine paketler; eklenemeyen eski günlükler atlanır. */
    private static byte[] zipLogFile(File logFile, List<File> eskiler) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole archive is built in memory. An error on the current log propagates to the
        // caller; errors on old logs are only logged.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            zipGirdisiEkle(zos, logFile);
            for (File eski : eskiler) {
                // Okunamayan bir eski günlük arşivin tamamını bozmamalı; atlanır.
                try {
                    zipGirdisiEkle(zos, eski);
                } catch (IOException e) {
                    log.warn("Döndürülmüş günlük arşive eklenemedi, atlanıyor: {} — {}", eski.getName(), e.toString());
                }
            }
        }
        return baos.toByteArray();
    }

    /** Dosyayı (büyükse yalnız kuyruğunu) ZIP girdisi olarak ekler. */
    private static void zipGirdisiEkle(ZipOutputStream zos, File dosya) throws IOException {
        // The bytes are read before the entry is opened. A file that cannot be read therefore
        // throws before anything reaches the stream, and no half-written entry is left behind.
        // This lets the caller skip that file and keep the rest of the archive valid.
        byte[] icerik = girdiIcerigi(dosya);
        zos.putNextEntry(new ZipEntry(dosya.getName()));
        zos.write(icerik);
        zos.closeEntry();
    }

    /**
     * Bir dosya için arşive girecek baytları döndürür. 16 MiB'i aşan dosyalardan
     * yalnızca son 16 MiB alınır ve başına kesildiğini bildiren bir not eklenir.
     */
    private static byte[] girdiIcerigi(File dosya) throws IOException {
        long boy = dosya.length();
        // The limit is 16 MiB (16 × 1024 × 1024). A file of exactly this size is still read whole.
        if (boy <= 16777216L) {
            return Files.readAllBytes(dosya.toPath());
        }
        byte[] not = ("[Jalvator Signer] Dosya " + boy
                + " bayt; yalnız son 16777216 baytı arşive alındı, başı kesildi.\n")
                .getBytes(StandardCharsets.UTF_8);
        // For a 20 MiB file (20,971,520 bytes), reading starts at offset 4,194,304, so the last
        // 16,777,216 bytes are kept. The result is the UTF-8 note followed by those bytes.
        byte[] kuyruk = new byte[16777216];
        try (RandomAccessFile raf = new RandomAccessFile(dosya, "r")) {
            raf.seek(boy - 16777216L);
            raf.readFully(kuyruk);
        }
        byte[] sonuc = new byte[not.length + kuyruk.length];
        System.arraycopy(not, 0, sonuc, 0, not.length);
        System.arraycopy(kuyruk, 0, sonuc, not.length, kuyruk.length);
        return sonuc;
    }

    /**
     * {@code logFile} ile aynı klasörde, adı {@code logFile} adı ve nokta ile başlayıp
     * {@code .gz} ile biten döndürülmüş günlükleri bulur. Dosyalar değişiklik zamanına göre
     * en yeniden eskiye sıralanır; en fazla 7 farklı güne ait ve toplamı 8 MiB'i aşmayan
     * dosyalar seçilir. Hiçbiri yoksa boş liste döner.
     */
    private static List<File> dondurulmusGunlukler(File logFile) {
        // Taking the absolute file first gives a bare relative name such as spring.log a parent
        // folder, namely the working directory.
        File klasor = logFile.getAbsoluteFile().getParentFile();
        if (klasor == null) {
            return List.of();
        }
        // The trailing dot is part of the prefix, so for spring.log a name like
        // spring.log.<day>.0.gz matches, while spring.logx.gz does not.
        final String onEk = logFile.getName() + ".";
        File[] bulunan = klasor.listFiles(candidate ->
                candidate.isFile()
                        && candidate.getName().startsWith(onEk)
                        && candidate.getName().toLowerCase(Locale.ROOT).endsWith(".gz"));
        // listFiles returns null when the folder cannot be listed; that case is treated the same
        // as finding no rotated logs.
        if (bulunan == null || bulunan.length == 0) {
            return List.of();
        }
        // The order comes from modification time, not from the file name, so the 7 days kept are
        // the most recently written ones.
        Arrays.sort(bulunan, Comparator.comparingLong(File::lastModified).reversed());

        List<File> secilen = new ArrayList<>();
        Set<String> gunler = new HashSet<>();
        long toplam = 0;
        // Files arrive newest first. A file from a day that is already selected is always a
        // candidate. A file from a new day is a candidate only while fewer than 7 days are held. A
        // file that would push the total past 8 MiB (8,388,608 bytes) is skipped, but the loop
        // goes on, so a later, smaller file can still fit. A day counts only once one of its files
        // has been taken.
        for (File f : bulunan) {
            String gun = gunAnahtari(f.getName());
            // En yeni 7 güne ait dosyalar, toplam boyut sınırını aşmadıkça alınır.
            if (gunler.contains(gun) || gunler.size() < 7) {
                if (toplam + f.length() <= 8388608L) {
                    gunler.add(gun);
                    secilen.add(f);
                    toplam += f.length();
                }
            }
        }
        return secilen;
    }

    /** Dosya adından {@link #ARSIV_GUN_DESENI} ile gün anahtarını çıkarır; eşleşme yoksa adın kendisini döndürür. */
    private static String gunAnahtari(String ad) {
        Matcher m = ARSIV_GUN_DESENI.matcher(ad);
        // find() takes the first match anywhere in the name. A name with no match becomes its own
        // key, so each such file uses up one of the 7 day slots.
        return m.find() ? m.group() : ad;
    }

    private static final Pattern ARSIV_GUN_DESENI;

}
