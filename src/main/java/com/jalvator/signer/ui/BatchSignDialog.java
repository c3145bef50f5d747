/*
 * Lets the user pick a folder, scans its PDFs on a background thread into a table that lists each
 * file's signers, then either signs the selected files or removes this card's last signature from
 * them, and ends with a report of the totals. The dialog owns the entry list behind
 * EntryTableModel, and the list is replaced only inside an invokeLater task on the event thread.
 * Scans and batch runs work on their own threads and post progress back the same way. A shared
 * cancel flag is cleared before each scan or run and set by the stop button, and the services read
 * it through a supplier. After a sign or unsign run, the last chosen folder is rescanned, and each
 * file's result is carried over by relative path. Filtering by file name and signer, sorting, and
 * the selection buttons act only on visible rows, and only visible, selected, readable rows are
 * processed.
 */
package com.jalvator.signer.ui;

import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.services.BatchSignService;
import com.jalvator.signer.services.BatchUnsignService;
import com.jalvator.signer.services.PdfInventoryService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import lombok.extern.slf4j.Slf4j;

/**
 * Toplu PDF imzalama paneli.
 *
 * Klasörü tarar, belgeleri imzacılarıyla listeler; seçimi ve PIN'i bir kez alıp
 * seçili PDF'leri imzalar ya da bu kartın son imzasını geri alır. Sonunda rapor verir.
 */
@Slf4j
public class BatchSignDialog extends JDialog {

    private static final Font FONT_UI = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font FONT_UI_BOLD = new Font("Segoe UI", Font.BOLD, 12);

    private final transient PdfInventoryService inventoryService;
    private final transient BatchSignService batchSignService;
    private final transient BatchUnsignService batchUnsignService;
    /**
     * Called once per signing run, after the user confirms; a null return is treated as the user
     * backing out, and no work starts.
     */
    private final transient Supplier<char[]> pinSupplier;
    /**
     * A null or blank value means no card is present (see kartYok), which disables the action
     * button and the skip-mine option.
     */
    private final String terminal;
    /**
     * Used both to spot files this card has already signed (signedBy) and to tell the unsign
     * service whose last signature to remove.
     */
    private final String cardOwner;
    /**
     * Asked only when the timestamp box is being switched on; a false answer switches it back off,
     * and a null supplier accepts every switch.
     */
    private final transient BooleanSupplier zamanDamgasiOnayi;
    /**
     * Backing list for the table: a model row index is an index into this list, so the renderer
     * and filter convert view rows to model rows before indexing it.
     */
    private final transient List<PdfEntry> entries = new ArrayList<>();
    private final EntryTableModel model = new EntryTableModel();
    private final JTable table = new JTable(model);

    private final JTextField folderField = new JTextField();
    private final JCheckBox recursiveBox = new JCheckBox("Alt klasörler dahil", false);
    private final JCheckBox skipMineBox = new JCheckBox("Bu kartla imzalanmış olanları atla", true);

    private final JCheckBox timestampBox = new JCheckBox("Zaman damgası ekle", false);

    private final JTextField filterField = new JTextField();
    // Düzenlenebilir kutu: yazılan ad ve listeden seçilen ad aynı alana düşer.
    private final JComboBox<String> signerFilterBox = new JComboBox<>();
    /**
     * Sentinel combo entries: "(hepsi)" disables the signer filter and "(imzasız)" keeps only
     * files with zero signers; suzgectenGecer compares against both by exact text.
     */
    private static final String IMZACI_HEPSI = "(hepsi)";
    private static final String IMZACI_IMZASIZ = "(imzasız)";

    private final JProgressBar progress = new JProgressBar();
    private final JLabel counterLabel = new JLabel(" ");
    private final JLabel etaLabel = new JLabel(" ");

    /** Panelin ne yapacağı. */
    private enum Islem {
        /**
         * Each constant carries its radio-button caption and its action-button caption;
         * updateButtons copies the second onto eylemButton whenever the action changes.
         */
        IMZALA("İmzala", "İmzalamayı Başlat"),
        GERI_AL("İmzayı Geri Al", "Seçili İmzaları Geri Al");

        final String secimYazisi;   // radyo düğmesi
        final String dugmeYazisi;   // eylem düğmesi

        Islem(String secimYazisi, String dugmeYazisi) {
            this.secimYazisi = secimYazisi;
            this.dugmeYazisi = dugmeYazisi;
        }
    }

    /**
     * Current action, changed only by the radio buttons; eylemiCalistir dispatches on it and
     * updateButtons uses it for the button caption.
     */
    private transient Islem islem = Islem.IMZALA;
    private final Map<Islem, JRadioButton> islemDugmeleri = new EnumMap<>(Islem.class);
    /**
     * CardLayout panel whose cards are keyed by Islem.name(), so islemDegisti can show the options
     * that belong to the chosen action.
     */
    private final JPanel secenekKarti;   // Islem'e göre o işlemin seçenekleri

    private final JButton eylemButton = MainFrame.buildIconButton(Islem.IMZALA.dugmeYazisi, MainFrame.ACCENT_GREEN, null);
    private final JButton cancelButton = MainFrame.buildIconButton("Durdur", MainFrame.ACCENT_RED, null);
    private final JButton scanButton = MainFrame.buildIconButton("Klasör Seç ve Tara", MainFrame.ACCENT_CYAN, null);
    private final JButton ekranButton = MainFrame.buildIconButton("Ekranı Kapla", MainFrame.TEXT_SECONDARY, null);
    // Ekranı kaplamadan önceki sınırlar; kaplı değilken null.
    private transient java.awt.Rectangle kaplamaOncesi;

    /** Son pencere sınırları — bir sonraki açılışta yinelenir. */
    private static java.awt.Rectangle sonSinirlar;

    /**
     * Cleared at the start of each scan and each batch run, and set by the stop button; the
     * services receive it as a supplier and poll it themselves.
     */
    private final transient AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Written only through setBusy; it is volatile because isCellEditable and updateButtons read
     * it to lock the table and controls while a job runs.
     */
    private transient volatile boolean running = false;
    /**
     * Set only after a successful folder choice; when it is null, no automatic rescan follows a
     * sign or unsign run.
     */
    private transient Path sonKok;   // imza sonrası otomatik yeniden tarama için
    private final boolean ltvAcik;

