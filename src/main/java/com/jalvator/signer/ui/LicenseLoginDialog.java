/*
 * Shows a borderless, modal login dialog and returns what the user typed as a LicenseGate.Answer,
 * or null if they leave. show builds the dialog on the event thread and blocks in setVisible until
 * submit or cancel hides it, then reads the answer field and disposes the window. build fills the
 * form from the Request and lays out a title bar (drag, collapse, exit) above a content column.
 * submit checks the address through LicenseUrls.normalize, then the ID length, then that a
 * password was entered; the first failure is shown in the error area. The collapse toggle hides
 * only the content column and puts the window back to the height measured after pack.
 */
package com.jalvator.signer.ui;

import com.jalvator.signer.license.LicenseGate;
import com.jalvator.signer.license.LicenseSettings;
import com.jalvator.signer.license.LicenseUrls;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Jalvator İBYS kullanıcı girişi ve küçültme davranışı olan modal pencere.
 *
 * <p>Şifreyi diske yazmaz; yalnızca {@link LicenseGate.Answer} içinde döndürür.
 */
public final class LicenseLoginDialog extends JDialog {
    /**
     * Used only by show, when waiting for the dialog is interrupted or building it throws.
     */
    private static final System.Logger LOG = System.getLogger(LicenseLoginDialog.class.getName());

    /**
     * Shared by the digit filter on tcField and by the exact-length check in submit.
     */
    private static final int TCKN_LENGTH = 11;
    /**
     * Width of the expanded window, set in build and again when toggleCollapse restores the
     * window; COLLAPSED_WIDTH is used while only the title bar shows.
     */
    private static final int WIDTH = 520;
    private static final int COLLAPSED_WIDTH = 300;
    /** Sarılan metinlerin genişliği. */
    private static final int TEXT_WIDTH = 462;

    /**
     * The request gives the prefilled address and ID, an earlier error, the attempt counters and
     * the day-change flag; settings give the token path and insecure-URL flag passed to
     * normalization.
     */
    private final transient LicenseGate.Request request;
    private final transient LicenseSettings settings;

    private final JTextField urlField = new JTextField();
    private final JTextField tcField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    /**
     * Starts hidden (errorArea) and is reused by every showError call, which re-wraps it for each
     * new message.
     */
    private final JTextArea errorLabel = wrappingText("", MainFrame.ACCENT_RED);
    private JPanel rootPanel;
    private JPanel content;
    private JButton collapseButton;
    /**
     * expandedHeight is captured once, after pack in build, so that un-collapsing returns to that
     * height.
     */
    private boolean collapsed;
    private int expandedHeight;

    /**
     * Null until submit succeeds; cancel resets it to null, and show reads it after the modal call
     * returns.
     */
    private transient LicenseGate.Answer answer;

    /**
     * No owner frame and modal=true, so setVisible(true) blocks the caller until the dialog is
     * hidden.
     */
    private LicenseLoginDialog(LicenseGate.Request request, LicenseSettings settings) {
        super((Frame) null, "Jalvator E-İmza — Kullanıcı Girişi", true);
        this.request = request;
        this.settings = settings;
        build();
    }

