/*
 * Adapts the smart-card services to CardGateway. Card presence, status and certificate listing go
 * straight to ESignatureService. Each single-signature method logs in with the given PIN, signs
 * with XadesService or PadesService, and logs out in a finally block. Session mode splits these
 * steps: kartOturumuAc logs in once, pdfImzalaAcikOturumda signs only, and the caller must end
 * with kartOturumuKapat for the same terminal.
 */
package com.jalvator.signer.remote;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.KartDurumu;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.XadesService;

import java.util.List;

/**
 * {@link CardGateway}'in akıllı kart servisleri üzerinden uygulaması. PIN
 * parametreyle gelir; tek imzalık yöntemler her imzada oturum açıp kapatır.
 */
public final class SmartCardGateway implements CardGateway {

    private final ESignatureService signatureService;
    private final XadesService xadesService;
    private final PadesService padesService;

    public SmartCardGateway(ESignatureService signatureService, XadesService xadesService,
                            PadesService padesService) {
        this.signatureService = signatureService;
        this.xadesService = xadesService;
        this.padesService = padesService;
    }

    @Override public boolean kartTakiliMi() { return signatureService.kartTakiliMi(); }
    @Override public KartDurumu kartDurumu() { return signatureService.kartDurumu(); }
    @Override public List<CertificateModel> kartlar() throws Exception { return signatureService.refreshSmartCards(); }

    @Override
    public byte[] imzala(String terminalId, byte[] veri, char[] pin) throws Exception {
        // Login comes before signing, and logout sits in finally, so a failed signature still
        // closes this terminal's session.
        signatureService.login(terminalId, pin);
        try {
            return xadesService.signXades(veri, terminalId, false, false);
        } finally {
            signatureService.logout(terminalId);
        }
    }

    @Override
    public byte[] pdfImzala(String terminalId, byte[] pdf, boolean zamanDamgasi, char[] pin) throws Exception {
        // Delegates with a null QR-code URL and otherwise the same arguments, so both PDF paths
        // share one login/sign/logout sequence.
        return pdfImzala(terminalId, pdf, zamanDamgasi, null, pin);
    }

    @Override
    public byte[] pdfImzala(String terminalId, byte[] pdf, boolean zamanDamgasi, String karekodUrl, char[] pin) throws Exception {
        signatureService.login(terminalId, pin);
        try {
            return padesService.signPades(pdf, terminalId, zamanDamgasi, false, null,
                    new PadesService.GorunumSecenekleri(null, true, karekodUrl));
        } finally {
            signatureService.logout(terminalId);
        }
    }

    // ---- İmza-oturumu kipi ----
    // Kart oturumu bir kez açılır, imzalar açık oturumda yapılır; kapatmak çağıranın işidir.

    @Override
    public void kartOturumuAc(String terminalId, char[] pin) throws Exception {
        signatureService.login(terminalId, pin);
    }

    @Override
    public byte[] pdfImzalaAcikOturumda(String terminalId, byte[] pdf, boolean zamanDamgasi, String karekodUrl) throws Exception {
        // Does no login or logout, so kartOturumuAc must already have run for this terminal.
        return padesService.signPades(pdf, terminalId, zamanDamgasi, false, null,
                new PadesService.GorunumSecenekleri(null, true, karekodUrl));
    }

    @Override
    public void kartOturumuKapat(String terminalId) {
        // Any RuntimeException from logout is swallowed, so closing never throws to the caller.
        try { signatureService.logout(terminalId); } catch (RuntimeException ignored) { }
    }
}