    public BatchSignDialog(Frame parent,
                           PdfInventoryService inventoryService,
                           BatchSignService batchSignService,
                           BatchUnsignService batchUnsignService,
                           Supplier<char[]> pinSupplier,
                           String terminal,
                           String cardOwner,
                           BooleanSupplier zamanDamgasiOnayi,
                           boolean ltvAcik) {
        // Non-modal, so the parent frame stays usable while the dialog is open.
        super(parent, "Toplu PDF İmzalama", false);
        this.ltvAcik = ltvAcik;
        this.inventoryService = inventoryService;
        this.batchSignService = batchSignService;
        this.batchUnsignService = batchUnsignService;
        this.pinSupplier = pinSupplier;
        this.terminal = terminal;
        this.cardOwner = cardOwner;
        this.zamanDamgasiOnayi = zamanDamgasiOnayi;

        // The radio buttons must exist before buildUi, because buildIslemSatiri looks each one up
        // in this map and the constructor sets a tooltip on one of them afterwards.
        for (Islem i : Islem.values()) {
            islemDugmeleri.put(i, new JRadioButton(i.secimYazisi));
        }
        // Built before buildUi, because buildTopPanel adds this panel directly into the grid.
        this.secenekKarti = buildSecenekKarti();

        buildUi();
        // Runs after buildUi, so the checkbox set up by the top panel is then forced off and
        // disabled when no terminal is known.
        if (kartYok()) {
            // Kart yokken "bu kartla imzalanmış" ölçütü ve geri alma kullanılamaz.
            skipMineBox.setSelected(false);
            skipMineBox.setEnabled(false);
            skipMineBox.setToolTipText("Kart takılı değil; bu ölçüt kart takılıyken kullanılabilir.");
            islemDugmeleri.get(Islem.GERI_AL)
                    .setToolTipText("Geri alma için kart gerekli: hangi imzanın kaldırılacağı kartın adına göre belirlenir.");
        }
        setMinimumSize(new Dimension(860, 460));

        // Boyut kullanılabilir alana kırpılır; daha önce açıldıysa son sınırlar yinelenir.
        java.awt.Rectangle alan = kullanilabilirAlan(parent);
        // Saved bounds are reused only if they still overlap the usable area, for example after a
        // monitor has been removed; the position is kept, but the size is clipped, so a saved
        // 1400x900 becomes 1366x728 on a 1366x728 area.
        if (sonSinirlar != null && sonSinirlar.intersects(alan)) {
            setBounds(sonSinirlar.x, sonSinirlar.y,
                    Math.min(sonSinirlar.width, alan.width),
                    Math.min(sonSinirlar.height, alan.height));
        } else {
            // First opening: 1120x660, shrunk to the usable area on smaller screens, then centred
            // on the parent.
            setSize(Math.min(1120, alan.width), Math.min(660, alan.height));
            setLocationRelativeTo(parent);
        }
        // Every move or resize records the bounds, so the next dialog opens where this one was
        // left.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                sinirlariAnimsa();
            }

