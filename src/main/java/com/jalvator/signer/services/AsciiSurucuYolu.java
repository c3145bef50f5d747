package com.jalvator.signer.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows'ta ASCII dışı karakter içeren PKCS#11 sürücü yolunu, sürücünün doğrulanmış
 * bir kopyasının ASCII yoluna çevirir.
 *
 * <ul>
 *   <li>Kopya klasörü: {@code <ProgramData>\Meditek\surucu\<ozet16>\<dosya>}; ProgramData
 *       ortam değişkeni yoksa ya da ASCII değilse {@code C:\ProgramData} kullanılır.</li>
 *   <li>Kopya SHA-256 özetiyle kaynağa karşı doğrulanır; özeti tutmayan eski kopya yenilenir.</li>
 *   <li>Kopya önce geçici dosyaya yazılır, sonra atomik olarak yerine taşınır.</li>
 *   <li>Süreç içinde (yol, boyut, son değişim zamanı) anahtarıyla önbelleğe alınır.</li>
 * </ul>
 *
 * <p>ASCII yollara ve Windows dışı sistemlere dokunulmaz.</p>
 */
final class AsciiSurucuYolu {

    private static final Logger log = LoggerFactory.getLogger(AsciiSurucuYolu.class);

    /** Süreç içi önbellek: (yol, boyut, son değişim zamanı) → ASCII yol. */
    private static final Map<String, String> ONBELLEK = new ConcurrentHashMap<>();

    private AsciiSurucuYolu() {
    }

    /**
     * Yolu sürücü yüklemeye uygun kılar. Yol ASCII ise ya da sistem Windows değilse olduğu
     * gibi döner; aksi halde ASCII kopyanın yolu verilir. Kopya kurulamazsa özgün yol döner.
     *
     * @param yol sürücü dosyası yolu
     * @return kullanılacak yol
     */
    static String uygula(String yol) {
        // null comes back unchanged. "Windows 10" matches because os.name is lowercased before the
        // "win" check.
        if (yol == null || asciiMi(yol)
                || !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return yol;
        }
        Path kaynak = Path.of(yol);
        try {
            // Kaynak değişince anahtar da değişir; eski kopya kullanılmaz.
            String anahtar = yol + "|" + Files.size(kaynak)
                    + "|" + Files.getLastModifiedTime(kaynak).toMillis();
            String onceki = ONBELLEK.get(anahtar);
            // A cached path is reused only while its file still exists; a deleted copy is rebuilt.
            if (onceki != null && Files.isRegularFile(Path.of(onceki))) {
                return onceki;
            }
            String hedef = kopyala(kaynak);
            ONBELLEK.put(anahtar, hedef);
            log.info("PKCS#11 sürücü yolunda ASCII dışı harf var; JDK bu yolu yükleyemiyor. "
                    + "Doğrulanmış kopya kullanılacak: {}", hedef);
            return hedef;
        } catch (Exception e) {
            // Any failure ends here, including a non-ASCII file name, so callers always get a path
            // and never an exception.
            log.warn("PKCS#11 sürücüsü ASCII yola kopyalanamadı ({}); özgün yol denenecek, "
                    + "büyük olasılıkla açılmayacak: {}", e.getMessage(), yol);
            return yol;
        }
    }

    /**
     * Dizedeki tüm karakterler {@code '~'} (0x7e) ya da altında mı?
     *
     * @param s sınanacak dize
     * @return tamamı ASCII ise {@code true}
     */
    static boolean asciiMi(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Anything above '~' counts as non-ASCII; "Sürücü" fails at 'ü'.
            if (s.charAt(i) > 0x7e) {
                return false;
            }
        }
        return true;
    }

    private static String kopyala(Path kaynak) throws Exception {
        String programData = System.getenv("ProgramData");
        if (programData == null || programData.isBlank() || !asciiMi(programData)) {
            // Ortam değişkeni yoksa ya da ASCII değilse standart konum kullanılır.
            programData = "C:\\ProgramData";
        }
        String ozet = ozet(kaynak);
        // The folder uses the first 16 of the 64 hex digits of the SHA-256, so drivers with the
        // same file name but different content get separate folders.
        Path klasor = Path.of(programData, "Jalvator", "surucu", ozet.substring(0, 16));
        Path hedef = klasor.resolve(kaynak.getFileName().toString());
        // The source file name is kept, so a name such as "kart-sürücü.dll" still fails here even
        // when ProgramData is ASCII.
        if (!asciiMi(hedef.toString())) {
            throw new IOException("hedef yol da ASCII değil: " + hedef);
        }
        if (Files.isRegularFile(hedef)) {
            if (ozet.equals(ozet(hedef))) {
                return hedef.toString(); // zaten dogrulanmis kopya
            }
            // Aynı adda farklı içerik: yeniden kopyalanır.
            log.warn("ASCII sürücü kopyasının özeti tutmuyor, yenileniyor: {}", hedef);
        }
        Files.createDirectories(klasor);
        // Each call gets its own temp name, so concurrent callers never write into the same
        // partial file.
        Path gecici = Files.createTempFile(klasor, "surucu-", ".part");
        try {
            Files.copy(kaynak, gecici, StandardCopyOption.REPLACE_EXISTING);
            if (!ozet.equals(ozet(gecici))) {
                throw new IOException("kopya özeti kaynakla tutmuyor");
            }
            // hedef never holds a half-written file; it shows either the old copy or the complete
            // new one.
            Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the partial copy.
            Files.deleteIfExists(gecici);
        }
        // Yerine taşınan kopya bir kez daha doğrulanır.
        if (!ozet.equals(ozet(hedef))) {
            throw new IOException("kopya doğrulanamadı: " + hedef);
        }
        return hedef.toString();
    }

    private static String ozet(Path dosya) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(dosya)) {
            // Reading in 64 KiB chunks means a large driver is never held in memory whole. The
            // result is 64 lowercase hex digits.
            byte[] tampon = new byte[65536];
            int n;
            while ((n = in.read(tampon)) > 0) {
                md.update(tampon, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
