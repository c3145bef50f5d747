package com.jalvator.signer.dto;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Listedeki bir PDF — yol, imzacılar ve sonuç durumu. {@code problem != null} ise
 * dosya okunamadı (imzalamaya dahil edilemez).
 */
@Getter
@Setter
public class PdfEntry {

    private final Path path;
    private final String relativePath;
    private final long size;
    private final List<PdfSignerInfo> signers;
    /** Okunamadıysa hata açıklaması; değilse null. */
    private final String problem;
    private boolean selected;
    /** İmzalama sonucu metni. */
    private String result;

    public PdfEntry(Path path, String relativePath, long size,
                    List<PdfSignerInfo> signers, String problem) {
        this.path = path;
        this.relativePath = relativePath;
        this.size = size;
        // Null becomes an empty list, so loops and isUnsigned never see null; the copy is
        // immutable, and a null element throws NullPointerException.
        this.signers = signers == null ? List.of() : List.copyOf(signers);
        this.problem = problem;
        // Unreadable files start deselected; readable ones start selected.
        this.selected = problem == null;
    }

    /** Okunamayan dosya işlenemez (imzalanamaz). */
    public boolean isUsable() {
        return problem == null;
    }

    /** İmzacısı yok — e-imzasız PDF (imzalanacak aday). */
    public boolean isUnsigned() {
        // Does not look at problem, so an unreadable entry built with no signers also reports
        // true.
        return signers.isEmpty();
    }

    /** Bu PDF verilen imzacı adıyla zaten imzalanmış mı — adlar normalize
     * edilip büyük/küçük harf duyarsız karşılaştırılır. */
    public boolean signedBy(String name) {
        for (PdfSignerInfo s : signers) {
            if (PdfSignerInfo.sameName(name, s.name())) {
                return true;
            }
        }
        return false;
    }

    /** İmzacı sayısı (0 = e-imzasız veya okunamadı). */
    public int signerCount() {
        // An unreadable entry reports zero even if signers were passed in.
        return problem != null ? 0 : signers.size();
    }

    /** i. imzacının okunabilir adı; geçersizse boş. */
    public String signerName(int i) {
        return problem == null && i >= 0 && i < signers.size()
                ? signers.get(i).name() : "";
    }

    /** i. imzacının metni: "Ad — gg.aa.yyyy SS:DD" (tarihsizse yalnız
     * ad); geçersizse boş. */
    public String signerText(int i) {
        if (problem != null || i < 0 || i >= signers.size()) {
            return "";
        }
        PdfSignerInfo s = signers.get(i);
        if (s.signedAt() == null) {
            return s.name();
        }
        return s.name() + " — "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(s.signedAt());
    }
}
