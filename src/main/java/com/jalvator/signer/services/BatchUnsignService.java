/*
 * Undoes the last signature of each PDF without using the card. A file is changed only when its
 * newest signature carries the owner's name and its signed byte ranges reach the end of the file.
 * The file is then cut back to the %%EOF that comes before that signature's /Contents, and the
 * result is written over the original. Other cases are counted as skipped with a reason, and
 * exceptions are counted as failed.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.dto.PdfSignerInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.springframework.stereotype.Service;

/**
 * İmza geri alma: her belgede yalnız SON imza, kart sahibinin ise ve belgenin tamamını
 * kapsıyorsa kaldırılır; dosya o imzadan önceki revizyona kesilir (yerinde, yedeksiz).
 * Kart/PIN kullanılmaz; kimin imzası olduğu ada göre belirlenir.
 */
@Slf4j
@Service
public class BatchUnsignService {

    /**
     * Reuses the signing records; stopReason is always null here, so only cancellation ends the
     * run early, and errors never stop the loop.
     */
    public BatchSignService.Result run(List<PdfEntry> entries, String cardOwner,
                                       Consumer<BatchSignService.Progress> onProgress,
                                       BooleanSupplier cancelled) {
        long baslangic = System.currentTimeMillis();
        int total = entries.size(), ok = 0, failed = 0, skipped = 0;
        boolean iptal = false;
        for (PdfEntry e : entries) {
            if (cancelled.getAsBoolean()) {
                iptal = true;
                break;
            }
            try {
                // Unreadable entries are counted as skipped, not failed, and their problem text is
                // kept as the result.
                String engel = e.isUsable() ? geriAl(e, cardOwner) : "Dosya okunamadı: " + e.getProblem();
                if (engel == null) {
                    ok++;
                    e.setResult("imza geri alındı");
                } else {
                    skipped++;
                    e.setResult(engel);
                }
            } catch (Exception ex) {
                failed++;
                e.setResult("HATA: " + BatchSignService.kokMesaj(ex));
                log.warn("İmza geri alınamadı: {} — {}", e.getRelativePath(), ex.toString());
            }
            onProgress.accept(BatchSignService.ilerleme(total, ok, failed, skipped, baslangic, e.getRelativePath()));
        }
        return new BatchSignService.Result(total, ok, failed, skipped,
                System.currentTimeMillis() - baslangic, iptal, null);
    }

    /** Son imzayı keser; kesmiyorsa sebebini döner. */
    private static String geriAl(PdfEntry e, String sahip) throws Exception {
        byte[] pdf = Files.readAllBytes(e.getPath());
        PDSignature son;
        // The document is parsed only to find its signatures and is closed before any bytes are
        // rewritten.
        try (PDDocument d = Loader.loadPDF(pdf)) {
            List<PDSignature> imzalar = PdfInventoryService.revizyonSirasiyla(d);
            if (imzalar.isEmpty()) return "Belgede imza yok.";
            // The last element of the list is treated as the newest signature.
            son = imzalar.get(imzalar.size() - 1);
        }
        String ad = PdfSignerInfo.readableName(son.getName());
        if (!PdfSignerInfo.sameName(sahip, ad)) {
            return "Son imza başkasına ait (" + ad + "); yalnız kendi son imzanızı geri alabilirsiniz.";
        }
        // ByteRange is [start1, len1, start2, len2], so the signed bytes end at br[2]+br[3]; [0,
        // 1000, 9000, 500] covers up to 9500, so a 9600-byte file has 100 extra bytes and is left
        // alone. The long sum cannot overflow.
        int[] br = son.getByteRange();
        long kapsanan = (long) br[2] + br[3];
        if (kapsanan < pdf.length) {
            long fazla = pdf.length - kapsanan;
            // The int cast holds because kapsanan is below pdf.length in this branch.
            return ltvIzi(pdf, (int) kapsanan)
                    ? String.format("İmzadan sonra %,d baytlık LTV (uzun süreli doğrulama) verisi "
                            + "eklenmiş; kesmek onu da atardı.", fazla)
                    : String.format("İmzadan sonra belgeye %,d bayt eklenmiş; ne olduğu bilinmediği "
                            + "için kesilmiyor.", fazla);
        }
        // Önceki revizyon, imzanın /Contents'inden önceki son %%EOF (ve satır sonu) ile biter.
        int kes = sonEof(pdf, br[1]);
        // br[1] is where the first signed range ends and /Contents begins, so a %%EOF before it
        // belongs to a revision older than the signature.
        if (kes < 0) throw new IllegalStateException("İmzadan önceki revizyonun sonu bulunamadı.");
        // A CR, LF or CRLF after %%EOF is kept, so the cut file ends exactly as the older revision
        // did.
        if (kes < pdf.length && pdf[kes] == '\r') kes++;
        if (kes < pdf.length && pdf[kes] == '\n') kes++;
        // The file is overwritten in place with no backup, so the removed revision cannot be
        // recovered from here.
        Files.write(e.getPath(), Arrays.copyOf(pdf, kes));
        return null;
    }

    /** {@code sinir}'dan önceki son {@code %%EOF}'un bittiği konum; yoksa -1. */
    private static int sonEof(byte[] pdf, int sinir) {
        byte[] eof = "%%EOF".getBytes(StandardCharsets.US_ASCII);
        // Scans backwards, starting five bytes before the limit so that a match ends at or before
        // it; %%EOF at offset 200 returns 205. A limit below 5 skips the loop and returns -1.
        for (int i = Math.min(sinir, pdf.length) - eof.length; i >= 0; i--) {
            if (Arrays.equals(pdf, i, i + eof.length, eof, 0, eof.length)) return i + eof.length;
        }
        return -1;
    }

    /** İmzanın kapsadığı baytlardan sonra eklenen kısım bir LTV güncellemesi mi ({@code /DSS} yazar). */
    public static boolean ltvIzi(byte[] pdf, int kapsananBayt) {
        // An offset equal to the file length means nothing was appended and gives false.
        // ISO-8859-1 maps each byte to one character, so any bytes decode and "/DSS" is found as
        // raw text.
        if (kapsananBayt < 0 || kapsananBayt >= pdf.length) return false;
        return new String(pdf, kapsananBayt, pdf.length - kapsananBayt, StandardCharsets.ISO_8859_1)
                .contains("/DSS");
    }
}
