package com.jalvator.signer.ui;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.remote.RemoteSignService;
import com.jalvator.signer.runtime.GuncellemeGozcusu;
import com.jalvator.signer.runtime.GuncelleyiciBaslatici;
import com.jalvator.signer.runtime.IslemDurumu;
import com.jalvator.signer.services.BatchSignService;
import com.jalvator.signer.services.BatchUnsignService;
import com.jalvator.signer.services.DiagnosticsService;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.LogService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.PdfInventoryService;
import com.jalvator.signer.services.SgkErisimTesti;
import com.jalvator.signer.services.XadesService;
import com.jalvator.signer.timestamp.TimestampConfig;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);
    private final LogService logService;

    private UiRole uiRole = UiRole.DEFAULT;

    @Value("${app.timestampEnabled:'false'}")
    private String timestampEnabled;

    @Value("${app.ltvEnabled:'false'}")
    private String ltvEnabled;

    @Value("${app.ui.role:admin}")
    void setUiRole(String raw) {
        uiRole = UiRole.parse(raw);
    }

    static Color BG_BASE = new Color(921361);
    static Color BG_SURFACE = new Color(1447965);
    static Color BG_ELEVATED = new Color(1974569);
    static Color BORDER_COLOR = new Color(2764085);
    static Color ACCENT_CYAN = new Color(54527);
    static Color ACCENT_GREEN = new Color(58998);
    static Color ACCENT_AMBER = new Color(16757504);
    static Color ACCENT_RED = new Color(16731212);
    static Color ACCENT_PURPLE = new Color(11176191);
    static Color TEXT_PRIMARY = new Color(15527924);
    static Color TEXT_SECONDARY = new Color(8029076);
    static Color TEXT_DIM = new Color(4870240);
    static Color SERIT = new Color(1711395);
    static Color LOG_METIN = new Color(4907957);
    static Color KAYDIRMA_TUTAC = new Color(3027776);
    static Color KAYDIRMA_YOL = new Color(1447965);
    static Color SECIM_ZEMIN = new Color(536925439, true);

    private static final int LOGO_HEIGHT = 36;

    static final Font FONT_MONO;
    static final Font FONT_MONO_SM;
    static final Font FONT_UI;
    static final Font FONT_UI_BOLD;
    static final Font FONT_LABEL;
    static final Font FONT_TITLE;

    private final ESignatureService signatureService;
    private final PadesService padesService;
    private final XadesService xadesService;
    private final DiagnosticsService diagnosticsService;
    private final SgkErisimTesti sgkErisimTesti;
    private final ObjectProvider<GuncellemeGozcusu> gozcuSaglayici;
    private final PdfInventoryService pdfInventoryService;
    private final BatchSignService batchSignService;
    private final BatchUnsignService batchUnsignService;
    private final TimestampConfig timestampConfig;
    private final RemoteSignService remoteSignService;

    // Süren bir iş olup olmadığını bildirir
    private final transient IslemDurumu islemDurumu;

    private JLabel guncellemeEtiketi;

    private transient javax.swing.Timer tepsiyeInmeSayaci;

    private final int tepsiyeInmeGecikmesiMs;

    /**
     * Lower bound applied by tepsiyeInmeSuresiCoz to any positive setting, which becomes at least
     * 10000 ms.
     */
    private static final int TEPSIYE_EN_KISA_SN = 10;

    private JLabel remoteStatusLabel;

    private final JTable table;
    public final DefaultTableModel tableModel;
    private final JTextArea logArea;
    public List<CertificateModel> currentCerts;

    private JLabel statusDot;
    private JLabel statusLabel;
    private JLabel lisansEtiketi;
    private JComponent temaIkonu;

    // ==========
    // Sistem tepsisi (system tray)
    // ==========

    private TrayIcon trayIcon;

    /**
     * Empty on purpose. Calling it forces the class to load, which runs the static initializer
     * that loads the theme and fonts.
     */
    static void sinifiYukle() {}

    /**
     * Yazı tipini kaynaktan yükleyip kaydeder; yüklenemezse sistemdeki
     * Monospaced (Fira için) ya da SansSerif yazı tipine düşer.
     */
    private static Font loadFont(String resourcePath, float size) {
        // A missing resource yields null and goes straight to the fallback. A read or font-format
        // error is swallowed and also falls back.
        try (InputStream is = MainFrame.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                Font f = Font.createFont(Font.TRUETYPE_FONT, is);
                // Registering makes the font available by family name as well as through the
                // returned object.
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
                return f.deriveFont(size);
            }
        } catch (Exception e) {
            // yedek yazı tipine düşülür
        }
        // The fallback depends only on whether the path contains "fira". The size is truncated to
        // an int: 13.0F becomes 13 and 11.0F becomes 11.
        boolean isMono = resourcePath.toLowerCase().contains("fira");
        return new Font(isMono ? "Monospaced" : "SansSerif", Font.PLAIN, (int) size);
    }

    /**
     * Sistem tepsisi simgesi eklendi mi?
     */
    private boolean tepsiHazir = false;

    /**
     * Tepsiye indiğini anlatan ipucu bildirimi bir kez gösterildi mi?
     */
    private boolean tepsiIpucuGosterildi = false;

    private boolean uzaktanImzaUyarisiGosterildi = false;

    private boolean imzaYarimUyarisiGosterildi = false;

    @Value("${logging.file.name:logs/esign-v2/spring.log}")
    private String logFileName;

    private static final String LEGACY_LOG_FILE = "spring.log";

    @Value("${app.support.logUploadEnabled:false}")
    private boolean logUploadEnabled;

    @Value("${app.support.logUploadUrl:}")
    private String logUploadUrl;

    @Value("${app.support.email:}")
    private String supportEmail;

    private static final int ARSIV_ESKI_GUN_SINIRI = 7;
    /**
     * 8388608 bytes is 8 MiB.
     */
    private static final long ARSIV_ESKI_BAYT_TAVANI = 8388608L;
    private static final Pattern ARSIV_GUN_DESENI;
    /**
     * 16777216 bytes is 16 MiB.
     */
    private static final long GIRDI_OKUMA_TAVANI = 16777216L;
    private static final String TARAYICI_TESTI_KAYNAK = "/arac/tarayici-kart-testi.html";

    static {
        // The theme is applied once, at class load time, before any font is loaded or any frame is
        // built.
        Tema.baslangicta(Tema.yukle());
        Font inter = loadFont("/fonts/inter/Inter_18pt-Regular.ttf", 13.0F);
        Font interBold = loadFont("/fonts/inter/Inter_18pt-SemiBold.ttf", 13.0F);
        Font interLabel = loadFont("/fonts/inter/Inter_18pt-Medium.ttf", 11.0F);
        Font interTitle = loadFont("/fonts/inter/Inter_18pt-SemiBold.ttf", 15.0F);
        Font firaCode = loadFont("/fonts/firaCode/FiraCode-Regular.ttf", 12.0F);
        Font firaCodeSm = loadFont("/fonts/firaCode/FiraCode-Light.ttf", 11.0F);
        FONT_UI = inter;
        FONT_UI_BOLD = interBold;
        FONT_LABEL = interLabel;
        FONT_TITLE = interTitle;
        FONT_MONO = firaCode;
        FONT_MONO_SM = firaCodeSm;
        // Matches only the shape of four, two and two digits joined by hyphens. Month and day
        // ranges are not checked.
        ARSIV_GUN_DESENI = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    }

    public MainFrame(
            ESignatureService signatureService,
            PadesService padesService,
            XadesService xadesService,
            DiagnosticsService diagnosticsService,
            LogService logService,
            PdfInventoryService pdfInventoryService,
            BatchSignService batchSignService,
            BatchUnsignService batchUnsignService, TimestampConfig timestampConfig,
            RemoteSignService remoteSignService, IslemDurumu islemDurumu,
            SgkErisimTesti sgkErisimTesti,
            ObjectProvider<GuncellemeGozcusu> gozcuSaglayici,
            @Value("${app.ui.trayIdleSeconds:300}") int tepsiyeInmeSaniye) {
        this.tepsiyeInmeGecikmesiMs = tepsiyeInmeSuresiCoz(tepsiyeInmeSaniye);
        this.islemDurumu = islemDurumu;
        this.signatureService   = signatureService;
        this.padesService       = padesService;
        this.xadesService       = xadesService;
        this.diagnosticsService = diagnosticsService;
        this.sgkErisimTesti     = sgkErisimTesti;
        this.gozcuSaglayici     = gozcuSaglayici;
        this.pdfInventoryService = pdfInventoryService;
        this.batchSignService = batchSignService;
        this.batchUnsignService = batchUnsignService;
        this.timestampConfig = timestampConfig;
        this.remoteSignService = remoteSignService;

        String[] cols = {"TC KİMLİK NO", "SERTİFİKA SAHİBİ", "KART TİPİ", "TERMİNAL", "KART ATR", "ALGORİTMA OID", "ALGORİTMA"};
        // Every cell is read-only, so the table only displays certificate rows.
        this.tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        this.table   = new JTable(this.tableModel);
        // At most one row can be selected at a time.
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.logArea = new JTextArea(10, 30);

        // The log area is handed over before initUI builds the layout.
        logService.setLogArea(this.logArea);

        initUI();
        setupSystemTray();

        // Tepsiye inme sayacını pencere gerçekten tepsiye hazırsa kurar.
        if (tepsiHazir && tepsiyeInmeGecikmesiMs > 0) {
            tepsiyeInmeSayaciniKur();
        } else if (tepsiHazir) {
            // 0 (veya negatif) = kapalı: pencere tepsiye kendiliğinden inmez; siz kapatana
            // dek açık kalır ve kendiliğinden güncellemeyi erteler.
            log.info("Pencerenin kendiliğinden tepsiye inmesi KAPALI (app.ui.trayIdleSeconds=0). "
                    + "Pencere siz kapatana kadar açık kalır; açık pencere kendiliğinden güncellemeyi erteler.");
        }

        this.logService = logService;
        // The frame is passed to the signature service only at the end, after the table, log area,
        // tray and timer are set up.
        signatureService.setMainFrame(this);
    }

    private void initUI() {
        setTitle("Orion Esign");
        setIconImages(MainFrame.loadAppIcons());
        setSize(1024, 700);
        // The minimum equals the initial size, so the window can grow but never shrink below
        // 1024x700.
        setMinimumSize(new Dimension(1024, 700));

        // X butonu normal kapatma yerine sistem tepsisine indirir
        // Eğer tepsi yoksa onay sorulur ve onaylanırsa uygulamadan çıkılır
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Iconifying also goes through minimizeToTray. When no tray icon was added, that path
        // exits the application.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowIconified(java.awt.event.WindowEvent e) {
                minimizeToTray();
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                if (!tepsiHazir) {
                    Object[] options = {"Kapat", "Vazgeç"};
                    int result = JOptionPane.showOptionDialog(
                            null,
                            "Sistem tepsisi kullanılamıyor. Uygulamayı kapatmak istediğinize emin misiniz?",
                            "Çıkış Onayı",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[1]
                    );
                    // YES_OPTION is 0, which is the index of "Kapat" in options. Closing the
                    // dialog returns CLOSED_OPTION (-1) and counts as cancel.
                    if (result == JOptionPane.YES_OPTION) {
                        uygulamadanCik();
                    } else {
                        log.info("EXIT — kullanıcı çıkıştan vazgeçti");
                    }
                    return;
                }
                // Pencere kapatıldı, uygulama ÇALIŞMAYA DEVAM EDER (tepsiye iner).
                // Kullanıcı tamamen kapatmak isterse tepsi menüsündeki "Çıkış"ı kullanır.
                log.info("WINDOW-CLOSE — pencere tepsiye indirildi, uygulama çalışmaya devam ediyor");
                minimizeToTray();
                // İlk kapatışta tepsiye indiğimizi bildir (bir kereliğine)
                if (!tepsiIpucuGosterildi && trayIcon != null) {
                    TepsiBildirimi.goster(
                            "Orion Esign çalışmaya devam ediyor",
                            "Pencere kapatıldı ama uygulama arka planda açık. Tamamen kapatmak için "
                                    + "tepsi simgesine sağ tıklayıp Çıkış'ı seçin.", false, MainFrame.this::getBackFromTray);
                    tepsiIpucuGosterildi = true;
                }
            }
        });
        // Centres the window on the screen. It must follow setSize so the final size is used.
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG_BASE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_BASE);

        root.add(buildTopBar(), BorderLayout.NORTH);
        root.add(buildCenter(), BorderLayout.CENTER);
        root.add(buildStatusBar(), BorderLayout.SOUTH);

        setContentPane(root);
        refreshTable();
    }

    // ============================================================
    // SİSTEM TEPSİSİ (SYSTEM TRAY)
    // ============================================================

    /**
     * Sistem tepsisi ikonunu ve sağ-tık menüsünü kurar.
     * AWT {@link SystemTray} kullanılır. Tepsi desteklenmiyorsa sessizce atlanır.
     */
    private void setupSystemTray() {
        if (!SystemTray.isSupported()) {
            return;
        }
        SystemTray tray = SystemTray.getSystemTray();

        // Tepsi ikonu 32px boyutunda yüklenir; yoksa simgenin boş kalmaması
        // için boş bir resim yedeği kullanılır.
        Image image = loadIcon(32);
        if (image == null) {
            image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        }

        PopupMenu menu = new PopupMenu();
        MenuItem showItem = new MenuItem("Göster");
        // Restores through getBackFromTray, which also forces the window to the front.
        // Double-clicking the icon only shows and un-minimizes it.
        showItem.addActionListener(e -> SwingUtilities.invokeLater(MainFrame.this::getBackFromTray));
        MenuItem exitItem = new MenuItem("Çıkış");
        exitItem.addActionListener(e -> uygulamadanCik());
        menu.add(showItem);
        menu.addSeparator();
        menu.add(exitItem);

        trayIcon = new TrayIcon(image, "Orion Esign", menu);
        // Scales the 32 px image to whatever size the tray uses.
        trayIcon.setImageAutoSize(true);

        // Çift tık pencereyi geri getirir
        trayIcon.addActionListener(e -> {
            setVisible(true);
            setExtendedState(JFrame.NORMAL);
        });

        try {
            tray.add(trayIcon);
            // This is the only place tepsiHazir becomes true, and only after add() succeeds. All
            // close, minimize and idle-timer behaviour branches on it.
            tepsiHazir = true;
        } catch (AWTException e) {
            // Cleared so the hint checks on trayIcon != null skip notifications for an icon that
            // was never added.
            trayIcon = null;
            // Tepsi simgesi eklenemedi; sebebi kayda geçir
            log.error("TrayIcon eklenemedi, pencere kapatma davranışı eski hale dönüyor: {}", e.getMessage());
        }
    }

    /**
     * Bu çalıştırmada sistem tepsisi kullanılabiliyor mu?
     */
    public boolean tepsideBaslatilabilir() {
        return tepsiHazir;
    }

    /**
     * Uygulamayı pencere göstermeden tepside başlatır ve ipucu bildirimini bir kez gösterir.
     */
    public void tepsideBaslat() {
        log.info("START-MINIMIZED — uygulama tepside başlatıldı, pencere gösterilmiyor");

        if (!tepsiIpucuGosterildi && trayIcon != null) {
            TepsiBildirimi.goster(
                    "Orion Esign arka planda başladı",
                    "Pencereyi açmak için tepsi simgesine çift tıklayın. Kapatmak için "
                            + "sağ tıklayıp Çıkış'ı seçin.", false, MainFrame.this::getBackFromTray);
            tepsiIpucuGosterildi = true;
        }
    }

    /**
     * Tepsideki pencereyi geri açar ve ÖNE GETİRİR.
     * setVisible(true) tek başına bazı işletim sistemlerinde pencereyi öne çıkarmaz.
     *
     * Bu yüzden küçültüldüyse önce normal boyuta döner, sonra "en üstte" bayrağını
     * kısaca açıp kapatarak pencereyi ÖN PLANA zorlarız.
     */
    public void getBackFromTray() {
        if (getExtendedState() == JFrame.ICONIFIED) {
            setExtendedState(JFrame.NORMAL);
        }
        setVisible(true);
        // Önde aç: en üstte yap → öne getir → en üstten indir
        setAlwaysOnTop(true);
        toFront();
        setAlwaysOnTop(false);
        // Taking focus here stops a pending idle timer through the focus listener.
        requestFocus();
    }

    /**
     * Pencere şu an tepsiye indirilmiş (görünmez) mi?
     */
    public boolean tepsideMi() {
        // Also true before the window was ever shown, for example after tepsideBaslat, which never
        // makes it visible.
        return !isVisible();
    }

    /**
     * Güncelleme etiketini görünür yapar ve yeni sürüm hazır bildirimini tepside gösterir.
     * Pencereye Event Dispatch Thread üzerinden dokunulur.
     */
    public void guncellemeHazirBildir() {
        EventQueue.invokeLater(() -> {
            // The null check covers calls that arrive before the label has been created.
            if (guncellemeEtiketi != null) {
                guncellemeEtiketi.setVisible(true);
            }
            TepsiBildirimi.goster(
                    "Yeni sürüm hazır",
                    "Orion Esign'ın yeni sürümü indirildi. Kurmak için uygulamayı yeniden başlatın; "
                            + "uygun bir anda yapmazsanız kendiliğinden kurulacak.", false, MainFrame.this::getBackFromTray);
        });
    }

    /**
     * Güncelleme etiketini gizler.
     */
    public void guncellemeUyarisiniKaldir() {
        EventQueue.invokeLater(() -> {
            if (guncellemeEtiketi != null) {
                guncellemeEtiketi.setVisible(false);
            }
        });
    }

    /**
     * Yeni sürümü kurmak için güncelleyiciyi hazırlayıp uygulamadan çıkar.
     * Kullanıcı isteğiyle çağrıldıysa önce onay sorulur; güncelleyici başlatılamazsa
     * uygulama kapatılmaz.
     */
    public void guncellemeIcinYenidenBaslat(boolean kendiliginden) {
        // An automatic restart skips the confirmation and proceeds straight to the updater.
        if (!kendiliginden) {
            int cevap = JOptionPane.showConfirmDialog(this,
                    "Yeni sürümü kurmak için uygulama kapatılıp yeniden açılacak.\n\n"
                            + "Sürerken imza atılamaz; işlem birkaç dakika sürebilir.\n"
                            + "Şimdi yapılsın mı?",
                    "Güncelleme", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (cevap != JOptionPane.YES_OPTION) {
                log.info("GÜNCELLEME — kullanıcı şimdi yeniden başlatmaktan vazgeçti.");
                return;
            }
        }
        // When the updater cannot be started the application stays open. In automatic mode only a
        // warning is logged and no dialog is shown.
        if (!GuncelleyiciBaslatici.yenidenBaslatmayiKur()) {
            log.warn("GÜNCELLEME — güncelleyici başlatılamadı; uygulama KAPATILMIYOR.");
            if (!kendiliginden) {
                JOptionPane.showMessageDialog(this,
                        "Güncelleyici bulunamadı, uygulama yeniden başlatılamıyor.\n\n"
                                + "Güncellemek için uygulamayı tepsi simgesinden kapatıp\n"
                                + "kısayoldan yeniden açın.",
                        "Güncelleme", JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        log.info("GÜNCELLEME — uygulama kapatılıyor ({}), güncelleyici ardından çalışacak.",
                kendiliginden ? "kendiliğinden" : "kullanıcı isteğiyle");
        // Reached only after the updater was set up successfully.
        uygulamadanCik();
    }

    // ─────────────────────────────────────────────
    //  KENDİLİĞİNDEN TEPSİYE İNME
    // ─────────────────────────────────────────────

    /**
     * Pencere odağı kaybedince sayaç başlar, odak geri gelince durur. Süre dolduğunda
     * pencere görünür, uygulamanın hiçbir penceresi etkin değil ve süren iş yoksa
     * pencere tepsiye indirilir.
     */
    private void tepsiyeInmeSayaciniKur() {
        // One-shot timer armed by focus loss. When it fires it hides the window only if the window
        // is visible, no window of this application is active, and no job is running. A skipped
        // firing is not retried; the next focus loss arms it again.
        tepsiyeInmeSayaci = new javax.swing.Timer(tepsiyeInmeGecikmesiMs, e -> {
            if (!isVisible()) {
                return; // zaten tepsideyiz
            }
            if (uygulamaPenceresiEtkinMi()) {
                return; // Kullanıcı uygulamanın bir penceresinde
            }
            if (islemDurumu.isVar()) {
                log.debug("Tepsiye inme ertelendi: süren iş var.");
                return;
            }
            log.info("Pencere {} sn pasif ve iş yok — sessizce tepsiye indiriliyor.",
                    tepsiyeInmeGecikmesiMs / 1000);
            minimizeToTray();
        });
        // Without this the timer would keep firing every delay period while the window stays
        // unfocused. Because it fires once, a hide deferred by a running job waits for the next
        // focus loss.
        tepsiyeInmeSayaci.setRepeats(false);

        addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowLostFocus(java.awt.event.WindowEvent e) {
                // restart() rather than start(), so every focus loss counts the full delay again
                // from zero.
                tepsiyeInmeSayaci.restart();   // başkasına geçtin → sayaç BU ANDAN başlar
            }

            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                // Gaining focus, including through getBackFromTray, cancels a pending hide.
                tepsiyeInmeSayaci.stop();      // bizim oldun → bekleme biter
            }
        });
    }

    /** Saniyeyi ms'e çevirir; 0 veya negatif kapalı demektir, çok kısa değer en kısa süreye çekilir. */
    private static int tepsiyeInmeSuresiCoz(int saniye) {
        // Examples: 0 or -5 gives 0 (off), 5 gives 10000 (raised to the minimum), 300 gives
        // 300000.
        if (saniye <= 0) {
            return 0; // KAPALI: tepsiye kendiliğinden in YOK.
        }
        if (saniye < TEPSIYE_EN_KISA_SN) {
            log.warn("app.ui.trayIdleSeconds={} çok kısa; {} sn'ye çekildi. "
                    + "Kapatmak istiyorsanız 0 yazın.", saniye, TEPSIYE_EN_KISA_SN);
            return TEPSIYE_EN_KISA_SN * 1000;
        }
        return saniye * 1000;
    }

    /**
     * Kullanıcı şu an BU uygulamanın herhangi bir penceresinde mi?
     */
    private boolean uygulamaPenceresiEtkinMi() {
        java.awt.Window etkin = java.awt.KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getActiveWindow();
        if (etkin == null) {
            return false; // hiçbir pencere odakta değil → biz de değiliz
        }
        // Walks the owner chain, so a dialog owned by this frame counts as active. A dialog with a
        // null owner does not count, and the frame may hide behind it.
        for (java.awt.Window w = etkin; w != null; w = w.getOwner()) {
            if (w == this) {
                return true; // penceremiz VEYA sahibi bizim pencere olan bir alt pencere
            }
        }
        return false;
    }

    /**
     * Pencereyi gizler ve sistem tepsisine indirir.
     * Tepsi yoksa (desteklenmiyorsa) güvenli yedek olarak uygulamadan çıkılır —
     * böylece asla "görünmeyen ama açık" bir işlem bırakılmaz.
     */
    private void minimizeToTray() {
        if (tepsiHazir) {
            setVisible(false);
        } else {
            // Tepsi yok: pencere olmadan başka kapatma yolu yok, güvenli yedek çıkışa düşülür.
            uygulamadanCik();
        }
    }

    /**
     * Kart oturumlarını kapatıp uygulamadan tamamen çıkar.
     */
    private void uygulamadanCik() {
        try {
            // Closes card sessions before the JVM exits. Any exception is logged and exit still
            // happens.
            signatureService.logoutAll();
        } catch (Exception e) {
            // Çıkış hiçbir şey yüzünden ENGELLENMEZ: oturum kapatma başarısızsa yine de çıkıyoruz.
            log.warn("Çıkışta kart oturumları kapatılamadı: {}", e.toString());
        }
        log.info("EXIT — uygulama sonlandırılıyor");
        System.exit(0);
    }
}
