package com.jalvator.signer.services;

import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.dto.PdfSignerInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.springframework.stereotype.Service;

/**
 * Bir kök klasördeki PDF dosyalarının envanterini çıkarır: hangi dosyada kimin
 * imzası var. Salt okunur bir taramadır (dosyalar değişmez).
 */
@Slf4j
@Service
public class PdfInventoryService {

    /** Özyinelemeli taramada en fazla inilecek klasör derinliği. */
    private static final int MAX_DEPTH = 32;

    /**
     * {@code root} altındaki PDF'leri dosya başına bir girdiyle döndürür.
     * Dosya başına düşen hata (şifreli PDF, bozuk içerik) tüm taramayı
     * DURDURMAZ: o dosya yine de envantere girer ve hata etiketi taşır.
     *
     * @param root       taranacak kök klasör
     * @param recursive  {@code true} ise alt klasörler de taranır
     * @param onProgress her okunan belgeden sonra okunan belge sayısıyla çağrılır
     * @param cancelled  {@code true} döndürürse tarama durur ve kısmi liste döner;
     *                   {@code null} = iptal edilemez
     */
    public List<PdfEntry> scan(Path root, boolean recursive,
                               Consumer<Integer> onProgress, BooleanSupplier cancelled)
            throws IOException {
        List<Path> dosyalar = new ArrayList<>();
        // Depth 1 lists only the root's direct entries. try-with-resources closes the stream
        // because Files.walk holds directory handles open.
        try (Stream<Path> akis = Files.walk(root, recursive ? MAX_DEPTH : 1)) {
            // The whole list is collected and sorted before any file is read, so the order follows
            // case-sensitive path strings. The extension check ignores case, so .PDF also matches.
            akis.filter(Files::isRegularFile)
                    .filter(dosya -> dosya.getFileName().toString()
                            .toLowerCase(Locale.ROOT).endsWith(".pdf"))
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(dosyalar::add);
        }
        List<PdfEntry> sonuc = new ArrayList<>(dosyalar.size());
        int okunan = 0;
        for (Path dosya : dosyalar) {
            // This is checked before each file, so a read in progress always finishes, and the
            // list holds only the files read so far.
            if (cancelled != null && cancelled.getAsBoolean()) {
                log.info("PDF taraması kullanıcı tarafından durduruldu ({} belge okunmuştu).", okunan);
                break;
            }
            sonuc.add(read(root, dosya));
            okunan++;
            // The count includes entries that carry an error label.
            if (onProgress != null) onProgress.accept(okunan);
        }
        return sonuc;
    }

    /**
     * Tek bir dosyayı okur. Hatalar yakalanıp girdinin hata etiketine
     * dönüştürülür.
     */
    public PdfEntry read(Path root, Path dosya) {
        String goreceli = root == null ? dosya.toString()
                : root.relativize(dosya).toString();
        long boyut;
        try {
            boyut = Files.size(dosya);
        } catch (IOException e) {
            // The size is reported as 0 when it cannot be read.
            return new PdfEntry(dosya, goreceli, 0, List.of(),
                    "boyut okunamadı: " + e.getMessage());
        }
        try (PDDocument doc = Loader.loadPDF(dosya.toFile())) {
            if (doc.isEncrypted()) {
                return new PdfEntry(dosya, goreceli, boyut, List.of(), "şifreli PDF");
            }
            // İmza sözlükleri ByteRange bitiş ofsetine göre artan sıraya dizilir:
            // bitiş ofseti en büyük olan en son revizyondur.
            List<PDSignature> sozlukler = new ArrayList<>(doc.getSignatureDictionaries());
            // List.sort is stable, so signatures with equal keys keep the document's order.
            sozlukler.sort(Comparator.comparingLong(PdfInventoryService::revizyonSonu));
            List<PdfSignerInfo> imzalar = new ArrayList<>();
            for (PDSignature sig : sozlukler) {
                Calendar t = sig.getSignDate();
                imzalar.add(PdfSignerInfo.of(sig.getName(), t == null ? null : t.getTime()));
            }
            return new PdfEntry(dosya, goreceli, boyut, imzalar, null);
        } catch (IOException | RuntimeException e) {
            // PDF yükleyici bozuk girdide çalışma zamanı istisnaları da fırlatabilir;
            // tüm tarama yerine yalnızca bu dosya başarısız olur.
            String mesaj = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            log.debug("PDF okunamadı: {} — {}", dosya, mesaj);
            return new PdfEntry(dosya, goreceli, boyut, List.of(), "okunamadı: " + kisalt(mesaj));
        }
    }

    /** İmza sözlüğünün revizyon sıralama anahtarı: ByteRange bitiş ofseti. */
    static long revizyonSonu(PDSignature sig) {
        try {
            int[] br = sig.getByteRange();
            // A missing or malformed ByteRange sorts last.
            if (br == null || br.length != 4) return Long.MAX_VALUE;
            // The sum is taken as long so two large int values cannot overflow. Example: [0, 100,
            // 300, 50] gives 350, the end of the signed range.
            return (long) br[2] + br[3];
        } catch (RuntimeException e) {
            return Long.MAX_VALUE; // bozuk değer en sonda sayılır
        }
    }

    /** Belgenin imza sözlükleri revizyon sırasıyla (ByteRange sonu artan; son eleman son imza). */
    static List<PDSignature> revizyonSirasiyla(PDDocument doc) {
        List<PDSignature> sozlukler = new ArrayList<>(doc.getSignatureDictionaries());
        sozlukler.sort(Comparator.comparingLong(PdfInventoryService::revizyonSonu));
        return sozlukler;
    }

    private static String kisalt(String s) {
        // Example: a 100-character message becomes its first 80 characters plus an ellipsis.
        return s.length() <= 80 ? s : s.substring(0, 80) + "…";
    }
}