            @Override
            public void componentMoved(java.awt.event.ComponentEvent e) {
                sinirlariAnimsa();
            }
        });
    }

    /** Ekran kaplı değilken son pencere sınırlarını saklar. */
    private void sinirlariAnimsa() {
        // Skipped while full screen, so the next opening uses the user's own size rather than the
        // whole screen.
        if (kaplamaOncesi == null) {
            sonSinirlar = getBounds();
        }
    }

    /**
     * Pencerenin yerleşeceği kullanılabilir alan: ekran kenar payları (görev
     * çubuğu vb.) hariç.
     */
    private static java.awt.Rectangle kullanilabilirAlan(Window pencere) {
        // Falls back to the default screen when there is no window or it has no graphics
        // configuration yet.
        java.awt.GraphicsConfiguration gc = pencere == null ? null : pencere.getGraphicsConfiguration();
        if (gc == null) {
            gc = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
        }
        java.awt.Rectangle b = gc.getBounds();
        java.awt.Insets kenar = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Subtracts the screen insets from the screen bounds; a 1920x1080 screen with a 40-pixel
        // taskbar at the bottom gives 0,0,1920,1040.
        return new java.awt.Rectangle(b.x + kenar.left, b.y + kenar.top,
                b.width - kenar.left - kenar.right,
                b.height - kenar.top - kenar.bottom);
    }

    /** Tam ekran ↔ önceki boyut. */
    private void ekraniKapla() {
        // Toggle: if bounds were saved, it restores them and clears the field; otherwise it saves
        // the current bounds and fills the usable area of the screen the dialog is on.
        if (kaplamaOncesi != null) {
            java.awt.Rectangle eski = kaplamaOncesi;
            kaplamaOncesi = null;
            setBounds(eski);
            ekranButton.setText("Ekranı Kapla");
            MainFrame.dugmeOlcusunuTazele(ekranButton);
        } else {
            kaplamaOncesi = getBounds();
            setBounds(kullanilabilirAlan(this));
            ekranButton.setText("Eski Boyut");
            MainFrame.dugmeOlcusunuTazele(ekranButton);
        }
        // Lays out again so the components fit the new bounds at once.
        validate();
    }

    /**
     * Shared by every column except the checkbox column; it colours unselected rows so that
     * unreadable files and results starting with "HATA" show red, signed or unsigned results show
     * green, and all others show the normal colour.
     */
    private final transient DefaultTableCellRenderer hucreCizici = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
            Component comp = super.getTableCellRendererComponent(t, v, sel, foc, row, col);
            // The view row is converted because sorting and filtering make view positions differ
            // from indexes into entries.
            PdfEntry e = entries.get(t.convertRowIndexToModel(row));
            // Selected rows keep the selection foreground that the superclass has already set.
            if (!sel) {
                comp.setForeground(!e.isUsable() ? MainFrame.ACCENT_RED
                        : (e.getResult() != null && e.getResult().startsWith("HATA")) ? MainFrame.ACCENT_RED
                        : ("imzalandı".equals(e.getResult()) || "imza geri alındı".equals(e.getResult()))
                        ? MainFrame.ACCENT_GREEN : MainFrame.TEXT_PRIMARY);
            }
            return comp;
        }
    };

    /** Sütun genişliklerini ve hücre çiziciyi ayarlar; sütun yapısı değişince yeniden gerekir. */
    private void sutunlariBicimlendir() {
        // Columns 0 to 2 are fixed, but the Durum column moves with the number of signer columns,
        // so its index comes from the model.
        var sutunlar = table.getColumnModel();
        sutunlar.getColumn(0).setMaxWidth(40);
        sutunlar.getColumn(1).setPreferredWidth(420);
        sutunlar.getColumn(2).setMaxWidth(90);
        sutunlar.getColumn(model.durumSutunu()).setPreferredWidth(160);
        // Starts at 1, so column 0 keeps the default Boolean checkbox renderer.
        for (int i = 1; i < model.getColumnCount(); i++) {
            sutunlar.getColumn(i).setCellRenderer(hucreCizici);
        }
    }

    /**
     * İmzacı sütunlarının sayısı değiştiyse sütunları yeniden biçimlendirir ve
     * süzgeci yeniden uygular.
     */
    private void sutunlariTazele() {
        // A changed signer column count fires a structure change, which rebuilds the table columns
        // and the automatic row sorter; the widths and renderers must then be set again, and the
        // filter must be reapplied to the new sorter.
        if (model.yenidenHesapla()) {
            sutunlariBicimlendir();
            applyFilter();
        }
    }

    private boolean kartYok() {
        // Card presence is judged only by the terminal name; the owner name is checked separately
        // where it matters.
        return terminal == null || terminal.isBlank();
    }

    //===========================================================
    // UI
    //===========================================================
    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBackground(MainFrame.BG_BASE);
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        // F11: ekranı kapla / eski boyuta dön
        root.registerKeyboardAction(e -> ekraniKapla(),
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F11, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        root.add(buildTopPanel(), BorderLayout.NORTH);
        root.add(buildTablePanel(), BorderLayout.CENTER);
        root.add(buildBottomPanel(), BorderLayout.SOUTH);
        setContentPane(root);
        // Sets the first button state: with no entries yet, the action button starts disabled.
        updateButtons();
    }

    private JPanel buildTopPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.fill = GridBagConstraints.HORIZONTAL;
        // Satır 1: klasör
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        p.add(label("Klasör:"), c);
        // The path is shown for reference and filled in by chooseAndScan after a folder is chosen.
        folderField.setEditable(false);   // klasör düğmeyle seçilir
        style(folderField);
        c.gridx = 1;
        c.weightx = 1;
        p.add(folderField, c);
        recursiveBox.setOpaque(false);
        recursiveBox.setForeground(MainFrame.TEXT_SECONDARY);
        recursiveBox.setFont(FONT_UI);
        c.gridx = 2;
        c.weightx = 0;
        // Wider side insets for the recursive checkbox only; the default insets are restored for
        // the next component.
        c.insets = new Insets(3, 10, 3, 10);
        p.add(recursiveBox, c);
        c.insets = new Insets(3, 3, 3, 3);
        // Choosing a folder and scanning it are one step; scanning re-reads the recursive checkbox
        // each time.
        scanButton.addActionListener(e -> chooseAndScan());
        c.gridx = 3;
        p.add(scanButton, c);
        ekranButton.setToolTipText("Pencereyi ekranın tamamına yayar (F11). Pencere kenarlarından da boyutlandırılabilir.");
        ekranButton.addActionListener(e -> ekraniKapla());
        c.gridx = 4;
        p.add(ekranButton, c);

        // Satır 2: işlem seçimi + yalnız o işleme özel seçenekler.
        for (var b : new JCheckBox[] { skipMineBox, timestampBox }) {
            b.setOpaque(false);
            b.setForeground(MainFrame.TEXT_SECONDARY);
            b.setFont(FONT_UI);
        }
        c.gridx = 0;
        c.gridy = 1;
        // Rows 1 to 3 span all five columns of row 0.
        c.gridwidth = 5;
        p.add(buildIslemSatiri(), c);
        // Zaman damgası açılırken onay verilmezse seçim geri alınır.
        timestampBox.addItemListener(ev -> {
            if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED
                    && zamanDamgasiOnayi != null && !zamanDamgasiOnayi.getAsBoolean()) {
                timestampBox.setSelected(false);
            }
        });
        c.gridy = 2;
        p.add(secenekKarti, c);

        // Satır 3: filtre + seçim düğmeleri (yalnız görünür satırları etkiler).
        JPanel filterRow = new JPanel(new BorderLayout(6, 0));
        filterRow.setOpaque(false);
        // Süzgeçler tek satırda; metin alanları boşluğu paylaşır.
        JPanel suzgecler = new JPanel(new GridBagLayout());
        suzgecler.setOpaque(false);
        GridBagConstraints sc = new GridBagConstraints();
        sc.insets = new Insets(0, 0, 0, 6);
        sc.fill = GridBagConstraints.HORIZONTAL;
        sc.gridy = 0;
        sc.gridx = 0;
        sc.weightx = 0;
        suzgecler.add(label("Süz (dosya adı):"), sc);
        style(filterField);
        // Refilters on every keystroke in the file-name field.
        filterField.getDocument().addDocumentListener(new SimpleDocListener(this::applyFilter));
        sc.gridx = 1;
        sc.weightx = 1;
        suzgecler.add(filterField, sc);
        sc.gridx = 2;
        sc.weightx = 0;
        suzgecler.add(label("İmzacı:"), sc);
        signerFilterBox.setEditable(true);
        signerFilterBox.setFont(FONT_UI);
        // Genişlik en uzun seçeneğe göre değil, örnek metne göre belirlenir.
        signerFilterBox.setPrototypeDisplayValue("Bir imzacının uzunca adı burada");
        // The list is empty at this point, so only the two sentinel entries are added and the
        // editor shows "(hepsi)".
        imzaciSuzgeciniDoldur();
        // The action listener covers picking from the list, and the editor's document listener
        // covers typing, so both filter live.
        signerFilterBox.addActionListener(e -> applyFilter());
        java.awt.Component duzenleyici = signerFilterBox.getEditor().getEditorComponent();
        if (duzenleyici instanceof JTextField alan) {
            style(alan);
            alan.getDocument().addDocumentListener(new SimpleDocListener(this::applyFilter));
        }
        sc.gridx = 3;
        sc.weightx = 1;
        suzgecler.add(signerFilterBox, sc);
        filterRow.add(suzgecler, BorderLayout.CENTER);
        JPanel selBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        selBtns.setOpaque(false);
        // These three buttons change only the rows that pass the current filter.
        selBtns.add(smallButton("Görünenleri seç", () -> setAllSelected(true)));
        selBtns.add(smallButton("Hiçbiri", () -> setAllSelected(false)));
        selBtns.add(smallButton("Yalnız imzasızlar", this::selectUnsignedOnly));
        filterRow.add(selBtns, BorderLayout.EAST);
        c.gridy = 3;
        p.add(filterRow, c);
        return p;
    }

    // ── İşlem seçimi ─────────────────────────────────────────────
    /** İşlem seçimi: her işlem için bir radyo düğmesi. */
    private JPanel buildIslemSatiri() {
        JPanel satir = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        satir.setOpaque(false);
        satir.add(label("İşlem:"));
        ButtonGroup grup = new ButtonGroup();
        for (Islem i : Islem.values()) {
            JRadioButton r = islemDugmeleri.get(i);
            r.setOpaque(false);
            r.setForeground(MainFrame.TEXT_PRIMARY);
            r.setFont(FONT_UI);
            // Switching the action swaps the option card and refreshes the button caption and the
            // counter.
            r.addActionListener(e -> islemDegisti(i));
            grup.add(r);
            satir.add(r);
        }
        // Matches the initial islem value; setSelected does not fire the action listener, so the
        // IMZALA card stays shown because it is the first card added.
        islemDugmeleri.get(Islem.IMZALA).setSelected(true);
        return satir;
    }

    private void islemDegisti(Islem yeni) {
        islem = yeni;
        ((CardLayout) secenekKarti.getLayout()).show(secenekKarti, yeni.name());
        updateButtons();
        updateCounter();
    }

    /**
     * Her işlemin seçenekleri kendi kartında durur; kart işlem adıyla seçilir.
     */
    private JPanel buildSecenekKarti() {
        JPanel kart = new JPanel(new CardLayout());
        kart.setOpaque(false);
        JPanel imza = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        imza.setOpaque(false);
        imza.add(skipMineBox);
        imza.add(timestampBox);
        // CardLayout shows the first card added, so the signing options are visible at start.
        kart.add(imza, Islem.IMZALA.name());
        JPanel geriAl = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        geriAl.setOpaque(false);
        JLabel uyari = label("Yalnız SON imza ve yalnız bu karta aitse geri alınır. İşlem geri alınamaz, yedek alınmaz.");
        uyari.setForeground(MainFrame.ACCENT_AMBER);
        geriAl.add(uyari);
        kart.add(geriAl, Islem.GERI_AL.name());
        return kart;
    }

    private JScrollPane buildTablePanel() {
        table.setFont(FONT_UI);
        table.setRowHeight(22);
        table.setBackground(MainFrame.BG_SURFACE);
        table.setForeground(MainFrame.TEXT_PRIMARY);
        table.setGridColor(MainFrame.BORDER_COLOR);
        table.setSelectionBackground(MainFrame.BG_ELEVATED);
        table.setSelectionForeground(MainFrame.TEXT_PRIMARY);
        table.getTableHeader().setBackground(MainFrame.BG_ELEVATED);
        table.getTableHeader().setForeground(MainFrame.TEXT_SECONDARY);
        // Header clicks sort the rows; from here on, view indexes differ from model indexes, which
        // is why gorunenler and the renderer convert them.
        table.setAutoCreateRowSorter(true);
        sutunlariBicimlendir();

        JScrollPane sp = new JScrollPane(table);
        sp.getViewport().setBackground(MainFrame.BG_SURFACE);
        sp.setBorder(BorderFactory.createLineBorder(MainFrame.BORDER_COLOR));
        return sp;
    }

    private JPanel buildBottomPanel() {
        JPanel p = new JPanel(new BorderLayout(8, 6));
        p.setOpaque(false);

        progress.setStringPainted(true);
        progress.setForeground(MainFrame.ACCENT_GREEN);
        progress.setBackground(MainFrame.BG_ELEVATED);

        JPanel labels = new JPanel(new GridLayout(1, 2));
        labels.setOpaque(false);
        counterLabel.setForeground(MainFrame.TEXT_PRIMARY);
        counterLabel.setFont(FONT_UI_BOLD);
        etaLabel.setForeground(MainFrame.TEXT_SECONDARY);
        etaLabel.setFont(FONT_UI);
        etaLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        labels.add(counterLabel);
        labels.add(etaLabel);

        JPanel center = new JPanel(new BorderLayout(0, 4));
        center.setOpaque(false);
        center.add(labels, BorderLayout.NORTH);
        center.add(progress, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        eylemButton.addActionListener(e -> eylemiCalistir());
        // Only raises the flag; the running scan or batch stops when the service next polls it.
        cancelButton.addActionListener(e -> cancelRequested.set(true));
        buttons.add(cancelButton);
        buttons.add(eylemButton);

        p.add(center, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.EAST);
        return p;
    }

    /**
     * Klasör seçici. Windows'ta yerel dosya iletişim kutusuyla klasördeki
     * herhangi bir PDF seçtirilir ve onun bulunduğu klasör alınır; diğer
     * sistemlerde JFileChooser ile doğrudan klasör seçilir.
     */
    private java.io.File klasorSec() {
        // On Windows a native file dialog is used, which selects files, so the folder is taken
        // from whichever PDF the user picks.
        if (com.jalvator.signer.runtime.Platform.current()
                == com.jalvator.signer.runtime.Platform.WINDOWS) {
            FileDialog fd = new FileDialog(this,
                    "İmzalanacak PDF'lerin bulunduğu klasörden HERHANGİ BİR PDF seçin",
                    FileDialog.LOAD);
            fd.setVisible(true);
            String ad = fd.getFile();
            // A null file name means the dialog was closed without a choice.
            if (ad == null) {
                return null;   // vazgeçti
            }
            String klasorYolu = fd.getDirectory();
            if (klasorYolu == null || klasorYolu.isBlank()) {
                JOptionPane.showMessageDialog(this,
                        "Seçilen dosyanın bulunduğu klasör belirlenemedi.\n\n"
                        + "Klasörün yolunu üstteki kutuya elle yazıp Tara diyebilirsiniz.",
                        "Klasör Belirlenemedi", JOptionPane.WARNING_MESSAGE);
                return null;
            }
            return new java.io.File(klasorYolu);
        }
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("İmzalanacak PDF'lerin bulunduğu klasörü seçin");
        // Any result other than approval, such as cancel or an error, counts as no choice.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fc.getSelectedFile();
    }

    private void chooseAndScan() {
        java.io.File secilen = klasorSec();
        if (secilen == null) {
            return;
        }
        // Checked again after the path has gone through DosyaYolu.acilacak, because the folder may
        // have vanished between the choice and the scan.
        Path kok = com.jalvator.signer.runtime.DosyaYolu.acilacak(secilen).toPath();
        if (!java.nio.file.Files.isDirectory(kok)) {   // silinmiş / yeniden adlanmış
            JOptionPane.showMessageDialog(this,
                    "Klasör açılamadı:\n" + kok + "\n\n"
                            + "Klasör silinmiş, yeniden adlandırılmış ya da ağ sürücüsü bağlantısı kopmuş olabilir.",
                    "Klasör Açılamadı", JOptionPane.ERROR_MESSAGE);
            return;
        }
        folderField.setText(kok.toString());
        // Remembered so that sign and unsign runs can rescan the same root when they finish.
        sonKok = kok;
        tara(kok, false);
    }

    /** Klasörü arka planda tarar; imza sonrası taramada önceki sonuçlar korunur. */
    private void tara(Path kok, boolean imzaSonrasi) {
        // Clears any earlier stop request, so a stop pressed during the previous job does not end
        // this scan at once.
        cancelRequested.set(false);
        setBusy(true, imzaSonrasi ? "Liste tazeleniyor…" : "Klasör taranıyor…");

        // Önceki sonuçlar göreli yola göre aktarılır; yeniden taramada liste sırası değişebilir.
        Map<String, String> oncekiSonuclar = new HashMap<>();
        if (imzaSonrasi) {
            for (PdfEntry e : entries) {
                if (e.getResult() != null) {
                    oncekiSonuclar.put(e.getRelativePath(), e.getResult());
                }
            }
        }
        // The scan runs off the event thread so the dialog stays responsive; the progress callback
        // only posts the read count to the counter label.
        new Thread(() -> {
            final List<PdfEntry> bulunan;
            try {
                bulunan = inventoryService.scan(kok, recursiveBox.isSelected(),
                        okunan -> SwingUtilities.invokeLater(() -> counterLabel.setText(okunan + " belge okundu…")),
                        cancelRequested::get);
            } catch (Exception ex) {
                log.error("Klasör taranamadı: {}", ex.getMessage(), ex);
                SwingUtilities.invokeLater(() -> {
                    setBusy(false, null);
                    JOptionPane.showMessageDialog(this, "Klasör taranamadı:\n" + ex.getMessage(),
                            "Hata", JOptionPane.ERROR_MESSAGE);
                });
                return;
            }
            // İmza sonrası yeniden tarama, zaten imzalanmış olanları seçimden YALNIZ
            // kaldırır — elle işaretlenmiş diğerlerine dokunmaz.
            SwingUtilities.invokeLater(() -> {
                entries.clear();
                entries.addAll(bulunan);
                for (PdfEntry e : entries) {
                    // After a run, the previous results are restored, files now signed by this
                    // card are deselected, and the skip-mine rule is bypassed, so "zaten imzalı"
                    // does not overwrite the run's own result.
                    if (imzaSonrasi) {
                        String eski = oncekiSonuclar.get(e.getRelativePath());
                        if (eski != null) {
                            e.setResult(eski);
                        }
                        if (e.signedBy(cardOwner)) {
                            e.setSelected(false);
                        }
                        continue;
                    }
                    // On a fresh scan with skip-mine on, files this card already signed are
                    // deselected and marked as already signed.
                    if (skipMineBox.isSelected() && e.signedBy(cardOwner)) {
                        e.setSelected(false);
                        e.setResult("zaten imzalı");
                    }
                }
                // Column structure is fixed before the data-changed event, so the table never
                // renders rows with a stale column count; the signer list is then refilled from
                // the new entries.
                sutunlariTazele();
                imzaciSuzgeciniDoldur();
                model.fireTableDataChanged();
                setBusy(false, null);
                // Applied after the busy state is cleared, because the filter and counter depend
                // on the new rows.
                applyFilter();
                updateCounter();
            });
        }, imzaSonrasi ? "toplu-imza-tazeleme" : "toplu-imza-tarama").start();
    }

    //===========================================================
    // İŞLE
    //===========================================================
    private void start() {
        // Signing needs a terminal; scanning and listing work without one, so only this step is
        // refused.
        if (kartYok()) {
            JOptionPane.showMessageDialog(this,
                    "İmzalamak için akıllı kart gerekli.\n\n"
                            + "Kartı takın, ana ekranda \"Yenile\"ye basın ve bu pencereyi\n"
                            + "yeniden açın. Klasör tarama ve listeleme kartsız da çalışır.",
                    "Kart Bulunamadı", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Only rows that are visible, selected and readable; hidden selections are reported by the
        // counter but not signed.
        List<PdfEntry> secili = islenecekler();
        if (secili.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Seçili belge yok.", "Toplu İmzalama", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int onay = JOptionPane.showConfirmDialog(this,
                secili.size() + " belge imzalanacak ve dosyaların ÜZERİNE yazılacak.\n"
                        + "Kart: " + (cardOwner != null && !cardOwner.isBlank() ? cardOwner : terminal)
                        + "\n\nDevam edilsin mi?",
                "Toplu İmzalama", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (onay != JOptionPane.OK_OPTION) {
            return;
        }

        // PIN onaydan sonra bir kez alınır.
        char[] pin = pinSupplier.get();
        if (pin == null) {
            return; // vazgeçti
        }
        cancelRequested.set(false);
        setBusy(true, "İmzalanıyor…");
        // The bar counts files, so each progress callback's done value maps onto it directly.
        progress.setMaximum(secili.size());
        progress.setValue(0);
        // Old results are cleared so the Durum column shows only this run's outcomes.
        secili.forEach(e -> e.setResult(null));

        // İmza bitince liste otomatik yeniden taranır.
        new Thread(() -> {
            // Passes the timestamp, LTV and skip-mine choices as they stand when the worker
            // starts, together with the PIN read above and the shared cancel supplier.
            BatchSignService.Result r = batchSignService.run(secili, terminal, pin,
                    timestampBox.isSelected(), ltvAcik, skipMineBox.isSelected(), pr -> SwingUtilities.invokeLater(() -> {
                        progress.setValue(pr.done());
                        // Shows done over total, then the ok, failed and skipped counts, for
                        // example "3 / 10   ✓ 2   ✗ 1   ⏭ 0".
                        counterLabel.setText(String.format("%d / %d   ✓ %d   ✗ %d   ⏭ %d",
                                pr.done(), pr.total(), pr.ok(), pr.failed(), pr.skipped()));
                        etaLabel.setText("geçen " + sure(pr.elapsedMillis())
                                + "   ·   kalan ~" + sure(pr.etaMillis())
                                + "   ·   " + pr.currentFile());
                        // Repaints the rows so that results set during the run appear in the Durum
                        // column.
                        model.fireTableDataChanged();
                    }), cancelRequested::get);

            // The busy state is cleared before the report dialog, and the rescan starts after the
            // report is closed, because showMessageDialog blocks until then.
            SwingUtilities.invokeLater(() -> {
                setBusy(false, null);
                model.fireTableDataChanged();
                showReport(r, false);
                if (sonKok != null) {
                    tara(sonKok, true);   // imza sonrası listeyi tazele
                }
            });
        }, "toplu-imza").start();
    }

    /**
     * İmza geri alma: seçili belgelerde kart sahibinin son imzası kaldırılır;
     * dosyaların üzerine yazılır, yedek alınmaz. PIN sorulmaz; hangi imzanın
     * kaldırılacağı kart sahibinin adına göre belirlenir.
     */
    private void geriAl() {
        // Unsigning asks for no PIN but still needs a card, because the card's owner name decides
        // which signature may be removed.
        if (kartYok()) {
            JOptionPane.showMessageDialog(this,
                    "İmza geri almak için akıllı kart gerekli.\n\n"
                            + "Geri alma sırasında PIN sorulmaz, ama HANGİ imzanın\n"
                            + "kaldırılacağı kartın sahibine göre belirlenir.\n\n"
                            + "Kartı takın, ana ekranda \"Yenile\"ye basın ve bu pencereyi\n"
                            + "yeniden açın.",
                    "Kart Bulunamadı", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A blank owner name would leave nothing to match the last signature against, so the run
        // is refused before any file is touched.
        if (cardOwner == null || cardOwner.isBlank()) {
            JOptionPane.showMessageDialog(this,
                    "Kart sahibinin adı okunamadı.\n\n"
                            + "Kimin imzasının geri alınacağı belirlenemediği için işlem\n"
                            + "başlatılmadı. Hiçbir belgeye dokunulmadı.",
                    "İmza Geri Alma", JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<PdfEntry> secili = islenecekler();
        if (secili.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Seçili belge yok.", "İmza Geri Alma", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int onay = JOptionPane.showConfirmDialog(this,
                secili.size() + " belge işlenecek.\n\n"
                        + "Şu kişinin SON imzası geri alınacak:\n    " + cardOwner + "\n\n"
                        + "• Yalnız belgedeki EN SON imza geri alınabilir. Son imza başka\n"
                        + "  birine aitse belge ATLANIR, dokunulmaz.\n"
                        + "• Dosyaların ÜZERİNE yazılır ve YEDEK ALINMAZ.\n"
                        + "• Bu işlem GERİ ALINAMAZ; imza yeniden atılmak zorundadır.\n\n"
                        + "Devam edilsin mi?",
                "İmza Geri Alma", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (onay != JOptionPane.OK_OPTION) {
            return;
        }

        cancelRequested.set(false);
        setBusy(true, "İmza geri alınıyor…");
        progress.setMaximum(secili.size());
        progress.setValue(0);
        secili.forEach(e -> e.setResult(null));

        new Thread(() -> {
            // Null until the service returns; it stays null if the service throws.
            BatchSignService.Result r = null;
            // Beklenmedik hata yakalanır ki pencere meşgul durumda kalmasın ve kullanıcıya bildirilsin.
            Throwable beklenmedik = null;
            // Every Throwable is caught, so the busy state is always cleared on the event thread,
            // whatever happens in the service.
            try {
                r = batchUnsignService.run(secili, cardOwner, pr -> SwingUtilities.invokeLater(() -> {
                    progress.setValue(pr.done());
                    counterLabel.setText(String.format("%d / %d   ✓ %d   ✗ %d   ⏭ %d",
                            pr.done(), pr.total(), pr.ok(), pr.failed(), pr.skipped()));
                    etaLabel.setText("geçen " + sure(pr.elapsedMillis())
                            + "   ·   kalan ~" + sure(pr.etaMillis())
                            + "   ·   " + pr.currentFile());
                    model.fireTableDataChanged();
                }), cancelRequested::get);
            } catch (Throwable t) {
                beklenmedik = t;
            }

            // Copied into final locals because the lambda below can capture only effectively final
            // variables.
            final BatchSignService.Result sonuc = r;
            final Throwable hata = beklenmedik;
            SwingUtilities.invokeLater(() -> {
                setBusy(false, null);
                model.fireTableDataChanged();
                // When the run threw, a short message replaces the report, since there is no
                // result object to report on.
                if (hata != null) {
                    JOptionPane.showMessageDialog(this,
                            "İmza geri alma beklenmedik biçimde durdu:\n\n" + hata + "\n\n"
                                    + "İşlenmiş belgeler geri alınmış, kalanlara dokunulmamıştır.",
                            "İmza Geri Alma", JOptionPane.ERROR_MESSAGE);
                } else {
                    showReport(sonuc, true);
                }
                // Rescans after both success and failure, so the list reflects the files as they
                // now are on disk.
                if (sonKok != null) {
                    tara(sonKok, true);
                }
            });
        }, "toplu-imza-geri-al").start();
    }

    /**
     * İşlem sonu raporunu iletişim kutusunda gösterir; iş erken durduysa uyarı
     * olarak.
     */
    private void showReport(BatchSignService.Result r, boolean geriAlma) {
        StringBuilder sb = new StringBuilder();
        sb.append("Toplam    : ").append(r.total()).append('\n');
        sb.append(geriAlma ? "Geri alınan: " : "İmzalanan : ").append(r.ok()).append('\n');
        sb.append("Hatalı    : ").append(r.failed()).append('\n');
        // The skipped line appears only when something was skipped, with a cause that depends on
        // the action.
        if (r.skipped() > 0) {
            sb.append("Atlanan   : ").append(r.skipped())
                    .append(geriAlma ? "  (sebebi \"Durum\" sütununda)\n"
                                     : "  (bu kartla zaten imzalıydı)\n");
        }
        sb.append("Süre      : ").append(sure(r.elapsedMillis())).append('\n');
        // The r.ok() > 0 guard prevents division by zero; 12000 ms over 4 successful files gives
        // "3000 ms".
        if (r.total() > 0 && r.ok() > 0) {
            sb.append("Belge başı: ").append(r.elapsedMillis() / r.ok()).append(" ms\n");
        }
        if (r.cancelled()) {
            sb.append("\nİŞ KULLANICI TARAFINDAN DURDURULDU.\n")
                    .append(geriAlma ? "Geri alınanlar geri alındı, diğerlerine dokunulmadı."
                                     : "İmzalananlar imzalı, diğerlerine dokunulmadı.");
        }
        // A stop reason from the service is added even when the user did not cancel.
        if (r.stopReason() != null) {
            sb.append("\nİŞ ERKEN DURDU:\n").append(r.stopReason());
        }
        JOptionPane.showMessageDialog(this, sb.toString(),
                geriAlma ? "İmza Geri Alma Raporu" : "Toplu İmzalama Raporu",
                r.stoppedEarly() ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A null status leaves the counter label unchanged, which is how the finishing calls keep the
     * last progress text until updateCounter runs.
     */
    private void setBusy(boolean busy, String status) {
        running = busy;
        if (status != null) {
            counterLabel.setText(status);
        }
        updateButtons();
    }

    private void eylemiCalistir() {
        // The default branch is empty; every current constant has its own case.
        switch (islem) {
            case IMZALA -> start();
            case GERI_AL -> geriAl();
            default -> {
            }
        }
    }

    /** Düğmelerin yazısını ve etkinliğini işleme ve duruma göre tazeler. */
    private void updateButtons() {
        // Ready means idle and with at least one scanned entry.
        boolean hazir = !running && !entries.isEmpty();
        eylemButton.setText(islem.dugmeYazisi);
        MainFrame.dugmeOlcusunuTazele(eylemButton);
        // Needs readiness and a card; the tooltip explains the disabled state when no card is
        // present.
        eylemButton.setEnabled(hazir && !kartYok());
        eylemButton.setToolTipText(kartYok()
                ? "Bu işlem için kart gerekli. Tarama ve listeleme kartsız çalışır."
                : null);
        cancelButton.setEnabled(running);
        scanButton.setEnabled(!running);
        // The action radios are locked during a run, so the chosen action cannot change under a
        // running job.
        islemDugmeleri.values().forEach(r -> r.setEnabled(!running));
    }

    /**
     * Sayaç: bulunan, görünen ve işlenecek belgeleri; seçili olup süzgeç dışında
     * kalanları ve okunamayanları ayrıca yazar.
     */
    private void updateCounter() {
        // The total selection counts every entry, including hidden ones, while islenecek counts
        // only visible, selected, readable rows; for example 15 selected with 8 processable gives
        // "8 işlenecek · 7 seçili ama süzgeç dışında".
        long toplamSecili = entries.stream().filter(PdfEntry::isSelected).count();
        long sorunlu = entries.stream().filter(e -> !e.isUsable()).count();
        int gorunen = table.getRowCount();
        int islenecek = islenecekler().size();
        // The filter counts as active when the table shows fewer rows than the list holds.
        boolean suzuluyor = gorunen != entries.size();

        StringBuilder sb = new StringBuilder();
        sb.append(entries.size()).append(" belge bulundu");
        if (suzuluyor) {
            sb.append(" · ").append(gorunen).append(" görünüyor (süzgeç etkin)");
        }
        sb.append(" · ").append(islenecek).append(" işlenecek");
        long gizliSecili = toplamSecili - islenecek;
        if (gizliSecili > 0) {
            sb.append(" · ").append(gizliSecili).append(" seçili ama süzgeç dışında");
        }
        if (sorunlu > 0) {
            sb.append(" · ").append(sorunlu).append(" okunamadı");
        }
        counterLabel.setText(sb.toString());
        // Clears the leftover timing line from the last run.
        etaLabel.setText(" ");
    }

    /** Süzgeçten geçip tabloda görünen belgeler, görünüm sırasıyla. */
    private List<PdfEntry> gorunenler() {
        List<PdfEntry> liste = new ArrayList<>();
        // Walks view rows in display order, so the result follows both the sort and the filter.
        for (int gorunum = 0; gorunum < table.getRowCount(); gorunum++) {
            liste.add(entries.get(table.convertRowIndexToModel(gorunum)));
        }
        return liste;
    }

    private List<PdfEntry> islenecekler() {
        List<PdfEntry> liste = new ArrayList<>();
        for (PdfEntry e : gorunenler()) {
            // Unreadable rows are dropped even if selected.
            if (e.isSelected() && e.isUsable()) {
                liste.add(e);
            }
        }
        return liste;
    }

    /** Görünen belgelerin seçimini ayarlar; okunamayanlar seçilmez. */
    private void setAllSelected(boolean value) {
        // Deselecting applies to every visible row; selecting skips unreadable ones, so value &&
        // isUsable leaves them false.
        gorunenler().forEach(e -> e.setSelected(value && e.isUsable()));
        model.fireTableDataChanged();
        updateCounter();
    }

    private void selectUnsignedOnly() {
        // Selects visible rows that are readable and unsigned, and deselects every other visible
        // row.
        gorunenler().forEach(e -> e.setSelected(e.isUsable() && e.isUnsigned()));
        model.fireTableDataChanged();
        updateCounter();
    }

    /**
     * İmzacı süzgecini belgelerdeki imzacı adlarıyla (alfabetik, tekil) doldurur;
     * başta "(hepsi)" ve "(imzasız)" seçenekleri durur. Düzenleyicideki değer korunur.
     */
    private void imzaciSuzgeciniDoldur() {
        // The editor text is read first, because replacing the model would otherwise lose what the
        // user typed.
        Object secili = signerFilterBox.getEditor().getItem();
        // The case-insensitive set sorts names alphabetically and merges names that differ only in
        // case, keeping the first spelling found.
        TreeSet<String> adlar = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (PdfEntry e : entries) {
            for (int i = 0; i < e.signerCount(); i++) {
                String ad = e.signerName(i);
                if (ad != null && !ad.isBlank()) {
                    adlar.add(ad);
                }
            }
        }
        javax.swing.DefaultComboBoxModel<String> m = new javax.swing.DefaultComboBoxModel<>();
        m.addElement(IMZACI_HEPSI);
        m.addElement(IMZACI_IMZASIZ);
        adlar.forEach(m::addElement);
        signerFilterBox.setModel(m);
        // A blank editor falls back to "(hepsi)", so an empty signer filter never hides rows.
        signerFilterBox.getEditor().setItem(secili == null || secili.toString().isBlank() ? IMZACI_HEPSI : secili);
    }

    /**
     * Dosya adı ve imzacı süzgeçlerini birlikte uygular; boş olan (ya da
     * "(hepsi)") atlanır.
     */
    private void applyFilter() {
        // Lowercased here only to test for emptiness reliably; the real comparison folds both
        // sides in suzgectenGecer.
        String dosya = filterField.getText().trim().toLowerCase(java.util.Locale.ROOT);
        Object ham = signerFilterBox.getEditor().getItem();
        String imzaci = ham == null ? "" : ham.toString().trim();
        // An empty signer box and "(hepsi)" both mean no signer filtering.
        boolean imzaciHepsi = imzaci.isEmpty() || IMZACI_HEPSI.equals(imzaci);
        // The cast holds because the table was told to create its own sorter, which is a
        // TableRowSorter.
        TableRowSorter<?> sorter = (TableRowSorter<?>) table.getRowSorter();
        if (dosya.isEmpty() && imzaciHepsi) {
            // With both filters inactive, the filter is removed instead of installing one that
            // passes every row.
            sorter.setRowFilter(null);
        } else {
            sorter.setRowFilter(new RowFilter<Object, Object>() {
                @Override
                public boolean include(Entry<?, ?> girdi) {
                    // The entry identifier is the model row index; an index outside the list is
                    // let through rather than indexed.
                    int satir = ((Number) girdi.getIdentifier()).intValue();
                    if (satir < 0 || satir >= entries.size()) {
                        return true;
                    }
                    return suzgectenGecer(entries.get(satir), dosya, imzaci);
                }
            });
        }
        // The visible and processable counts change with the filter, so the counter is refreshed
        // each time.
        updateCounter();
    }

    /**
     * Belgenin dosya adı ve imzacı süzgeçlerinden geçip geçmediği.
     */
    static boolean suzgectenGecer(PdfEntry e, String dosya, String imzaci) {
        // Substring match on the folded relative path, so "sube" finds "alt/Şube_Rapor.pdf", which
        // folds to "alt/sube_rapor.pdf".
        if (dosya != null && !dosya.isBlank()
                && !aramaIcinKatla(e.getRelativePath()).contains(aramaIcinKatla(dosya))) {
            return false;
        }
        String olcut = imzaci == null ? "" : imzaci.trim();
        if (olcut.isEmpty() || IMZACI_HEPSI.equals(olcut)) {
            return true;
        }
        // "(imzasız)" keeps files with zero signers; unreadable files with no signers listed also
        // pass.
        if (IMZACI_IMZASIZ.equals(olcut)) {
            return e.signerCount() == 0;
        }
        // İmzacıda büyük/küçük harf duyarsız + Türkçe normalize (ı/I, ş/Ş, ğ/Ğ).
        String katlanmis = aramaIcinKatla(olcut);
        // A file passes if any of its signers' folded names contains the folded text, so "ahmet"
        // matches a second signer "AHMET YILMAZ".
        for (int i = 0; i < e.signerCount(); i++) {
            String ad = e.signerName(i);
            if (ad != null && aramaIcinKatla(ad).contains(katlanmis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Türkçe harfleri latinceye indirger (i/I ↔ ı/İ, ş, ğ, ç, ö, ü) — aksi hâlde
     * "ımzacı" araması "Imzaci"yı bulamaz.
     */
    static String aramaIcinKatla(String s) {
        // Null folds to an empty string, which every string contains, so a null path passes any
        // empty search.
        if (s == null) {
            return "";
        }
        // Maps one character to one character, so the folded string has the same length as the
        // input.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // All four i forms map to plain i, so "İSMAİL" and "ismail" both fold to "ismail",
                // and "ımzacı" folds to "imzaci".
                case 'ı', 'İ', 'I', 'i' -> sb.append('i');
                case 'ğ', 'Ğ' -> sb.append('g');
                case 'ş', 'Ş' -> sb.append('s');
                case 'ç', 'Ç' -> sb.append('c');
                case 'ö', 'Ö' -> sb.append('o');
                case 'ü', 'Ü' -> sb.append('u');
                // Every other character is simply lowercased.
                default -> sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** Süreyi okunur biçimde verir ("N sn" ya da "N dk N sn"). */
    private static String sure(long ms) {
        // Whole seconds only: 59999 ms gives "59 sn" and 125000 ms gives 125 s, shown as "2 dk 5
        // sn".
        long sn = ms / 1000;
        return sn < 60 ? sn + " sn" : (sn / 60) + " dk " + (sn % 60) + " sn";
    }

    //===========================================================
    // YARDIMCILAR
    //===========================================================
    private static JLabel label(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(MainFrame.TEXT_SECONDARY);
        l.setFont(FONT_UI);
        return l;
    }

    private static void style(JTextField f) {
        f.setBackground(MainFrame.BG_ELEVATED);
        f.setForeground(MainFrame.TEXT_PRIMARY);
        f.setCaretColor(MainFrame.TEXT_PRIMARY);
        f.setFont(FONT_UI);
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MainFrame.BORDER_COLOR),
                new EmptyBorder(3, 6, 3, 6)));
    }

    private static JButton smallButton(String text, Runnable action) {
        // Wraps the Runnable as an action listener for the shared button builder.
        return MainFrame.buildIconButton(text, MainFrame.TEXT_SECONDARY, e -> action.run());
    }

    //===========================================================
    // TABLO MODELİ (checkbox = seç sütunu, diğerleri salt okunur)
    //===========================================================
    /**
     * Sütunlar: seçim, dosya, boyut; ardından listedeki en çok imzalı belgeye
     * göre (en çok MAX_IMZACI_SUTUN) imzacı sütunları ve en sonda "Durum".
     * Sığmayan imzalar son imzacı sütununda sayı olarak bildirilir.
     */
    private class EntryTableModel extends AbstractTableModel {

        /**
         * Caps the signer columns so a file with many signatures does not widen the table without
         * limit; the rest are summed up in the last column.
         */
        static final int MAX_IMZACI_SUTUN = 5;

        private static final String[] SABIT_ONCE = {"", "Dosya", "Boyut"};
        private static final String SON_BASLIK = "Durum";

        /**
         * Starts at 1, so even a list with no signatures has one signer column, used for the
         * "(imzasız)" marker.
         */
        private int imzaciSutunu = 1;

        /** "Durum" başlığının şu anki konumu. */
        int durumSutunu() {
            // With three fixed columns and two signer columns, Durum sits at index 5.
            return SABIT_ONCE.length + imzaciSutunu;
        }

        /**
         * Listede en çok imzalı belgeye göre sütun sayısını ayarlar; değişmişse
         * true döner ki çağıranlar yalnız o zaman biçimlendirsin ve süzgeci
         * yeniden kursun.
         */
        boolean yenidenHesapla() {
            // Starting at 1 keeps at least one signer column; a longest signer list of 7 is capped
            // to 5.
            int enCok = 1;
            for (PdfEntry e : entries) {
                enCok = Math.max(enCok, e.signerCount());
            }
            int yeni = Math.min(enCok, MAX_IMZACI_SUTUN);
            if (yeni == imzaciSutunu) {
                return false;
            }
            imzaciSutunu = yeni;
            // Fired only when the count really changes, because a structure change rebuilds the
            // columns and the row sorter.
            fireTableStructureChanged();
            return true;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            // Fixed columns, signer columns, then Durum; two signer columns give 3 + 2 + 1 = 6.
            return SABIT_ONCE.length + imzaciSutunu + 1;
        }

        @Override
        public String getColumnName(int c) {
            if (c < SABIT_ONCE.length) {
                return SABIT_ONCE[c];
            }
            if (c == durumSutunu()) {
                return SON_BASLIK;
            }
            // Signer column headers are numbered from 1, so column 3 is "1. İmzacı".
            return (c - SABIT_ONCE.length + 1) + ". İmzacı";
        }

        @Override
        public Class<?> getColumnClass(int c) {
            // Boolean for column 0 makes JTable render and edit it as a checkbox; the rest are
            // text.
            return c == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            // Only the checkbox is editable, only for readable files, and not while a job is
            // running; JTable passes the model row here.
            return c == 0 && entries.get(r).isUsable() && !running;
        }

        @Override
        public Object getValueAt(int r, int c) {
            PdfEntry e = entries.get(r);
            if (c == 0) {
                return e.isSelected();
            }
            if (c == 1) {
                return e.getRelativePath();
            }
            if (c == 2) {
                // Integer kilobytes, never below 1, with locale digit grouping: 500 bytes shows "1
                // KB", and 2,560,000 bytes shows 2500 KB.
                return String.format("%,d KB", Math.max(1, e.getSize() / 1024));
            }
            if (c == durumSutunu()) {
                // Okunamayan belgede sorun, sonucun önüne geçer.
                return e.getProblem() != null ? e.getProblem()
                        : (e.getResult() == null ? "" : e.getResult());
            }
            int imzaci = c - SABIT_ONCE.length;
            if (e.signerCount() == 0) {
                // Okunamayan belge "imzasız" görünmesin.
                return imzaci == 0 ? (e.getProblem() != null ? "—" : "(imzasız)") : "";
            }
            // Son imzacı sütunu, sığmayan imzaların sayısını açıkça bildirir.
            boolean sonSutun = imzaci == imzaciSutunu - 1;
            if (sonSutun && e.signerCount() > imzaciSutunu) {
                int gizli = e.signerCount() - imzaciSutunu + 1;
                return "+" + gizli + " imza daha";
            }
            return e.signerText(imzaci);
        }

        @Override
        public void setValueAt(Object v, int r, int c) {
            if (c == 0) {
                // Only checkbox edits are stored; anything other than Boolean.TRUE deselects, and
                // the counter is refreshed right away.
                entries.get(r).setSelected(Boolean.TRUE.equals(v));
                updateCounter();
            }
        }
    }

    /**
     * Runs the same action for inserts, removals and attribute changes, so any edit to the field
     * refilters.
     */
    private static class SimpleDocListener implements javax.swing.event.DocumentListener {
        private final Runnable action;

        SimpleDocListener(Runnable action) {
            this.action = action;
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            action.run();
        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            action.run();
        }

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            action.run();
        }
    }
}
