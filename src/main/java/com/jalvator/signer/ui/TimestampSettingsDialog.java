/*
 * Builds and shows a modal Swing dialog that edits timestamp-authority settings read from a
 * TimestampConfig and writes a new TimestampSettings back through config.save. The provider combo
 * box drives the form: its listener locks or frees the address, enables the credential fields,
 * resets the approval box and shows the balance button only for the two KamuSM entries. The
 * connection test and the balance query run in SwingWorkers and return plain strings, where an
 * "HATA" prefix marks failure and turns the status text red. sinaBaglanti requests a real token
 * over a fixed sample payload and parses it with Bouncy Castle to report its generation time and
 * TSA name. All widgets are locals of show, shared with the listeners through lambda captures.
 */
package com.jalvator.signer.ui;

import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;
import com.jalvator.signer.timestamp.TsaIstemcisi;
import com.jalvator.signer.timestamp.TsaSaglayici;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zaman damgası / TSA bağlantı ayar ekranı.
 *
 * <p>Kullanıcı sağlayıcı seçer, adres/hesap/parola, kredi ve BTK lisans onayını girip
 * <em>Kaydet</em> der. <em>Bağlantıyı Sına</em> küçük bir test verisi için gerçek bir
 * damga alarak ZDK bağlantısını ve kimlik doğrulamasını denetler (1 kredi harcar).
 * <em>Bakiyeyi Sorgula</em> (yalnız KamuSM sağlayıcılarında) kalan krediyi gösterir
 * ({@link TsaIstemcisi#kamuSmBakiye}).
 */
public final class TimestampSettingsDialog {

    private static final Logger LOG = LoggerFactory.getLogger(TimestampSettingsDialog.class);
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Only static members are used, so instances are never created.
     */
    private TimestampSettingsDialog() {}

    /** Modal ayar ekranını açar; kaydedilirse yapılandırma saklanmış olur. */
    public static void show(Window owner, TimestampConfig config) {
        // Saved settings win; if nothing is saved, the effective settings are used, and an empty
        // settings object is the last fallback so every field below has a value.
        TimestampSettings mevcut = config.saved().orElseGet(
                () -> config.effective().orElseGet(TimestampSettings::empty));

        JTextField urlAlani = alan(mevcut.url());
        JTextField kullaniciAlani = alan(mevcut.username());
        JPasswordField sifreAlani = new JPasswordField(mevcut.password());
        bicimlendir(sifreAlani);
        // A credit total of zero or less shows an empty field, which the save handler reads back
        // as 0, meaning no credit tracking.
        JTextField krediAlani = alan(mevcut.creditTotal() > 0
                ? String.valueOf(mevcut.creditTotal()) : "");

        // Hazır sağlayıcı listesi; seçim kayıtlı ayarlara göre yapılır.
        JComboBox<TsaSaglayici> saglayiciListesi = new JComboBox<>(TsaSaglayici.LISTE);
        saglayiciListesi.setFont(MainFrame.FONT_UI);
        saglayiciListesi.setSelectedItem(TsaSaglayici.bul(mevcut));
        saglayiciListesi.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width with a 32-pixel height cap lets the vertical BoxLayout stretch the combo
        // across the row without growing it taller.
        saglayiciListesi.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 32));
        // A single space keeps the label's height reserved before saglayiciUygula sets the real
        // note.
        JLabel saglayiciNotu = new JLabel(" ");
        saglayiciNotu.setFont(MainFrame.FONT_UI);
        saglayiciNotu.setForeground(MainFrame.TEXT_SECONDARY);

        JCheckBox onayliKutusu = new JCheckBox(
                "Bu sunucu BTK lisanslı bir Zaman Damgası Kuruluşuna aittir", mevcut.approved());
        onayliKutusu.setOpaque(false);
        onayliKutusu.setForeground(MainFrame.TEXT_PRIMARY);
        onayliKutusu.setFont(MainFrame.FONT_UI);

        // Bilinen lisanslı bir adres yazılırsa onay kendiliğinden işaretlenir.
        urlAlani.getDocument().addDocumentListener(new SimpleDocListener(() -> {
            // The box is only ever checked here, never cleared, so editing the address away from a
            // known licensed one leaves it checked. Provider changes also fire this listener
            // through setText, but saglayiciUygula sets the box afterwards, so its value wins.
            if (TimestampSettings.isKnownLicensed(urlAlani.getText())
                    && !onayliKutusu.isSelected()) {
                onayliKutusu.setSelected(true);
            }
        }));

        // One status label is shared by the test, save and balance actions, so each action sets
        // both colour and text.
        JLabel durum = new JLabel(" ");
        durum.setFont(MainFrame.FONT_UI);
        durum.setForeground(MainFrame.TEXT_SECONDARY);

        // ---- Gövde ----
        JPanel govde = new JPanel();
        govde.setOpaque(false);
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setBorder(new EmptyBorder(4, 0, 0, 0));

        govde.add(aciklama("Zaman damgası, imzanın ATILDIĞI ANI üçüncü bir kurumun "
                + "tasdik etmesidir. Olmadığında imza zamanı yalnız bu bilgisayarın "
                + "saatinden gelir ve sertifikanızın süresi dolduktan sonra imzanın geçerli "
                + "dönemde atıldığı kanıtlanamaz."));
        govde.add(Box.createVerticalStrut(14));

        // Sağlayıcı etiketi + açılır liste + sağlayıcı notu (seçime göre değişir).
        JLabel saglayiciEtiketi = new JLabel("Zaman damgası sağlayıcısı");
        saglayiciEtiketi.setFont(MainFrame.FONT_LABEL);
        saglayiciEtiketi.setForeground(MainFrame.TEXT_SECONDARY);
        govde.add(hizala(saglayiciEtiketi));
        govde.add(Box.createVerticalStrut(4));
        govde.add(saglayiciListesi);
        govde.add(Box.createVerticalStrut(4));
        govde.add(hizala(saglayiciNotu));
        govde.add(Box.createVerticalStrut(10));

        govde.add(satir("ZDK adresi (RFC 3161)", urlAlani,
                "aboneliğinizle gelen adres"));
        govde.add(Box.createVerticalStrut(10));
        // The cast below expects satir to return a BorderLayout panel with its label in the NORTH
        // slot; that label is renamed per provider in saglayiciUygula.
        JPanel kullaniciSatiri = satir("Kullanıcı adı", kullaniciAlani, null);
        govde.add(kullaniciSatiri);
        govde.add(Box.createVerticalStrut(10));
        JPanel sifreSatiri = satir("Şifre", sifreAlani, null);
        govde.add(sifreSatiri);
        // Sağlayıcı seçiminde metni değişecek kullanıcı etiketi.
        JLabel kullaniciEtiketi = (JLabel)
                ((BorderLayout) kullaniciSatiri.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        govde.add(Box.createVerticalStrut(10));
        govde.add(satir("Satın alınan kredi", krediAlani,
                "boş = kredi takibi yapma"));

        govde.add(Box.createVerticalStrut(12));
        govde.add(hizala(onayliKutusu));
        govde.add(Box.createVerticalStrut(4));
        govde.add(aciklama("İşaretlenmezse, zaman damgalı her imzalama oturumunda "
                + "kullanıcıya hukuki geçerlilik uyarısı gösterilir."));

        // The local counter note is shown only when credit tracking was on at opening time.
        if (mevcut.creditTotal() > 0) {
            govde.add(Box.createVerticalStrut(12));
            govde.add(aciklama("Yerel sayaç: " + mevcut.creditUsed() + " kullanıldı, "
                    + mevcut.creditRemaining() + " kaldı. Bu sayı YALNIZ bu bilgisayarda "
                    + "alınan damgaları sayar; sağlayıcının gerçek bakiyesi değildir."));
        }
        govde.add(Box.createVerticalStrut(14));
        govde.add(hizala(durum));

        // ---- Düğmeler ----
        JButton sina = dugme("Bağlantıyı Sına", false);
        JButton kaydet = dugme("Kaydet", true);
        JButton kapat = dugme("Kapat", false);
        JButton bakiye = dugme("Bakiyeyi Sorgula", false);

        // Sağlayıcı ↔ form: adresi serbest olmayan sağlayıcıda adres kilitlenir. Alan
        // değerleri yalnız kullanıcı seçiminde değişir; ilk çağrı kayıtlı değerleri korur.
        final boolean[] ilk = {true};
        // The one-element array lets this lambda flip a captured flag. The first run keeps stored
        // values; later runs, triggered by user selection, overwrite the fields.
        Runnable saglayiciUygula = () -> {
            TsaSaglayici s = (TsaSaglayici) saglayiciListesi.getSelectedItem();
            if (s == null) return;
            // Skipping this block on the first run keeps the saved address, credentials and
            // approval intact when the dialog opens.
            if (!ilk[0]) {
                // Serbest adresli sağlayıcıya geçilirken alanda bilinen bir sağlayıcının
                // adresi kaldıysa temizlenir.
                if (!s.adresSerbest()) {
                    // A provider with a fixed address always replaces whatever is typed.
                    urlAlani.setText(s.adres());
                } else if (TsaSaglayici.bul(new TimestampSettings(
                        urlAlani.getText(), "", "", false, "", 0, 0))
                        != TsaSaglayici.DIGER) {
                    // A throwaway settings object reuses bul to test the typed address: if it
                    // matches any known provider rather than DIGER, it is cleared so a
                    // free-address provider does not inherit it.
                    urlAlani.setText("");
                }
                // This runs after setText, so the provider's licence flag overrides any auto-check
                // the document listener made.
                onayliKutusu.setSelected(s.btkLisansli());
                // Kimliksiz seçimde kalan eski kimlik bilgisi formdan temizlenir.
                if (!s.kimlikli()) {
                    kullaniciAlani.setText("");
                    sifreAlani.setText("");
                }
            }
            ilk[0] = false;
            // setEditable rather than setEnabled keeps a fixed address readable and selectable
            // while blocking edits.
            urlAlani.setEditable(s.adresSerbest());
            kullaniciAlani.setEnabled(s.kimlikli());
            sifreAlani.setEnabled(s.kimlikli());
            kullaniciEtiketi.setText(s.kimlikli() ? s.kimlikEtiketi()
                    : "Kimlik doğrulama yok");
            saglayiciNotu.setText(s.not());
            // The balance query is offered only for the two KamuSM entries, matching
            // TsaIstemcisi.kamuSmBakiye.
            bakiye.setVisible(s == TsaSaglayici.KAMUSM
                    || s == TsaSaglayici.KAMUSM_TEST);
        };
        saglayiciListesi.addActionListener(e -> saglayiciUygula.run());
        // This direct call applies the initial provider state; it must come after the bakiye
        // button exists, because the lambda hides or shows it.
        saglayiciUygula.run();

        // ---- Pencere ----
        JDialog dlg = new JDialog(owner, "Zaman Damgası Ayarları",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setIconImages(MainFrame.loadAppIcons());

        // Bağlantı sınaması ve bakiye sorgusu arka planda çalışır (UI donmasın).
        sina.addActionListener(e -> {
            // Checking for an empty address here avoids starting a request that would spend a
            // credit.
            String url = urlAlani.getText().trim();
            if (url.isEmpty()) {
                durum.setForeground(MainFrame.ACCENT_RED);
                durum.setText("Önce ZDK adresini girin.");
                return;
            }
            // The button stays disabled until done() runs, so only one test is in flight at a
            // time.
            sina.setEnabled(false);
            durum.setForeground(MainFrame.TEXT_SECONDARY);
            durum.setText("Sınanıyor… (bu işlem 1 kredi harcar)");
            String kullanici = kullaniciAlani.getText().trim();
            // Seçili sağlayıcının adı da sınanır; İBYS ancak adıyla İBYS yolundan gider.
            TsaSaglayici secili = (TsaSaglayici) saglayiciListesi.getSelectedItem();
            String saglayiciAdi = secili == null ? "" : secili.ad();
            // The user name is logged only through PiiMask; the password is never logged.
            LOG.info("ZDK SINAMA — adres='{}' kullanıcı='{}' (bu işlem 1 kredi "
                            + "harcar)", url, PiiMask.kullaniciAdi(kullanici));
            long t0 = System.currentTimeMillis();
            // The password is read on the event thread before the worker starts, and the array is
            // zeroed in the finally block once the String copy has been built.
            char[] sifre = sifreAlani.getPassword();
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() {
                    try {
                        // Approval and credit values are dummies because these settings only drive
                        // the test and are never saved.
                        return sinaBaglanti(new TimestampSettings(url, kullanici,
                                new String(sifre), false, saglayiciAdi, 0, 0));
                    } catch (Exception ex) {
                        // Exceptions with no message fall back to the class's simple name, so the
                        // status never reads "HATA: null".
                        return "HATA: " + (ex.getMessage() == null
                                ? ex.getClass().getSimpleName() : ex.getMessage());
                    } finally {
                        Arrays.fill(sifre, '\0');
                    }
                }

                @Override
                protected void done() {
                    sina.setEnabled(true);
                    String sonuc;
                    try {
                        // get() can still throw on interruption or cancellation; that case is
                        // shown with the same "HATA" prefix.
                        sonuc = get();
                    } catch (Exception ex) {
                        sonuc = "HATA: " + ex.getMessage();
                    }
                    boolean hata = sonuc.startsWith("HATA");
                    // The duration counts from the button click, so it includes the time the
                    // worker waited to start.
                    long sure = System.currentTimeMillis() - t0;
                    if (hata) {
                        LOG.warn("ZDK SINAMA BAŞARISIZ — adres='{}' süre={} ms — {}",
                                url, sure, sonuc);
                    } else {
                        LOG.info("ZDK SINAMA BAŞARILI — adres='{}' süre={} ms — {}",
                                url, sure, sonuc);
                    }
                    durum.setForeground(hata ? MainFrame.ACCENT_RED
                            : MainFrame.ACCENT_GREEN);
                    durum.setText(sonuc);
                }
            }.execute();
        });

        kaydet.addActionListener(e -> {
            char[] sifre = sifreAlani.getPassword();
            int kredi = 0;
            try {
                String ham = krediAlani.getText().trim();
                if (!ham.isEmpty()) {
                    // Negative input is clamped, so "-5" saves as 0. Non-numeric text or a value
                    // beyond int range such as "99999999999" throws and reaches the error branch.
                    kredi = Math.max(0, Integer.parseInt(ham));
                }
            } catch (NumberFormatException ex) {
                durum.setForeground(MainFrame.ACCENT_RED);
                durum.setText("Kredi alanına yalnız sayı yazın.");
                // The password array is cleared on this early return too.
                Arrays.fill(sifre, '\0');
                return;
            }
            TsaSaglayici secili = (TsaSaglayici) saglayiciListesi.getSelectedItem();
            // With no selection, the form is treated as credentialed, so typed credentials are
            // kept.
            boolean kimlikli = secili == null || secili.kimlikli();
            // The used count is kept only when the total equals the total read at opening. For
            // example, total 500 with 120 used saved again as 500 keeps 120, while saving 1000
            // resets it to 0. mevcut is the opening snapshot, not the last save.
            TimestampSettings yeni = new TimestampSettings(
                    urlAlani.getText().trim(),
                    kimlikli ? kullaniciAlani.getText().trim() : "",
                    kimlikli ? new String(sifre) : "",
                    onayliKutusu.isSelected(),
                    secili == null ? "" : secili.ad(),
                    kredi,
                    // Kredi toplamı değişmediyse sayaç da korunur; değiştiyse sıfırlanır
                    kredi == mevcut.creditTotal() ? mevcut.creditUsed() : 0);
            Arrays.fill(sifre, '\0');
            // The dialog stays open after saving, so the result is reported in the status label
            // only.
            if (config.save(yeni)) {
                durum.setForeground(MainFrame.ACCENT_GREEN);
                durum.setText("Kaydedildi.");
            } else {
                durum.setForeground(MainFrame.ACCENT_RED);
                durum.setText("Kaydedilemedi — günlüğe bakın.");
            }
        });

        // Closing does not save; unsaved edits are dropped.
        kapat.addActionListener(e -> dlg.dispose());

        bakiye.addActionListener(e -> {
            bakiye.setEnabled(false);
            durum.setForeground(MainFrame.TEXT_SECONDARY);
            durum.setText("Bakiye sorgulanıyor…");
            // The password is zeroed right after building the settings, before the worker starts.
            char[] sifre = sifreAlani.getPassword();
            // Unlike the test, no provider name is passed, and approval and credits are dummies.
            TimestampSettings ayar = new TimestampSettings(urlAlani.getText().trim(),
                    kullaniciAlani.getText().trim(), new String(sifre),
                    false, "", 0, 0);
            Arrays.fill(sifre, '\0');
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() {
                    try {
                        return "Kalan zaman damgası kredisi: "
                                + TsaIstemcisi.kamuSmBakiye(ayar);
                    } catch (Exception ex) {
                        return "HATA: " + (ex.getMessage() == null
                                ? ex.getClass().getSimpleName() : ex.getMessage());
                    }
                }

                @Override
                protected void done() {
                    bakiye.setEnabled(true);
                    String sonuc;
                    try {
                        sonuc = get();
                    } catch (Exception ex) {
                        sonuc = "HATA: " + ex.getMessage();
                    }
                    // The balance result or error is logged in full, with no masking step.
                    LOG.info("KAMU SM BAKİYE — {}", sonuc);
                    durum.setForeground(sonuc.startsWith("HATA") ? MainFrame.ACCENT_RED
                            : MainFrame.ACCENT_GREEN);
                    durum.setText(sonuc);
                }
            }.execute();
        });

        JPanel altBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        altBar.setOpaque(false);
        altBar.add(bakiye);
        altBar.add(sina);
        altBar.add(kapat);
        altBar.add(kaydet);

        JPanel kok = new JPanel(new BorderLayout(0, 14));
        kok.setBackground(MainFrame.BG_SURFACE);
        kok.setBorder(new EmptyBorder(20, 24, 18, 24));
        kok.add(govde, BorderLayout.CENTER);
        kok.add(altBar, BorderLayout.SOUTH);

        dlg.setContentPane(kok);
        dlg.pack();
        // The width is fixed at 600 while the height comes from the packed preferred size.
        dlg.setSize(600, dlg.getPreferredSize().height);
        dlg.setLocationRelativeTo(owner);
        // With APPLICATION_MODAL, this call blocks until dispose, so show returns only after the
        // dialog closes.
        dlg.setVisible(true);
    }

    /**
     * ZDK bağlantısını ve kimlik doğrulamayı sınar: küçük bir test verisi için gerçek
     * bir damga alınır, dönen damga çözümlenip üretim zamanı ve ZDK adı döndürülür.
     */
    static String sinaBaglanti(TimestampSettings ayar) throws Exception {
        byte[] belirtec;
        try {
            // A fixed UTF-8 sample is hashed with SHA-256, and both progress callbacks are no-ops.
            belirtec = TsaIstemcisi.damgaAl(ayar,
                    "ornek-baglanti-sinamasi".getBytes(StandardCharsets.UTF_8),
                    "SHA-256", m -> { }, m -> { });
        } catch (IllegalStateException e) {
            // İstemcinin bildirdiği hata metni olduğu gibi döndürülür.
            return "HATA: " + e.getMessage();
        }
        // The returned bytes are parsed as CMS signed data and then as a timestamp token. A parse
        // failure throws out of this method, where the test worker's catch turns it into an "HATA"
        // string.
        CMSSignedData imza = new CMSSignedData(belirtec);
        TimeStampToken token = new TimeStampToken(imza);
        TimeStampTokenInfo bilgi = token.getTimeStampInfo();
        return "Başarılı — damga zamanı: " + bilgi.getGenTime()
                + "  |  ZDK: " + bilgi.getTsa();
    }

    // ---- Yardımcı bileşenler — ortak kit'e devredilir (DialogKit) ----
    private static JTextField alan(String deger) { return DialogKit.alan(deger); }

    /**
     * All helpers delegate to DialogKit so this dialog shares layout and styling with the others.
     */
    private static void bicimlendir(JTextField f) { DialogKit.bicimlendir(f); }

    private static JPanel satir(String etiket, JTextField girdi, String ipucu) {
        return DialogKit.satir(etiket, girdi, ipucu);
    }

    private static JComponent aciklama(String metin) { return DialogKit.aciklama(metin); }

    private static JComponent hizala(JComponent c) { return DialogKit.hizala(c); }

    private static JButton dugme(String metin, boolean birincil) { return DialogKit.dugme(metin, birincil); }

    /** Her belge değişikliğinde aynı eylemi çalıştıran dinleyici. */
    private record SimpleDocListener(Runnable action) implements DocumentListener {
        /**
         * All three event kinds, including attribute-only changes, run the same action.
         */
        @Override public void insertUpdate(DocumentEvent e) { action.run(); }

        @Override public void removeUpdate(DocumentEvent e) { action.run(); }

        @Override public void changedUpdate(DocumentEvent e) { action.run(); }
    }
}
