/*
 * Runs BatchSignService and BatchUnsignService over a temporary folder scanned by
 * PdfInventoryService, using the token found by TC and PIN. kartlaImzala opens a session, signs
 * through PadesService and closes the session in finally, so no session outlives a single
 * signature. Each test writes unsigned PDFs, runs a batch and then checks the Result counters, the
 * result text of each entry and the file bytes. The undo checks expect that removing the last
 * signature gives back the earlier bytes exactly.
 */
package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.dto.PdfEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.TestPki;

/** Toplu imzalama ve imza geri alma, iletişim kutusunun çağırdığı gibi (SoftHSM kartı). */
class TopluImzaTest extends KartTestTabani {

    @Autowired
    BatchSignService toplu;
    @Autowired
    BatchUnsignService geriAl;
    @Autowired
    ESignatureService es;
    @Autowired
    PadesService pades;
    @Autowired
    PdfInventoryService envanter;
    @TempDir
    Path dizin;

    /**
     * The terminal is looked up again on each call rather than cached.
     */
    String terminal() throws Exception {
        return es.findTerminalByTC(TestPki.TC, TestPki.PIN);
    }

    List<PdfEntry> tara() throws Exception {
        // The scan gets a progress callback that does nothing and a cancel supplier that always
        // answers false.
        return envanter.scan(dizin, false, n -> { }, () -> false);
    }

    byte[] kartlaImzala(byte[] pdf, boolean ltv) throws Exception {
        String t = terminal();
        es.login(t, TestPki.PIN.toCharArray());
        try {
            return pades.signPades(pdf, t, false, ltv);
        } finally {
            // Logout is in finally so a failed signature still closes the session.
            es.logout(t);
        }
    }

    /** Klasör "benimkileri atla" ile imzalanır; sonra kartın son imzaları geri alınır, başkasınınki atlanır. */
    @Test
    void topluImzaVeGeriAlma() throws Exception {
        byte[] bos = pdf("Belge");
        // b, c and d are written unsigned; a.pdf is signed by the card first, so it is the one the
        // batch should skip.
        for (String ad : List.of("b.pdf", "c.pdf", "d.pdf")) Files.write(dizin.resolve(ad), bos);
        Files.write(dizin.resolve("a.pdf"), kartlaImzala(bos, false));
        List<BatchSignService.Progress> ilerleme = new ArrayList<>();
        List<PdfEntry> girdiler = tara();
        // The third boolean is true only here, in the run that expects a.pdf to be skipped as
        // already signed; the runs in yanlisPinVeIptal pass false.
        BatchSignService.Result r = toplu.run(girdiler, terminal(), TestPki.PIN.toCharArray(), false, false, true,
                ilerleme::add, () -> false);
        // 4 total = 3 signed + 0 failed + 1 skipped; the results show the entries in a-to-d order,
        // with a.pdf reported as already signed.
        assertEquals(List.of(4, 3, 0, 1), List.of(r.total(), r.ok(), r.failed(), r.skipped()));
        assertFalse(r.stoppedEarly());
        assertEquals(List.of("zaten imzalı", "imzalandı", "imzalandı", "imzalandı"),
                girdiler.stream().map(PdfEntry::getResult).toList());
        assertEquals(4, ilerleme.get(3).done());
        assertTrue(tara().stream().allMatch(e -> e.signedBy(TestPki.AD)));
        // The batch run must leave no key store open, card or software.
        assertTrue(ESignatureService.activeKeyStores.isEmpty());

        Path d = dizin.resolve("d.pdf");
        // d.pdf gets a second signature from another person through a software key, so its last
        // signature is no longer the card owner's.
        Files.write(d, pades.signPades(Files.readAllBytes(d), yazilimKarti(PKI.imzaci("40000000002", "BASKA KISI")), false, false));
        girdiler = tara();
        r = geriAl.run(girdiler, TestPki.AD, p -> { }, () -> false);
        // a, b and c are undone (3); d.pdf is skipped because its last signer differs.
        assertEquals(List.of(3, 0, 1), List.of(r.ok(), r.failed(), r.skipped()));
        // a.pdf's only signature was the card's, so undoing it gives back the original unsigned
        // bytes exactly.
        assertArrayEquals(bos, Files.readAllBytes(dizin.resolve("a.pdf")));
        assertArrayEquals(bos, Files.readAllBytes(dizin.resolve("c.pdf")));
        assertTrue(girdiler.get(3).getResult().startsWith("Son imza başkasına ait (BASKA KISI)"));
    }

    /** Tek dosyanın son imzası geri alınır; LTV güncellemesi sonrası engellenir. */
    @Test
    void tekDosyaGeriAlmaVeLtvEngeli() throws Exception {
        byte[] bos = pdf("Belge");
        Path f = dizin.resolve("tek.pdf");
        Files.write(f, kartlaImzala(bos, false));
        BatchSignService.Result r = geriAl.run(List.of(envanter.read(dizin, f)), TestPki.AD, p -> { }, () -> false);
        assertEquals(1, r.ok());
        assertArrayEquals(bos, Files.readAllBytes(f));

        byte[] ltvli = kartlaImzala(bos, true);
        Files.write(f, ltvli);
        // ltvIzi gets the file and the byte count covered by its first summarised signature; the
        // LTV-signed file must show the trace.
        assertTrue(BatchUnsignService.ltvIzi(ltvli, (int) es.imzalariOzetle(ltvli).get(0).kapsananBayt()));
        PdfEntry g = envanter.read(dizin, f);
        r = geriAl.run(List.of(g), TestPki.AD, p -> { }, () -> false);
        assertEquals(0, r.ok());
        assertTrue(g.getResult().contains("LTV"), g.getResult());
        // A refused undo must leave the file untouched.
        assertArrayEquals(ltvli, Files.readAllBytes(f));
    }

    /** Yanlış PIN erken durur ve dosyalara dokunmaz; iptal dosyalar arasında durdurur. */
    @Test
    void yanlisPinVeIptal() throws Exception {
        byte[] bos = pdf("Belge");
        for (String ad : List.of("a.pdf", "b.pdf")) Files.write(dizin.resolve(ad), bos);
        // The PIN "0000" stops the run with a stop reason before any file is signed.
        BatchSignService.Result r = toplu.run(tara(), terminal(), "0000".toCharArray(), false, false, false,
                p -> { }, () -> false);
        assertNotNull(r.stopReason());
        assertEquals(0, r.ok());
        assertArrayEquals(bos, Files.readAllBytes(dizin.resolve("a.pdf")));
        AtomicInteger biten = new AtomicInteger();
        r = toplu.run(tara(), terminal(), TestPki.PIN.toCharArray(), false, false, false,
                p -> biten.set(p.done()), () -> biten.get() >= 1);
        assertTrue(r.cancelled());
        assertEquals(1, r.ok());
        assertArrayEquals(bos, Files.readAllBytes(dizin.resolve("b.pdf")));
    }
}
