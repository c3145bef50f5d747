package com.jalvator.signer.runtime;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Çalışma zamanı tanımını kullanıcı profiline {@code runtime-<oturum>.json} adıyla okuyup yazan ve
 * silen bileşen; tanım dosyası oturuma özeldir, oturum başına bir (bkz. {@link #fileNameFor(String)}).
 *
 * <p>Dosya yolu kullanıcının çalışma zamanı klasörünün (macOS:
 * {@code ~/Library/Application Support/Jalvator/M-Signer/}, Windows: {@code %LOCALAPPDATA%/Jalvator/M-Signer/},
 * diğerleri: {@code ${XDG_CONFIG_HOME:-~/.config}/jalvator-msigner/}) altındadır.</p>
 *
 * <p>Bu sınıf tanımın sahiplik bilgisini ({@code pid}) sunar, ama canlılık denetimi yapmaz; tanımı
 * yazan süreç ile gerçekte dinleyen süreç aynı olmayabilir, bunu denetlemek çağıran tarafa kalır.</p>
 *
 * <p>Dosya yazımı atomiktir: önce aynı dizindeki geçici dosyaya yazılır, yazma bitince taşınır.
 * Boş ya da beklenenden büyük dosyalar okunmaz.</p>
 *
 * <p>Her dosya belirli bir <b>oturuma</b> aittir (bkz. {@link RuntimeDescriptor} ve {@code SessionKey}).
 * Okumak ve yazmak için mağaza o oturumu bilmelidir ({@link #forDirectory(Path, String)}). Okurken
 * dosyadaki oturum bu mağazanınkiyle eşleşmezse dosya yok sayılır; başka bir oturuma ait tanım da
 * yazılmaz.</p>
 *
 * @see RuntimeDescriptor
 */
public final class RuntimeDescriptorStore {

    /** Dosya adının başındaki ön ek; ad alanlı dosya adı {@code runtime-<oturum>.json} biçimindedir. */
    public static final String FILE_NAME_PREFIX = "runtime-";

    /** Ad alanlı dosyaların ortak son eki. */
    public static final String FILE_NAME_SUFFIX = ".json";

    /** Yazım sırasında oluşturulan geçici dosyanın son eki; tamamlanınca asıl adına taşınır. */
    public static final String TEMP_SUFFIX = ".tmp";

    /**
     * Yazım, sahiplik denetimi ve silme dizilerini süreçler arasında sıraya sokan kilit dosyasının son
     * eki. Kilit tanım dosyasının KENDİSİNE atılmaz (atomik taşıma onu değiştirir); yanına ayrı bir
     * kilit dosyası açılır. İşletim sistemi kilidi süreç çıkışında/çökmesinde kendiliğinden düşer; kilit
     * alınamazsa çağıran kilitsiz devam eder.
     */
    public static final String LOCK_SUFFIX = ".lock";

    /** Kilidin alınması için beklenen en uzun süre (ms). Aşılırsa kilitsiz devam edilir. */
    private static final long LOCK_TIMEOUT_MILLIS = 2_000L;

    /** Kilit meşgulken yeniden deneme aralığı (ms). */
    private static final long LOCK_RETRY_MILLIS = 20L;

    /** Beklenen dosya boyutu üst sınırı (bayt). Daha büyük dosya okunmaz. */
    private static final long MAX_FILE_SIZE_BYTES = 64 * 1024;

    private static final Logger LOG = System.getLogger(RuntimeDescriptorStore.class.getName());

    /** Bu mağazanın okuduğu/yazdığı/silebildiği tanım dosyası (oturuma özel ad). */
    private final Path file;

    /** Bu mağazanın ait olduğu oturumun anahtarı; tanımın sahiplik denetimi bu değer üzerinden yapılır. */
    private final String sessionKey;

    /** Windows ve macOS'ta çalışma zamanı klasörünün adı. */
    static final String KLASOR = "M-Signer";

    /** Windows ve macOS dışındaki sistemlerde XDG yapısı altındaki çalışma zamanı klasörünün adı. */
    static final String KLASOR_UNIX = "jalvator-msigner";

    /** Windows ve macOS'ta eski adlandırmadaki çalışma zamanı klasörünün adı. */
    static final String ESKI_KLASOR = "D-Signer";

    /** Windows ve macOS dışındaki sistemlerde eski adlandırmadaki çalışma zamanı klasörünün adı. */
    static final String ESKI_KLASOR_UNIX = "jalvator-dsigner";

    public RuntimeDescriptorStore(Path file, String sessionKey) {
        // The path is made absolute once, here, against the current working directory. This makes
        // getParent() in the write and cleanup paths return a real directory even when a bare file
        // name is passed.
        this.file = Objects.requireNonNull(file, "Keşif dosyası yolu boş olamaz.").toAbsolutePath();
        // A null or blank key becomes "console", and surrounding whitespace is trimmed. So " abc "
        // and "abc" are treated as the same session in the ownership checks.
        this.sessionKey = normalizeSessionKey(sessionKey);
    }

    /**
     * Mevcut oturumun tanım mağazasını döndürür — dosya, mevcut oturum anahtarından türetilen adla
     * ({@link #fileNameFor(String)}) platforma göre kullanıcı profilindeki klasöre yerleşir.
     */
    public static RuntimeDescriptorStore defaultStore() {
        return defaultStore(SessionKey.current());
    }

    /** Belirtilen oturumun tanım mağazasını döndürür — tanım dosyası bu oturuma göre adlandırılır. */
    public static RuntimeDescriptorStore defaultStore(String sessionKey) {
        return forDirectory(defaultDirectory(), sessionKey);
    }

    /**
     * Verilen dizindeki, belirtilen oturuma göre adlandırılmış tanım dosyasını yöneten bir mağaza
     * döndürür.
     */
    public static RuntimeDescriptorStore forDirectory(Path directory, String sessionKey) {
        Objects.requireNonNull(directory, "Keşif dosyası dizini boş olamaz.");
        // The file name comes from the sanitized key, while the ownership check in the constructor
        // uses the trimmed or defaulted key.
        return new RuntimeDescriptorStore(directory.resolve(fileNameFor(sessionKey)), sessionKey);
    }

    /**
     * Verilen oturum anahtarının tanım dosyasının adını döndürür ({@code runtime-<oturum>.json}). Oturum
     * anahtarı dosya adına güvenle gömülsün diye {@code SessionKey.sanitizeForFileName} ile arındırılır.
     */
    public static String fileNameFor(String sessionKey) {
        return FILE_NAME_PREFIX + SessionKey.sanitizeForFileName(sessionKey) + FILE_NAME_SUFFIX;
    }

    /** Bu platformda tanım dosyalarının bulunduğu dizini döndürür (kullanıcı profilinde). */
    public static Path defaultDirectory() {
        return defaultDirectory(Platform.current(), System.getenv(), System.getProperty("user.home"));
    }

    /**
     * M-Signer'dan önceki D-Signer adlandırmasının kullandığı profil dizinini bu platform için
     * döndürür.
     *
     * @return platforma uygun eski profil yolu
     */
    public static Path legacyDirectory() {
        return legacyDirectory(Platform.current(), System.getenv(), System.getProperty("user.home"));
    }

    /**
     * Eski kullanıcı profili yolunu verilen girdilerden üretir. {@link #defaultDirectory(Platform,
     * Map, String)} ile aynı platform ayrımını kullanır, yalnızca klasör adları eski adlandırmadır.
     */
    static Path legacyDirectory(Platform platform, Map<String, String> env, String userHome) {
        // A null environment map is treated as empty, so every platform falls back to paths under
        // the user's home.
        Map<String, String> environment = env == null ? Map.of() : env;
        // If "user.home" is missing, blank or invalid, paths are resolved under the working
        // directory ".".
        Path home = toPath(userHome, Path.of("."));
        if (platform == Platform.WINDOWS) {
            Path base = toPath(environment.get("LOCALAPPDATA"), home.resolve("AppData").resolve("Local"));
            return base.resolve("Jalvator").resolve(ESKI_KLASOR);
        }
        if (platform == Platform.MACOS) {
            return home.resolve("Library").resolve("Application Support").resolve("Jalvator")
                    .resolve(ESKI_KLASOR);
        }
        // An unset XDG_CONFIG_HOME falls back to ~/.config. For example, home /home/u gives
        // /home/u/.config/jalvator-dsigner.
        Path base = toPath(environment.get("XDG_CONFIG_HOME"), home.resolve(".config"));
        return base.resolve(ESKI_KLASOR_UNIX);
    }

    /**
     * Çalışma zamanı tanımının <b>dizinini</b> ortama göre çözer; dosya adı türetmez (onu
     * {@link #fileNameFor(String)} yapar). {@link Platform#WINDOWS} için
     * {@code %LOCALAPPDATA%\Meditek\M-Signer} klasörünü, macOS için kullanıcı profilinin
     * {@code Library/Application Support/Jalvator/M-Signer} yolunu, diğerleri için
     * {@code ${XDG_CONFIG_HOME:-~/.config}/jalvator-msigner} klasörünü döndürür. Ortam girdileri
     * parametre olarak verildiği için süreç ortamını değiştirmeden birden fazla platform denenebilir.
     */
    public static Path defaultDirectory(Platform platform, Map<String, String> env, String userHome) {
        // A null environment map is treated as empty, so only the home-based fallbacks apply.
        Map<String, String> environment = env == null ? Map.of() : env;
        Path home = toPath(userHome, Path.of("."));
        if (platform == Platform.WINDOWS) {
            Path base = toPath(environment.get("LOCALAPPDATA"), home.resolve("AppData").resolve("Local"));
            return base.resolve("Jalvator").resolve(KLASOR);
        }
        if (platform == Platform.MACOS) {
            return home.resolve("Library").resolve("Application Support").resolve("Jalvator")
                    .resolve(KLASOR);
        }
        // For example, XDG_CONFIG_HOME=/x gives /x/jalvator-msigner, and with no XDG_CONFIG_HOME,
        // home /home/u gives /home/u/.config/jalvator-msigner.
        Path base = toPath(environment.get("XDG_CONFIG_HOME"), home.resolve(".config"));
        return base.resolve(KLASOR_UNIX);
    }

    /** Bu mağazanın okuduğu/yazdığı dosyanın mutlak yolunu döndürür. */
    public Path getFile() {
        return file;
    }

    /** Bu mağazanın ait olduğu oturumun anahtarını döndürür. */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Dosyayı okur. Dosya yoksa boş döner; boyutu beklenmedikse, içeriği okunamıyor ya da
     * ayrıştırılamıyorsa uyarı günlüğe yazılıp boş döner.
     *
     * <p>Dosyadaki tanım <b>bu mağazanın oturumuna</b> aitse döner; <b>başka bir oturuma</b> aitse
     * uyarı yazılır ve boş döner.</p>
     *
     * @return okunabilen bir tanım varsa o, yoksa boş
     */
    public Optional<RuntimeDescriptor> read() {
        try {
            // A missing file or a directory returns empty without a warning; only a file that
            // exists but is unusable is logged.
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            long size = Files.size(file);
            // The size is checked before reading, so a file over 65536 bytes (64 * 1024) is never
            // loaded into memory.
            if (size == 0 || size > MAX_FILE_SIZE_BYTES) {
                LOG.log(Level.WARNING,
                        "Çalışma zamanı keşif dosyası beklenmedik boyutta, yok sayılıyor: "
                                + file + " (" + size + " bayt)");
                return Optional.empty();
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Optional<RuntimeDescriptor> descriptor = RuntimeDescriptor.fromJson(json);
            if (descriptor.isEmpty()) {
                LOG.log(Level.WARNING,
                        "Çalışma zamanı keşif dosyası okunamadı ya da bozuk, yok sayılıyor: " + file);
                return Optional.empty();
            }
            // A descriptor from another session is treated exactly like a missing one. Callers
            // cannot tell the two cases apart.
            if (!descriptor.get().belongsToSession(sessionKey)) {
                LOG.log(Level.WARNING,
                        "Çalışma zamanı keşif dosyası BAŞKA bir oturuma ait, yok sayılıyor: "
                                + file + " (dosyadaki oturum: " + descriptor.get().sessionKey()
                                + ", bu oturum: " + sessionKey + ")");
                return Optional.empty();
            }
            return descriptor;
        } catch (java.io.IOException | RuntimeException e) {
            LOG.log(Level.WARNING,
                    "Çalışma zamanı keşif dosyası okunamadı, yok sayılıyor: " + file
                            + " — " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Tanımı dosyaya yazar. Önce aynı dizindeki geçici dosyaya yazar, sonra atomik taşımayla asıl
     * adına alır. Dosya izinlerini yalnızca sahibe açık olacak biçimde daraltmaya çalışır; bu
     * desteklenmezse yazım yine de sürer.
     *
     * @param descriptor yazılacak tanım
     * @throws java.io.IOException yazılamazsa
     * @throws IllegalArgumentException tanım bu mağazanın oturumuna ait değilse
     */
    public void write(RuntimeDescriptor descriptor) throws java.io.IOException {
        // Yazım kilit altında yapılır; kilit eylemi istisna fırlatamadığından yazım hatası dizi
        // üzerinden dışarı taşınır.
        java.io.IOException[] yazimHatasi = new java.io.IOException[1];
        // The action runs whether or not the lock was obtained. An IllegalArgumentException from
        // writeUnlocked is not caught in the lambda, so it leaves through withFileLock after the
        // lock is released.
        withFileLock(() -> {
            try {
                writeUnlocked(descriptor);
                return true;
            } catch (java.io.IOException e) {
                yazimHatasi[0] = e;
                return false;
            }
        });
        // The captured IOException is rethrown only after the lock and channel are closed.
        if (yazimHatasi[0] != null) {
            throw yazimHatasi[0];
        }
    }

    /** Kilitsiz ham yazım — atomik taşıma, desteklenmezse normal taşıma. Kilit içinde çağrılır. */
    private void writeUnlocked(RuntimeDescriptor descriptor) throws java.io.IOException {
        Objects.requireNonNull(descriptor, "Yazılacak tanım boş olamaz.");
        // The session check comes before any file-system change. A foreign descriptor creates
        // neither the directory nor a temp file.
        if (!descriptor.belongsToSession(sessionKey)) {
            throw new IllegalArgumentException(
                    "Tanım bu oturuma ait değil; yazılmadı (tanımdaki oturum: "
                            + descriptor.sessionKey() + ", bu oturum: " + sessionKey + ").");
        }
        Path directory = file.getParent();
        // After toAbsolutePath this is null only for a root path.
        if (directory == null) {
            throw new java.io.IOException("Keşif dosyasının bulunacağı dizin belirlenemedi: " + file);
        }
        Files.createDirectories(directory);
        // Geçici dosya, asıl dosya adı ve bu sürecin PID'inden oluşan bir önekle açılır; böylece
        // sürecin kendi geçici dosyaları sonradan tanınıp temizlenebilir.
        Path temp = Files.createTempFile(directory, tempPrefix(), TEMP_SUFFIX);
        boolean tasındı = false;
        try {
            // TRUNCATE_EXISTING without CREATE writes over the empty file createTempFile just
            // made.
            Files.writeString(temp, descriptor.toJson(), StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            // Permissions are narrowed before the move, so the file shows up under its final name
            // already owner-only.
            restrictToOwner(temp);
            try {
                // Atomik taşıma (nerede destekleniyorsa): okuyucu asla yarım dosya görmesin.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Atomik taşımayı desteklemeyen dosya sistemlerinde normal taşımaya dönülür; içerik
                // önceden geçici dosyaya tamamen yazılmıştır.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // This is set only after a move succeeds. Any failure in writing, narrowing or moving
            // leaves it false, and the temp file is then deleted.
            tasındı = true;
        } finally {
            if (!tasındı) {
                deleteQuietly(temp);
            }
        }
    }

    /**
     * Tanımı yazar, istisna fırlatmadan başarıyı ya da başarısızlığı bildirir. Yazım başarısız olursa
     * uyarı günlüğe yazılır ve keşif dosyası olmadan devam edilir.
     *
     * @param descriptor yazılacak tanım
     * @return başarıyla yazıldıysa {@code true}
     */
    public boolean writeQuietly(RuntimeDescriptor descriptor) {
        // RuntimeException is also caught, so a foreign-session descriptor
        // (IllegalArgumentException) or a null descriptor returns false instead of throwing.
        try {
            write(descriptor);
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            LOG.log(Level.WARNING,
                    "Çalışma zamanı keşif dosyası yazılamadı, keşif dosyasız devam ediliyor: "
                            + file + " — " + e.getMessage());
            return false;
        }
    }

    /**
     * Dosyayı ve bu sürecin bıraktığı geçici dosyaları siler. Yoksa ya da silinemezse {@code false}
     * döner; hiçbir zaman istisna fırlatmaz.
     *
     * @return tanım dosyası silindiyse {@code true}
     */
    public boolean delete() {
        // Silme kilit altında yapılır ama sahiplik denetimi yoktur; denetimli silme için bkz.
        // deleteIfOwnedBy.
        return withFileLock(this::deleteUnlocked);
    }

    /**
     * Dosyayı yalnızca içindeki tanım hâlâ beklenen sürece (pid) aitse siler. Dosya yoksa, okunamıyorsa
     * ya da başka bir sürece aitse silinmez; yalnızca bu sürecin geçici dosyaları temizlenir.
     *
     * @return tanım dosyası silindiyse {@code true}
     */
    public boolean deleteIfOwnedBy(long pid) {
        // Sahiplik denetimi ve silme aynı kilit altında yapılır; böylece denetimle silme arasında
        // dosyanın başka bir süreç tarafından değiştirilmesi önlenir.
        return withFileLock(() -> {
            // read() runs inside the same lock, so a file that is unreadable, too large or from
            // another session is never deleted here.
            Optional<RuntimeDescriptor> mevcut = read();
            if (mevcut.isEmpty()) {
                // Tanım yok ya da okunamadı; yine de bu sürecin geçici dosyaları temizlenir.
                deleteOwnTempFiles();
                return false;
            }
            // Only the pid is compared; the session has already been matched by read().
            if (mevcut.get().pid() != pid) {
                LOG.log(Level.INFO,
                        "Çalışma zamanı keşif dosyası artık başka bir sürece ait, silinmiyor: "
                                + file + " (dosyadaki süreç: " + mevcut.get().pid()
                                + ", beklenen: " + pid + ")");
                // Bu sürecin geçici dosyaları kalmış olabilir — yine de temizle; başkasınınkine asla.
                deleteOwnTempFiles();
                return false;
            }
            return deleteUnlocked();
        });
    }

    /** Kilitsiz ham silme — asıl dosyayı ve kendi geçici dosyalarını siler. Kilit içinde çağrılır. */
    private boolean deleteUnlocked() {
        boolean silindi = false;
        try {
            // deleteIfExists returns false for a file that is already gone, so a missing file
            // reports false.
            silindi = Files.deleteIfExists(file);
        } catch (java.io.IOException | RuntimeException e) {
            LOG.log(Level.WARNING,
                    "Çalışma zamanı keşif dosyası silinemedi: " + file + " — " + e.getMessage());
        }
        // Kendi geçici dosyalarını da temizle — yalnızca bu sürecin önekiyle başlayanlara dokunulur.
        deleteOwnTempFiles();
        // The result reflects only the descriptor file, not the temp-file cleanup.
        return silindi;
    }

    /**
     * Verilen eylemi, tanım dosyasının yanındaki kilit dosyası üzerinde alınan süreçler arası kilit
     * altında çalıştırır. Kilit dosyası açılamazsa ya da kilit alınamazsa eylem kilitsiz çalıştırılır.
     * Kilit ve kanal eylemden sonra her durumda bırakılır.
     */
    private boolean withFileLock(java.util.function.BooleanSupplier eylem) {
        FileChannel kanal = null;
        FileLock kilit = null;
        try {
            // For example, runtime-abc.json is locked through runtime-abc.json.lock. Nothing in
            // this class deletes the lock file.
            Path lockPath = lockFile();
            Path parent = lockPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The channel is opened for writing because an exclusive tryLock needs a writable
            // channel.
            kanal = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            kilit = acquire(kanal);
            // kilit == null olsa bile devam ederiz: kilitsiz, ama uygulama asla kilitlenmez.
        } catch (java.io.IOException | RuntimeException e) {
            // Lock failures are logged only at DEBUG, because the action still runs without the
            // lock.
            LOG.log(Level.DEBUG,
                    () -> "Keşif dosyası kilidi alınamadı, kilitsiz devam ediliyor: " + e.getMessage());
        }
        try {
            // The action runs exactly once, with or without the lock.
            return eylem.getAsBoolean();
        } finally {
            // The lock is released before its channel is closed.
            releaseQuietly(kilit);
            closeQuietly(kanal);
        }
    }

    /**
     * Kilidi engellemeden ({@code tryLock}) yeniden deneyerek alır; süre aşılırsa, iş parçacığı
     * kesilirse ya da kilit bu süreçte zaten tutuluyorsa ({@link OverlappingFileLockException})
     * {@code null} döner ve çağıran kilitsiz devam eder.
     */
    private static FileLock acquire(FileChannel kanal) throws java.io.IOException {
        // The deadline is 2000 ms away and each retry waits 20 ms, so there are about 100 attempts
        // at most.
        long son = System.currentTimeMillis() + LOCK_TIMEOUT_MILLIS;
        while (true) {
            try {
                // A null result means another process holds the lock; this is retried until the
                // deadline.
                FileLock kilit = kanal.tryLock();
                if (kilit != null) {
                    return kilit;
                }
            } catch (OverlappingFileLockException e) {
                // Aynı süreç bu dosyayı zaten tutuyor: beklemeden vazgeç, kilitsiz devam.
                return null;
            }
            // The deadline is checked after an attempt, so at least one tryLock always happens.
            if (System.currentTimeMillis() >= son) {
                LOG.log(Level.WARNING,
                        "Keşif dosyası kilidi zaman aşımına uğradı, kilitsiz devam ediliyor.");
                return null;
            }
            try {
                Thread.sleep(LOCK_RETRY_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Kilit dosyasının yolu: adına {@code .lock} eklenmiş asıl tanım dosyası. */
    private Path lockFile() {
        // The lock file is created in the same directory as the descriptor.
        return file.resolveSibling(file.getFileName() + LOCK_SUFFIX);
    }

    private static void releaseQuietly(FileLock kilit) {
        if (kilit == null) {
            return;
        }
        try {
            kilit.release();
        } catch (java.io.IOException | RuntimeException ignored) {
            // Kilidi bırakmak çağıranın işini bozmasın diye hata yutulur.
        }
    }

    private static void closeQuietly(FileChannel kanal) {
        if (kanal == null) {
            return;
        }
        try {
            kanal.close();
        } catch (java.io.IOException | RuntimeException ignored) {
            // Yalnızca kaynağı bırakıyoruz; hata çağıranın işini bozmasın diye yutulur.
        }
    }

    /**
     * Bu sürecin önekiyle başlayan geçici dosyaları (ör. yarım kalmış bir yazımdan kalanları) siler;
     * başka süreçlerin geçici dosyalarına dokunmaz.
     */
    private void deleteOwnTempFiles() {
        Path parent = file.getParent();
        if (parent == null) {
            return;
        }
        String prefix = tempPrefix();
        // try-with-resources closes the directory stream even when a deletion fails.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parent)) {
            for (Path entry : stream) {
                Path fileName = entry.getFileName();
                if (fileName == null) {
                    continue;
                }
                String name = fileName.toString();
                // A match needs both this process's prefix and ".tmp". For example,
                // runtime-abc.json.4242-<generated>.tmp is matched only by pid 4242.
                if (name.startsWith(prefix) && name.endsWith(TEMP_SUFFIX)) {
                    deleteQuietly(entry);
                }
            }
        } catch (java.io.IOException | RuntimeException ignored) {
            // Geçici dosya temizliği tamamlayıcıdır; dizin okunamazsa ana akış sürer.
        }
    }

    /**
     * Bu sürece özgü geçici dosya önekini döndürür: {@code dosya.adı + "." + pid + "-"}. PID öneki
     * sayesinde bu sürecin geçici dosyaları tanınıp silinebilir; başka bir sürecinkiler silinmez.
     */
    private String tempPrefix() {
        // The trailing "-" keeps pids from overlapping. For pid 42 the prefix is
        // "runtime-x.json.42-", which does not match "runtime-x.json.4242-…".
        return file.getFileName() + "." + ProcessHandle.current().pid() + "-";
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (java.io.IOException | RuntimeException ignored) {
            // Dosya o an silinemeyebilir; bu en iyi çabalı temizlik istisna üretmez.
        }
    }

    private static void restrictToOwner(Path path) {
        try {
            Set<PosixFilePermission> permissions = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);
            // Owner read and write only, which is mode 0600 on POSIX systems.
            Files.setPosixFilePermissions(path, permissions);
        } catch (java.io.IOException | RuntimeException ignored) {
            // POSIX izinleri Windows gibi ortamlarda uygulanamaz; izin daraltma yazımı
            // başarısızlaştırmamalıdır.
        }
    }

    private static String normalizeSessionKey(String raw) {
        // This is the same rule used for keys everywhere in this store: null or blank becomes
        // "console", otherwise the key is trimmed.
        return (raw == null || raw.isBlank()) ? "console" : raw.trim();
    }

    private static Path toPath(String value, Path fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // The value is trimmed, so trailing whitespace in an environment variable does not end
            // up in the path.
            return Path.of(value.trim());
        } catch (InvalidPathException ignored) {
            // Geçersiz bir yol değeri verilmişse varsayılana dönülür.
            return fallback;
        }
    }
}