    /** Pencereyi modal olarak gösterir; iptal edilirse veya EDT dışında başarısız olursa {@code null}. */
    public static LicenseGate.Answer show(LicenseGate.Request request, LicenseSettings settings) {
        // Carries the answer out of the task, which may run on the event thread while this method
        // runs on another.
        AtomicReference<LicenseGate.Answer> result = new AtomicReference<>();
        Runnable task = () -> {
            LicenseLoginDialog dialog = new LicenseLoginDialog(request, settings);
            // Returns only after submit or cancel calls setVisible(false), so answer is final by
            // the next line.
            dialog.setVisible(true);
            result.set(dialog.answer);
            dialog.dispose();
        };
        // invokeAndWait throws an Error when called from the event thread itself, so in that case
        // the task runs directly.
        if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            try {
                EventQueue.invokeAndWait(task);
            } catch (InterruptedException e) {
                // Kesme bayrağı korunur; vazgeçme sayılır.
                Thread.currentThread().interrupt();
                LOG.log(System.Logger.Level.WARNING,
                        "Giriş penceresi beklenirken iş parçacığı kesildi; vazgeçme sayılıyor.");
                return null;
            } catch (InvocationTargetException e) {
                // Kurulamayan pencere vazgeçme sayılır; gerçek sebep günlüğe yazılır.
                LOG.log(System.Logger.Level.ERROR,
                        "Giriş penceresi KURULAMADI; 'kullanıcı vazgeçti' sayılıyor. Gerçek sebep: "
                                + e.getCause(), e.getCause());
                return null;
            }
        }
        // Null when the user cancelled or closed with Escape or the × button.
        return result.get();
    }

    private void build() {
        // No system frame and a fully transparent window background, so only the rounded shape
        // painted by rootPanel is visible.
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));
        setIconImages(MainFrame.loadAppIcons());

        // Fills a rounded rectangle (arc 12) and draws a 1px outline; the 0.5 offset and the size
        // minus 1 keep the stroke inside the bounds.
        rootPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(MainFrame.BG_SURFACE);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                g2.setColor(MainFrame.BORDER_COLOR);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 12, 12));
                g2.dispose();
            }
        };
        rootPanel.setOpaque(false);
        rootPanel.setBorder(new EmptyBorder(22, 26, 20, 26));

        // Everything below the title bar sits in content, which toggleCollapse hides as a single
        // unit.
        content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(header());
        content.add(Box.createVerticalStrut(18));
        content.add(field("Jalvator İBYS adresi", urlField, "https://isg.firma.com"));
        content.add(Box.createVerticalStrut(12));
        content.add(field("T.C. Kimlik No", tcField, null));
        content.add(Box.createVerticalStrut(12));
        content.add(field("Jalvator İBYS şifresi", passwordField, null));
        content.add(Box.createVerticalStrut(14));
        content.add(errorArea());
        content.add(Box.createVerticalStrut(16));
        content.add(footer());
        rootPanel.add(titleBar(), BorderLayout.NORTH);
        rootPanel.add(content, BorderLayout.CENTER);
        setContentPane(rootPanel);

        // Null request values become empty text. The filter is added after this, so the prefilled
        // ID does not pass through it.
        urlField.setText(request.portalUrl() == null ? "" : request.portalUrl());
        tcField.setText(request.tcKimlikNo() == null ? "" : request.tcKimlikNo());
        limitToDigits(tcField, TCKN_LENGTH);
        // A blank or null earlier error leaves the error area hidden.
        if (request.previousError() != null && !request.previousError().isBlank()) {
            showError(request.previousError());
        }
        // Escape anywhere in the window acts like the exit button.
        getRootPane().registerKeyboardAction(e -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // pack gives the height the content needs; the width is then fixed at WIDTH and that
        // height kept for restoring after a collapse.
        pack();
        setSize(WIDTH, getPreferredSize().height);
        expandedHeight = getHeight();
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // Deferred until the window is shown. Focus goes to the address if it is blank, otherwise
        // to the password, since the address and ID are usually prefilled.
        SwingUtilities.invokeLater(() -> (urlField.getText().isBlank() ? urlField : passwordField).requestFocusInWindow());
    }

    // ---- Başlık çubuğu: küçültme + çıkış + sürükleme ----

    /** Çerçevesiz pencerede başlık çubuğu: marka, küçült düğmesi, çıkış düğmesi ve sürükleme. */
    private JPanel titleBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        bar.setBorder(new EmptyBorder(0, 0, 6, 0));
        JLabel title = new JLabel("Jalvator Signer");
        title.setFont(MainFrame.FONT_TITLE);
        title.setForeground(MainFrame.TEXT_PRIMARY);
        bar.add(title, BorderLayout.WEST);

        // Kept in a field because toggleCollapse swaps its glyph and tooltip.
        collapseButton = titleButton("–", "Küçült", e -> toggleCollapse());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        controls.setOpaque(false);
        controls.add(collapseButton);
        controls.add(titleButton("×", "Çıkış", e -> cancel()));
        bar.add(controls, BorderLayout.EAST);

        // Added to both the bar and its title label so a drag can start on either.
        installDrag(bar);
        installDrag(title);
        return bar;
    }

    /**
     * Çerçevesiz pencerenin bileşenden sürüklenerek taşınmasını sağlar; yeni konum,
     * basış anındaki pencere konumuna göre hesaplanır.
     */
    private void installDrag(JComponent component) {
        // The new position is the window position at press plus how far the cursor has moved on
        // screen. Example: press at (500,300) with the window at (200,100), cursor now at
        // (530,320), gives window (230,120).
        MouseAdapter handler = new MouseAdapter() {
            private Point pressedOnScreen;
            private Point windowAtPress;

            @Override
            public void mousePressed(MouseEvent e) {
                pressedOnScreen = e.getLocationOnScreen();
                windowAtPress = getLocation();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the press point makes mouseDragged ignore any drag until the next
                // press.
                pressedOnScreen = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressedOnScreen == null) {
                    return;
                }
                Point now = e.getLocationOnScreen();
                setLocation(windowAtPress.x + now.x - pressedOnScreen.x,
                        windowAtPress.y + now.y - pressedOnScreen.y);
            }
        };
        component.addMouseListener(handler);
        component.addMouseMotionListener(handler);
    }

    /**
     * With content hidden, BorderLayout leaves invisible components out of the preferred size, so
     * the collapsed height is the title bar plus rootPanel's padding.
     */
    private void toggleCollapse() {
        collapsed = !collapsed;
        content.setVisible(!collapsed);
        collapseButton.setText(collapsed ? "□" : "–");
        collapseButton.setToolTipText(collapsed ? "Geri aç" : "Küçült");
        if (collapsed) {
            setSize(COLLAPSED_WIDTH, rootPanel.getPreferredSize().height);
        } else {
            // The focus rule from build is applied again after restoring, since the fields were
            // hidden.
            setSize(WIDTH, expandedHeight);
            SwingUtilities.invokeLater(() -> (urlField.getText().isBlank() ? urlField
                    : passwordField).requestFocusInWindow());
        }
        revalidate();
        repaint();
    }

    private JButton titleButton(String glyph, String tooltip, ActionListener action) {
        // The hover flag is set on mouse enter and exit. While it is set, a rounded background is
        // painted under the glyph before super draws the text; the content area fill is off, so no
        // other background shows.
        JButton b = new JButton(glyph) {
            private boolean hover;

            {
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover = true;
                        repaint();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover = false;
                        repaint();
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                if (hover) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(MainFrame.BG_ELEVATED);
                    g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        b.setFont(MainFrame.FONT_TITLE.deriveFont(Font.PLAIN, 18f));
        b.setForeground(MainFrame.TEXT_DIM);
        b.setToolTipText(tooltip);
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        // Not focusable, so clicking collapse or exit does not take focus away from the text
        // fields.
        b.setFocusable(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(30, 26));
        b.addActionListener(action);
        return b;
    }

    // ---- Tasarım parçaları ----

    private JPanel header() {
        // Zero rows means one row per added component in a single column, with a 4px gap.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        panel.setOpaque(false);
        panel.setAlignmentX(LEFT_ALIGNMENT);
        // The heading text depends on whether this login is a recheck caused by a new day.
        JLabel heading = new JLabel(request.dayChangeRecheck()
                ? "Yeni gün başladı — lütfen tekrar giriş yapın"
                : "Jalvator İBYS kullanıcı girişi");
        heading.setFont(MainFrame.FONT_UI_BOLD.deriveFont(15f));
        heading.setForeground(MainFrame.TEXT_PRIMARY);
        panel.add(heading);
        panel.add(wrappingText("Uygulamayı kullanabilmek için Jalvator İBYS hesabınızın "
                + "aktif olduğu günde bir kez doğrulanır. Şifreniz kaydedilmez.",
                MainFrame.TEXT_SECONDARY));
        return panel;
    }

    /** Genişliğe sarılan, dolgusuz açıklama etiketi. */
    private static JTextArea wrappingText(String text, Color color) {
        // A read-only, unfocusable, transparent text area used as a label that can wrap; it is
        // created at TEXT_WIDTH.
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(null);
        area.setFont(MainFrame.FONT_UI);
        area.setForeground(color);
        area.setAlignmentX(LEFT_ALIGNMENT);
        sizeToWidth(area);
        return area;
    }

    /**
     * Metin alanını {@link #TEXT_WIDTH} genişliğine sarar ve boyutlarını sarılmış
     * metnin yüksekliğine göre sabitler.
     */
    private static void sizeToWidth(JTextArea area) {
        // Clearing the old fixed sizes first makes getPreferredSize measure the current text,
        // which matters when showError reuses the error area with a new message.
        area.setPreferredSize(null);
        area.setMaximumSize(null);
        // A fixed width with a very large height makes the text area compute its wrapped line
        // count at TEXT_WIDTH.
        area.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
        int height = area.getPreferredSize().height;
        Dimension size = new Dimension(TEXT_WIDTH, height);
        area.setPreferredSize(size);
        area.setMaximumSize(size);
        // Minimum, preferred and maximum are all pinned, so BoxLayout neither stretches nor
        // shrinks the block.
        area.setMinimumSize(size);
    }

    private JPanel field(String label, JTextField input, String hint) {
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setOpaque(false);
        panel.setAlignmentX(LEFT_ALIGNMENT);
        // Height is capped at 62 so the vertical BoxLayout does not stretch the row; width is
        // unbounded and fills the column.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
        JLabel caption = new JLabel(hint == null ? label : label + "   (örn. " + hint + ")");
        caption.setFont(MainFrame.FONT_LABEL);
        caption.setForeground(MainFrame.TEXT_SECONDARY);
        input.setFont(MainFrame.FONT_UI);
        input.setForeground(MainFrame.TEXT_PRIMARY);
        input.setCaretColor(MainFrame.ACCENT_CYAN);
        input.setBackground(MainFrame.BG_ELEVATED);
        input.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MainFrame.BORDER_COLOR),
                new EmptyBorder(8, 10, 8, 10)));
        // Width 0 is fine because the CENTER slot of BorderLayout stretches the input to the panel
        // width; only the 34px height counts.
        input.setPreferredSize(new Dimension(0, 34));
        // Pressing Enter in any of the three inputs submits.
        input.addActionListener(this::submit);
        panel.add(caption, BorderLayout.NORTH);
        panel.add(input, BorderLayout.CENTER);
        return panel;
    }

    private JComponent errorArea() {
        errorLabel.setVisible(false);
        return errorLabel;
    }

    private JPanel footer() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setAlignmentX(LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        // On the first attempt a single space keeps the label's height. Otherwise the remaining
        // count is maxAttempts - attempt + 1; for example max 3 and attempt 2 shows 2.
        JLabel attempts = new JLabel(request.attempt() <= 1 ? " "
                : "Kalan deneme hakkı: " + (request.maxAttempts() - request.attempt() + 1));
        attempts.setFont(MainFrame.FONT_LABEL);
        attempts.setForeground(MainFrame.TEXT_DIM);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(button("Çıkış", false, e -> cancel()));
        buttons.add(button("Giriş Yap", true, this::submit));
        panel.add(attempts, BorderLayout.WEST);
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    private JButton button(String text, boolean primary, ActionListener action) {
        // Paints its own rounded background (arc 8, with an outline only for the secondary style),
        // then lets super draw the text; the default fill is switched off.
        JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(primary ? MainFrame.ACCENT_CYAN : MainFrame.BG_ELEVATED);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                if (!primary) {
                    g2.setColor(MainFrame.BORDER_COLOR);
                    g2.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f,
                            getWidth() - 1, getHeight() - 1, 8, 8));
                }
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setFont(MainFrame.FONT_UI_BOLD);
        b.setForeground(primary ? MainFrame.BG_BASE : MainFrame.TEXT_PRIMARY);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(primary ? 120 : 90, 36));
        b.addActionListener(action);
        return b;
    }

    // ---- Eylemler ----

    private void submit(ActionEvent event) {
        // Only the normalized portalUrl from the result is stored in the answer, not the raw field
        // text.
        LicenseUrls.Normalized target = LicenseUrls.normalize(
                urlField.getText(), settings.tokenPath(), settings.allowInsecureUrl());
        if (!target.valid()) {
            showError(target.error());
            urlField.requestFocusInWindow();
            return;
        }
        // Requires exactly 11 characters after trimming; the filter keeps typed input to digits.
        String tc = tcField.getText().trim();
        if (tc.length() != TCKN_LENGTH) {
            showError("T.C. kimlik numarası " + TCKN_LENGTH + " haneli olmalıdır.");
            tcField.requestFocusInWindow();
            return;
        }
        // getPassword returns a new array. On the error path it is wiped, and on success that same
        // array is passed into the answer.
        char[] password = passwordField.getPassword();
        if (password.length == 0) {
            Arrays.fill(password, '\0');
            showError("Jalvator İBYS şifrenizi girin.");
            passwordField.requestFocusInWindow();
            return;
        }
        answer = new LicenseGate.Answer(target.portalUrl(), tc, password);
        // Şifre alandan temizlenir; dizi yanıt içinde taşınır.
        passwordField.setText("");
        // Hiding the dialog returns control to setVisible(true) in show.
        setVisible(false);
    }

    /**
     * Setting answer to null makes show return null. getPassword gives a fresh array, which is
     * zeroed here, and setText clears the field's own text.
     */
    private void cancel() {
        answer = null;
        Arrays.fill(passwordField.getPassword(), '\0');
        passwordField.setText("");
        setVisible(false);
    }

    /**
     * Only the error area is re-laid out; the window keeps its current size.
     */
    private void showError(String message) {
        errorLabel.setText(message);
        sizeToWidth(errorLabel);
        errorLabel.setVisible(true);
        revalidate();
        repaint();
    }

    /** TCKN alanı en fazla {@code max} rakam alır; yapıştırma dahil her giriş süzgecten geçer. */
    private static void limitToDigits(JTextField field, int max) {
        // The filter is installed only when the document is a PlainDocument, which JTextField uses
        // by default.
        Document doc = field.getDocument();
        if (doc instanceof PlainDocument plain) {
            plain.setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String text,
                                         AttributeSet attr) throws BadLocationException {
                    // Inserting is treated as replacing zero characters, so both paths share one
                    // rule.
                    replace(fb, offset, 0, text, attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String text,
                                    AttributeSet attr) throws BadLocationException {
                    // Non-digits are removed, then the text is cut to the free room: max minus
                    // (current length - replaced length). Example: with 9 digits present, pasting
                    // "12-345" gives "12345" and room 2, so "12" is inserted.
                    String digits = text == null ? "" : text.replaceAll("\\D", "");
                    int room = max - (fb.getDocument().getLength() - length);
                    if (digits.length() > room) {
                        // Room goes negative when the document already holds more than max
                        // characters, so the cut is clamped at zero.
                        digits = digits.substring(0, Math.max(0, room));
                    }
                    super.replace(fb, offset, length, digits, attr);
                }
            });
        }
    }
}
