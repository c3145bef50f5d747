/*
 * Builds and runs the application's main Swing window: a top bar of popup menus, a table of
 * detected smart-card certificates, a scrolling log area and a status bar. Menu actions collect
 * input on the event dispatch thread through modal dark dialogs (file choice, overwrite
 * confirmation, PIN entry). They then start background threads for card login, signing,
 * verification, diagnostics or log packaging. Those threads report back through logToArea,
 * logError and setStatus, which all hop onto the event thread. Rows of tableModel and entries of
 * currentCerts share the same index, so a selected table row picks its certificate. Closing the
 * window, iconifying it or leaving it unfocused hides it to the system tray when a tray icon was
 * added; exiting logs out every card session before the JVM stops.
 */
package com.jalvator.signer.ui;

import com.jalvator.signer.EimzaApplication;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.ImzaciSonucu;
import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.license.LicenseStatus;
import com.jalvator.signer.remote.RemoteSignService;
import com.jalvator.signer.runtime.DosyaYolu;
import com.jalvator.signer.runtime.GuncellemeGozcusu;
import com.jalvator.signer.runtime.GuncelleyiciBaslatici;
import com.jalvator.signer.runtime.IslemDurumu;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.Platform;
import com.jalvator.signer.runtime.RuntimeInfo;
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
import com.jalvator.signer.timestamp.TimestampSettings;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);
    /**
     * Assigned only on the last line of the constructor. The constructor hands the log area to the
     * service through its parameter, so nothing during initUI reads this field.
     */
    private final LogService logService;

    /**
     * Replaced from the app.ui.role setting before initUI runs. buildTopBar asks canUseDiagnostics
     * to decide whether the timestamp settings, diagnostics, log sending and update-check items
     * exist at all, so the role must be known before the menus are built.
     */
    private UiRole uiRole = UiRole.DEFAULT;

    /**
     * Kept as text rather than a boolean. zamanDamgasiAcik treats it as on only when the trimmed
     * value equals "true" ignoring case, so the quoted default and any other text mean off.
     */
    @Value("${app.timestampEnabled:'false'}")
    private String timestampEnabled;

    /**
     * Read the same way as timestampEnabled, by ltvAcik and again inline inside the XAdES worker
     * thread; only a trimmed, case-insensitive "true" turns LTV on.
     */
    @Value("${app.ltvEnabled:'false'}")
    private String ltvEnabled;

    /**
     * Palette built from packed RGB integers. The fields are static but not final, so they can be
     * reassigned at runtime. Renderers and paintComponent overrides read them each time they
     * paint, while setBackground and setForeground calls copy the value that was current when the
     * component was built.
     */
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
    /**
     * The two-argument constructor with true takes the top byte of the integer as alpha, unlike
     * the other colors, which are opaque; used for the selected table row and its renderer.
     */
    static Color SECIM_ZEMIN = new Color(536925439, true);

    /**
     * Pixel height that buildLogoLabel scales the brand image to for the top bar; the width
     * follows from the image's aspect ratio.
     */
    private static final int LOGO_HEIGHT = 36;

    /**
     * Assigned exactly once, in the static block below, from loadFont, which always returns a
     * usable font (bundled or a logical fallback), so these are never null after class
     * initialization.
     */
    static final Font FONT_MONO;
    static final Font FONT_MONO_SM;
    static final Font FONT_UI;
    static final Font FONT_UI_BOLD;
    static final Font FONT_LABEL;
    static final Font FONT_TITLE;

    /**
     * Collaborators injected by Spring through the constructor. Menu handlers call them mostly
     * from freshly started background threads, never while holding the event thread for card or
     * network work.
     */
    private final ESignatureService signatureService;
    private final PadesService padesService;
    private final XadesService xadesService;
    private final DiagnosticsService diagnosticsService;
    private final SgkErisimTesti sgkErisimTesti;
    /**
     * Held as an ObjectProvider so a missing watcher bean is not a startup error:
     * handleGuncellemeDenetle calls getIfAvailable and tells the user checking is off when it
     * returns null.
     */
    private final ObjectProvider<GuncellemeGozcusu> gozcuSaglayici;
    private final PdfInventoryService pdfInventoryService;
    private final BatchSignService batchSignService;
    private final BatchUnsignService batchUnsignService;
    private final TimestampConfig timestampConfig;
    private final RemoteSignService remoteSignService;

    // Süren bir iş olup olmadığını bildirir
    private final transient IslemDurumu islemDurumu;

    /**
     * Built hidden in buildStatusBar. guncellemeHazirBildir shows it and guncellemeUyarisiniKaldir
     * hides it; both null-check it because they can be called from outside before or without the
     * status bar.
     */
    private JLabel guncellemeEtiketi;

    /**
     * One-shot idle timer, created only by tepsiyeInmeSayaciniKur when the tray icon was added and
     * the delay is positive; otherwise it stays null and no focus listener is installed.
     */
    private transient javax.swing.Timer tepsiyeInmeSayaci;

    /**
     * Idle delay in milliseconds as returned by tepsiyeInmeSuresiCoz; 0 means the window never
     * hides itself.
     */
    private final int tepsiyeInmeGecikmesiMs;

    /**
     * Lower bound in seconds for a positive idle setting; smaller positive values are raised to
     * this.
     */
    private static final int TEPSIYE_EN_KISA_SN = 10;

    /**
     * Text, color and tooltip are rewritten every 3 seconds by the timer started in
     * baslatUzaktanImzaGostergesi; clicking it opens the remote-signing popup or settings.
     */
    private JLabel remoteStatusLabel;

    /**
     * Single-selection table whose row index doubles as the index into currentCerts.
     */
    private final JTable table;
    /**
     * Column order is fixed by the cols array in the constructor; refreshTable's addRow and
     * handleLogin's setValueAt calls write values in that same order.
     */
    public final DefaultTableModel tableModel;
    private final JTextArea logArea;
    /**
     * Null until the first scan finishes, then replaced as a whole list by refreshTable. Handlers
     * index it with the selected table row, so it must stay the same length and order as the table
     * rows.
     */
    public List<CertificateModel> currentCerts;

    /**
     * Colored dot and text of the status bar; setStatus updates both on the event thread, green
     * for ok and red otherwise.
     */
    private JLabel statusDot;
    private JLabel statusLabel;
    private JLabel lisansEtiketi;
    private JComponent temaIkonu;

    // ==========
    // Sistem tepsisi (system tray)
    // ==========

    private TrayIcon trayIcon;

    /**
     * Calling this empty static method forces class initialization, which runs the static block
     * that sets up the theme and loads every font before any instance exists.
     */
    static void sinifiYukle() {}

    /**
     * Yazı tipini kaynaktan yükleyip kaydeder; yüklenemezse sistemdeki
     * Monospaced (Fira için) ya da SansSerif yazı tipine düşer.
     */
    private static Font loadFont(String resourcePath, float size) {
        // A leading slash makes the path absolute on the classpath; getResourceAsStream returns
        // null for a missing resource, which falls through to the logical-font fallback below.
        try (InputStream is = MainFrame.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                Font f = Font.createFont(Font.TRUETYPE_FONT, is);
                // Registering makes the font known to the local graphics environment by its family
                // name, not only through this Font object.
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
                // Font.createFont yields a 1-point font, so deriveFont is what applies the
                // requested size, for example 13 points for the regular UI font.
                return f.deriveFont(size);
            }
        } catch (Exception e) {
            // yedek yazı tipine düşülür
        }
        // Fallback picks a logical family by looking for a marker substring in the lowercase
        // resource path: monospaced for the code fonts, sans-serif for the rest.
        boolean isMono = resourcePath.toLowerCase().contains("fira");
        // The fallback size is truncated to whole points, so 13.0F becomes 13 and 11.0F becomes
        // 11.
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

    /**
     * Set after the one-shot check in baslatUzaktanImzaGostergesi has shown its tray notice, so
     * that notice appears at most once per run; nothing resets it.
     */
    private boolean uzaktanImzaUyarisiGosterildi = false;

    /**
     * Set when the interrupted-signature notice is shown and reset to false as soon as the warning
     * disappears, so a later interruption is announced again.
     */
    private boolean imzaYarimUyarisiGosterildi = false;

    /**
     * Relative paths resolve against the process working directory; resolveLogFile checks this
     * path first.
     */
    @Value("${logging.file.name:logs/esign-v2/spring.log}")
    private String logFileName;

    /**
     * Second candidate for resolveLogFile when the configured log file does not exist, looked up
     * in the working directory.
     */
    private static final String LEGACY_LOG_FILE = "spring.log";

    /**
     * Off by default; while false, continueSendLog never opens a network connection and only
     * offers to save a ZIP to disk.
     */
    @Value("${app.support.logUploadEnabled:false}")
    private boolean logUploadEnabled;

    @Value("${app.support.logUploadUrl:}")
    private String logUploadUrl;

    /**
     * Optional recipient placed in the upload JSON; when blank the confirmation dialog says the
     * endpoint's default applies.
     */
    @Value("${app.support.email:}")
    private String supportEmail;

    /**
     * At most this many distinct days of rotated logs go into the archive.
     */
    private static final int ARSIV_ESKI_GUN_SINIRI = 7;
    /**
     * 8 MiB (8 × 1024 × 1024 bytes) cap on the summed on-disk size of the rotated logs chosen by
     * dondurulmusGunlukler.
     */
    private static final long ARSIV_ESKI_BAYT_TAVANI = 8388608L;
    /**
     * Compiled in the static block; gunAnahtari uses it to group rotated files by the date-like
     * part of their names.
     */
    private static final Pattern ARSIV_GUN_DESENI;
    /**
     * 16 MiB (16 × 1024 × 1024 bytes) per archive entry; girdiIcerigi keeps only the last
     * this-many bytes of larger files.
     */
    private static final long GIRDI_OKUMA_TAVANI = 16777216L;
    /**
     * Classpath resource that handleBrowserCardTest copies to a temporary file before opening it.
     */
    private static final String TARAYICI_TESTI_KAYNAK = "/arac/tarayici-kart-testi.html";

    static {
        // The theme is loaded and applied first in class initialization, before any font is loaded
        // or any component is created.
        Tema.baslangicta(Tema.yukle());
        // Each font falls back independently, so some can come from bundled files while others use
        // logical families.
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
        // Matches four digits, a dash, two digits, a dash and two digits anywhere in a file name;
        // gunAnahtari uses the first match as a day key.
        ARSIV_GUN_DESENI = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    }

    /**
     * Spring builds the frame with every collaborator plus two settings: the idle seconds before
     * hiding to the tray, 300 by default, and the UI role, admin by default. Building the frame
     * also builds the whole UI, tries to add the tray icon and starts the first card scan.
     */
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
            @Value("${app.ui.trayIdleSeconds:300}") int tepsiyeInmeSaniye,
            @Value("${app.ui.role:admin}") String uiRol) {
        // Rol, menüleri kuran initUI() çağrısından önce atanmalıdır.
        this.uiRole = UiRole.parse(uiRol);
        // Converted once here, before setupSystemTray, because the decision below to install the
        // idle timer reads the converted value.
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

        // Display column names. The index of each name is relied on by the renderer's column
        // coloring (0 cyan, 1 primary), by refreshTable's addRow and by handleLogin's setValueAt
        // calls.
        String[] cols = {"TC KİMLİK NO", "SERTİFİKA SAHİBİ", "KART TİPİ", "TERMİNAL", "KART ATR", "ALGORİTMA OID", "ALGORİTMA"};
        // Anonymous subclass that makes every cell read-only, so double-clicking a row never
        // starts an editor.
        this.tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        this.table   = new JTable(this.tableModel);
        // Single selection makes getSelectedRow identify exactly one card for the handlers.
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.logArea = new JTextArea(10, 30);

        // The log area is handed to the service before initUI lays it out, so lines written by the
        // service during the first scan already have a target.
        logService.setLogArea(this.logArea);

        // initUI must run before setupSystemTray. The window listener it installs reads tepsiHazir
        // at event time, not at install time, so it sees the value the tray setup leaves behind.
        initUI();
        // If the tray cannot be used, tepsiHazir stays false; closing then asks for confirmation
        // and iconifying exits, because a hidden window could not be brought back.
        setupSystemTray();

        // Tepsiye inme sayacını pencere gerçekten tepsiye hazırsa kurar.
        if (tepsiHazir && tepsiyeInmeGecikmesiMs > 0) {
            // The idle timer only exists when a tray icon is present, since minimizeToTray without
            // a tray exits the application instead of hiding.
            tepsiyeInmeSayaciniKur();
        } else if (tepsiHazir) {
            // 0 (veya negatif) = kapalı: pencere tepsiye kendiliğinden inmez; siz kapatana
            // dek açık kalır ve kendiliğinden güncellemeyi erteler.
            log.info("Pencerenin kendiliğinden tepsiye inmesi KAPALI (app.ui.trayIdleSeconds=0). "
                    + "Pencere siz kapatana kadar açık kalır; açık pencere kendiliğinden güncellemeyi erteler.");
        }

        // Stored last; nothing between the start of the constructor and this line reads the field.
        this.logService = logService;
        // Gives the signature service a reference back to this frame once the UI, table and log
        // area exist.
        signatureService.setMainFrame(this);
    }

    private void initUI() {
        setTitle("Orion Esign");
        // The icon list may be empty if no sized brand PNG is on the classpath; then the platform
        // default icon remains.
        setIconImages(MainFrame.loadAppIcons());
        setSize(1024, 700);
        // The minimum equals the initial size, so the layout never has to fit a window smaller
        // than 1024 × 700.
        setMinimumSize(new Dimension(1024, 700));

        // X butonu normal kapatma yerine sistem tepsisine indirir
        // Eğer tepsi yoksa onay sorulur ve onaylanırsa uygulamadan çıkılır
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Replaces the default close behavior: iconifying and closing both lead to minimizeToTray,
        // which hides the window when a tray exists and exits otherwise.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowIconified(java.awt.event.WindowEvent e) {
                // Iconifying also hides the window completely instead of leaving it in the task
                // bar, and it exits when there is no tray.
                minimizeToTray();
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                // Without a tray there is no way back to a hidden window, so closing asks for
                // confirmation and then really exits.
                if (!tepsiHazir) {
                    Object[] options = {"Kapat", "Vazgeç"};
                    // showOptionDialog returns the index of the clicked option: "Kapat" is index
                    // 0, which equals YES_OPTION, "Vazgeç" is 1, and closing the dialog returns
                    // -1; both of the latter reach the cancel branch. The second option is the
                    // default.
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
                // With a tray present, closing only hides the window; the process, its card
                // sessions and its timers keep running.
                minimizeToTray();
                // İlk kapatışta tepsiye indiğimizi bildir (bir kereliğine)
                if (!tepsiIpucuGosterildi && trayIcon != null) {
                    // The one-time hint is shared with tepsideBaslat through tepsiIpucuGosterildi,
                    // so whichever runs first uses it up; clicking the notification brings the
                    // window back.
                    TepsiBildirimi.goster(
                            "Orion Esign çalışmaya devam ediyor",
                            "Pencere kapatıldı ama uygulama arka planda açık. Tamamen kapatmak için "
                                    + "tepsi simgesine sağ tıklayıp Çıkış'ı seçin.", false, MainFrame.this::getBackFromTray);
                    tepsiIpucuGosterildi = true;
                }
            }
        });
        // Called after setSize so the 1024 × 700 frame is centered on screen.
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG_BASE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_BASE);

        // Order matters: buildStatusBar creates statusDot and statusLabel, which refreshTable's
        // setStatus calls write to once the scan thread reports.
        root.add(buildTopBar(), BorderLayout.NORTH);
        root.add(buildCenter(), BorderLayout.CENTER);
        root.add(buildStatusBar(), BorderLayout.SOUTH);

        setContentPane(root);
        // Starts the first card scan while the frame is still being constructed; the scan runs on
        // a background thread and fills the table later.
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
        // On platforms without tray support, tepsiHazir stays false and trayIcon stays null.
        if (!SystemTray.isSupported()) {
            return;
        }
        SystemTray tray = SystemTray.getSystemTray();

        // Tepsi ikonu 32px boyutunda yüklenir; yoksa simgenin boş kalmaması
        // için boş bir resim yedeği kullanılır.
        Image image = loadIcon(32);
        // A blank 32 × 32 transparent image keeps the TrayIcon constructor from receiving a null
        // image when the resource is missing.
        if (image == null) {
            image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        }

        PopupMenu menu = new PopupMenu();
        MenuItem showItem = new MenuItem("Göster");
        // The restore action is queued onto the Swing event thread before it touches the frame.
        showItem.addActionListener(e -> SwingUtilities.invokeLater(MainFrame.this::getBackFromTray));
        MenuItem exitItem = new MenuItem("Çıkış");
        // "Çıkış" is the only tray path that really ends the process; it logs out card sessions
        // first.
        exitItem.addActionListener(e -> uygulamadanCik());
        menu.add(showItem);
        menu.addSeparator();
        menu.add(exitItem);

        trayIcon = new TrayIcon(image, "Orion Esign", menu);
        // Auto-size lets the platform scale the 32-pixel image to whatever icon size the tray
        // uses.
        trayIcon.setImageAutoSize(true);

        // Çift tık pencereyi geri getirir
        trayIcon.addActionListener(e -> {
            // This action restores visibility and normal state but, unlike getBackFromTray, does
            // not toggle always-on-top to force the window to the front.
            setVisible(true);
            setExtendedState(JFrame.NORMAL);
        });

        try {
            // tepsiHazir becomes true only after a successful add, so every later tray decision
            // reflects whether the icon is actually in the tray.
            tray.add(trayIcon);
            tepsiHazir = true;
        } catch (AWTException e) {
            // Clearing trayIcon makes all notification paths skip, since each checks trayIcon !=
            // null.
            trayIcon = null;
            // Tepsi simgesi eklenemedi; sebebi kayda geçir
            log.error("TrayIcon eklenemedi, pencere kapatma davranışı eski hale dönüyor: {}", e.getMessage());
        }
    }

    /**
     * Bu çalıştırmada sistem tepsisi kullanılabiliyor mu?
     */
    public boolean tepsideBaslatilabilir() {
        // Reflects only the result of setupSystemTray, which ran during construction.
        return tepsiHazir;
    }

    /**
     * Uygulamayı pencere göstermeden tepside başlatır ve ipucu bildirimini bir kez gösterir.
     */
    public void tepsideBaslat() {
        log.info("START-MINIMIZED — uygulama tepside başlatıldı, pencere gösterilmiyor");

        // Skipped when the hint was already shown on an earlier close or when no tray icon exists.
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
        // Restoring from iconified first, because toFront has no visible effect on a minimized
        // window.
        if (getExtendedState() == JFrame.ICONIFIED) {
            setExtendedState(JFrame.NORMAL);
        }
        setVisible(true);
        // Önde aç: en üstte yap → öne getir → en üstten indir
        setAlwaysOnTop(true);
        toFront();
        setAlwaysOnTop(false);
        // Asks for keyboard focus after the window is raised so typing goes straight to it.
        requestFocus();
    }

    /**
     * Pencere şu an tepsiye indirilmiş (görünmez) mi?
     */
    public boolean tepsideMi() {
        // Any invisible state counts, including a frame that was never shown because the app
        // started in the tray.
        return !isVisible();
    }

    /**
     * Güncelleme etiketini görünür yapar ve yeni sürüm hazır bildirimini tepside gösterir.
     * Pencereye Event Dispatch Thread üzerinden dokunulur.
     */
    public void guncellemeHazirBildir() {
        // Queued onto the event thread so callers on any thread can use it; the label may still be
        // null if the status bar has not been built.
        EventQueue.invokeLater(() -> {
            if (guncellemeEtiketi != null) {
                guncellemeEtiketi.setVisible(true);
            }
            // The notification is sent even if the label is missing; clicking it restores the
            // window.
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
        // true means an automatic restart: no confirmation is asked and no error dialog is shown
        // on failure, only log lines.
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
        // If the updater cannot be prepared the method returns without exiting, so the running
        // version stays usable.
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
        // Only reached after the updater was prepared; exit logs out all card sessions and stops
        // the JVM with status 0.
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
        // The timer fires once after the configured delay. It re-checks visibility, focus and
        // running work at fire time, because any of them may have changed since focus was lost.
        tepsiyeInmeSayaci = new javax.swing.Timer(tepsiyeInmeGecikmesiMs, e -> {
            if (!isVisible()) {
                return; // zaten tepsideyiz
            }
            // Focus inside any window owned by this frame, such as an open DarkDialog, counts as
            // active use.
            if (uygulamaPenceresiEtkinMi()) {
                return; // Kullanıcı uygulamanın bir penceresinde
            }
            // A running job only postpones hiding until the next focus loss, because the timer
            // does not repeat and is not restarted here.
            if (islemDurumu.isVar()) {
                log.debug("Tepsiye inme ertelendi: süren iş var.");
                return;
            }
            // For example, a 300000 ms delay logs 300 seconds; integer division drops any
            // fraction.
            log.info("Pencere {} sn pasif ve iş yok — sessizce tepsiye indiriliyor.",
                    tepsiyeInmeGecikmesiMs / 1000);
            minimizeToTray();
        });
        // One-shot: each focus loss starts one countdown, not a repeating check.
        tepsiyeInmeSayaci.setRepeats(false);

        // The countdown follows window focus: losing it restarts the timer from zero, regaining it
        // cancels the pending hide.
        addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowLostFocus(java.awt.event.WindowEvent e) {
                // restart() resets an already running countdown, so repeated focus switches always
                // measure from the latest loss.
                tepsiyeInmeSayaci.restart();   // başkasına geçtin → sayaç BU ANDAN başlar
            }

            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                tepsiyeInmeSayaci.stop();      // bizim oldun → bekleme biter
            }
        });
    }

    /** Saniyeyi ms'e çevirir; 0 veya negatif kapalı demektir, çok kısa değer en kısa süreye çekilir. */
    private static int tepsiyeInmeSuresiCoz(int saniye) {
        // Worked values: 300 becomes 300000 ms, 5 becomes 10000 ms with a warning, and 0 or any
        // negative value becomes 0, meaning off.
        if (saniye <= 0) {
            return 0; // KAPALI: tepsiye kendiliğinden in YOK.
        }
        // Positive values under the minimum are raised to 10 seconds rather than refused; the log
        // tells the user to write 0 to switch hiding off.
        if (saniye < TEPSIYE_EN_KISA_SN) {
            log.warn("app.ui.trayIdleSeconds={} çok kısa; {} sn'ye çekildi. "
                    + "Kapatmak istiyorsanız 0 yazın.", saniye, TEPSIYE_EN_KISA_SN);
            return TEPSIYE_EN_KISA_SN * 1000;
        }
        // Seconds to milliseconds for every value from the minimum upward.
        return saniye * 1000;
    }

    /**
     * Kullanıcı şu an BU uygulamanın herhangi bir penceresinde mi?
     */
    private boolean uygulamaPenceresiEtkinMi() {
        // The keyboard focus manager reports the application's currently active window, or null
        // when another application has focus.
        java.awt.Window etkin = java.awt.KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getActiveWindow();
        if (etkin == null) {
            return false; // hiçbir pencere odakta değil → biz de değiliz
        }
        // Walks the owner chain upward, so a dialog owned by this frame, or owned by one of its
        // dialogs, counts as this frame being in use.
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
        // Hiding keeps the process, timers and sessions alive; the tray icon is the way back.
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
        // Logging out is attempted but never allowed to block exit: any exception is only logged
        // as a warning.
        try {
            signatureService.logoutAll();
        } catch (Exception e) {
            // Çıkış hiçbir şey yüzünden ENGELLENMEZ: oturum kapatma başarısızsa yine de çıkıyoruz.
            log.warn("Çıkışta kart oturumları kapatılamadı: {}", e.toString());
        }
        log.info("EXIT — uygulama sonlandırılıyor");
        // Stops the JVM with status 0 regardless of the logout result.
        System.exit(0);
    }
    // ══════════════════════════════════════════════════════════════
    // Üst Şerit (Menü Çubuğu)
    // ══════════════════════════════════════════════════════════════

    private JPanel buildTopBar() {
        // BorderLayout with only the WEST area used, so the logo, title and menu buttons stay at
        // the left edge.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_SURFACE);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        // Only the 60-pixel height matters; the north region of a BorderLayout stretches the width
        // to the frame.
        bar.setPreferredSize(new Dimension(0, 60));

        // Sol: Logo + başlık
        JPanel sol = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        sol.setOpaque(false);
        // An invisible 60-pixel strut makes the flow row 60 pixels tall; FlowLayout centers the
        // shorter components vertically in that row.
        sol.add(Box.createVerticalStrut(60));
        JLabel logo = buildLogoLabel(LOGO_HEIGHT);
        sol.add(logo);
        // Title text shown next to the logo at FONT_TITLE size.
        JLabel title = new JLabel("Jalvator Signer");
        title.setFont(FONT_TITLE);
        title.setForeground(TEXT_PRIMARY);
        sol.add(title);
        sol.add(Box.createHorizontalStrut(8));

        // Menü butonları
        JPopupMenu kartMenu = buildPopupMenu();
        // Each item's listener runs on the event thread; handlers that need the card or disk start
        // their own threads.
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
        // Role-gated items are simply left out of the menu, so a restricted role never sees them.
        if (uiRole.canUseDiagnostics()) {
            addMenuItem(ayarMenu, MenuIkon.SAAT, "Zaman Damgası Ayarları",
                    e -> TimestampSettingsDialog.show(this, timestampConfig));
        }
        // Remote-signing settings and the login item stay available to every role.
        addMenuItem(ayarMenu, MenuIkon.BULUT, "Uzaktan İmza Ayarları",
                e -> RemoteSignSettingsDialog.show(this, remoteSignService));
        addMenuItem(ayarMenu, MenuIkon.ANAHTAR, "Jalvator İBYS Girişi", e -> handleIbysLogin());
        sol.add(buildMenuButton("Ayarlar", MenuIkon.DISLI, ACCENT_CYAN, ayarMenu));

        JPopupMenu yardimMenu = buildPopupMenu();
        // Diagnostics, network tests, log sending and update checks are grouped behind the same
        // role check and followed by a separator; only the version history item remains for other
        // roles.
        if (uiRole.canUseDiagnostics()) {
            addMenuItem(yardimMenu, MenuIkon.NABIZ, "Sistem Tanısı", e -> handleDiagnostics());
            addMenuItem(yardimMenu, MenuIkon.KURE, "SGK Erişim Testi", e -> handleSgkErisimTesti());
            addMenuItem(yardimMenu, MenuIkon.PENCERE, "Tarayıcı Kart Testi", e -> handleBrowserCardTest());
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
        // Starts from the source itself; the loop replaces it with successively halved copies.
        BufferedImage o = kaynak;
        int g = kaynak.getWidth();
        int y = kaynak.getHeight();
        // Halves both sides while the halves would still exceed the target. For a 256 × 256 source
        // and a 36 × 36 target: 128 > 36 gives 128, 64 > 36 gives 64, 32 > 36 fails, so one
        // bicubic pass goes from 64 to 36. A source already smaller than the target skips the loop
        // and is scaled up in one pass.
        while (g / 2 > hedefG && y / 2 > hedefY) {
            g /= 2;
            y /= 2;
            // ARGB keeps transparency through every intermediate step.
            BufferedImage ara = new BufferedImage(g, y, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ga = ara.createGraphics();
            ga.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ga.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ga.drawImage(o, 0, 0, g, y, null);
            ga.dispose();
            o = ara;
        }
        // Final bicubic pass to the exact requested size, with antialiasing on for smoother edges.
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
        // Largest candidate first, so the downscale starts from the most detail available.
        String[] adaylar = {"icons/jalvator-icon-256.png", "icons/jalvator-icon-128.png", "icons/jalvator-icon-64.png"};
        for (String kaynak : adaylar) {
            try (InputStream is = EimzaApplication.class.getClassLoader().getResourceAsStream(kaynak)) {
                // A missing resource or an unreadable image moves on to the next size instead of
                // failing.
                if (is == null) continue;
                BufferedImage src = ImageIO.read(is);
                if (src == null || src.getHeight() <= 0) continue;
                // Width keeps the source's aspect ratio. A 256 × 256 image at target height 36
                // gives 256 × 36 / 256 = 36; Math.max(1, …) keeps a very thin image from yielding
                // width 0.
                int w = Math.max(1, Math.round(src.getWidth() * (targetHeight / (float) src.getHeight())));
                BufferedImage dst = kademeliKucult(src, w, targetHeight);
                JLabel l = new JLabel(new ImageIcon(dst));
                // Right padding of 6 pixels separates the logo from the title text in the flow
                // row.
                l.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
                return l;
            } catch (IOException | RuntimeException e) {
                // bir sonraki adaya düş
            }
        }
        // Reached only when no candidate could be read; a text glyph in the accent color takes the
        // logo's place.
        JLabel yedek = new JLabel("\u29c1");
        yedek.setFont(FONT_TITLE.deriveFont(Font.BOLD, 18f));
        yedek.setForeground(ACCENT_CYAN);
        return yedek;
    }

    /** Pencere simgesi: marka ikonunun 16–256 px çok-boyut kümesi. */
    static List<Image> loadAppIcons() {
        List<Image> ikonlar = new ArrayList<>();
        // Sizes with no matching PNG are skipped, so the list holds only the sizes present and may
        // be empty.
        for (int boyut : new int[]{16, 32, 48, 64, 128, 256}) {
            Image i = loadIcon(boyut);
            if (i != null) ikonlar.add(i);
        }
        return ikonlar;
    }

    /** classpath'teki marka PNG'sini verilen boyutta yükler; yoksa {@code null}. */
    static Image loadIcon(int boyut) {
        // The file name is built from the pixel size, for example size 32 reads
        // "icons/jalvator-icon-32.png" from the classpath root through the class loader.
        String yol = "icons/jalvator-icon-" + boyut + ".png";
        try (InputStream is = EimzaApplication.class.getClassLoader().getResourceAsStream(yol)) {
            // ImageIO.read returns null when no reader understands the data, so null covers both
            // missing and unreadable resources.
            return is == null ? null : ImageIO.read(is);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static JPopupMenu buildPopupMenu() {
        JPopupMenu m = new JPopupMenu();
        m.setBackground(BG_ELEVATED);
        m.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        // Theme-specific styling of the popup is delegated to Tema after the base colors and
        // border are set.
        Tema.ayricaBoya(m);
        return m;
    }

    private static void addMenuItem(JPopupMenu menu, MenuIkon ikon, String label, ActionListener action) {
        JMenuItem item = new JMenuItem(label);
        item.setBackground(BG_ELEVATED);
        item.setForeground(TEXT_PRIMARY);
        item.setFont(FONT_UI);
        item.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 16));
        // MenuIkon is used as a Swing Icon; the gap of 10 pixels separates it from the label.
        item.setIcon(ikon);
        item.setIconTextGap(10);
        item.addActionListener(action);
        menu.add(item);
    }

    /**
     * Overload for buttons without an icon; it passes null, which the main overload checks before
     * setting an icon.
     */
    private JButton buildMenuButton(String label, Color accent, JPopupMenu menu) {
        return buildMenuButton(label, null, accent, menu);
    }

    /** İkonlu üst-çubuk menü düğmesi; açılır menü düğmenin altına bağlanır. */
    private JButton buildMenuButton(String label, MenuIkon ikon, Color accent, JPopupMenu menu) {
        // The arrow suffix comes from menuArrow and may be empty; buildIconButton receives a null
        // action, which the button's listener list ignores.
        JButton b = buildIconButton(label + menuArrow(), accent, null);
        if (ikon != null) {
            b.setIcon(ikon);
            b.setIconTextGap(6);
            // The size was computed from the label alone inside buildIconButton, so it is
            // recomputed after the icon is added.
            dugmeOlcusunuTazele(b);
        }
        // Opens the menu aligned to the button's left edge, 2 pixels below its bottom.
        b.addActionListener(e -> menu.show(b, 0, b.getHeight() + 2));
        return b;
    }

    /** Menü açılır oku — fontun gerçekten gösterebildiği ilk glifi seçer (tofu önleme). */
    private static String menuArrow() {
        // Candidates are tried in order and the first one the UI font can draw wins; if none can
        // be drawn the arrow is omitted entirely.
        int[] adaylar = {0x2304 /* ⌄ */, 0x25BC /* ▼ */, 0x203A /* › */};
        for (int c : adaylar) {
            if (FONT_UI != null && FONT_UI.canDisplay(c)) {
                // Two leading spaces separate the arrow from the label text; toChars turns the
                // code point into a string.
                return "  " + new String(Character.toChars(c));
            }
        }
        return "";
    }

    /**
     * Entry point for "Log Gönder": disk work happens on a named background thread, then
     * continueSendLog runs on the event thread with the gathered facts.
     */
    private void handleSendLog() {
        // Günlük dosyasının çözümlenmesi ve eski günlüklerin taranması diske erişir;
        // çağıran iş parçacığını bloklamasın.
        new Thread(() -> {
            File resolved = resolveLogFile();
            // A missing file leads to continueSendLog's error branch; File.length returns 0 for a
            // missing file anyway.
            long size = (resolved == null) ? 0 : resolved.length();
            // Burada yalnızca özet bilgiler toplanır; arşiv sonraki adımda hazırlanır.
            List<File> eskiler = (resolved == null) ? List.of() : dondurulmusGunlukler(resolved);
            // These are the on-disk sizes of the already gzipped files, which is why the dialogs
            // call them compressed.
            long eskiBoyut = eskiler.stream().mapToLong(File::length).sum();
            // Dialogs must be built on the event thread, so the rest of the flow is queued there.
            SwingUtilities.invokeLater(() -> continueSendLog(resolved, size, eskiler, eskiBoyut));
        }, "log-gonder-cozumleme").start();
    }

    private void continueSendLog(File logFile, long logSize, List<File> eskiler, long eskiBoyut) {

        // No log file at either location: shows the absolute path of the configured name, the
        // first place looked.
        if (logFile == null) {
            // Resolved against the working directory, matching how resolveLogFile looked it up.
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
            // Returns true only when the user presses "Diske Kaydet"; cancelling or closing leaves
            // nothing written.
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

        // Trimmed so a value made only of spaces counts as empty.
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
        // The instance id goes into the upload's subject; "bilinmiyor" stands in when RuntimeInfo
        // is not initialized yet.
        String instanceId = RuntimeInfo.isInitialized()
                ? RuntimeInfo.getInstanceId() : "bilinmiyor";
        // Red confirmation listing the file, sizes, target, recipient and what the log contains;
        // nothing is packed or sent unless "Gönder" is pressed.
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
        // A declined confirmation only writes a line to the log area; no archive is built.
        if (!approved) {
            logToArea("Log gönderimi kullanıcı tarafından iptal edildi.");
            return;
        }

        // Arşivleme ve gönderim, arayüzü dondurmamak için arka plan iş parçacığında yürütülür.
        new Thread(() -> uploadLogArchive(logFile, url, recipient, instanceId, eskiler)).start();
    }

    /** Günlük dosyasını çözümler: önce yapılandırılan yol, yoksa çalışma dizinindeki {@code spring.log}. */
    private File resolveLogFile() {
        // First candidate: the configured path, relative to the working directory unless absolute.
        File configured = new File(logFileName);
        if (configured.exists()) return configured;
        File legacy = new File(LEGACY_LOG_FILE);
        // Returns null when neither file exists; continueSendLog treats null as "no log".
        return legacy.exists() ? legacy : null;
    }

    /** Günlüğü ve döndürülmüş eski günlükleri bir ZIP bayt dizisine paketler; eklenemeyen eski günlükler atlanır. */
    private static byte[] zipLogFile(File logFile, List<File> eskiler) throws IOException {
        // The whole archive is built in memory. The main entry holds at most 16 MiB plus a short
        // note, and the older logs together are capped at 8 MiB of file length before zipping.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            // A failure on the current log propagates and fails the whole save or upload.
            zipGirdisiEkle(zos, logFile);
            for (File eski : eskiler) {
                // Okunamayan bir eski günlük arşivin tamamını bozmamalı; atlanır.
                try {
                    // Each older log is added in its own try, so one unreadable file is logged and
                    // skipped while the rest still go in.
                    zipGirdisiEkle(zos, eski);
                } catch (IOException e) {
                    log.warn("Döndürülmüş günlük arşive eklenemedi, atlanıyor: {} — {}", eski.getName(), e.toString());
                }
            }
        }
        // The ZipOutputStream is closed by the try block first, which writes the central
        // directory, so the bytes taken here form a complete archive.
        return baos.toByteArray();
    }

    /** Dosyayı (büyükse yalnız kuyruğunu) ZIP girdisi olarak ekler. */
    private static void zipGirdisiEkle(ZipOutputStream zos, File dosya) throws IOException {
        // The content is read before putNextEntry, so a read failure throws before any entry is
        // opened and no half-written entry is left in the archive for zipLogFile to skip.
        byte[] icerik = girdiIcerigi(dosya);
        // Only the bare file name is stored, without directories.
        zos.putNextEntry(new ZipEntry(dosya.getName()));
        zos.write(icerik);
        zos.closeEntry();
    }

    /**
     * Bir dosya için arşive girecek baytları döndürür. 16 MiB'i aşan dosyalardan
     * yalnızca son 16 MiB alınır ve başına kesildiğini bildiren bir not eklenir.
     */
    private static byte[] girdiIcerigi(File dosya) throws IOException {
        // Length is read once; files at or under 16 MiB are read whole.
        long boy = dosya.length();
        if (boy <= GIRDI_OKUMA_TAVANI) {
            return Files.readAllBytes(dosya.toPath());
        }
        // The note states the original size and is placed before the tail, so the reader sees the
        // cut first.
        byte[] not = ("[Jalvator Signer] Dosya " + boy
                + " bayt; yalnız son 16777216 baytı arşive alındı, başı kesildi.\n")
                .getBytes(StandardCharsets.UTF_8);
        // The constant fits in an int, so the cast is exact and the buffer is exactly 16 MiB.
        byte[] kuyruk = new byte[(int) GIRDI_OKUMA_TAVANI];
        try (RandomAccessFile raf = new RandomAccessFile(dosya, "r")) {
            // Worked case: a 20,000,000-byte file seeks to 20,000,000 − 16,777,216 = 3,222,784 and
            // reads the last 16,777,216 bytes. If the file shrinks after its length was read,
            // readFully throws EOFException.
            raf.seek(boy - GIRDI_OKUMA_TAVANI);
            raf.readFully(kuyruk);
        }
        // Result length is the note's UTF-8 length plus 16,777,216.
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
        // The absolute path is used so a bare relative name still has a parent directory.
        File klasor = logFile.getAbsoluteFile().getParentFile();
        if (klasor == null) {
            return List.of();
        }
        // The prefix includes the dot after the log's own name, so for "spring.log" only names
        // starting with "spring.log." can match, and the live file itself never does.
        final String onEk = logFile.getName() + ".";
        // Keeps only regular files with that prefix and a ".gz" ending in any case; listFiles
        // returns null if the directory cannot be read.
        File[] bulunan = klasor.listFiles(candidate ->
                candidate.isFile()
                        && candidate.getName().startsWith(onEk)
                        && candidate.getName().toLowerCase(Locale.ROOT).endsWith(".gz"));
        if (bulunan == null || bulunan.length == 0) {
            return List.of();
        }
        // Newest first by modification time, so the day and size limits below keep the most recent
        // logs.
        Arrays.sort(bulunan, Comparator.comparingLong(File::lastModified).reversed());

        List<File> secilen = new ArrayList<>();
        Set<String> gunler = new HashSet<>();
        long toplam = 0;
        // A file is taken when its day is already chosen or fewer than 7 days are chosen, and only
        // if it still fits under 8 MiB. With 5, 4 and 2 MiB files (newest first), 5 is taken, 4 is
        // skipped because 9 > 8, and 2 is taken for 7 MiB. A skipped file does not claim its day.
        for (File f : bulunan) {
            // Files without a date-like part each count as their own day, since the key is then
            // the whole name.
            String gun = gunAnahtari(f.getName());
            // En yeni 7 güne ait dosyalar, toplam boyut sınırını aşmadıkça alınır.
            if (gunler.contains(gun) || gunler.size() < ARSIV_ESKI_GUN_SINIRI) {
                if (toplam + f.length() <= ARSIV_ESKI_BAYT_TAVANI) {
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
        // find() searches anywhere in the name and the first match becomes the key.
        Matcher m = ARSIV_GUN_DESENI.matcher(ad);
        // Without a match the whole file name is the key, so such files never share a day.
        return m.find() ? m.group() : ad;
    }
    /** Kayıt diyaloğunun sonucu: seçilen dosya (iptalde null) ve yerel pencerenin üzerine yazmayı sorup sormadığı. */
    private record KayitSecimi(File dosya, boolean yerelPencereSordu) {}

    /**
     * Runs on the event thread for the dialogs, then writes the archive on a background thread.
     */
    private void saveLogArchive(File logFile, List<File> eskiler) {
        // The time stamp makes the suggested file name unique per second.
        String zaman = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        KayitSecimi secim = dosyaKaydet("Günlük Arşivini Kaydet", "Ornek_Uygulama-log-" + zaman + ".zip");
        // A cancelled dialog returns without any message.
        if (secim.dosya() == null) return;   // diyalog iptal edildi — hata göstermiyoruz

        File hedef = secim.dosya();
        boolean adDegisti = false;
        // Uzantı .zip değilse eklenir.
        if (!hedef.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            hedef = new File(hedef.getParentFile(), hedef.getName() + ".zip");
            adDegisti = true;
        }
        // Yerel pencere üzerine yazmayı zaten sorduysa ve ad değişmediyse tekrar sorulmaz.
        boolean yerelSormusSayilir = secim.yerelPencereSordu() && !adDegisti;
        if (hedef.exists() && !yerelSormusSayilir) {
            boolean overwrite = showConfirmDlg("Dosya Zaten Var", ACCENT_AMBER,
                    "Üzerine Yaz",
                    "Seçtiğiniz dosya zaten var ve üzerine yazılırsa mevcut içeriği KAYBOLUR:",
                    "",
                    hedef.getAbsolutePath(),
                    "",
                    "Devam etmek istiyor musunuz?");
            if (!overwrite) {
                logToArea("Günlük arşivi kaydedilmedi (üzerine yazma iptal edildi).");
                return;
            }
        }
        // Effectively final copy so the worker lambda can capture the final target.
        File dosya = hedef;
        new Thread(() -> {
            try {
                // logToArea, setStatus and logError all queue their UI work, so they can be called
                // from this worker thread.
                logToArea("Günlük arşivi hazırlanıyor...");
                byte[] zipBytes = zipLogFile(logFile, eskiler);
                Files.write(dosya.toPath(), zipBytes);
                log.info("Günlük arşivi diske kaydedildi: {} dosya, {} byte (ZIP)",
                        1 + eskiler.size(), zipBytes.length);
                logToArea("Günlük arşivi kaydedildi: " + dosya.getAbsolutePath());
                setStatus("Günlük kaydedildi ✓", true);
                SwingUtilities.invokeLater(() -> showInfoDlg("Kaydedildi",
                        "Günlük arşivi şu dosyaya yazıldı: " + dosya.getAbsolutePath(), ACCENT_GREEN));
            } catch (Exception ex) {
                // The user-facing reason is built by PiiMask.istisna; the full exception goes only
                // to the application log.
                String neden = com.jalvator.signer.runtime.PiiMask.istisna(ex);
                logError("Günlük arşivi kaydedilemedi: " + neden);
                log.error("SaveLog Error", ex);
                setStatus("Kayıt hatası", false);
                SwingUtilities.invokeLater(() -> showErrDlg("Kaydedilemedi",
                        "Günlük arşivi şu dosyaya yazılamadı: " + dosya.getAbsolutePath()
                        + " — " + neden));
            }
        }).start();
    }

    /**
     * Runs on a background thread started by continueSendLog after the user confirmed; it builds
     * the same archive as saving to disk.
     */
    private void uploadLogArchive(File logFile, String targetUrl, String recipient, String subjectId, List<File> eskiler) {
        try {
            logToArea("Log dosyası hazırlanıyor...");
            setStatus("Log gönderiliyor...", true);

            // Dosyaları ZIP olarak sıkıştır (eski günlükler dahil — kaydet ile aynı paket)
            byte[] zipBytes = zipLogFile(logFile, eskiler);
            // Base64 grows the payload by a third: a 3,000,000-byte ZIP becomes a
            // 4,000,000-character string, all held in memory along with the JSON.
            String base64Zip = Base64.getEncoder().encodeToString(zipBytes);

            log.info("Log sıkıştırıldı: {} dosya, {} byte (ZIP)", 1 + eskiler.size(), zipBytes.length);

            // Recipient and subject are escaped with jsonEscape; the Base64 text needs no escaping
            // since its alphabet has no quote or backslash.
            String jsonPayload = String.format("""
                {
                  "email": "%s",
                  "subject": "Dsigner Log - %s",
                  "body": "Kullanıcı onayıyla gönderilen uygulama hata günlüğü.",
                  "attachmentBase64": "%s"
                }
                """, jsonEscape(recipient), jsonEscape(subjectId), base64Zip);

            URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "*/*");
            // 15 seconds to connect and 30 seconds to wait for a response; a timeout throws and
            // reaches the catch block.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Needed before getOutputStream so the connection sends a request body.
            conn.setDoOutput(true);

            // The body is UTF-8 encoded JSON; closing the stream ends the request body.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Reading the status code completes the exchange with the server.
            int responseCode = conn.getResponseCode();
            log.info("Log Send HTTP Status: {}", responseCode);

            // Only 200 and 201 count as success; any other status is logged and shown in the
            // status bar without a dialog.
            if (responseCode == 200 || responseCode == 201) {
                logToArea("Log dosyası başarıyla destek birimine iletildi.");
                setStatus("Log gönderildi ✓", true);
                SwingUtilities.invokeLater(() -> showInfoDlg("Başarılı", "Sistem logları başarıyla destek birimine gönderildi.", ACCENT_GREEN));
            } else {
                logError("Log gönderilemedi. Sunucu hatası: HTTP " + responseCode);
                setStatus("Gönderim hatası", false);
            }
        } catch (Exception ex) {
            logError("Log gönderme sırasında kritik hata: " + ex.getMessage());
            log.error("SendLog Error", ex);
            setStatus("Kritik hata", false);
        }
    }

    /**
     * Backslashes are doubled first; doing it after the quotes would double the backslash just
     * added. Example: a"b becomes a\"b. CR is dropped and LF becomes a space, so a multi-line
     * value stays on one JSON line.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", " ");
    }

    // ── UI builders ───────────────────────────────────────────────────────────

    private JPanel buildCenter() {
        // Four rows in one column: label, card table, label, log, with the table and log sharing
        // the extra height.
        JPanel center = new JPanel(new GridBagLayout());
        center.setBackground(BG_BASE);
        center.setBorder(new EmptyBorder(16, 16, 8, 16));

        GridBagConstraints g = new GridBagConstraints();
        g.fill    = GridBagConstraints.BOTH;
        // weightx 1 with fill BOTH makes every row span the full width.
        g.weightx = 1;
        g.gridx   = 0;

        // Card table
        g.insets = new Insets(0, 0, 12, 0);
        g.gridy  = 0;
        g.weighty = 0;
        center.add(sectionLabel("BAĞLI AKILLI KARTLAR"), g);

        g.gridy   = 1;
        // The table gets 38 percent and the log 62 percent of any extra vertical space; the labels
        // have weight 0 and keep their natural height.
        g.weighty = 0.38;
        center.add(buildTablePanel(), g);

        // Log
        g.gridy   = 2;
        g.weighty = 0;
        g.insets  = new Insets(4, 0, 8, 0);
        center.add(sectionLabel("İŞLEM KAYITLARI"), g);

        g.gridy   = 3;
        g.weighty = 0.62;
        // Insets are reset to zero for the log so it reaches the panel's inner edge.
        g.insets  = new Insets(0, 0, 0, 0);
        center.add(buildLogPanel(), g);

        return center;
    }

    /**
     * Small dim caption placed above the table and above the log.
     */
    private JLabel sectionLabel(String t) {
        JLabel l = new JLabel(t);
        l.setFont(FONT_LABEL);
        l.setForeground(TEXT_DIM);
        l.setBorder(new EmptyBorder(0, 4, 4, 0));
        return l;
    }

    private JScrollPane buildTablePanel() {
        table.setBackground(BG_ELEVATED);
        table.setForeground(TEXT_PRIMARY);
        table.setFont(FONT_MONO_SM);
        // Rows are 34 pixels tall; grid lines and spacing are off so the zebra colors meet edge to
        // edge.
        table.setRowHeight(34);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionBackground(SECIM_ZEMIN);
        table.setSelectionForeground(TEXT_PRIMARY);
        table.setFillsViewportHeight(true);
        table.setBorder(BorderFactory.createEmptyBorder());

        // Object.class renderer covers every column since the model reports Object for all of
        // them.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                // The super call fills text and default state; the colors set afterwards override
                // it.
                super.getTableCellRendererComponent(t, v, sel, foc, row, col);
                // Inner padding of 12 pixels left and right is reapplied on every call because the
                // superclass resets the border.
                setBorder(new EmptyBorder(0, 12, 0, 12));
                setFont(FONT_MONO_SM);
                if (sel) {
                    setBackground(SECIM_ZEMIN);
                    setForeground(ACCENT_CYAN);
                } else {
                    // Zebra stripes: even rows use BG_ELEVATED and odd rows SERIT, for example row
                    // 0 elevated, row 1 striped.
                    setBackground(row % 2 == 0 ? BG_ELEVATED : SERIT);
                    // Column 0 (identity number) is cyan, column 1 (owner) primary, and every
                    // other column secondary.
                    setForeground(col == 0 ? ACCENT_CYAN : col == 1 ? TEXT_PRIMARY : TEXT_SECONDARY);
                }
                return this;
            }
        });

        JTableHeader h = table.getTableHeader();
        h.setBackground(BG_SURFACE);
        h.setForeground(TEXT_DIM);
        h.setFont(FONT_LABEL);
        h.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        h.setPreferredSize(new Dimension(0, 32));
        // Header cells get the surface background, dim text and left alignment regardless of the
        // look and feel.
        h.setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                super.getTableCellRendererComponent(t, v, sel, foc, row, col);
                setBackground(BG_SURFACE);
                setForeground(TEXT_DIM);
                setFont(FONT_LABEL);
                setBorder(new EmptyBorder(0, 12, 0, 12));
                setHorizontalAlignment(SwingConstants.LEFT);
                return this;
            }
        });

        JScrollPane sc = new JScrollPane(table);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.setBackground(BG_ELEVATED);
        sc.getViewport().setBackground(BG_ELEVATED);
        // Both scroll bars use the themed UI with zero-size arrow buttons.
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getHorizontalScrollBar().setUI(new DarkScrollBarUI());
        return sc;
    }

    private JScrollPane buildLogPanel() {
        logArea.setEditable(false);
        logArea.setBackground(BG_SURFACE);
        logArea.setForeground(LOG_METIN);
        logArea.setFont(FONT_MONO_SM);
        logArea.setCaretColor(ACCENT_CYAN);
        logArea.setBorder(new EmptyBorder(10, 14, 10, 14));
        // Wrapping at characters, not words, since wrapStyleWord is false, so long tokens such as
        // paths break anywhere.
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(false);

        JScrollPane sc = new JScrollPane(logArea);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.setBackground(BG_SURFACE);
        sc.getViewport().setBackground(BG_SURFACE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        return sc;
    }

    /** Durum çubuğundaki ilk bölüm: REST sunucusunun açık olduğunu (ve çalıştığı portu) gösterir. */
    private static String restApiStatusText() {
        // Shows "?" as the port until RuntimeInfo has been initialized.
        String port = RuntimeInfo.isInitialized() ? String.valueOf(RuntimeInfo.getPort()) : "?";
        return "REST API çalışıyor — port " + port;
    }

    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_SURFACE);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
        bar.setPreferredSize(new Dimension(0, 28));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        left.setOpaque(false);
        // Like the top bar, an invisible strut sets the flow row height so the labels center
        // vertically in the 28-pixel bar.
        left.add(Box.createVerticalStrut(28));

        statusDot = new JLabel("●");
        statusDot.setFont(FONT_UI.deriveFont(10f));
        statusDot.setForeground(ACCENT_GREEN);

        // Starts with the API text; refreshTable and other handlers later overwrite it through
        // setStatus.
        statusLabel = new JLabel(restApiStatusText());
        statusLabel.setFont(FONT_MONO_SM);
        statusLabel.setForeground(TEXT_DIM);

        left.add(statusDot);
        left.add(statusLabel);

        // "Yeni sürüm hazır — yeniden başlatın" — başta gizli; tıklayınca kurulumu başlatır.
        guncellemeEtiketi = new JLabel("Yeni sürüm hazır — yeniden başlatın");
        guncellemeEtiketi.setFont(FONT_MONO_SM);
        guncellemeEtiketi.setForeground(ACCENT_AMBER);
        guncellemeEtiketi.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        guncellemeEtiketi.setToolTipText("Yeni sürüm indirildi. Kurmak için tıklayın; uygulama kapanıp yeniden açılacak.");
        // Hidden until guncellemeHazirBildir shows it.
        guncellemeEtiketi.setVisible(false);
        guncellemeEtiketi.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click is a user request, so the restart asks for confirmation first.
                guncellemeIcinYenidenBaslat(false);
            }
        });
        left.add(guncellemeEtiketi);

        // Lisans durumu — lisans değiştiğinde gösterge tazelenir.
        lisansEtiketi = new JLabel();
        lisansEtiketi.setFont(FONT_MONO_SM);
        lisansEtiketi.setBorder(new EmptyBorder(0, 12, 0, 0));
        // Painted once now, then repainted whenever LicenseStatus notifies; the callback is queued
        // onto the event thread because the notifier's thread is not known here.
        lisansGostergesiniGuncelle();
        com.jalvator.signer.license.LicenseStatus.dinle(
                () -> SwingUtilities.invokeLater(this::lisansGostergesiniGuncelle));
        left.add(lisansEtiketi);

        // Uzaktan-imza göstergesi — tıklayınca önizleme / oturumu kapatma / ayarlar menüsü açılır.
        remoteStatusLabel = new JLabel("");
        remoteStatusLabel.setFont(FONT_MONO_SM);
        remoteStatusLabel.setForeground(TEXT_DIM);
        remoteStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        remoteStatusLabel.setBorder(new EmptyBorder(0, 12, 0, 12));
        remoteStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        remoteStatusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Both facts are read at click time, so the menu always matches the current state.
                Optional<String> onizleme = remoteSignService.sonOnizlemeAdresi();
                boolean oturumAcik = remoteSignService.imzaOturumu().isPresent();
                // Menüde gösterilecek bir şey yoksa doğrudan ayarlar açılır.
                if (onizleme.isEmpty() && !oturumAcik) {
                    RemoteSignSettingsDialog.show(MainFrame.this, remoteSignService);
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                if (onizleme.isPresent()) {
                    JMenuItem ac = new JMenuItem("Son belgeyi önizle: "
                            + remoteSignService.sonBelgeAdi().orElse(""));
                    // The address captured at click time is the one opened, even if a newer
                    // document arrives later.
                    ac.addActionListener(a -> onizlemeAc(onizleme.get()));
                    menu.add(ac);
                }
                if (oturumAcik) {
                    JMenuItem kapat = new JMenuItem("İmza oturumunu kapat (PIN unutulsun)");
                    // Closing the session is left to the service; the next timer tick updates the
                    // label.
                    kapat.addActionListener(a -> remoteSignService.imzaOturumunuKapat());
                    menu.add(kapat);
                }
                JMenuItem ayarlar = new JMenuItem("Uzaktan İmza Ayarları…");
                ayarlar.addActionListener(a -> RemoteSignSettingsDialog.show(MainFrame.this, remoteSignService));
                menu.add(ayarlar);
                // The popup opens at the click point inside the label.
                menu.show(remoteStatusLabel, e.getX(), e.getY());
            }
        });

        // Sürüm — tıklayınca sürüm geçmişini açar
        JLabel ver = new JLabel("v" + SurumGecmisi.guncelSurum());
        ver.setFont(FONT_MONO_SM);
        ver.setForeground(TEXT_DIM);
        ver.setBorder(new EmptyBorder(0, 0, 0, 14));
        ver.setToolTipText("Sürüm geçmişi — bu sürümde ve öncekilerde ne değişti");
        ver.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ver.addMouseListener(new MouseAdapter() {
            // Hovering tints the version label cyan; leaving restores the dim color; clicking
            // opens the history dialog.
            @Override public void mouseClicked(MouseEvent e)  { surumGecmisiPenceresi(); }
            @Override public void mouseEntered(MouseEvent e)  { ver.setForeground(ACCENT_CYAN); }
            @Override public void mouseExited(MouseEvent e)   { ver.setForeground(TEXT_DIM); }
        });

        // Sağ taraf: tema ikonu + sürüm
        JPanel sag = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        sag.setOpaque(false);
        // Kept in a field so temayiDegistir can update its tooltip and repaint it.
        temaIkonu = buildTemaIkonu();
        sag.add(temaIkonu);
        sag.add(ver);

        bar.add(left,  BorderLayout.WEST);
        // The remote label takes the center area between the left and right groups and is
        // right-aligned inside it.
        bar.add(remoteStatusLabel, BorderLayout.CENTER);
        bar.add(sag, BorderLayout.EAST);
        // Uzaktan imza göstergesini başlat.
        baslatUzaktanImzaGostergesi();
        return bar;
    }

    /**
     * Tema değiştirme ikonu: sıradaki tema açıksa güneş, koyuysa hilal çizer;
     * fare üzerindeyken vurgu rengine geçer, tıklayınca temayı değiştirir.
     */
    private JComponent buildTemaIkonu() {
        // Custom 18 × 18 component drawn entirely in paintComponent; the hover flag only changes
        // the drawing color.
        JComponent ikon = new JComponent() {
            private boolean uzerinde = false;
            {
                setPreferredSize(new Dimension(18, 18));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e)  { temayiDegistir(); }
                    @Override public void mouseEntered(MouseEvent e)  { uzerinde = true;  repaint(); }
                    @Override public void mouseExited(MouseEvent e)   { uzerinde = false; repaint(); }
                });
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(uzerinde ? ACCENT_CYAN : TEXT_DIM);
                // m is half the width and is used as the center on both axes, which matches the
                // square preferred size: 18 gives a center of 9.
                float m = getWidth() / 2f;
                if (Tema.digeri() == Tema.ACIK) {
                    // Sıradaki tema açık → güneş çiz.
                    g2.fill(new Ellipse2D.Float(m - 3.2f, m - 3.2f, 6.4f, 6.4f));
                    g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Eight rays at 45-degree steps from radius 5.4 to 7.4; for example i = 2
                    // gives a = π/2 and a ray from (9, 14.4) to (9, 16.4) when m = 9.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4.0;
                        float c = (float) Math.cos(a), s = (float) Math.sin(a);
                        g2.draw(new Line2D.Float(m + c * 5.4f, m + s * 5.4f, m + c * 7.4f, m + s * 7.4f));
                    }
                } else {
                    // Sıradaki tema koyu → hilal çiz.
                    Area hilal = new Area(new Ellipse2D.Float(m - 6f, m - 6f, 12f, 12f));
                    hilal.subtract(new Area(new Ellipse2D.Float(m - 2.6f, m - 8.4f, 12f, 12f)));
                    g2.fill(hilal);
                }
                g2.dispose();
            }
        };
        // Set once here; temayiDegistir updates it after each switch because the text depends on
        // the current theme.
        ikon.setToolTipText(temaIpucu());
        return ikon;
    }

    /** Tema ikonunun ipucu metni. */
    private static String temaIpucu() {
        // The text names the theme a click would switch to, as reported by Tema.digeri().
        return Tema.digeri() == Tema.ACIK ? "Açık temaya geç (şu an koyu tema)"
                                          : "Koyu temaya geç (şu an açık tema)";
    }
    /** Önizleme adresini tarayıcıda açar; açılamazsa adresi bir bilgi diyaloğunda gösterir. */
    private void onizlemeAc(String adres) {
        try {
            // Browsing needs both a supported Desktop and the BROWSE action; otherwise the
            // fallback dialog runs.
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Bu ortamda tarayıcı açılamıyor");
            }
            // A malformed address throws while building the URI and lands in the same fallback,
            // which shows the address for manual opening.
            java.awt.Desktop.getDesktop().browse(new java.net.URI(adres));
        } catch (Exception e) {
            log.warn("ÖNİZLEME — tarayıcı açılamadı: {}", e.getMessage());
            showInfoDlg("Belge Önizleme",
                    "Tarayıcı kendiliğinden açılamadı. Adresi elle açın:\n\n" + adres,
                    ACCENT_AMBER);
        }
    }

    /** Uzaktan imza durum göstergesini başlatır ve 3 sn'de bir tazeler. */
    private void baslatUzaktanImzaGostergesi() {
        // One refresh pass; the javax.swing.Timer below fires on the event thread, so the label
        // can be written directly.
        Runnable tazele = () -> {
            RemoteSignService.Durum d = remoteSignService.durum();
            // While the service is off the label is blank, so the center of the status bar stays
            // empty.
            String metin = (d == RemoteSignService.Durum.KAPALI)
                    ? "" : remoteSignService.durumMetni();  // KAPALI'da rozet boş
            remoteStatusLabel.setText(metin);
            // With an open session the tooltip states its idle limit in minutes and its end time
            // as hours and minutes; otherwise it falls back to the last document name, or none.
            String ipucu = remoteSignService.imzaOturumu()
                    .map(g -> "İmza oturumu açık: " + g.atilDk()
                            + " dk imza atılmazsa ya da en geç "
                            + g.bitis().format(DateTimeFormatter.ofPattern("HH:mm"))
                            + "'de kapanır. Kapatmak için tıklayın.").orElse(null);
            remoteStatusLabel.setToolTipText(ipucu != null ? ipucu
                    : remoteSignService.sonBelgeAdi().map(ad -> "Son belge: " + ad).orElse(null));
            // Every status value has a color here, so adding a new status requires a new arm.
            remoteStatusLabel.setForeground(switch (d) {
                case CALISIYOR -> ACCENT_GREEN;
                case HATA -> ACCENT_RED;
                case SIFRE_BEKLENIYOR -> ACCENT_AMBER;
                case KAPALI -> TEXT_DIM;
            });
            // İmza yarıda kaldıysa göstergeyi kırmızıya çevir ve yalnız bir kez tepsi bildirimi göster
            final java.util.Optional<String> imzaUyarisi = remoteSignService.imzalanamayanUyarisi();
            // An interrupted-signature warning overrides the color and tooltip chosen above.
            if (imzaUyarisi.isPresent()) {
                remoteStatusLabel.setForeground(ACCENT_RED);  // dikkat çeksin
                remoteStatusLabel.setToolTipText(imzaUyarisi.get());
                // The tray notice is shown once per warning episode and only when a tray icon
                // exists.
                if (!imzaYarimUyarisiGosterildi && trayIcon != null) {
                    TepsiBildirimi.goster("İmza yarıda kaldı", imzaUyarisi.get(),
                            true, this::getBackFromTray);
                    imzaYarimUyarisiGosterildi = true;
                }
            } else {
                // Clearing the flag means the next interruption, after recovery, is announced
                // again.
                imzaYarimUyarisiGosterildi = false;  // imza toparlandı, yeni kesinti yeniden bildirilir
            }
        };
        // Run once right away so the label is correct before the first 3-second tick.
        tazele.run();
        // Repeats every 3 seconds for the rest of the process; the timer is not kept in a field.
        new javax.swing.Timer(3000, e -> tazele.run()).start();

        // 2 sn sonra bir kez: İBYS şifresi bekleniyorsa yoklama başlatılamadığını bildir
        new javax.swing.Timer(2000, e -> {
            // Checked once, 2 seconds after the status bar is built; any status other than waiting
            // for a password does nothing.
            if (remoteSignService.durum() != RemoteSignService.Durum.SIFRE_BEKLENIYOR) return;
            log.info("UZAKTAN-IMZA — İBYS şifresi bekleniyor; yoklama başlatılamadı");
            // The notice is shown once per run and only with a tray icon; the log line is written
            // each time this check finds the waiting status.
            if (!uzaktanImzaUyarisiGosterildi && trayIcon != null) {
                TepsiBildirimi.goster("Uzaktan imza başlatılamadı",
                        "Norvia İBYS şifresi girilmediği için kuyruk yoklanmıyor ve " +
                                "reçeteler imzalanmıyor. Araçlar → Uzaktan İmza " +
                                "Ayarları'ndan şifreyi girin.", true,
                        this::getBackFromTray);
                uzaktanImzaUyarisiGosterildi = true;
            }
        }) {{ setRepeats(false); }}.start();
    }

    /**
     * Shared flat button: transparent until hovered, then a faint accent fill with a thin accent
     * outline, both drawn from the current foreground color.
     */
    static JButton buildIconButton(String label, Color accent, ActionListener action) {
        JButton btn = new JButton(label) {
            private boolean hov = false;
            { addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hov = true;  repaint(); }
                public void mouseExited(MouseEvent e)  { hov = false; repaint(); }
            }); }
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Hover: soluk accent arka plan ve ince accent çerçeve
                Color accentŞimdi = getForeground();
                // Alpha 28 for the hover fill and fully transparent otherwise; the outline below
                // uses alpha 80.
                Color bg = hov
                        ? new Color(accentŞimdi.getRed(), accentŞimdi.getGreen(), accentŞimdi.getBlue(), 28)
                        : new Color(0, 0, 0, 0);
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
                if (hov) {
                    g2.setColor(new Color(accentŞimdi.getRed(), accentŞimdi.getGreen(), accentŞimdi.getBlue(), 80));
                    g2.setStroke(new BasicStroke(1f));
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth()-1, getHeight()-1, 6, 6));
                }
                g2.dispose();
                // The super call comes last so the label and icon are drawn on top of the fill;
                // content-area filling is off, so it does not paint over it.
                super.paintComponent(g);
            }
        };
        btn.setFont(FONT_UI.deriveFont(12f));
        btn.setForeground(accent.equals(TEXT_SECONDARY) ? TEXT_SECONDARY : accent);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(0, 12, 0, 12));
        // Sizes the button to its label now; buildMenuButton sizes it again after adding an icon.
        dugmeOlcusunuTazele(btn);  // genişlik etikete göre ayarlansın
        btn.addActionListener(action);
        return btn;
    }

    /** Tercih edilen boyutu sıfırlayıp etikete göre yeniden hesaplar: +6 px genişlik, 30 px yükseklik. */
    static void dugmeOlcusunuTazele(JButton b) {
        // Clearing the stored preferred size makes getPreferredSize compute it again from text,
        // icon and border. Without this, a second call would add 6 pixels to the previously stored
        // width every time.
        b.setPreferredSize(null);
        // Width gets 6 extra pixels and height is fixed at 30; DarkDialog's footer later overrides
        // this with 34.
        b.setPreferredSize(new Dimension(b.getPreferredSize().width + 6, 30));
    }

    /** Açık ⇄ koyu tema geçişi; tema düğmesinin ipucunu ve simgesini tazeler. */
    private void temayiDegistir() {
        // Tema applies the other theme; the icon and frame are then repainted so painted colors
        // pick up the change.
        Tema.uygula(Tema.digeri());
        if (temaIkonu != null) {
            temaIkonu.setToolTipText(temaIpucu());
            temaIkonu.repaint();  // simge yenilensin
        }
        repaint();
        log.info("Tema değiştirildi: {}", Tema.simdiki().ad());
    }

    /**
     * Safe from any thread: the append is queued onto the event thread, and the time stamp is
     * taken when the queued task runs, not when this is called.
     */
    public void logToArea(String msg) {
        SwingUtilities.invokeLater(() -> {
            String t = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            logArea.append("[" + t + "]  " + msg + "\n");
            // Moving the caret to the end scrolls the log area to the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Same as logToArea, with an error marker after the time stamp.
     */
    public void logError(String msg) {
        SwingUtilities.invokeLater(() -> {
            String t = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            logArea.append("[" + t + "] ❌ " + msg + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Also queued onto the event thread; ok chooses a green or red dot and the text replaces
     * whatever was shown.
     */
    public void setStatus(String msg, boolean ok) {
        SwingUtilities.invokeLater(() -> {
            statusDot.setForeground(ok ? ACCENT_GREEN : ACCENT_RED);
            statusLabel.setText(msg);
        });
    }

    // ── License status display ────────────────────────────────────────────────
    private void lisansGostergesiniGuncelle() {
        // Reads the current license source each time; any value without its own case leaves the
        // label unchanged.
        switch (LicenseStatus.kaynak()) {
            case BEKLIYOR -> {
                lisansEtiketi.setText("Lisans bekleniyor...");
                lisansEtiketi.setForeground(ACCENT_AMBER);
                // Tooltip explains the waiting state; signing keeps working while the label shows
                // amber.
                lisansEtiketi.setToolTipText("Norvia İBYS doğrulaması henüz yapılmadı. Araçlar → "
                        + "Norvia İBYS Girişi ile doğrulayabilirsiniz; webİSG'deki reçete penceresinden "
                        + "Cihaz Kontrolü çalıştırıldığında da sağlanır. İmzalama bu arada ÇALIŞMAYA DEVAM EDER.");
                lisansEtiketi.setVisible(true);
            }
            case IBYS -> {
                lisansEtiketi.setText("Lisans ✓");
                lisansEtiketi.setForeground(TEXT_DIM);
                lisansEtiketi.setToolTipText("Norvia İBYS doğrulaması bugün için yapıldı.");
                lisansEtiketi.setVisible(true);
            }
            case KOKEN -> {
                lisansEtiketi.setText("Lisans ✓ (webİSG)");
                lisansEtiketi.setForeground(TEXT_DIM);
                lisansEtiketi.setToolTipText("Güvenilen webİSG adresinden lisans kaydı alındı "
                        + "(Cihaz Kontrolü); lisans bugün için sağlanmış sayılıyor.");
                lisansEtiketi.setVisible(true);
            }
            // When license checking is off the label is hidden entirely instead of showing a
            // state.
            case KAPALI -> lisansEtiketi.setVisible(false);
            default -> { }
        }
    }

    // ── Custom Dark Dialog ────────────────────────────────────────────────────

    /**
     * Generic dark-styled modal dialog. Callers set the content with
     * {@link #setContent} and add buttons with {@link #addFooterButton} before showing.
     */
    private class DarkDialog extends JDialog {
        private final JPanel contentSlot;
        private final JPanel footer;

        /**
         * Modal and owned by the main frame, so it blocks its caller until disposed and counts as
         * in use for the idle check.
         */
        DarkDialog(String title, int w, int h) {
            super(MainFrame.this, title, true);
            // Undecorated, so the title bar, close button, dragging and ESC handling are all built
            // below.
            setUndecorated(true);
            setSize(w, h);
            setLocationRelativeTo(MainFrame.this);
            // A fully transparent window background lets the rounded corners painted by the root
            // panel show through where the platform supports per-pixel translucency.
            setBackground(new Color(0, 0, 0, 0));

            // ── Root panel (rounded background + border) ─────────────────────
            JPanel root = new JPanel(new BorderLayout()) {
                // Paints a 12-pixel rounded surface and a 1-pixel border inset by half a pixel so
                // the stroke stays inside the bounds.
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(BG_SURFACE);
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                    // border outline
                    g2.setColor(BORDER_COLOR);
                    g2.setStroke(new BasicStroke(1f));
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth()-1, getHeight()-1, 12, 12));
                    g2.dispose();
                }
            };
            root.setOpaque(false);

            // ── Title bar (drag + close button) ─────────────────────────────
            JPanel titleBar = new JPanel(new BorderLayout());
            titleBar.setOpaque(false);
            titleBar.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                    new EmptyBorder(0, 18, 0, 8)));
            // 46-pixel title bar with a bottom divider; the label takes the center and the close
            // button the right.
            titleBar.setPreferredSize(new Dimension(0, 46));

            JLabel titleLbl = new JLabel(title);
            titleLbl.setFont(FONT_UI_BOLD);
            titleLbl.setForeground(TEXT_PRIMARY);

            JButton xBtn = new JButton("×") {
                private boolean hov = false;
                { addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e){hov=true;repaint();}
                    public void mouseExited(MouseEvent e) {hov=false;repaint();}
                });}
                protected void paintComponent(Graphics g){
                    if(hov){
                        Graphics2D g2=(Graphics2D)g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                        // Red hover fill at alpha 45, drawn before the super call so the "×" stays
                        // on top.
                        g2.setColor(new Color(ACCENT_RED.getRed(),ACCENT_RED.getGreen(),ACCENT_RED.getBlue(),45));
                        g2.fill(new RoundRectangle2D.Float(0,0,getWidth(),getHeight(),6,6));
                        g2.dispose();
                    }
                    super.paintComponent(g);
                }
            };
            xBtn.setFont(FONT_TITLE.deriveFont(Font.PLAIN, 20f));
            xBtn.setForeground(TEXT_DIM);
            xBtn.setContentAreaFilled(false);
            xBtn.setBorderPainted(false);
            xBtn.setFocusPainted(false);
            xBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            xBtn.setPreferredSize(new Dimension(40, 40));
            // The close button only disposes; callers that keep a result holder then see their
            // default (cancelled) value.
            xBtn.addActionListener(e -> dispose());

            titleLbl.setBorder(new EmptyBorder(0, 0, 0, 8));
            titleBar.add(titleLbl, BorderLayout.CENTER);
            titleBar.add(xBtn, BorderLayout.EAST);

            // Drag
            final Point[] drag = {null};
            // Pressing records the grab point inside the title bar; releasing clears it so a drag
            // that started elsewhere does nothing.
            titleBar.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e){ drag[0] = e.getPoint(); }
                public void mouseReleased(MouseEvent e){ drag[0] = null; }
            });
            titleBar.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e){
                    if(drag[0]==null)return;
                    Point p = getLocation();
                    // The window moves by the pointer's offset from the grab point: pressed at
                    // (100, 20) and dragged to (130, 25) moves it 30 right and 5 down. Because the
                    // title bar moves with the window, later events are measured from the new
                    // position.
                    setLocation(p.x + e.getX()-drag[0].x, p.y + e.getY()-drag[0].y);
                }
            });

            // ── Content slot ─────────────────────────────────────────────────
            contentSlot = new JPanel(new BorderLayout());
            // Content gets 14 pixels above, 8 below and 20 on each side.
            contentSlot.setOpaque(false);
            contentSlot.setBorder(new EmptyBorder(14, 20, 8, 20));

            // ── Footer (callers add buttons) ─────────────────────────────────
            footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            // Footer buttons flow right-aligned in the order they are added, with 8-pixel gaps.
            footer.setOpaque(false);
            footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));

            root.add(titleBar,    BorderLayout.NORTH);
            root.add(contentSlot, BorderLayout.CENTER);
            root.add(footer,      BorderLayout.SOUTH);
            // The custom root replaces the content pane, so everything in the dialog sits inside
            // the rounded background.
            setContentPane(root);

            // ESC closes
            getRootPane().registerKeyboardAction(e -> dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /**
         * Replaces anything already in the slot; callers set content once before showing, so no
         * revalidate is needed.
         */
        void setContent(JComponent c) {
            contentSlot.removeAll();
            contentSlot.add(c, BorderLayout.CENTER);
        }

        /**
         * Footer button built by buildIconButton, then widened by 16 pixels and set to 34 pixels
         * high, overriding the 30 set there.
         */
        JButton addFooterButton(String label, Color accent, ActionListener act) {
            JButton b = buildIconButton(label, accent, act);
            b.setPreferredSize(new Dimension(b.getPreferredSize().width + 16, 34));
            footer.add(b);
            return b;
        }
    }

    // ── PIN Dialog (password field) ───────────────────────────────────────────

    /**
     * Shows a dark-styled PIN input dialog with the card holder info.
     *
     * @param terminalName the card reader terminal label
     * @param cardOwner    cardholder display name (may be null)
     * @return the entered PIN as a char[], or {@code null} if cancelled
     */
    private char[] askPin(String terminalName, String cardOwner) {
        // The title includes the terminal name so the user sees which reader the PIN is for.
        DarkDialog dlg = new DarkDialog("PIN Giriş — " + terminalName, 440, 240);

        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        // 12-pixel right inset separates the label column from the value column; rows are
        // left-anchored.
        g.insets  = new Insets(6, 0, 6, 12);
        g.anchor  = GridBagConstraints.WEST;

        // Row 0: Terminal
        g.gridx = 0; g.gridy = 0; g.weightx = 0;
        body.add(fieldLabel("Terminal"), g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        body.add(fieldValue(terminalName), g);

        // Row 1: Cardholder
        g.gridx = 0; g.gridy = 1; g.weightx = 0; g.fill = GridBagConstraints.NONE;
        body.add(fieldLabel("Kart Sahibi"), g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        // Before a successful card login the owner name can be null, so a placeholder explains it
        // appears after login.
        body.add(fieldValue(cardOwner != null ? cardOwner : "Giriş sonrası görünür"), g);

        // Row 2: PIN field
        g.gridx = 0; g.gridy = 2; g.weightx = 0; g.fill = GridBagConstraints.NONE;
        body.add(fieldLabel("PIN Kodu"), g);

        // Password field: characters are masked and the value is read as a char array at the end.
        JPasswordField pin = new JPasswordField();
        pin.setFont(FONT_MONO);
        pin.setBackground(BG_ELEVATED);
        pin.setForeground(ACCENT_GREEN);
        pin.setCaretColor(ACCENT_GREEN);
        pin.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_COLOR),
                new EmptyBorder(6, 10, 6, 10)));
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        body.add(pin, g);

        dlg.setContent(body);

        // ── Result holder (array so lambda can mutate) ────────────────────────
        final boolean[] confirmed = {false};
        JButton okBtn = dlg.addFooterButton("Giriş Yap", ACCENT_GREEN, e -> {
            confirmed[0] = true;
            dlg.dispose();
        });
        // Cancel, the close button and ESC all dispose without setting the flag, so they all mean
        // cancelled.
        dlg.addFooterButton("İptal", TEXT_SECONDARY, e -> dlg.dispose());

        // Pressing Enter in the field triggers the OK button, so both paths share the same result
        // logic.
        pin.addActionListener(e -> okBtn.doClick()); // Enter submits
        // Queued before the modal dialog opens, so it runs from the dialog's event loop once it is
        // showing; after a 500 ms pause on the event thread it puts the caret in the PIN field.
        SwingUtilities.invokeLater(() -> { 
            try { Thread.sleep(500); } catch (Exception e) {} 
            pin.requestFocusInWindow();
        });

        // setVisible on a modal dialog returns only after dispose, which is why the result can be
        // read right below.
        dlg.setVisible(true); // blocks until dispose()

        // The returned char[] is a copy; the caller should zero it after use
        if (!confirmed[0]) {
            // Only the terminal is logged on cancel; no PIN data exists yet.
            log.info("PIN girişi iptal edildi — terminal='{}'", terminalName);
            return null;
        }
        // Each getPassword call returns a new char array. Every signing handler fills it with
        // zeros after login succeeds and again in its catch block.
        return pin.getPassword();
    }

    // ── Data refresh ─────────────────────────────────────────────────────────

    public void refreshTable() {
        // The outer queueing hop defers the scan start until the event thread processes it; the
        // scan itself runs on a new thread so the UI stays responsive.
        SwingUtilities.invokeLater(() -> {
            new Thread(() -> {
                try {
                    logToArea("Cihazlar taranıyor...");
                    log.info("REFRESH — akıllı kart taraması başlıyor");
                    setStatus("Taranıyor...", true);
                    // Card detection happens here; any exception jumps to the catch block, which
                    // clears both the list and the table.
                    List<CertificateModel> certs = signatureService.refreshSmartCards();
                    currentCerts = certs;   // tek referans ataması — tam dolu liste ya da önceki
                    log.info("REFRESH — {} kart bulundu", certs.size());
                    SwingUtilities.invokeLater(() -> {
                        // The table is cleared and refilled on the event thread in the same order
                        // as certs, keeping row i matched to currentCerts entry i.
                        tableModel.setRowCount(0);
                        for (CertificateModel c : certs) {
                            // A missing identity number, which is normal before a card login,
                            // shows "Giriş Bekliyor"; otherwise only a masked form from
                            // PiiMask.tcknOrta appears in the table.
                            tableModel.addRow(new Object[]{
                                    c.getCitizenNumber() != null
                                            ? com.jalvator.signer.runtime.PiiMask.tcknOrta(c.getCitizenNumber())
                                            : "Giriş Bekliyor",
                                    c.getName() != null ? c.getName() : "Bilinmiyor",
                                    c.getCardType(),
                                    c.getTerminal(),
                                    c.getCardATR(),
                                    c.getSignatureAlgorithmOID(),
                                    c.getSignatureAlgorithmName()
                            });
                        }
                        logToArea("Tarama tamamlandı. Bulunan cihaz: " + certs.size());
                        // After a successful scan the status returns to the API text built by
                        // restApiStatusText.
                        setStatus(restApiStatusText(), true);
                    });
                } catch (Exception e) {
                    // Tarama başarısız — liste ve tablo temizlenir
                    log.warn("REFRESH — tarama başarısız, liste temizleniyor: {}", e.getMessage());
                    logError("Tarama HATA: " + e.getMessage());
                    SwingUtilities.invokeLater(() -> {
                        // On failure an empty list replaces the old one so no stale row can be
                        // indexed.
                        currentCerts = new ArrayList<>();
                        tableModel.setRowCount(0);
                        setStatus("Tarama hatası", false);
                    });
                }
            }).start();
        });
    }

    // ── Kullanıcı Eylemi İşleyicileri ─────────────────────────────────────────

    /**
     * Kart sınaması: seçilen kart için PIN sorulur; PIN doğrulanırsa satır kart
     * bilgileriyle güncellenir ve başarı bildirilir. Açılan oturum işlem sonunda
     * (başarı ya da hata) kapatılır.
     */
    private void handleLogin() {
        // -1 means no card, or several cards with none selected; getSelectedRowOrFirst has already
        // shown the reason.
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel cert = currentCerts.get(row);
        // The PIN dialog runs on the event thread and blocks until answered; null means cancelled
        // and nothing touches the card.
        char[] pin = askPin(cert.getTerminal(), cert.getName());
        if (pin == null) return;

        new Thread(() -> {
            boolean acildi = false;
            try {
                logToArea("Kart sınanıyor: " + cert.getTerminal());
                log.info("CARD-TEST START — terminal='{}'", cert.getTerminal());
                setStatus("PIN doğrulanıyor...", true);
                // A wrong PIN or card error throws here, so acildi stays false and the finally
                // block does not log out.
                CertificateModel upd = signatureService.login(cert.getTerminal(), pin);
                // Buraya varıldıysa PIN doğru; oturum açıldı.
                acildi = true;
                // The PIN is zeroed as soon as login succeeds; the catch block zeroes it on
                // failure.
                Arrays.fill(pin, '\0');
                log.info("CARD-TEST OK — terminal='{}' TC='{}'",
                        cert.getTerminal(), PiiMask.tckn(upd.getCitizenNumber()));
                SwingUtilities.invokeLater(() -> {
                    // The list entry and all seven columns of the same row are replaced together,
                    // in the constructor's column order, so the table and list stay aligned.
                    currentCerts.set(row, upd);
                    tableModel.setValueAt(PiiMask.tcknOrta(upd.getCitizenNumber()), row, 0);
                    tableModel.setValueAt(upd.getName(),                row, 1);
                    tableModel.setValueAt(upd.getCardType(),            row, 2);
                    tableModel.setValueAt(upd.getTerminal(),            row, 3);
                    tableModel.setValueAt(upd.getCardATR(),             row, 4);
                    tableModel.setValueAt(upd.getSignatureAlgorithmOID(),  row, 5);
                    tableModel.setValueAt(upd.getSignatureAlgorithmName(), row, 6);
                    logToArea("Kart sınaması başarılı: " + PiiMask.isim(upd.getName()));
                    // The status text shows the full owner name, while the log line above uses the
                    // shortened PiiMask.isim form.
                    setStatus("Kart hazır — " + upd.getName(), true);
                    showInfoDlg("Kart Sınaması Başarılı",
                        upd.getName() + "\n\n" +
                        "Kart okundu ve PIN'iniz doğrulandı.\n\n" +
                        "İmzalama sırasında PIN yeniden sorulur; bu sınama\n" +
                        "kalıcı bir oturum açmaz.",
                        ACCENT_GREEN);
                });
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                logError("Kart sınaması başarısız: " + e.getMessage());
                log.error("CARD-TEST FAILED — terminal='{}' hata='{}'", cert.getTerminal(), e.getMessage());
                setStatus("Kart sınaması başarısız", false);
                SwingUtilities.invokeLater(() ->
                    showErrDlg("Kart Sınaması Başarısız", e.getMessage()));
            } finally {
                // Başarılı ya da başarısız — açıldıysa oturumu KAPAT.
                if (acildi) {
                    // Logout runs for any session that was opened, even if updating the UI failed;
                    // a logout failure is only logged.
                    try {
                        signatureService.logout(cert.getTerminal());
                        log.info("CARD-TEST LOGOUT OK — terminal='{}'", cert.getTerminal());
                    } catch (RuntimeException le) {
                        log.warn("CARD-TEST LOGOUT başarısız — terminal='{}' hata='{}'",
                                cert.getTerminal(), le.getMessage());
                    }
                }
            }
        }).start();
    }

    /** Seçili satır için sertifika ayrıntılarını pencerede gösterir. */
    private void handleShowCertificate() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;

        // Reads the row chosen by getSelectedRowOrFirst, so a single card is used even without a
        // selection.
        CertificateModel m = currentCerts.get(row);
        // Hangi kartın sertifikasının görüntülendiği log'a düşer (yalnız terminal adı).
        log.info("SERTİFİKA BİLGİSİ — terminal='{}'", m.getTerminal());
        // Fixed 500 × 330 dialog with seven label-value pairs separated by thin lines.
        DarkDialog dlg = new DarkDialog("Sertifika Bilgileri", 500, 330);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        body.add(kv("Terminal", m.getTerminal()));
        body.add(hsep());
        body.add(kv("Sahibi", m.getName()));
        body.add(hsep());
        body.add(kv("TC No", m.getCitizenNumber()));
        body.add(hsep());
        body.add(kv("Seri No", m.getSerialNumber()));
        body.add(hsep());
        body.add(kv("Algoritma", m.getSignatureAlgorithmName()));
        body.add(hsep());
        body.add(kv("OID", m.getSignatureAlgorithmOID()));
        body.add(hsep());
        body.add(kv("Kart ATR", m.getCardATR()));

        dlg.setContent(body);
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Dosya seçtirir; seçilen dosyanın imzasını arka planda doğrular ve
     * sonucu diyalogda gösterir.
     */
    private void handleVerify() {
        // A cancelled chooser returns null and nothing is verified; no card is needed.
        File file = dosyaAc("Doğrulanacak Dosyayı Seçin");
        if (file == null) return;

        new Thread(() -> {
            try {
                logToArea("Doğrulanıyor: " + file.getName());
                log.info("VERIFY START — dosya='{}'", file.getName());
                setStatus("Doğrulanıyor...", true);
                // The whole file is read into memory and handed to the service as bytes.
                VerificationResult res =
                    signatureService.verifySignature(Files.readAllBytes(file.toPath()));
                log.info("VERIFY RESULT — dosya='{}' sonuc={} iptal={} tür={}",
                    file.getName(), res.getSonuc(), res.getRevocationStatus(), res.getSignatureType());
                logToArea(buildLogLine(res, file.getName()));
                // Three outcomes: valid, intact but revocation unchecked, and invalid; each gets
                // its own status text.
                String statusText = switch (res.getSonuc()) {
                    case GECERLI      -> "Doğrulama başarılı";
                    case DOGRULANMADI -> "İmza sağlam ama iptal denetimi yapılamadı";
                    case GECERSIZ     -> "Doğrulama başarısız";
                };
                // Only a fully valid result turns the dot green; the unchecked outcome shows red
                // like an invalid one.
                setStatus(statusText, res.getSonuc() == VerificationResult.Sonuc.GECERLI);
                // The result dialog is queued onto the event thread; a thrown exception only
                // reaches the log area and status bar, without a dialog.
                SwingUtilities.invokeLater(() -> showVerifyDlg(res, file.getName()));
            } catch (Exception e) {
                logError("Doğrulama HATA: " + e.getMessage());
                log.error("VERIFY FAILED — dosya='{}' hata='{}'", file.getName(), e.getMessage());
                setStatus("Doğrulama hatası", false);
            }
        }).start();
    }

    /** Doğrulama sonucu için log satırı oluşturur. */
    private String buildLogLine(VerificationResult r, String f) {
        // Same three outcomes as the status text, with a mark for each.
        String label = switch (r.getSonuc()) {
            case GECERLI      -> "GEÇERLİ ✓";
            case DOGRULANMADI -> "DOĞRULANMADI ?";
            case GECERSIZ     -> "GEÇERSİZ ✗";
        };
        // The signer's name is shortened through PiiMask.isim before it enters the log area.
        return label + "[" + f + "]"
            + "  İmzacı: " + PiiMask.isim(nvl(r.getSignerName()))
            + "İptal: " + str(r.getRevocationStatus());
    }

    /** Yapılandırmada zaman damgası açık mı? */
    private boolean zamanDamgasiAcik() {
        // isNotBlank guards the trim against null; anything other than a case-insensitive "true"
        // is off.
        return StringUtils.isNotBlank(timestampEnabled)
                && "true".equalsIgnoreCase(timestampEnabled.trim());
    }

    /**
     * Zaman damgası isteniyorsa: sunucu yapılandırılmamışsa uyarıp false döner
     * (imza başlamaz); kredi azalıyorsa işlemi durdurmadan uyarır, sonra true döner.
     */
    private boolean zamanDamgasiOnayi(boolean timestampAdd) {
        // When no timestamp is requested there is nothing to check and signing goes ahead.
        if (!timestampAdd) return true; // zaman damgası istenmiyor → onay gerekmez
        // An empty Optional means no usable timestamp server settings, which is the only case that
        // returns false.
        Optional<TimestampSettings> ayar = timestampConfig.effective();
        if (ayar.isEmpty()) {
            showInfoDlg("Zaman Damgası Yapılandırılmamış",
                "Zaman damgası açık ama sunucu bilgileri girilmemiş.\n\n" +
                "Araçlar → Zaman Damgası Ayarları bölümünden ZDK adresinizi,\n" +
                "kullanıcı adınızı ve şifrenizi girin.\n\n" +
                "Zaman damgası olmadan imzalamak isterseniz yapılandırmada\n" +
                "app.timestampEnabled=false yapın.", ACCENT_AMBER);
            return false;
        }
        // The low-credit warning is informational; after it is closed, signing continues.
        if (timestampConfig.shouldWarnLowCredit()) {
            // Kalan kredi yerel sayaca göredir; kesin bakiye sağlayıcı panelindedir.
            showInfoDlg("Zaman Damgası Kredisi Azalıyor",
                "Yerel sayaca göre " + ayar.get().creditRemaining() +
                " zaman damgası krediniz kaldı.\n\n" +
                "Bu sayı yalnız bu bilgisayarda alınan damgaları sayar;\n" +
                "kesin bakiye sağlayıcınızın panelindedir.", ACCENT_AMBER);
        }
        // Onaysız (BTK lisanslı işaretlenmemiş) sunucu için hukuki geçerlilik uyarısı — bir kez.
        if (timestampConfig.shouldWarnUnapproved()) {
            // Like the credit warning, this only informs and does not stop signing.
            showInfoDlg("Zaman Damgası Sunucusu Onaysız",
                "Seçili zaman damgası sunucusu BTK lisanslı olarak işaretlenmemiş.\n\n" +
                "Bu sunucudan alınan zaman damgası hukuki geçerlilik taşımayabilir.", ACCENT_AMBER);
        }
        return true;
    }

    /**
     * Toplu imzalama penceresini açar. Seçili (ya da tek) kartın PIN alıcısı,
     * terminal adı ve sahibi pencereye geçirilir; birden fazla kart varsa ve
     * hiçbiri seçili değilse seçim istenir.
     */
    private void handleBatchSign() {
        // Tek/seçili cihaz beklenir; birden fazla varsa seçtir.
        CertificateModel m = null;

        // Uses the raw selection; with no selection it falls back to the only card or asks for a
        // choice when there are several.
        int row = table.getSelectedRow();
        if (row >= 0) {
            m = currentCerts.get(row);
        } else if (currentCerts != null && currentCerts.size() == 1) {
            m = currentCerts.get(0);
        } else if (currentCerts != null && currentCerts.size() > 1) {
            showErrDlg("Seçim Gerekli", "Lütfen tablodan bir cihaz seçiniz.");
            return;
        }

        // With no cards at all, kart stays null and the dialog receives null for the PIN
        // supplier's result, terminal and owner.
        final CertificateModel kart = m;

        // The PIN supplier is called by the dialog when it needs a PIN, so askPin runs only then;
        // with no card it yields null.
        BatchSignDialog dlg = new BatchSignDialog(this,
                pdfInventoryService, batchSignService, batchUnsignService,
                () -> kart == null ? null : askPin(kart.getTerminal(), kart.getName()),
                kart == null ? null : kart.getTerminal(),
                kart == null ? null : kart.getName(),
                // Her başlatışta zaman damgası yapılandırmasını denetle:
                // yapılandırma yoksa imza başlamaz.
                () -> zamanDamgasiOnayi(true),
                ltvAcik());
        dlg.setVisible(true);
    }

    /** Yapılandırmada LTV açık mı? */
    private boolean ltvAcik() {
        // Same rule as zamanDamgasiAcik, applied to the LTV setting.
        return StringUtils.isNotBlank(ltvEnabled)
                && "true".equalsIgnoreCase(ltvEnabled.trim());
    }

    // ── Çıktı Dosyası (Overwrite-Guard) ───────────────────────────────────────

    /**
     * İmzalanmış PDF için çıktı adını çözer; aynı adlı dosya zaten varsa içindeki
     * imzaları gösteren bir onay diyaloğu açar: yanına yeni dosya ({@link #ilkBosAd}),
     * üzerine yazma (o imzalar geri alınamaz şekilde kaybolur, yedek alınmaz) ya da vazgeçme.
     *
     * @return yazılacak dosya; kullanıcı vazgeçtiyse {@code null} (dosyaya dokunulmaz)
     */
    private File ciktiDosyasiniCoz(File f) {
        // The output sits next to the input with an "imzali_" prefix: "rapor.pdf" becomes
        // "imzali_rapor.pdf". Without a clash it is returned without any dialog.
        File out = new File(f.getParent(), "imzali_" + f.getName());
        if (!out.exists()) return out; // çakışma yok

        // Computed before the dialog so the "Yanına Yeni Dosya" button can show the exact name it
        // would create, e.g. "imzali_rapor (2).pdf".
        File yeniAd = ilkBosAd(out); // "yanına yeni dosya" için ilk boş ad

        // Mevcut imzaları diyalog + log için özetle; okunamazsa sebebi gösterilir.
        Path kok = out.getParentFile() == null ? null : out.getParentFile().toPath();
        // The existing file is parsed only to describe its signatures; a parse problem shows the
        // reason instead.
        PdfEntry mevcut = pdfInventoryService.read(kok, out.toPath());
        String mevcutOzet = mevcut.getProblem() != null
                ? "(okunamadı: " + mevcut.getProblem() + ")"
                : imzalariOzetle(mevcut);

        log.info("PDF-SIGN — çıktı dosyası zaten var, kullanıcıya soruldu: '{}' (mevcut imzalar: {})",
                out.getName(), mevcutOzet);

        DarkDialog dlg = new DarkDialog("Dosya Zaten Var", 700, 360);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        govde.add(html("Bu klasörde aynı adlı bir dosya zaten var:", TEXT_PRIMARY));
        govde.add(Box.createVerticalStrut(4));
        govde.add(html(out.getName(), ACCENT_CYAN));

        govde.add(Box.createVerticalStrut(10));
        govde.add(html("İçindeki imzalar: " + mevcutOzet, TEXT_SECONDARY));

        govde.add(Box.createVerticalStrut(10));
        govde.add(html("DİKKAT — üzerine yazarsanız o imzalar kalıcı olarak kaybolur. "
                + "Geri alınamaz ve yedek alınmaz.", ACCENT_RED));
        if (yeniAd != null) {
            govde.add(Box.createVerticalStrut(10));
            govde.add(html("\"Yanına Yeni Dosya\" şunu oluşturur:", TEXT_SECONDARY));
            govde.add(Box.createVerticalStrut(4));
            govde.add(html(yeniAd.getName(), ACCENT_GREEN));
        }
        dlg.setContent(govde);

        // Stays null when "Vazgeç", the close button or ESC ends the dialog.
        final File[] sonuc = {null}; // null = iptal/vazgeç
        if (yeniAd != null) {
            // The side-by-side button exists only when ilkBosAd found a free name.
            dlg.addFooterButton("Yanına Yeni Dosya", ACCENT_GREEN, e -> { sonuc[0] = yeniAd; dlg.dispose(); });
        }
        dlg.addFooterButton("Üzerine Yaz", ACCENT_RED, e -> { sonuc[0] = out; dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);

        if (sonuc[0] == null) {
            log.info("PDF-SIGN — kullanıcı vazgeçti, dosyaya dokunulmadı: '{}'", out.getName());
            logToArea("İmzalama iptal edildi; " + out.getName() + " dosyasına dokunulmadı.");
        } else if (sonuc[0].equals(out)) {
            // Kalıcı imza kaybını denetim izine işle.
            log.warn("PDF-SIGN — kullanıcı ÜZERİNE YAZMAYI seçti: '{}' (kaybolan imzalar: {})",
                    out.getName(), mevcutOzet);
        }
        // Returns the chosen file, or null when cancelled; callers stop before asking for a PIN.
        return sonuc[0];
    }

    /** Mevcut belgenin imzalarını denetim/diyalog için tek satırlık özet: "(imzasız)" veya "1) … 2) …". */
    private static String imzalariOzetle(PdfEntry e) {
        // Zero signers give "(imzasız)"; two give "1) first   2) second", joined by three spaces.
        int n = e.signerCount();
        if (n == 0) return "(imzasız)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append("   ");
            sb.append(i + 1).append(") ").append(e.signerText(i));
        }
        return sb.toString();
    }

    /**
     * İmza öncesi: girdi dosyasının var olduğunu, düz dosya olduğunu, okunabildiğini
     * ve boş olmadığını denetler. Değilse sebebi log'a ve diyaloğa yazıp {@code false} döner.
     */
    private boolean girdiOkunabilirMi(File f, String tur) {
        // All four conditions must hold: exists, regular file, readable, and at least one byte
        // long.
        if (f != null && f.isFile() && f.canRead() && f.length() > 0L) {
            return true;
        }
        String sebep;
        // An existing path is sorted into directory, empty file or unreadable; a null or missing
        // path reports "not found".
        if (f != null && f.exists()) {
            if (!f.isFile()) {
                sebep = "Seçilen şey bir dosya değil.";
            } else if (f.length() == 0L) {
                sebep = "Dosya boş (0 bayt); imzalanacak içerik yok.";
            } else {
                sebep = "Dosya okunamıyor. Başka bir program açık tutuyor olabilir.";
            }
        } else {
            sebep = "Dosya bulunamadı. Taşınmış, adı değişmiş veya silinmiş olabilir; "
                  + "dosya seçme penceresinde doğru klasörde olduğunuzdan emin olun.";
        }
        // Both the warning log and the error dialog name the reason; the dialog adds that the card
        // was not touched.
        log.warn("{} — girdi dosyası okunamıyor: '{}' ({})",
                tur, f == null ? "(yok)" : f.getAbsolutePath(), sebep);
        logError(tur + " iptal: " + sebep);
        showErrDlg(tur + " — Dosya Okunamadı",
                (f == null ? "" : f.getName() + "\n\n") + sebep + "\n\nKartınıza hiç dokunulmadı.");
        return false;
    }

    /**
     * İmza sırasında oluşan istisnayı kullanıcıya gösterilecek Türkçe bir mesaja
     * çevirir. Dosya bulunamadı/okunamadı ayrımı yapar; genel hatada istisnanın
     * kendi mesajına döner.
     */
    private static String imzaHataMetni(Exception e, File f) {
        String ad = f == null ? "" : f.getName();
        // Missing-file exceptions from both the NIO and the classic stream APIs map to the same
        // message.
        if (e instanceof NoSuchFileException || e instanceof FileNotFoundException) {
            return "Dosya bulunamadı:\n" + ad + "\n\nTaşınmış, adı değişmiş veya silinmiş olabilir.";
        }
        if (e instanceof AccessDeniedException) {
            return "Dosya okunamadı:\n" + ad
                 + "\n\nBaşka bir program dosyayı açık tutuyor olabilir; kapatıp tekrar deneyin.";
        }
        // For any other exception its own message is shown, or a generic line when it is null or
        // blank.
        String m = e.getMessage(); // beklenmeyen hatada istisnanın kendi mesajı
        return (m == null || m.isBlank()) ? "İmzalama tamamlanamadı." : m;
    }

    // ── Yardımcılar ───────────────────────────────────────────────────────────

    /**
     * Dosya açma diyaloğu. Windows'ta yerel {@link FileDialog}, diğer platformlarda
     * {@link JFileChooser} kullanılır. Seçilen dosya {@link DosyaYolu#acilacak} ile çözülür.
     */
    private File dosyaAc(String baslik) {
        // On Windows a native AWT dialog is used; getFile returns null on cancel.
        if (Platform.current() == Platform.WINDOWS) {
            FileDialog fd = new FileDialog(this, baslik, FileDialog.LOAD);
            fd.setVisible(true);
            String ad = fd.getFile();
            // The directory and file name are joined and passed through DosyaYolu.acilacak before
            // use.
            return ad == null ? null : DosyaYolu.acilacak(new File(fd.getDirectory(), ad));
        }
        // Other platforms use JFileChooser; anything but APPROVE_OPTION counts as cancelled.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(baslik);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        return DosyaYolu.acilacak(fc.getSelectedFile());
    }
    /**
     * Kaydetme diyaloğu. Windows'ta yerel {@link FileDialog}, diğer platformlarda
     * {@link JFileChooser} kullanılır; seçilen yol {@link DosyaYolu#yazilacak} ile çözülür.
     *
     * @param varsayilanAd diyalogda önerilen dosya adı (kullanıcı istediğini yazar)
     */
    private KayitSecimi dosyaKaydet(String baslik, String varsayilanAd) {
        // On Windows the native save dialog is used with the suggested name filled in.
        if (Platform.current() == Platform.WINDOWS) {
            FileDialog fd = new FileDialog(this, baslik, FileDialog.SAVE);
            fd.setFile(varsayilanAd);
            fd.setVisible(true);
            String ad = fd.getFile();
            if (ad == null) return new KayitSecimi(null, false);
            // The result is marked as already asked about overwriting, which saveLogArchive relies
            // on to skip its own question when the name is unchanged.
            return new KayitSecimi(DosyaYolu.yazilacak(new File(fd.getDirectory(), ad)), true);
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(baslik);
        fc.setSelectedFile(new File(varsayilanAd));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return new KayitSecimi(null, false);
        }
        // The Swing chooser does not ask about overwriting, so the flag is false and
        // saveLogArchive asks itself.
        return new KayitSecimi(DosyaYolu.yazilacak(fc.getSelectedFile()), false);
    }
    // ── Tek dosya imzalama: yalnız PDF ────────

    /**
     * Üzerine yazmadan önce kullanıcıya SORAR. Mevcut dosya sessizce ezilirse içindeki imza kalıcı
     * kaybolur; bu yüzden hedef dosya zaten varken onay penceresi açılır.
     *
     * @return yazılacak dosya; <b>null</b> ise kullanıcı vazgeçti ve mevcut dosyaya DOKUNULMAMALIDIR.
     */
    private File ciktiOnayiGenel(File hedef) {
        // Without a clash no dialog opens and the target is returned as is.
        if (!hedef.exists()) return hedef;
        File yeniAd = ilkBosAd(hedef);
        // The summary shows size with locale digit grouping and the last-modified time, since this
        // generic path does not parse signatures.
        String ozet   = String.format("%,d bayt · %s",
                hedef.length(),
                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(hedef.lastModified())));
        log.info("İMZA — çıktı dosyası zaten var, kullanıcıya soruldu: '{}' ({})", hedef.getName(), ozet);

        DarkDialog dlg = new DarkDialog("Dosya Zaten Var", 700, 340);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);
        govde.add(html("Bu klasörde aynı adlı bir dosya zaten var:", TEXT_PRIMARY));
        govde.add(Box.createVerticalStrut(4));
        govde.add(html(hedef.getName(), ACCENT_CYAN));
        govde.add(Box.createVerticalStrut(10));
        govde.add(html("Mevcut dosya: " + ozet, TEXT_SECONDARY));
        govde.add(Box.createVerticalStrut(10));
        govde.add(html("DİKKAT — üzerine yazarsanız içindeki imza kalıcı olarak kaybolur. "
                + "Geri alınamaz ve yedek alınmaz.", ACCENT_RED));
        if (yeniAd != null) {
            govde.add(Box.createVerticalStrut(10));
            govde.add(html("\"Yanına Yeni Dosya\" şunu oluşturur:", TEXT_SECONDARY));
            govde.add(Box.createVerticalStrut(4));
            govde.add(html(yeniAd.getName(), ACCENT_GREEN));
        }
        dlg.setContent(govde);
        // Null stays the answer when the dialog is cancelled, closed or escaped.
        File[] sonuc = { null };
        if (yeniAd != null) {
            dlg.addFooterButton("Yanına Yeni Dosya", ACCENT_GREEN,
                    e -> { sonuc[0] = yeniAd; dlg.dispose(); });
        }
        dlg.addFooterButton("Üzerine Yaz", ACCENT_RED,
                e -> { sonuc[0] = hedef; dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);

        if (sonuc[0] == null) {
            log.info("İMZA — kullanıcı vazgeçti, dosyaya dokunulmadı: '{}'", hedef.getName());
            logToArea("İmzalama iptal edildi; " + hedef.getName() + " dosyasına dokunulmadı.");
        } else if (sonuc[0].equals(hedef)) {
            log.warn("İMZA — kullanıcı ÜZERİNE YAZMAYI seçti: '{}' ({})", hedef.getName(), ozet);
        }
        // Used by the XAdES and CAdES paths; null means stop before the PIN prompt.
        return sonuc[0];
    }

    /** {@code ad (2).uzanti} biçiminde, klasörde var olmayan ilk ad; yoksa null. */
    private static File ilkBosAd(File taban) {
        // With no parent directory no alternative name is offered.
        File dizin = taban.getParentFile();
        if (dizin == null) return null;
        String ad = taban.getName();
        // The last dot splits name and extension: "belge.xml" gives "belge" and ".xml", "a.tar.gz"
        // gives "a.tar" and ".gz", and a name without a dot gets no extension.
        int nokta = ad.lastIndexOf('.');
        String govde = nokta < 0 ? ad : ad.substring(0, nokta);
        String uzanti = nokta < 0 ? "" : ad.substring(nokta);
        // Tries "belge (2).xml" through "belge (99).xml", 98 names in all, and returns the first
        // that does not exist; null if all are taken.
        for (int i = 2; i <= 99; i++) {
            File aday = new File(dizin, govde + " (" + i + ")" + uzanti);
            if (!aday.exists()) return aday;
        }
        return null;
    }

    /**
     * Single-file PDF flow: pick the card, pick the file, then show the document's signature
     * panel.
     */
    private void handlePdfSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);
        File f = dosyaAc("İmzalanacak PDF Dosyasını Seçin");
        if (f == null) return;
        tekImzaPaneli(f, m);
    }

    /**
     * Belgenin İMZA DURUMUNU gösterir; imza eklemeyi ve son imzayı geri almayı sunar.
     */
    private void tekImzaPaneli(File f, CertificateModel kart) {
        byte[] veri;
        try {
            // The document is read once into memory for the summary and the undo check; a read
            // failure shows a user-friendly message and stops.
            veri = java.nio.file.Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            showErrDlg("Dosya Okunamadı", imzaHataMetni(e, f));
            return;
        }
        // One summary entry per signature, in document order.
        List<ESignatureService.BelgeImzasi> imzalar = signatureService.imzalariOzetle(veri);
        // True when any existing signature's name matches the card owner under
        // PdfSignerInfo.sameName.
        boolean zatenImzali = imzalar.stream()
                .anyMatch(i -> PdfSignerInfo.sameName(kart.getName(), i.ad()));

        // Height grows 76 pixels per signature from 400 and is capped at 720: no signatures give
        // 476, three give 628, and five would give 780, so 720.
        int yukseklik = Math.min(720, 400 + Math.max(1, imzalar.size()) * 76);
        DarkDialog dlg = new DarkDialog("Belge İmzalama — " + f.getName(), 660, yukseklik);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        JPanel satirlar = new JPanel();
        satirlar.setLayout(new BoxLayout(satirlar, BoxLayout.Y_AXIS));
        satirlar.setOpaque(false);
        addVRow(satirlar, "Dosya", f.getName());
        addVRow(satirlar, "Boyut", String.format("%,d bayt", veri.length));
        addVRow(satirlar, "Kartınız", nvl(kart.getName()));

        if (imzalar.isEmpty()) {
            addVBaslik(satirlar, "BELGEDE İMZA YOK", TEXT_DIM);
        } else {
            for (ESignatureService.BelgeImzasi im : imzalar) {
                boolean benim = PdfSignerInfo.sameName(kart.getName(), im.ad());
                // Each signature gets a header "İMZA i / n"; the card owner's own signatures are
                // starred and colored amber.
                addVBaslik(satirlar,
                        "İMZA " + im.sira() + " / " + imzalar.size()
                                + (benim ? "   ★ SİZİN İMZANIZ" : ""),
                        benim ? ACCENT_AMBER : ACCENT_CYAN);
                addVRow(satirlar, "İmzacı", nvl(im.ad()));
                // Identity numbers are shown only in the masked form from PiiMask.tcknOrta.
                addVRow(satirlar, "TC Kimlik", PiiMask.tcknOrta(im.tckn()));
                addVRow(satirlar, "İmza Zamanı",
                        im.beyanZamani() == null ? "—"
                                : instant(im.beyanZamani()) + "  (imzalayan beyanı)");
                // The description argument is null here, so a null status shows "Denetlenmedi".
                addVRow(satirlar, "Zaman Damgası",
                        damgaMetni(im.damgaDurumu(), im.damgaMakami(), null),
                        damgaRengi(im.damgaDurumu()));
                if (im.damgaZamani() != null)
                    addVRow(satirlar, "Damga Zamanı", instant(im.damgaZamani()));
            }
        }
        JScrollPane sc = new JScrollPane(satirlar);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(14);
        govde.add(sc);
        govde.add(Box.createVerticalStrut(8));
        govde.add(solaYasli(html("Bu liste belgede KİMİN İMZASI olduğunu gösterir; imzaların geçerli "
                + "olup olmadığını DENETLEMEZ. Bunun için İmzala → İmza Doğrula.", TEXT_DIM)));
        if (zatenImzali) {
            govde.add(Box.createVerticalStrut(6));
            govde.add(solaYasli(html("⚠ Bu belgede SİZİN ADINIZA ATILMIŞ BİR İMZA ZATEN VAR. "
                    + "Devam ederseniz ikinci bir imza eklenir.", ACCENT_AMBER)));
        }

        // Both boxes start from the configuration, but the user can change them for this signature
        // only.
        JCheckBox damgaKutu = temaliKutu("Zaman damgası ekle", zamanDamgasiAcik());
        JCheckBox ltvKutu   = temaliKutu("LTV ekle (uzun süreli doğrulama)", ltvAcik());
        JLabel ltvNot = html("LTV eklenirse bu imza sonradan GERİ ALINAMAZ; veri imzadan sonra "
                + "eklendiği için kesme işlemi güvenli olmaz.", TEXT_DIM);
        ltvNot.setBorder(new EmptyBorder(0, 24, 0, 0));
        govde.add(Box.createVerticalStrut(10));
        govde.add(solaYasli(damgaKutu));
        govde.add(solaYasli(ltvKutu));
        govde.add(solaYasli(ltvNot));
        dlg.setContent(govde);

        /*
         * Son imza kartın sahibine aitse ve kapsamı tamsa geri alınabilir. Engel varsa buton
         * KAPANIR ve sebebi ipucunda açıklanır.
         */
        String engel = geriAlmaEngeli(veri, imzalar, kart);
        // The panel closes first; imzalamayiSurdur then asks its own confirmations and the PIN.
        JButton imzalaBtn = dlg.addFooterButton("İmzala", ACCENT_GREEN, e -> {
            dlg.dispose();
            imzalamayiSurdur(f, kart, damgaKutu.isSelected(), ltvKutu.isSelected(), zatenImzali);
        });
        imzalaBtn.setToolTipText("Belgeyi kartınızla imzalar");

        // Undo also closes the panel before its own confirmation dialog.
        JButton geriAlBtn = dlg.addFooterButton("Son İmzayı Geri Al", ACCENT_RED, e -> {
            dlg.dispose();
            sonImzayiGeriAl(f, kart);
        });
        // A blocked undo keeps the button visible but disabled, with the reason as its tooltip.
        if (engel != null) {
            geriAlBtn.setEnabled(false);
            geriAlBtn.setToolTipText(engel);
        } else {
            geriAlBtn.setToolTipText("Belgeyi imza atılmadan önceki hâline döndürür "
                    + "(dosya YERİNDE değiştirilir)");
        }

        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Son imza geri alınamıyorsa NEDENİNİ döner; alınabilirse null. {@code imzalariOzetle} sıralı
     * döner, son eleman = son imza.
     */
    private String geriAlmaEngeli(byte[] veri, List<ESignatureService.BelgeImzasi> imzalar,
                                  CertificateModel kart) {
        // The checks run in order, and the first failing one gives the reason.
        if (imzalar.isEmpty()) return "Belgede imza yok.";
        ESignatureService.BelgeImzasi son = imzalar.get(imzalar.size() - 1);
        // Only the card owner's own latest signature can be removed; the name match uses
        // PdfSignerInfo.sameName.
        if (!PdfSignerInfo.sameName(kart.getName(), son.ad()))
            return "Son imza başkasına ait (" + nvl(son.ad())
                    + "); yalnız kendi son imzanızı geri alabilirsiniz.";
        // When the last signature does not cover the whole file, bytes were appended after it and
        // cutting back would drop them too.
        if (!son.kapsamTam()) {
            // Appended byte count: total 120,000 with 100,000 covered gives 20,000.
            long fazla = son.toplamBayt() - son.kapsananBayt();
            // İmzadan sonra eklenen veri LTV ise mesaj bunu ayrıca belirtir.
            boolean ltv = BatchUnsignService.ltvIzi(veri, (int) son.kapsananBayt());
            return ltv
                    ? String.format("İmzadan sonra %,d baytlık LTV (uzun süreli doğrulama) verisi "
                            + "eklenmiş; kesmek onu da atardı.", fazla)
                    : String.format("İmzadan sonra belgeye %,d bayt eklenmiş; ne olduğu bilinmediği "
                            + "için kesilmiyor.", fazla);
        }
        // Null means the undo button stays enabled.
        return null;
    }

    /** "İmzala" kapısının gerçek gövdesi: onay → çıktı adı → zaman damgası onayı → PIN → imza. */
    private void imzalamayiSurdur(File f, CertificateModel m, boolean damga, boolean ltv,
                                  boolean zatenImzali) {
        // Order: duplicate-signature confirmation, output name, timestamp check, PIN, then
        // signing; every step before the PIN can cancel without touching the card.
        if (zatenImzali && !showConfirmDlg("Bu Belge Zaten İmzalı", ACCENT_AMBER, "Yine de İmzala",
                "Bu belgede " + m.getName() + " adına ATILMIŞ BİR İMZA ZATEN VAR.", "",
                "Devam ederseniz belgeye AYNI KİŞİDEN ikinci bir imza eklenir. Belge ilk imzadan "
                        + "sonra değiştiyse bu doğru olabilir; değişmediyse gereksiz bir imzadır.")) return;
        File cikti = ciktiDosyasiniCoz(f);
        if (cikti == null) return;
        if (!zamanDamgasiOnayi(damga)) return;
        // The PIN is asked only after every check passed, so cancelled flows never reach the card.
        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;
        pdfImzala(f, cikti, m, damga, ltv, pin);
    }

    /**
     * Belgedeki son imzayı geri alır; dosya YERİNDE değişir ve yedek alınmaz.
     */
    private void sonImzayiGeriAl(File f, CertificateModel kart) {
        // Red confirmation stating that the file changes in place with no backup; declining
        // returns at once.
        if (!showConfirmDlg("İmzayı Geri Al", ACCENT_RED, "Geri Al",
                "Belgedeki SON imza kaldırılacak: " + f.getName(), "",
                "Dosya YERİNDE değiştirilir ve YEDEK ALINMAZ. Belge, o imza atılmadan önceki hâline "
                        + "döner.", "", "Bu işlem geri alınamaz.")) return;
        new Thread(() -> {
            try {
                setStatus("İmza geri alınıyor...", true);
                // A null root is passed when the file has no parent directory.
                java.nio.file.Path kok = f.getParentFile() == null ? null
                        : f.getParentFile().toPath();
                PdfEntry girdi = pdfInventoryService.read(kok, f.toPath());
                // The batch undo service runs on a one-item list, filtered by the owner's name,
                // with a no-op progress callback and a cancel check that never cancels.
                BatchSignService.Result r =
                        batchUnsignService.run(List.of(girdi), kart.getName(), p -> {}, () -> false);
                // The service records its outcome text on the entry, which becomes the error
                // message when nothing was undone.
                String sonuc = girdi.getResult();
                SwingUtilities.invokeLater(() -> {
                    // At least one successful item means the last signature was removed.
                    if (r.ok() > 0) {
                        logToArea("İmza geri alındı ✓  →  " + f.getName());
                        setStatus("İmza geri alındı", true);
                        showInfoDlg("İmza Geri Alındı",
                                "Belge imza atılmadan önceki hâline döndü:\n" + f.getName(),
                                ACCENT_GREEN);
                    } else {
                        setStatus("İmza geri alınamadı", false);
                        showErrDlg("İmza Geri Alınamadı", sonuc != null ? sonuc
                                : "Belgeye dokunulmadı; sebep belirlenemedi.");
                    }
                });
            } catch (Exception e) {
                log.error("UNSIGN-TEK FAILED — dosya='{}' hata='{}'", f.getName(), e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setStatus("İmza geri alma hatası", false);
                    showErrDlg("İmza Geri Alınamadı", e.getMessage());
                });
            }
        }).start();
    }

    /** Koyu temaya uygun onay kutusu. */
    private JCheckBox temaliKutu(String metin, boolean secili) {
        // Transparent checkbox in theme colors, without the focus outline.
        JCheckBox c = new JCheckBox(metin, secili);
        c.setOpaque(false);
        c.setForeground(TEXT_PRIMARY);
        c.setFont(FONT_UI);
        c.setFocusPainted(false);
        return c;
    }

    /** Dikey yığılmada bileşeni sola yapıştırır. */
    private JComponent solaYasli(JComponent c) {
        // The WEST slot keeps the component at its natural width on the left edge of a vertical
        // BoxLayout.
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(c, BorderLayout.WEST);
        // Height is capped at the natural height plus 4, so BoxLayout never stretches the row
        // vertically while the width can still grow.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                c.getPreferredSize().height + 4));
        return p;
    }

    private void pdfImzala(File f, File cikti, CertificateModel m,
                           boolean timestampAdd, boolean ltvAdd, char[] pin) {
        // Runs on a new thread: login, signing and writing never hold the event thread.
        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("PDF imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("PDF-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                // Login uses the PIN from askPin; a failure jumps to the catch block, and the
                // finally block still tries to log out.
                signatureService.login(terminal, pin);
                // Zeroed right after login; the catch block zeroes it again in case login threw.
                java.util.Arrays.fill(pin, '\0');

                log.info("PDF-SIGN LOGIN OK — terminal='{}'", terminal);
                logToArea("Giriş başarılı, PDF imzalanıyor: " + f.getName());
                log.info("PDF-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);
                // The input is read from disk again here, after the earlier read in tekImzaPaneli,
                // so it signs the file as it is at this moment.
                byte[] sig = padesService.signPades(
                        java.nio.file.Files.readAllBytes(f.toPath()), terminal, timestampAdd, ltvAdd);

                // Files.write creates or truncates the output, which is what "Üzerine Yaz" in
                // ciktiDosyasiniCoz agreed to.
                java.nio.file.Files.write(cikti.toPath(), sig);

                log.info("PDF-SIGN OK — çıktı='{}' boyut={} byte", cikti.getName(), sig.length);
                logToArea("PDF imzalandı ✓  →  " + cikti.getName());
                setStatus("İmzalama tamamlandı", true);

                SwingUtilities.invokeLater(() -> showInfoDlg("PAdES İmzalama",
                        "Dosya oluşturuldu:\n" + cikti.getName(), ACCENT_GREEN));

            } catch (Exception e) {
                java.util.Arrays.fill(pin, '\0');
                logError("PDF HATA: " + e.getMessage());
                log.error("PDF-SIGN FAILED — terminal='{}' hata='{}'", terminal, e.getMessage());
                setStatus("İmzalama hatası", false);
                SwingUtilities.invokeLater(() -> showErrDlg("PDF Hata", e.getMessage()));
            } finally {
                // Logout runs on every path, even after a failed login, and its failure is only a
                // warning.
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("PDF-SIGN LOGOUT — terminal='{}'", terminal);
                    signatureService.logout(terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("PDF-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("PDF-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

    /* ── İmzalama işlemleri ── */

    private void handleXadesSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);

        File f = dosyaAc("İmzalanacak Dosyayı Seçin");
        if (f == null) return;
        // The timestamp check comes before the readability check, so its dialogs appear even if
        // the file later turns out unusable.
        if (!zamanDamgasiOnayi(zamanDamgasiAcik())) return;
        if (!girdiOkunabilirMi(f, "XAdES")) return;
        // The output name appends ".xml" to the full input name: "veri.txt" becomes
        // "veri.txt.xml"; an existing file goes through ciktiOnayiGenel.
        File xadesCikti = ciktiOnayiGenel(new File(f.getParent(), f.getName() + ".xml"));
        if (xadesCikti == null) return;

        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;

        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("XAdES imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("XADES-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                // Login failures fall to the catch block, which turns them into a user message
                // through imzaHataMetni.
                signatureService.login(terminal, pin);
                Arrays.fill(pin, '\0');
                log.info("XADES-SIGN LOGIN OK — terminal='{}'", terminal);

                logToArea("Giriş başarılı, XAdES imzalanıyor: " + f.getName());
                log.info("XADES-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);
                // Timestamp and LTV settings are read from the configuration again here, with the
                // same rules as zamanDamgasiAcik and ltvAcik.
                boolean timestampAdd = zamanDamgasiAcik();
                boolean ltvAdd = StringUtils.isNotBlank(ltvEnabled) && "true".equalsIgnoreCase(ltvEnabled.trim());
                byte[] sig = xadesService.signXades(Files.readAllBytes(f.toPath()), terminal, timestampAdd, ltvAdd);

                File out = xadesCikti;
                Files.write(out.toPath(), sig);
                log.info("XADES-SIGN OK — çıktı='{}' boyut={} byte", out.getName(), sig.length);
                logToArea("XAdES imzalandı ✓  →  " + out.getName());
                setStatus("İmzalama tamamlandı", true);

                SwingUtilities.invokeLater(() ->
                        showInfoDlg("XAdES İmzalama", "Dosya oluşturuldu:\n" + out.getName(), ACCENT_GREEN));
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                // Missing or locked input files get specific messages; other errors show their own
                // message.
                String kullaniciMetni = imzaHataMetni(e, f);
                logError("XAdES HATA: " + kullaniciMetni);
                log.error("XADES-SIGN FAILED — terminal='{}' hata='{}'",
                        terminal, e.getMessage());
                setStatus("İmzalama hatası", false);
                SwingUtilities.invokeLater(() ->
                        showErrDlg("XAdES Hata", kullaniciMetni));
            } finally {
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("XADES-SIGN LOGOUT — terminal='{}'", terminal);
                    // Logout is attempted whatever happened above, and its failure only adds a
                    // warning log line.
                    signatureService.logout(terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("XADES-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("XADES-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

    private void handleCadesSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);

        File f = dosyaAc("İmzalanacak Dosyayı Seçin");
        if (f == null) return;
        // Same readability check as XAdES, but this path has no timestamp step.
        if (!girdiOkunabilirMi(f, "CAdES")) return;
        // ".p7m" is appended to the full input name, so "veri.txt" becomes "veri.txt.p7m".
        File cadesCikti = ciktiOnayiGenel(new File(f.getParent(), f.getName() + ".p7m"));
        if (cadesCikti == null) return;

        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;

        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("CAdES imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("CADES-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                signatureService.login(terminal, pin);
                Arrays.fill(pin, '\0');
                log.info("CADES-SIGN LOGIN OK — terminal='{}'", terminal);

                logToArea("Giriş başarılı, CAdES imzalanıyor: " + f.getName());
                log.info("CADES-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);

                // The input is read whole into memory and passed to the service with the terminal
                // name.
                byte[] sig = signatureService.signCadesBes(Files.readAllBytes(f.toPath()), terminal, false);

                File out = cadesCikti;
                Files.write(out.toPath(), sig);
                log.info("CADES-SIGN OK — çıktı='{}' boyut={} byte", out.getName(), sig.length);
                logToArea("CAdES imzalandı ✓  →  " + out.getName());
                setStatus("İmzalama tamamlandı", true);

                SwingUtilities.invokeLater(() ->
                        showInfoDlg("CAdES İmzalama", "Dosya oluşturuldu:\n" + out.getName(), ACCENT_GREEN));
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                String kullaniciMetni = imzaHataMetni(e, f);
                logError("CAdES HATA: " + kullaniciMetni);
                // The log also records the exception's class name, in addition to its message.
                log.error("CADES-SIGN FAILED — terminal='{}' tür='{}' hata='{}'",
                        terminal, e.getClass().getSimpleName(), e.getMessage());
                setStatus("İmzalama hatası", false);
                SwingUtilities.invokeLater(() ->
                        showErrDlg("CAdES Hata", kullaniciMetni));
            } finally {
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("CADES-SIGN LOGOUT — terminal='{}'", terminal);
                    signatureService.logout(terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("CADES-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("CADES-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

    /* ── IBYS Lisans Girişi ── */

    /** Kullanıcı lisansı elle doğrular. */
    private void handleIbysLogin() {
        // An empty Optional means the license layer was not set up, and the handler stops with a
        // red dialog.
        com.jalvator.signer.license.LicenseGate kapi =
                com.jalvator.signer.license.LicenseRuntime.current().orElse(null);
        if (kapi == null) {
            showInfoDlg("Acmesoft İBYS",
                    "Lisans katmanı bu oturumda kurulmadığı için giriş yapılamıyor.", ACCENT_RED);
            return;
        }
        log.info("IBYS-LOGIN — kullanıcı elle doğrulama başlattı");
        // The check runs on a named background thread; its result is shown back on the event
        // thread.
        new Thread(() -> {
            com.jalvator.signer.license.LicenseGate.Result sonuc;
            try {
                // A runtime exception from the check shows a dialog and leaves the license status
                // unchanged.
                sonuc = kapi.check(false);
            } catch (RuntimeException e) {
                log.error("IBYS-LOGIN — doğrulama hatası: {}", e.toString());
                SwingUtilities.invokeLater(() -> showInfoDlg("Acmesoft İBYS",
                        "Doğrulama sırasında hata: " + e.getMessage(), ACCENT_RED));
                return;
            }
            log.info("IBYS-LOGIN — sonuç: {}", sonuc);
            // Maps each result to a LicenseStatus change, which is what lisansGostergesiniGuncelle
            // reads; both allowed results count as verified.
            switch (sonuc) {
                case ALLOWED, ALLOWED_OFFLINE -> com.jalvator.signer.license.LicenseStatus.ibysDogrulandi();
                case DISABLED                 -> com.jalvator.signer.license.LicenseStatus.kapali();
                case DENIED                   -> com.jalvator.signer.license.LicenseStatus.bekleniyor();
            }
            String mesaj = switch (sonuc) {
                case ALLOWED -> "Giriş doğrulandı.";
                case ALLOWED_OFFLINE -> "Sunucuya ulaşılamadı; çevrimdışı payla geçildi.";
                case DISABLED -> "Lisans denetimi yapılandırmayla kapalı (app.license.enabled=false); doğrulama yapılmadı.";
                case DENIED -> "Doğrulama başarısız. Uygulama açık kalmaya devam ediyor.";
            };
            // Only DENIED is shown red; every other result, including disabled checking, is shown
            // green.
            boolean iyi = sonuc != com.jalvator.signer.license.LicenseGate.Result.DENIED;
            SwingUtilities.invokeLater(() -> {
                showInfoDlg("Acmesoft İBYS", mesaj, iyi ? ACCENT_GREEN : ACCENT_RED);
                setStatus("İBYS: " + mesaj, iyi);
            });
        }, "ibys-login").start();
    }

    /* ── Tarayıcı kart testi ── */

    /** Paketten çıkarılmış {@code tarayici-kart-testi.html} sayfasını varsayılan tarayıcıda açar. */
    private void handleBrowserCardTest() {
        File hedef;
        // The classpath page is copied to a new temporary HTML file because a browser needs a file
        // path, not a resource.
        try (java.io.InputStream is = MainFrame.class.getResourceAsStream(TARAYICI_TESTI_KAYNAK)) {
            if (is == null) {
                throw new java.io.FileNotFoundException(TARAYICI_TESTI_KAYNAK + " pakette bulunamadı");
            }
            java.nio.file.Path p = java.nio.file.Files.createTempFile("dsigner-kart-testi-", ".html");
            java.nio.file.Files.copy(is, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            hedef = p.toFile();
            // The temporary copy is marked for deletion when the JVM exits normally.
            hedef.deleteOnExit();
        } catch (Exception e) {
            log.error("TARAYICI TESTİ — sayfa çıkarılamadı: {}", e.getMessage(), e);
            showErrDlg("Tarayıcı Kart Testi", "Test sayfası hazırlanamadı:\n" + e.getMessage());
            return;
        }
        // If no browser can be launched, the dialog shows the temporary file's path so the user
        // can open it by hand.
        try {
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Bu ortamda tarayıcı açılamıyor");
            }
            java.awt.Desktop.getDesktop().browse(hedef.toURI());
            log.info("TARAYICI TESTİ — sayfa açıldı: {}", hedef);
        } catch (Exception e) {
            log.warn("TARAYICI TESTİ — tarayıcı açılamadı: {}", e.getMessage());
            showInfoDlg("Tarayıcı Kart Testi",
                    "Tarayıcı kendiliğinden açılamadı. Test sayfası şuraya yazıldı:\n\n"
                            + hedef.getAbsolutePath()
                            + "\n\nDosyayı bir tarayıcıda açın. Tarayıcı BU bilgisayarda\n"
                            + "çalışmalıdır; ajan yalnız 127.0.0.1 adresini dinler.",
                    ACCENT_AMBER);
        }
    }

    /* ── Sistem Tanı Testi ── */

    /**
     * Teşhis için odak kartı belirler. Satır seçiliyse o; tek kart varsa kendiliğinden o;
     * hiç kart yoksa {@code null}. Birden fazla kart varken satır seçilmemişse kullanıcıya
     * sorulur; kullanıcı vazgeçerse {@code iptal=true} döner.
     */
    private record KartSecimi(boolean iptal, CertificateModel kart) {}

    private KartSecimi taniIcinKartSec() {
        // A null list is treated as empty so the checks below never meet null.
        List<CertificateModel> kartlar = currentCerts != null
                ? currentCerts : java.util.Collections.emptyList();
        int row = table.getSelectedRow();
        // A selection is used only while it is inside the list's bounds.
        if (row >= 0 && row < kartlar.size()) {
            return new KartSecimi(false, kartlar.get(row));
        }
        if (kartlar.isEmpty()) {
            // No cards: the diagnostics run without a focus card and this is not a cancel.
            return new KartSecimi(false, null);
        }
        if (kartlar.size() == 1) {
            // Tek kart var; görünür şekilde kendiliğinden seç.
            table.setRowSelectionInterval(0, 0);
            log.info("DIAGNOSTICS — tek kart var, kendiliğinden seçildi");
            return new KartSecimi(false, kartlar.get(0));
        }
        int secilen = kartSecPenceresi(kartlar);
        // -1 from the picker means cancel, which is reported with iptal = true.
        if (secilen < 0) return new KartSecimi(true, null); // kullanıcı iptal etti
        // The choice is mirrored in the main table's selection.
        table.setRowSelectionInterval(secilen, secilen);    // ana ekranda da görünür olsun
        return new KartSecimi(false, kartlar.get(secilen));
    }

    /** Birden çok kart varken hangisi üzerinde sistem tanısı yapılacağını sorar.
     *  İptal ya da pencere kapatıldığında {@code -1} döner. */
    private int kartSecPenceresi(List<CertificateModel> kartlar) {
        // One line per card: name or placeholder, masked identity number, card type and terminal.
        DefaultListModel<String> model = new DefaultListModel<>();
        for (CertificateModel k : kartlar) {
            String ad = k.getName() != null && !k.getName().isBlank() ? k.getName() : "(ad okunamadı)";
            String tc = k.getCitizenNumber() != null ? PiiMask.tckn(k.getCitizenNumber()) : "—";
            model.addElement(ad + "   ·   TC " + tc + "   ·   " + nvl(k.getCardType())
                    + "   ·   " + nvl(k.getTerminal()));
        }
        JList<String> liste = new JList<>(model);
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first card is preselected, so pressing "Seç" without touching the list picks index
        // 0.
        liste.setSelectedIndex(0); // varsayılan: ilk kart
        liste.setFont(FONT_MONO_SM);
        liste.setBackground(BG_ELEVATED);
        liste.setForeground(TEXT_PRIMARY);
        liste.setSelectionBackground(ACCENT_CYAN);
        liste.setSelectionForeground(BG_BASE);
        liste.setBorder(new EmptyBorder(6, 8, 6, 8));
        JScrollPane sc = new JScrollPane(liste);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);

        JPanel govde = new JPanel(new BorderLayout(0, 8));
        govde.setOpaque(false);
        JLabel aciklama = new JLabel("Birden çok kart bağlı. Tanının hangi kart üzerinde çalışacağını seçin.");
        aciklama.setFont(FONT_UI);
        aciklama.setForeground(TEXT_SECONDARY);
        govde.add(aciklama, BorderLayout.NORTH);
        govde.add(sc, BorderLayout.CENTER);

        DarkDialog dlg = new DarkDialog("Sistem Tanısı — Kart Seçimi", 620, 300);
        dlg.setContent(govde);
        // Stays -1 unless "Seç" is pressed; the close button, ESC and "Vazgeç" all leave it.
        int[] sonuc = {-1};
        dlg.addFooterButton("Seç", ACCENT_CYAN, e -> {
            // An empty selection also yields -1, which the caller treats as cancelled.
            sonuc[0] = liste.getSelectedIndex();
            dlg.dispose();
        });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);
        return sonuc[0];
    }

    private void handleDiagnostics() {
        // Bağlı tüm kartlar test edilir; seçilen kart odak kart olur.
        KartSecimi secim = taniIcinKartSec();
        if (secim.iptal()) {
            log.info("DIAGNOSTICS — kullanıcı kart seçiminden vazgeçti");
            return;
        }
        // May be null when no card is connected; the whole list is still passed to the service.
        CertificateModel cert = secim.kart();
        List<CertificateModel> all = currentCerts != null
                ? currentCerts : java.util.Collections.emptyList();

        logToArea("Sistem tanısı başlatılıyor...");
        log.info("DIAGNOSTICS START — {} kart üzerinde test yapılıyor", all.size());
        setStatus("Sistem tanısı çalışıyor...", true);

        new Thread(() -> {
            // Copied into an ArrayList so the card report can be inserted at index 0.
            List<TestResult> res = new ArrayList<>(
                    diagnosticsService.testSignatureProcess(cert, all));

            // Seçili karttan bağımsız kart tanılama raporu en başa eklenir.
            try {
                // If the card report fails, the remaining results are still shown, without it.
                res.add(0, signatureService.kartTanilamaTesti());
            } catch (Exception kartHatasi) {
                log.warn("Kart tanılama raporu üretilemedi: {}", kartHatasi.toString());
            }

            // Results whose value is neither true nor false count as information and appear in
            // neither number.
            long p = res.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
            long f = res.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();
            log.info("DIAGNOSTICS DONE — {} başarılı / {} başarısız", p, f);
            logToArea("Sistem tanısı tamamlandı — " + p + " başarılı / " + f + " başarısız.");
            // The status is green only with zero failures.
            setStatus(f == 0 ? "Tüm testler başarılı" : f + " test başarısız", f == 0);

            SwingUtilities.invokeLater(() -> showDiagDlg("Ortam & Sertifika Tanı Raporu", res));
        }).start();
    }

    // ─── GÜNCELLEME AKIŞI ─────────────────────────────────────────────────────

    /** "Güncellemeleri Denetle…" — anında yoklama; kullanıcı bastığı için onay zaten var. */
    private void handleGuncellemeDenetle() {
        // Null when no watcher bean exists in this setup.
        var gozcu = gozcuSaglayici.getIfAvailable();
        if (gozcu == null) {
            JOptionPane.showMessageDialog(this,
                    "Güncelleme denetimi bu kurulumda kapalı.",
                    "Güncellemeleri Denetle", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        logToArea("Güncelleme denetleniyor...");
        setStatus("Güncelleme denetleniyor...", true);

        // Yoklama EDT'yi tutmamak için arka plan iş parçacığında.
        new Thread(() -> {
            GuncellemeGozcusu.YoklamaSonucu sonuc;
            try {
                // The check runs on a named thread; a thrown exception is shown in an error dialog
                // queued onto the event thread.
                sonuc = gozcu.simdiYokla();
            } catch (Exception e) {
                log.error("Güncelleme denetimi çalıştırılamadı: {}", e.toString(), e);
                logToArea("Güncelleme denetimi başarısız: " + e.getMessage());
                setStatus("Güncelleme denetimi başarısız", false);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Güncelleme denetimi yapılamadı: " + e.getMessage(),
                        "Güncellemeleri Denetle", JOptionPane.ERROR_MESSAGE));
                return;
            }
            // Sonucu göster — tüm Swing işini EDT'de yap.
            SwingUtilities.invokeLater(() -> guncellemeSonucunuGoster(sonuc));
        }, "guncelleme-denetle").start();
    }

    /** Bir yoklama sonucunu kullanıcıya anlaşılır şekilde sunar. */
    private void guncellemeSonucunuGoster(GuncellemeGozcusu.YoklamaSonucu sonuc) {
        // Missing version strings are shown as "bilinmiyor".
        String kurulu = sonuc.kuruluSurum() == null ? "bilinmiyor" : sonuc.kuruluSurum();
        String uzak   = sonuc.yeniSurum()  == null ? "bilinmiyor" : sonuc.yeniSurum();

        switch (sonuc.durum()) {
            case GUNCEL -> {
                logToArea("Güncelleme denetimi: sürüm güncel (" + kurulu + ").");
                setStatus("Sürüm güncel", true);
                JOptionPane.showMessageDialog(this,
                        sonuc.ayrinti() + "\n\nKurulu sürüm: " + kurulu,
                        "Güncellemeleri Denetle", JOptionPane.INFORMATION_MESSAGE);
            }
            case OKUNAMADI -> {
                logToArea("Güncelleme denetimi yapılamadı: " + sonuc.ayrinti());
                setStatus("Güncelleme denetlenemedi", false);
                JOptionPane.showMessageDialog(this,
                        sonuc.ayrinti(),
                        "Güncellemeleri Denetle", JOptionPane.WARNING_MESSAGE);
            }
            case YENI_SURUM_VAR -> {
                logToArea("Güncelleme denetimi: YENİ SÜRÜM var (kurulu " + kurulu + ", sunucu " + uzak + ").");
                setStatus("Yeni sürüm hazır", true);

                // When a job is running, a warning with its summary is appended, because
                // restarting now would interrupt it.
                String uyari = islemDurumu.isVar()
                        ? "\n\nDİKKAT: şu anda süren bir işlem var (" + islemDurumu.ozet() + "). "
                          + "Şimdi yeniden başlatırsanız o işlem yarıda kalır."
                        : "";

                // "Şimdi kur ve yeniden başlat" is option 0, equal to YES_OPTION; "Daha sonra" and
                // closing the dialog both skip the restart.
                int cevap = JOptionPane.showOptionDialog(this,
                        sonuc.ayrinti()
                        + "\n\nKurulu sürüm : " + kurulu
                        + "\nSunucudaki   : " + uzak
                        + uyari,
                        "Güncellemeleri Denetle",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new Object[]{"Şimdi kur ve yeniden başlat", "Daha sonra"},
                        "Şimdi kur ve yeniden başlat");

                if (cevap == JOptionPane.YES_OPTION) {
                    log.info("GÜNCELLEME — kullanıcı elle denetimden kurulumu başlattı.");
                    // The user already said yes here, but guncellemeIcinYenidenBaslat(false) still
                    // shows its own confirmation.
                    guncellemeIcinYenidenBaslat(false); // kullanıcı zaten onay verdi
                }
            }
            // Any other check result is ignored here.
            default -> {
            }
        }
    }

    // ─── SGK ERİŞİM TESTİ ────────────────────────────────────────────────────

    /** SGK erişim testlerini arka plan thread'inde çalıştırır. */
    private void handleSgkErisimTesti() {
        logToArea("SGK erişim testi başlatılıyor...");
        log.info("SGK-ERISIM START");
        setStatus("SGK erişimi sınanıyor...", true);

        // Runs on a named thread; a failing run only writes to the log and status bar, with no
        // dialog.
        new Thread(() -> {
            List<TestResult> res;
            try {
                res = sgkErisimTesti.calistir();
            } catch (Exception e) {
                log.error("SGK erişim testi çalıştırılamadı: {}", e.toString(), e);
                logToArea("SGK erişim testi çalıştırılamadı: " + e.getMessage());
                setStatus("SGK erişim testi başarısız", false);
                return;
            }

            // Counting follows the same three states as diagnostics, so informational steps count
            // neither way.
            long p = res.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
            long f = res.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();
            log.info("SGK-ERISIM DONE — {} başarılı / {} başarısız", p, f);
            logToArea("SGK erişim testi tamamlandı — " + p + " başarılı / " + f + " başarısız.");
            setStatus(f == 0 ? "SGK erişimi çalışıyor" : f + " adım başarısız", f == 0);

            SwingUtilities.invokeLater(() -> showDiagDlg("SGK Erişim Testi Raporu", res));
        }, "sgk-erisim-testi").start();
    }

    /** Karanlık diyalog içinde test sonuçlarını gösterir (başarı/başarısızlık + açıklama + çözüm). */
    private void showDiagDlg(String baslik, List<TestResult> results) {
        // Counts drive the summary pills; informational results add to neither.
        long p = results.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
        long f = results.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();

        DarkDialog dlg = new DarkDialog(baslik, 720, 580);

        // Özet hap rozetleri.
        JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
        pills.setOpaque(false);
        pills.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        pills.add(pill(p + " Başarılı", ACCENT_GREEN));
        // The red pill appears only when something failed.
        if (f > 0) pills.add(pill(f + " Başarısız", ACCENT_RED));
        pills.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

        // Adım kartları.
        JPanel cards = new JPanel();
        cards.setLayout(new BoxLayout(cards, BoxLayout.Y_AXIS));
        cards.setBackground(BG_BASE);
        cards.setBorder(new EmptyBorder(6, 2, 6, 2));
        // One card per result in the given order, with 5-pixel gaps.
        for (TestResult tr : results) {
            cards.add(diagCard(tr));
            cards.add(Box.createVerticalStrut(5));
        }

        JScrollPane sc = new JScrollPane(cards);
        sc.setBorder(null);
        sc.getViewport().setBackground(BG_BASE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(16);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(pills, BorderLayout.NORTH);
        body.add(sc, BorderLayout.CENTER);

        dlg.setContent(body);
        // Copying leaves the dialog open; the text comes from taniRaporuMetni.
        dlg.addFooterButton("Panoya Kopyala", ACCENT_AMBER, e -> {
            String metin = taniRaporuMetni(baslik, results);
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(metin), null);
            log.info("DIAGNOSTICS — rapor panoya kopyalandı ({} karakter)", metin.length());
            logToArea("Tanı raporu panoya kopyalandı (" + metin.length() + " karakter).");
            setStatus("Rapor panoya kopyalandı", true);
        });
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /** Tanı sonuçlarını metin olarak biçimler (panoya kopyalama). */
    private static String taniRaporuMetni(String baslik, List<TestResult> results) {
        StringBuilder sb = new StringBuilder();
        sb.append("Jalvator Signer — ").append(baslik).append('\n');
        sb.append("=================================\n\n");
        for (TestResult tr : results) {
            // Three labels: true is success, false is failure, and anything else, including null,
            // is information.
            String durum = Boolean.TRUE.equals(tr.getResult()) ? "[BAŞARILI]"
                         : Boolean.FALSE.equals(tr.getResult()) ? "[BAŞARISIZ]" : "[BİLGİ]";
            // Each step becomes a header line, then indented description, extra lines and
            // solution, then a blank line.
            sb.append(durum).append(" ").append(tr.getTestName()).append("\n");
            if (tr.getResultDescription() != null && !tr.getResultDescription().isBlank())
                sb.append("  ").append(tr.getResultDescription()).append("\n");
            if (tr.getExtension() != null)
                for (String satir : tr.getExtension())
                    sb.append("  ").append(satir).append("\n");
            if (tr.getSolutionProposal() != null && !tr.getSolutionProposal().isBlank())
                sb.append("  Çözüm: ").append(tr.getSolutionProposal()).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    // ─── SÜRÜM GEÇMİŞİ ───────────────────────────────────────────────────────

    /** Sürüm geçmişini karanlık temalı bir diyalogda listeler. */
    private void surumGecmisiPenceresi() {
        // An empty list means the history file could not be read; a red message replaces the
        // cards.
        List<SurumGecmisi.Girdi> girdiler = SurumGecmisi.girdiler();

        DarkDialog dlg = new DarkDialog("Sürüm Geçmişi", 760, 620);

        // ── Üst şerit: çalışan sürüm + son sürüm etiketi ───────────────────────
        JPanel ust = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
        ust.setOpaque(false);
        ust.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        ust.add(pill("Çalışan sürüm: v" + SurumGecmisi.guncelSurum(), ACCENT_CYAN));
        // The label pill is shown only when the current version label is not blank.
        if (!SurumGecmisi.guncelEtiket().isBlank())
            ust.add(pill(SurumGecmisi.guncelEtiket(), ACCENT_AMBER));
        ust.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

        // ── Sürüm kartları ────────────────────────────────────────────────────
        JPanel kartlar = new JPanel();
        kartlar.setLayout(new BoxLayout(kartlar, BoxLayout.Y_AXIS));
        kartlar.setBackground(BG_BASE);
        kartlar.setBorder(new EmptyBorder(6, 2, 6, 2));

        if (girdiler.isEmpty()) {
            JLabel bos = html("Sürüm geçmişi okunamadı (surum-gecmisi.txt bulunamadı). "
                            + "Ayrıntı günlük dosyasında.", ACCENT_RED);
            bos.setBorder(new EmptyBorder(14, 16, 14, 16));
            kartlar.add(bos);
        } else {
            for (int i = 0; i < girdiler.size(); i++) {
                // Only the first entry is highlighted, in amber; the rest use cyan.
                kartlar.add(surumKarti(girdiler.get(i), i == 0));   // ilk girdi vurgulanır
                kartlar.add(Box.createVerticalStrut(5));
            }
        }

        JScrollPane sc = new JScrollPane(kartlar);
        sc.setBorder(null);
        sc.getViewport().setBackground(BG_BASE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(16);

        JPanel govde = new JPanel(new BorderLayout(0, 10));
        govde.setOpaque(false);
        govde.add(ust, BorderLayout.NORTH);
        govde.add(sc, BorderLayout.CENTER);
        dlg.setContent(govde);

        dlg.addFooterButton("Panoya Kopyala", ACCENT_AMBER, e -> {
            String metin = surumGecmisiMetni(girdiler);
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(metin), null);
            log.info("SÜRÜM GEÇMİŞİ — panoya kopyalandı ({} karakter)", metin.length());
            setStatus("Sürüm geçmişi panoya kopyalandı", true);
        });
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        // The log records how many entries were listed when the window opened.
        log.info("SÜRÜM GEÇMİŞİ — pencere açıldı, {} sürüm listelendi", girdiler.size());
        dlg.setVisible(true);
    }

    /** Tek bir sürüm kaydının kartı: numara + etiket + maddeler. */
    private JPanel surumKarti(SurumGecmisi.Girdi g, boolean guncel) {
        // The current entry's accent is amber, others cyan; it colors both the number and the left
        // bar.
        Color ac = guncel ? ACCENT_AMBER : ACCENT_CYAN;

        JPanel kart = new JPanel(new BorderLayout(12, 0)) {
            @Override protected void paintComponent(Graphics gr) {
                super.paintComponent(gr);
                // The 3-pixel left bar is drawn after super.paintComponent so it sits on top of
                // the background.
                gr.setColor(ac); gr.fillRect(0, 0, 3, getHeight());   // sol vurgu çubuğu
            }
        };
        kart.setBackground(BG_ELEVATED);
        kart.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(12, 16, 12, 14)));
        // Unbounded maximum size lets BoxLayout stretch each card to the full width.
        kart.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        // Başlık satırı: sürüm numarası + etiket
        JPanel baslik = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        baslik.setOpaque(false);
        baslik.setAlignmentX(LEFT_ALIGNMENT);
        JLabel no = new JLabel("v" + g.surum());
        no.setFont(FONT_TITLE.deriveFont(Font.BOLD, 17f));
        no.setForeground(ac);
        baslik.add(no);
        if (!g.etiket().isBlank()) {
            JLabel et = new JLabel(g.etiket());
            et.setFont(FONT_MONO_SM);
            et.setForeground(TEXT_SECONDARY);
            baslik.add(et);
        }
        // The header's maximum height is fixed to its preferred height so BoxLayout does not
        // stretch it vertically.
        baslik.setMaximumSize(new Dimension(Integer.MAX_VALUE, baslik.getPreferredSize().height));
        govde.add(baslik);

        // Maddeler.
        for (String madde : g.maddeler()) {
            govde.add(Box.createVerticalStrut(5));
            govde.add(gecmisMaddesi(madde));
        }

        kart.add(govde, BorderLayout.CENTER);
        return kart;
    }

    /** Sürüm geçmişindeki bir madde — sarmalanan HTML etiketi, düz metin kaçışlı. */
    private JLabel gecmisMaddesi(String metin) {
        // The ampersand must be escaped first; otherwise the entities made by the later replaces
        // get escaped again, e.g. "a<b" would become "a&amp;lt;b" instead of "a&lt;b". A null item
        // becomes an empty bullet.
        String guvenli = metin == null ? "" : metin
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The 640-pixel body width makes the HTML label wrap long items instead of widening the
        // dialog.
        JLabel l = new JLabel("<html><body style='width:640px'>• " + guvenli + "</body></html>");
        l.setFont(FONT_UI);
        l.setForeground(TEXT_SECONDARY);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** Sürüm geçmişini panoya kopyalamak için düz metin olarak biçimler. */
    private static String surumGecmisiMetni(List<SurumGecmisi.Girdi> girdiler) {
        // Plain text for the clipboard; items are copied as they are, without HTML escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("Jalvator Signer — Sürüm Geçmişi\n");
        sb.append("=================================\n\n");
        for (SurumGecmisi.Girdi g : girdiler) {
            sb.append("v").append(g.surum());
            if (!g.etiket().isBlank()) sb.append("  (").append(g.etiket()).append(")");
            sb.append("\n");
            for (String madde : g.maddeler())
                sb.append("  - ").append(madde).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /** Renkli durum rozeti. */
    private JLabel pill(String text, Color color) {
        // Rounded pill with a 20-pixel corner radius and a faint fill at alpha 22 of the pill
        // color, under the text.
        JLabel l = new JLabel(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 22));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 20, 20));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        l.setFont(FONT_LABEL);
        l.setForeground(color);
        l.setBorder(new EmptyBorder(4, 12, 4, 12));
        l.setOpaque(false);
        return l;
    }

    /** Tek bir test sonucunun kartı: durum ikonu + ad + açıklama + çözüm + ek satırlar. */
    private JPanel diagCard(TestResult tr) {
        // Three states from one Boolean: true passed, false failed, null informational.
        boolean pass = Boolean.TRUE.equals(tr.getResult());
        boolean fail = Boolean.FALSE.equals(tr.getResult());
        Color ac = pass ? ACCENT_GREEN : fail ? ACCENT_RED : ACCENT_AMBER;
        String icon = pass ? "✔" : fail ? "✖" : "…";

        JPanel card = new JPanel(new BorderLayout(12, 0)) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(ac); g.fillRect(0, 0, 3, getHeight());
            }
        };
        card.setBackground(BG_ELEVATED);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(10, 16, 10, 14)));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel ico = new JLabel(icon);
        ico.setFont(FONT_TITLE);
        ico.setForeground(ac);
        ico.setPreferredSize(new Dimension(20, 20));
        ico.setVerticalAlignment(SwingConstants.TOP);

        JPanel txt = new JPanel();
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        txt.setOpaque(false);

        JLabel nm = new JLabel(tr.getTestName() != null ? tr.getTestName() : "—");
        nm.setFont(FONT_UI_BOLD);
        nm.setForeground(TEXT_PRIMARY);
        nm.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(nm);

        if (tr.getResultDescription() != null && !tr.getResultDescription().isBlank()) {
            txt.add(Box.createVerticalStrut(3));
            txt.add(html(tr.getResultDescription(), TEXT_SECONDARY));
        }
        // The solution text appears only for steps that did not pass.
        if (!pass && tr.getSolutionProposal() != null && !tr.getSolutionProposal().isBlank()) {
            txt.add(Box.createVerticalStrut(5));
            txt.add(html("💡 " + tr.getSolutionProposal(), ACCENT_AMBER));
        }
        if (tr.getExtension() != null) {
            for (String e : tr.getExtension()) {
                // Null or blank extra lines are skipped so they add no empty rows.
                if (e == null || e.isBlank()) continue;
                txt.add(Box.createVerticalStrut(2));
                txt.add(html(e, TEXT_DIM));
            }
        }

        card.add(ico, BorderLayout.WEST);
        card.add(txt, BorderLayout.CENTER);
        return card;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // İMZA DOĞRULAMA SONUCU DİYALOGu
    // ═══════════════════════════════════════════════════════════════════════

    private void showVerifyDlg(VerificationResult r, String fileName) {
        // Color and badge text both follow the overall result; each signer's own result gets its
        // own header further down.
        Color ac = switch (r.getSonuc()) {
            case GECERLI      -> ACCENT_GREEN;
            case DOGRULANMADI -> ACCENT_AMBER;
            case GECERSIZ     -> ACCENT_RED;
        };
        // Üst rozet genel sonucu gösterir; her imzanın kendi sonucu aşağıdaki
        // imzacı bloklarında ayrıca satırlanır.
        String rozetMetni = switch (r.getSonuc()) {
            case GECERLI      -> "İMZA GEÇERLİ";
            case DOGRULANMADI -> "DOĞRULANMADI";
            case GECERSIZ     -> "İMZA GEÇERSİZ";
        };

        List<ImzaciSonucu> imzacilar = r.getImzacilar();
        if (imzacilar == null || imzacilar.isEmpty()) {
            // İmzacı listesi yoksa tek özet imzacı üret ki
            // aşağıdaki döngü her durumda tutarlı çalışsın.
            imzacilar = List.of(ImzaciSonucu.ozetten(r, 1, 0L, 0L));
        }

        // A taller dialog when more than one signer is listed.
        DarkDialog dlg = new DarkDialog("İmza Doğrulama — " + fileName, 620,
                imzacilar.size() > 1 ? 640 : 560);

        // Üst rozet etiketi (özel boyama)
        JLabel badge = new JLabel(rozetMetni, SwingConstants.CENTER) {
            // The badge fill is drawn at alpha 20 with an alpha-70 outline before the text.
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 20));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                g2.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 70));
                g2.setStroke(new BasicStroke(1));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 8, 8));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        badge.setFont(FONT_TITLE);
        badge.setForeground(ac);
        badge.setBorder(new EmptyBorder(10, 0, 10, 0));
        badge.setPreferredSize(new Dimension(0, 44));
        badge.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        badge.setOpaque(false);

        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setOpaque(false);

        // Genel özet (dosya, imza türü ve sayısı)
        addVRow(rows, "Dosya", fileName);
        addVRow(rows, "İmza Türü", str(r.getSignatureType()));
        addVRow(rows, "İmza Sayısı", String.valueOf(r.getSignatureCount()));

        // Her imza ayrı bir blok
        boolean cokImzaci = imzacilar.size() > 1;
        // A single signer's rows are shown without a header; headers with the per-signer result
        // appear only when there are several.
        for (ImzaciSonucu im : imzacilar) {
            if (cokImzaci) {
                addVBaslik(rows,
                        "İMZA " + im.getSira() + " / " + imzacilar.size()
                                + "   " + kisaSonuc(im.getSonuc()),
                        sonucRengi(im.getSonuc()));
            }
            imzaciSatirlari(rows, im);
        }
        // The check time is shown once, after all signer blocks.
        addVRow(rows, "Kontrol Zamanı", instant(r.getCheckedAt()));

        JScrollPane sc = new JScrollPane(rows);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(14);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(badge, BorderLayout.NORTH);
        body.add(sc,    BorderLayout.CENTER);

        dlg.setContent(body);
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    // ── İmza doğrulamadan çıkarılan tek bir imzacının alanları (yardımcılar) ─────
    /** Tek bir imzacı sonucunu key-value satırları olarak çizer. */
    private void imzaciSatirlari(JPanel p, ImzaciSonucu im) {
        // The identity number is shown here as returned by the result, through nvl only.
        addVRow(p, "İmzacı",          nvl(im.getSignerName()));
        addVRow(p, "TC Kimlik",       nvl(im.getSignerCitizenNumber()));
        addVRow(p, "Veren (CA)",      nvl(im.getIssuer()));
        addVRow(p, "Güven Zinciri",   zincirMetni(im), zincirRengi(im.getZincirDurumu()));
        addVRow(p, "Seri No",         nvl(im.getSerialNumber()));
        // The signing time is the signer's own claim, so it is labeled as a statement.
        addVRow(p, "İmza Zamanı",     im.getSigningTime() == null ? "—"
                : instant(im.getSigningTime()) + "  (imzalayan beyanı)");
        // Zaman damgası: durum, makam adı ve varsa açıklama
        addVRow(p, "Zaman Damgası",   damgaMetni(im.getDamgaDurumu(), im.getDamgaMakami(), im.getDamgaAciklama()),
                damgaRengi(im.getDamgaDurumu()));
        if (im.getDamgaZamani() != null) {
            addVRow(p, "Damga Zamanı", instant(im.getDamgaZamani()));
        }
        // Certificate validity bounds, both formatted in the system time zone.
        addVRow(p, "Cert. Başl.",     instant(im.getCertNotBefore()));
        addVRow(p, "Cert. Bitiş",     instant(im.getCertNotAfter()));
        addVRow(p, "İptal Durumu",    revBadge(im.getRevocationStatus()));
        addVRow(p, "İptal Yöntemi",   nvl(im.getRevocationMethod()));
        addVRow(p, "İptal URL",       nvl(im.getRevocationUrl()));
        // İmzanın belgenin hangi bölümünü kapsadığı; belgeye sonradan ekleme yapılmış olabilir.
        if (im.getToplamBayt() > 0) {
            // Shown only when the total file size is above zero.
            addVRow(p, "İmzalanan Bölüm", kapsamMetni(im));
        }
        if (im.getErrorDetails() != null && !im.getErrorDetails().isBlank()) {
            // The error row appears only for a non-blank message.
            addVRow(p, "Hata", im.getErrorDetails());
        }
    }

    /**
     * İmzanın dosyanın hangi bölümünü kapsadığını söyler. {@code kapsananBayt} imzanın
     * kapsadığı bayt sayısı, {@code toplamBayt} dosyanın toplam boyutudur; aradaki fark
     * sonradan eklenmiş bölümün boyutudur.
     */
    private String kapsamMetni(ImzaciSonucu im) {
        // Full coverage shows the size; otherwise the covered length and the extra bytes, e.g.
        // 100,000 covered of 120,000 gives "İlk 100,000 bayt (20,000 bayt sonradan eklendi)", with
        // locale grouping.
        if (im.kapsamTam()) {
            return String.format("Belgenin tamamı (%,d bayt)", im.getToplamBayt());
        }
        return String.format("İlk %,d bayt  (%,d bayt sonradan eklendi)",
                im.getKapsananBayt(), im.getToplamBayt() - im.getKapsananBayt());
    }

    private String zincirMetni(ImzaciSonucu im) {
        VerificationResult.ZincirDurumu z = im.getZincirDurumu();
        // A null chain status means the chain was not checked.
        if (z == null) return "Denetlenmedi";
        return switch (z) {
            // A trusted chain shows its root and, when known, where the root came from in
            // parentheses.
            case GUVENILIR  -> "✔ " + nvl(im.getZincirKok())
                    + (im.getZincirKaynak() != null ? "  (" + im.getZincirKaynak() + ")" : "");
            case TANINMIYOR -> "⚠ Kök tanınmıyor — sertifikayı verenin kimliği doğrulanamadı";
        };
    }

    private Color zincirRengi(VerificationResult.ZincirDurumu z) {
        // No check is dim, trusted green, and any other status amber.
        if (z == null) return TEXT_DIM;
        return z == VerificationResult.ZincirDurumu.GUVENILIR ? ACCENT_GREEN : ACCENT_AMBER;
    }

    /** Tek bir imzacının genel sonucunu başlıkta kullanmak için kısa metin. */
    private static String kisaSonuc(VerificationResult.Sonuc s) {
        // Short mark plus word used in per-signer headers.
        return switch (s) {
            case GECERLI      -> "✔ GEÇERLİ";
            case DOGRULANMADI -> "⚠ DOĞRULANMADI";
            case GECERSIZ     -> "✖ GEÇERSİZ";
        };
    }

    private Color sonucRengi(VerificationResult.Sonuc s) {
        return switch (s) {
            case GECERLI      -> ACCENT_GREEN;
            case DOGRULANMADI -> ACCENT_AMBER;
            case GECERSIZ     -> ACCENT_RED;
        };
    }

    /** İmzacı bloğu arasındaki belirgin ayırma başlığı satırı. */
    private void addVBaslik(JPanel p, String metin, Color renk) {
        // Full-width header row with borders above and below, used between signer or signature
        // blocks.
        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(BG_SURFACE);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(7, 14, 7, 14)));
        JLabel l = new JLabel(metin);
        l.setFont(FONT_LABEL);
        l.setForeground(renk);
        row.add(l, BorderLayout.WEST);
        p.add(row);
        // The maximum height is fixed after adding, so BoxLayout keeps the header at its natural
        // height.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
    }

    /** Doğrulama diyalogunda tek satır key-value satırı ekler. */
    private void addVRow(JPanel p, String label, String val) {
        addVRow(p, label, val, TEXT_PRIMARY);
    }

    private void addVRow(JPanel p, String label, String val, Color renk) {
        // The zebra color comes from how many components the panel already holds, headers
        // included, so a header also shifts the stripe pattern.
        int idx = p.getComponentCount();
        JPanel row = new JPanel(new GridBagLayout());
        row.setBackground(idx % 2 == 0 ? BG_ELEVATED : SERIT);
        row.setBorder(new EmptyBorder(6, 14, 6, 14));

        GridBagConstraints g = new GridBagConstraints();
        g.anchor  = GridBagConstraints.WEST;
        g.insets  = new Insets(0, 0, 0, 20);
        g.gridx   = 0; g.gridy = 0; g.weightx = 0;

        JLabel lbl = new JLabel(label);
        lbl.setFont(FONT_LABEL);
        lbl.setForeground(TEXT_DIM);
        // A fixed 130-pixel label column keeps the values aligned across rows.
        lbl.setPreferredSize(new Dimension(130, 16));
        p.add(row);
        row.add(lbl, g);

        g.gridx   = 1;
        g.weightx = 1;
        g.fill    = GridBagConstraints.HORIZONTAL;
        // Null values show a dash.
        JLabel v = new JLabel(val != null ? val : "—");
        v.setFont(FONT_MONO_SM);
        v.setForeground(renk);
        // Values longer than 42 characters also get a tooltip with the full text, since the label
        // may cut them.
        if (val != null && val.length() > 42) v.setToolTipText(val);
        row.add(v, g);

        // Each row keeps its natural height plus 4, so a vertical BoxLayout does not stretch it.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + 4));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ÖZEL DİYALOGLAR (koyu tema)
    // ═══════════════════════════════════════════════════════════════════════

    /** Bilgi diyalogu (yalnızca TAMAM butonu). */
    private void showInfoDlg(String title, String msg, Color accent) {
        DarkDialog dlg = new DarkDialog(title, 420, 200);
        // Splitting with a limit of -1 keeps empty parts, so "a\n\nb" becomes three lines with a
        // blank one in the middle; null becomes a single empty line.
        JLabel l = htmlLines(TEXT_PRIMARY, msg == null ? new String[]{""} : msg.split("\n", -1));
        l.setFont(FONT_UI);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));
        dlg.setContent(l);
        dlg.addFooterButton("Tamam", accent, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Onay diyalogu.
     * @return true → kullanıcı onayladı.
     *         false → iptal veya pencere kapatıldı.
     */
    private boolean showConfirmDlg(String title, Color accent, String confirmLabel, String... lines) {
        JLabel l = htmlLines(TEXT_PRIMARY, lines);
        l.setFont(FONT_UI);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));

        // Pencere boyutu içeriğin gerçek ihtiyacına göre hesaplanır (genişlik ve
        // yükseklik), ama makul bir alt/üst sınır içinde tutulur.
        Dimension tercih = l.getPreferredSize();
        Dimension enAz   = l.getMinimumSize();
        int icerikGenislik = Math.max(tercih.width, enAz.width);
        int height = Math.min(640, Math.max(200, tercih.height + 140));
        int width  = Math.min(980, Math.max(620, icerikGenislik + 40));
        DarkDialog dlg = new DarkDialog(title, width, height);
        dlg.setContent(l);

        // The holder is written by the button listener and read after the modal dialog returns.
        AtomicBoolean confirmed = new AtomicBoolean(false);
        dlg.addFooterButton(confirmLabel, accent, e -> { confirmed.set(true); dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);
        // True only when the confirm button was pressed; "Vazgeç", ESC and closing give false.
        return confirmed.get();
    }

    /** Satırları HTML kaçışlı, <br> ile ayrılmış tek bir etikete dizer. */
    private JLabel htmlLines(Color color, String... lines) {
        // The ampersand must be escaped first. Escaping it after the brackets would turn the
        // "&lt;" and "&gt;" just written into "&amp;lt;" and "&amp;gt;".
        StringBuilder sb = new StringBuilder("<html><body style='width:560px'>");
        // Lines are joined with <br>; a null line becomes an empty one.
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append("<br>");
            String line = lines[i] == null ? "" : lines[i];
            sb.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</body></html>");
        JLabel l = new JLabel(sb.toString());
        l.setFont(FONT_MONO_SM); l.setForeground(color); l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** Hata diyalogu — sadece TAMAM butonu. */
    private void showErrDlg(String title, String msg) {
        DarkDialog dlg = new DarkDialog(title, 480, 210);
        // Null messages become a generic text; html escapes it, and the error dialog has a fixed
        // 480 × 210 size.
        JLabel l = html(msg != null ? msg : "Bilinmeyen hata.", ACCENT_RED);
        l.setFont(FONT_MONO_SM);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));
        dlg.setContent(l);
        dlg.addFooterButton("Tamam", ACCENT_RED, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Seçili satırı döndürür; seçim yoksa ve tek sertifika varsa 0 döner.
     * Aksi halde kullanıcıya hata gösterip -1 döner.
     */
    private int getSelectedRowOrFirst() {
        // A selection wins; with none, a single card is used; several cards or none show an error
        // and return -1.
        int r = table.getSelectedRow();
        if (r >= 0) return r;
        if (currentCerts != null && !currentCerts.isEmpty()) {
            if (currentCerts.size() == 1) return 0;
            showErrDlg("Seçim Gerekli", "Lütfen tablodan bir cihaz seçiniz.");
            return -1;
        }
        showErrDlg("Seçim Gerekli", "Bağlı kart bulunamadı.");
        return -1;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ÖZEL KAYDIRMA ÇUBUĞU (koyu tema)
    // ═══════════════════════════════════════════════════════════════════════

    static class DarkScrollBarUI extends BasicScrollBarUI {

        /**
         * Thumb and track colors are taken from the palette, and the shadow and highlight colors
         * are overridden too, so no default colors show.
         */
        @Override protected void configureScrollBarColors() {
            thumbColor            = KAYDIRMA_TUTAC;
            trackColor            = KAYDIRMA_YOL;
            thumbDarkShadowColor   = trackColor;
            thumbHighlightColor   = thumbColor;
            thumbLightShadowColor = thumbColor;
        }

        /**
         * Both arrow buttons are zero-size, which hides them and gives their space to the track.
         */
        @Override protected JButton createDecreaseButton(int o) { return spacerBtn(); }
        @Override protected JButton createIncreaseButton(int o) { return spacerBtn(); }
        private JButton spacerBtn() {
            JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0)); b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            // An empty thumb rectangle, e.g. when everything fits, paints nothing.
            if (r.isEmpty()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(KAYDIRMA_TUTAC);
            // Thumb inset 2 pixels on each side with a 4-pixel corner radius.
            g2.fill(new RoundRectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 4, 4));
            g2.dispose();
        }

        /**
         * The track is filled flat with the themed color.
         */
        @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            g.setColor(KAYDIRMA_YOL);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // YARDIMCI UI FABRİKALARI VE ARAÇLAR
    // ═══════════════════════════════════════════════════════════════════════

    private static JLabel fieldLabel(String t) {
        // Dim small label used for field names in dialogs.
        JLabel l = new JLabel(t); l.setFont(FONT_LABEL); l.setForeground(TEXT_DIM); return l;
    }

    private static JLabel fieldValue(String t) {
        // Null values show a dash.
        JLabel l = new JLabel(t != null ? t : "—");
        l.setFont(FONT_MONO_SM); l.setForeground(TEXT_PRIMARY); return l;
    }

    /** İki sütunlu anahtar-değer satırı. */
    private static JPanel kv(String k, String v) {
        // Label on the left, value taking the rest of the row, 12 pixels apart.
        JPanel p = new JPanel(new BorderLayout(12, 0));
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 0, 5, 0));
        p.add(fieldLabel(k), BorderLayout.WEST);
        p.add(fieldValue(v), BorderLayout.CENTER);
        return p;
    }

    private static JSeparator hsep() {
        JSeparator s = new JSeparator();
        s.setForeground(BORDER_COLOR);
        // A maximum height of 1 keeps vertical BoxLayouts from stretching the separator.
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return s;
    }

    /** HTML içerikli renkli etiket — hata/bilgi metni için. */
    private JLabel html(String text, Color color) {
        // As in htmlLines, the ampersand is replaced before the angle brackets so entities are not
        // escaped twice; null becomes empty text.
        String safe = text == null ? ""
                : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The 560-pixel body width makes long messages wrap inside the dialog.
        JLabel l = new JLabel("<html><body style='width:560px'>" + safe + "</body></html>");
        l.setFont(FONT_MONO_SM); l.setForeground(color); l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Null becomes a dash for display.
     */
    private String nvl(String s) { return s != null ? s : "—"; }

    /**
     * Uses toString, so enums show their constant names; null becomes a dash.
     */
    private String str(Object o) { return o != null ? o.toString() : "—"; }

    private String instant(Instant i) {
        if (i == null) return "—";
        // Converted to the system default time zone and printed as day.month.year
        // hours:minutes:seconds; null becomes a dash.
        return ZonedDateTime.ofInstant(i, ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }

    /**
     * Bir imzanın zaman damgası durumunu kullanıcıya gösterilebilir metne çevirir.
     */
    private String damgaMetni(VerificationResult.DamgaDurumu d, String makam, String aciklama) {
        // With no status, the explanation is shown if there is one, otherwise "Denetlenmedi".
        if (d == null) return aciklama != null ? aciklama : "Denetlenmedi";
        return switch (d) {
            case YOK        -> "Yok";
            // Trusted and unrecognized stamps show the authority name, with a placeholder when it
            // is missing.
            case GUVENILIR  -> "✔ Doğrulandı — " + (makam != null ? makam : "makam adı okunamadı");
            case TANINMIYOR -> "⚠ Makam tanınmıyor — " + (makam != null ? makam : "?");
            // A broken stamp shows its explanation or a generic sentence.
            case BOZUK      -> "✖ " + (aciklama != null ? aciklama : "Zaman damgası doğrulanamadı.");
        };
    }

    /** {@link #damgaMetni} ile aynı dalları izler — metinle rengi her zaman eşleşir. */
    private Color damgaRengi(VerificationResult.DamgaDurumu d) {
        // Null and absent stamps are dim; the other colors match the marks used in damgaMetni.
        if (d == null) return TEXT_DIM;
        return switch (d) {
            case YOK        -> TEXT_DIM;
            case GUVENILIR  -> ACCENT_GREEN;
            case TANINMIYOR -> ACCENT_AMBER;
            case BOZUK      -> ACCENT_RED;
        };
    }

    private String revBadge(VerificationResult.RevocationStatus s) {
        // Each revocation status maps to a marked word, and null to a dash.
        if (s == null) return "—";
        return switch (s) {
            case GOOD     -> "✔ GEÇERLİ";
            case REVOKED  -> "✖ İPTAL EDİLMİŞ";
            case UNKNOWN  -> "? BİLİNMİYOR";
            case OFFLINE  -> "⚠ ÇEVRİMDIŞI";
        };
    }
}
