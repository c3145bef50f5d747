/*
 * Builds and shows a modal settings window for the remote signing service. The address and ID
 * fields are prefilled from the service's saved settings, or from the license store when those are
 * blank, and the window shows the service status and key fingerprint. Start reads the password,
 * builds settings with the on flag set and runs servis.baslat on a SwingWorker. It then shows the
 * returned text in green, or in red when the text starts with "HATA". Stop always shuts the
 * service down through servis.kapat; Close does so only when the box is unchecked but the saved
 * settings are still on. boyutla refits the window height whenever the wrapped text changes.
 */
package com.jalvator.signer.ui;

import com.jalvator.signer.license.LicenseStore;
import com.jalvator.signer.remote.RemoteSettings;
import com.jalvator.signer.remote.RemoteSignService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Uzaktan imza (webİSG) ayar penceresi: portal adresi, T.C. kimlik no ve
 * oturumluk şifre alınır; "Başlat" {@link RemoteSignService#baslat} ile servisi
 * başlatır, "Durdur" servisi kapatır. Bu bilgisayarın imza anahtarının parmak
 * izi de gösterilir.
 */
public final class RemoteSignSettingsDialog {

    /** Pencere genişliği. */
    private static final int GENISLIK = 600;

    private RemoteSignSettingsDialog() {
    }

    public static void show(Window owner, RemoteSignService servis) {
        // The settings are read once here. The Start handler reuses mevcut's saved fingerprint,
        // while Close asks the service again for its current on flag.
        RemoteSettings mevcut = servis.ayar();
        // Ayarda TC ya da portal adresi yoksa lisans kaydındaki değer önerilir.
        String tcOn = mevcut.tcKimlikNo().isBlank()
                ? LicenseStore.defaultStore().load().map(s -> s.tcKimlikNo()).orElse("")
                : mevcut.tcKimlikNo();
        // The license store is loaded separately for each blank value, so it can be read twice; an
        // empty load leaves the field empty.
        String urlOn = mevcut.webisgUrl().isBlank()
                ? LicenseStore.defaultStore().load().map(s -> s.portalUrl()).orElse("")
                : mevcut.webisgUrl();

        JTextField urlAlani = DialogKit.alan(urlOn);
        JTextField tcAlani = DialogKit.alan(tcOn);
        // Limits the field to eleven digits. The prefilled value is set before the filter is
        // installed, so that value is not filtered.
        sadeceRakam(tcAlani, 11);
        JPasswordField sifreAlani = DialogKit.sifreAlani("");
        JCheckBox acikKutusu = new JCheckBox("Uzaktan imzayı aç (webİSG kuyruğunu yokla)", mevcut.acik());
        acikKutusu.setOpaque(false);
        acikKutusu.setForeground(MainFrame.TEXT_PRIMARY);
        acikKutusu.setFont(MainFrame.FONT_UI);

        JTextArea durum = new JTextArea(servis.durumMetni());
        durum.setEditable(false);
        durum.setOpaque(false);
        durum.setLineWrap(true);
        durum.setWrapStyleWord(true);
        durum.setBorder(null);
        durum.setFont(MainFrame.FONT_UI);
        durum.setForeground(MainFrame.TEXT_SECONDARY);
        durum.setSelectionColor(MainFrame.BG_ELEVATED);
        durum.setSelectedTextColor(MainFrame.TEXT_PRIMARY);

        JPanel govde = new JPanel();
        govde.setOpaque(false);
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setBorder(new EmptyBorder(4, 0, 0, 0));
        govde.add(DialogKit.aciklama(
                "Hekim reçeteyi webİSG'de hazırlar; iş sunucudaki kuyruğa girer. "
                + "Bu bilgisayar kuyruğu yalnız DIŞA doğru HTTPS ile yoklar, işi çeker, "
                + "kartla imzalar ve imzalı belgeyi geri gönderir. Bu bilgisayara "
                + "dışarıdan port açılmaz."));
        govde.add(Box.createVerticalStrut(14));
        govde.add(DialogKit.satir("webİSG adresi", urlAlani, "örn. https://isg.firma.com"));
        govde.add(Box.createVerticalStrut(10));
        govde.add(DialogKit.satir("T.C. kimlik numarası", tcAlani, "kartın sahibi hekim"));
        govde.add(Box.createVerticalStrut(10));
        govde.add(DialogKit.satir("İBYS şifresi", sifreAlani,
                "kaydedilmez, yalnız bu oturumda bellekte tutulur"));
        govde.add(Box.createVerticalStrut(12));
        govde.add(DialogKit.hizala(acikKutusu));
        govde.add(Box.createVerticalStrut(4));
        govde.add(DialogKit.aciklama(
                "Şifre diske yazılmadığı için uygulama her açıldığında uzaktan imzayı "
                + "başlatmak üzere şifre bir kez sorulur."));
        govde.add(Box.createVerticalStrut(14));
        govde.add(DialogKit.aciklama(
                "Bu bilgisayarın imza anahtarı parmak izi:  " + servis.anahtar().parmakIziKisa()
                + "\nHekimin PIN'i tarayıcıda bu anahtarla şifrelenir. webİSG'de görünen "
                + "parmak izi bundan farklıysa reçeteler bu bilgisayarda çözülemez; "
                + "'Başlat' anahtarı yeniden kaydeder."
                + (mevcut.kayitliParmakIzi().isBlank() ? ""
                : "\nSon kaydedilen: " + kisaltParmak(mevcut.kayitliParmakIzi()))));
        govde.add(Box.createVerticalStrut(14));
        govde.add(DialogKit.hizala(durum));

        JButton baslat = DialogKit.dugme("Başlat", true);
        JButton durdur = DialogKit.dugme("Durdur", false);
        JButton kapat = DialogKit.dugme("Kapat", false);

        // APPLICATION_MODAL makes the setVisible(true) call at the end block the caller until
        // dispose runs.
        JDialog dlg = new JDialog(owner, "Uzaktan İmza Ayarları", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setIconImages(MainFrame.loadAppIcons());

        baslat.addActionListener(e -> {
            // getPassword returns a fresh array. It is zeroed on every path: here when empty, and
            // otherwise after baslat returns.
            char[] sifre = sifreAlani.getPassword();
            if (sifre.length == 0) {
                Arrays.fill(sifre, (char) 0);
                durum.setForeground(MainFrame.ACCENT_RED);
                durum.setText("İBYS şifresini girin.");
                return;
            }
            // The new settings have the on flag set and carry over the stored fingerprint
            // unchanged; address and ID are trimmed.
            RemoteSettings yeni = new RemoteSettings(
                    urlAlani.getText().trim(), tcAlani.getText().trim(), true,
                    mevcut.kayitliParmakIzi());
            // Disabled so a second click cannot start another worker while this one runs; done
            // re-enables it.
            baslat.setEnabled(false);
            durum.setForeground(MainFrame.TEXT_SECONDARY);
            durum.setText("Bağlanılıyor ve anahtar kaydediliyor…");
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() {
                    try {
                        // Runs off the event thread. Any Exception becomes a returned string
                        // starting with "HATA", using the class name when the message is null, so
                        // done treats it like a failing result.
                        return servis.baslat(yeni, sifre);
                    } catch (Exception ex) {
                        return "HATA: " + (ex.getMessage() == null
                                ? ex.getClass().getSimpleName() : ex.getMessage());
                    } finally {
                        // The password is wiped as soon as baslat returns or throws, so anything
                        // that needs it after that call must keep its own copy.
                        Arrays.fill(sifre, (char) 0);
                    }
                }

                @Override
                protected void done() {
                    baslat.setEnabled(true);
                    String sonuc;
                    try {
                        // done runs on the event thread. doInBackground already catches Exception,
                        // so get throws here only for Errors, interruption or cancellation.
                        sonuc = get();
                    } catch (Exception ex) {
                        sonuc = "HATA: " + ex.getMessage();
                    }
                    // Success and failure are told apart only by the "HATA" prefix, so a success
                    // message from baslat must not begin with it.
                    boolean hata = sonuc.startsWith("HATA");
                    durum.setForeground(hata ? MainFrame.ACCENT_RED : MainFrame.ACCENT_GREEN);
                    durum.setText(sonuc);
                    durum.setCaretPosition(0);
                    // The status text can change length and wrap differently, so the window height
                    // is refitted.
                    boyutla(dlg);
                    if (!hata) {
                        // Başarılı başlatmadan sonra şifre alanda tutulmaz.
                        sifreAlani.setText("");
                        acikKutusu.setSelected(true);
                    }
                }
            }.execute();
        });

        durdur.addActionListener(e -> {
            // Stops the service, unchecks the box and then shows the service's own updated status.
            servis.kapat();
            acikKutusu.setSelected(false);
            durum.setForeground(MainFrame.TEXT_SECONDARY);
            durum.setText(servis.durumMetni());
            boyutla(dlg);
        });

        kapat.addActionListener(e -> {
            // Unchecking the box has no effect until Close. Then, if the service's saved settings
            // still say on, the service is stopped; a checked box leaves the service as it is.
            if (!acikKutusu.isSelected() && servis.ayar().acik()) {
                servis.kapat();
            }
            dlg.dispose();
        });

        JPanel altBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        altBar.setOpaque(false);
        altBar.add(durdur);
        altBar.add(kapat);
        // With right alignment, Start ends up rightmost, after Stop and Close.
        altBar.add(baslat);

        JPanel kok = new JPanel(new BorderLayout(0, 14));
        kok.setBackground(MainFrame.BG_SURFACE);
        kok.setBorder(new EmptyBorder(20, 24, 18, 24));
        kok.add(govde, BorderLayout.CENTER);
        kok.add(altBar, BorderLayout.SOUTH);

        dlg.setContentPane(kok);
        // Sized before setLocationRelativeTo so the window is centred at its final height.
        boyutla(dlg);
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }

    private static void boyutla(JDialog dlg) {
        // Width is fixed at 600 and height is kept at least 100, so the first validate lays out
        // the wrapping text area at its real width.
        dlg.setSize(GENISLIK, Math.max(dlg.getHeight(), 100));
        dlg.validate();
        // A wrapped JTextArea's preferred height depends on the width it was laid out at. So the
        // height is read after validate, applied, validated again and read a second time in case
        // the new layout changes the wrapping.
        int yukseklik = dlg.getPreferredSize().height;
        dlg.setSize(GENISLIK, yukseklik);
        dlg.validate();
        dlg.setSize(GENISLIK, dlg.getPreferredSize().height);
    }

    /** Parmak izinin ilk 16 karakterini 4'erli gruplar hâlinde döndürür. */
    private static String kisaltParmak(String parmakIzi) {
        // Example: "0123456789abcdefgh" is cut to 16 characters and grouped as "0123 4567 89ab
        // cdef"; a 6-character input gives "0123 45".
        String p = parmakIzi.length() > 16 ? parmakIzi.substring(0, 16) : parmakIzi;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length(); i += 4) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(p, i, Math.min(i + 4, p.length()));
        }
        return sb.toString();
    }

    /**
     * The cast needs the field's document to be a PlainDocument, as JTextField's default is; any
     * other document type throws ClassCastException. The filter covers typing, pasting and setText
     * alike.
     */
    private static void sadeceRakam(JTextField alan, int enFazla) {
        ((PlainDocument) alan.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int off, String metin, AttributeSet nitelik)
                    throws BadLocationException {
                // Inserts are routed through replace with nothing removed, so both paths share one
                // cleaning rule.
                replace(fb, off, 0, metin, nitelik);
            }

            @Override
            public void replace(FilterBypass fb, int off, int uzunluk, String metin, AttributeSet nitelik)
                    throws BadLocationException {
                // Rakam dışı karakterler atılır; üst sınırı aşan kısım kesilir.
                String temiz = metin == null ? "" : metin.replaceAll("\\D", "");
                // This is the length after the edit: current length, minus the replaced selection,
                // plus the cleaned text. Example: with 9 digits and no selection, pasting "12-345"
                // cleans to "12345" and gives a new length of 14. That is 3 over a limit of 11, so
                // only "12" is kept.
                int yeniUzunluk = fb.getDocument().getLength() - uzunluk + temiz.length();
                if (yeniUzunluk > enFazla) {
                    // Math.max stops the cut below zero when the document already holds more than
                    // enFazla characters; then nothing is added.
                    temiz = temiz.substring(0, Math.max(0, temiz.length() - (yeniUzunluk - enFazla)));
                }
                super.replace(fb, off, uzunluk, temiz, nitelik);
            }
        });
    }

}
