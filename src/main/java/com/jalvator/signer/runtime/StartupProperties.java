package com.jalvator.signer.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Çalışma zamanı yapılandırması.
 *
 * <h3>Öncelik sırası (yüksekten düşüğe)</h3>
 * <ol>
 *   <li><b>Komut satırı argümanı</b> — {@code --anahtar=değer} biçimi.</li>
 *   <li><b>Sistem özelliği</b> — {@code -Danahtar=değer}.</li>
 *   <li><b>Ortam değişkeni</b> — önce anahtarın kendisi, sonra ortam değişkeni biçimindeki
 *       adı denenir: harf ve rakam dışındaki karakterler alt çizgiye çevrilir, harfler büyütülür
 *       ({@code app.security.requireToken}
 *       → {@code APP_SECURITY_REQUIRETOKEN}).</li>
 *   <li><b>Yapılandırma dosyası</b> — {@value #FILE_NAME}. Önce sınıf yolundaki
 *       {@code /application.properties} ve {@code /config/application.properties}, sonra
 *       çalışma dizinindeki dosya, sonra {@code config/} altındaki dosya okunur; sonra okunan
 *       öncekileri ezer.</li>
 * </ol>
 *
 * <p>Dosya bulunmasa da çalışır; değer yoksa {@code null} döner ve çağıran kendi varsayılanını
 * kullanır. Dosya okunamıyorsa nedeni günlüğe yazılır.</p>
 */
public final class StartupProperties {

    /** Yapılandırma dosyasının adı (çalışma dizininde ve config/ altında aranır). */
    public static final String FILE_NAME = "application.properties";

    /** Sınıf yolunda bakılacak konumlar (sıralı; sonraki öncekini ezer). */
    private static final String[] CLASSPATH_LOCATIONS = {"/application.properties", "/config/application.properties"};

    private static final System.Logger LOG = System.getLogger(StartupProperties.class.getName());

    private final Map<String, String> commandLine;
    private final Properties systemProperties;
    private final Map<String, String> environment;
    private final Properties fileProperties;

    StartupProperties(Map<String, String> commandLine, Properties systemProperties,
            Map<String, String> environment, Properties fileProperties) {
        // Missing sources become empty ones, so get never has to null-check. The maps and
        // Properties are stored as passed, not copied, so with load() later System.setProperty
        // calls are still seen by get.
        this.commandLine = commandLine == null ? Map.of() : commandLine;
        this.systemProperties = systemProperties == null ? new Properties() : systemProperties;
        this.environment = environment == null ? Map.of() : environment;
        this.fileProperties = fileProperties == null ? new Properties() : fileProperties;
    }

    /**
     * Varsayılan kaynaklarla (gerçek süreç) yapılandırmayı yükler.
     *
     * @return yüklenmiş yapılandırma
     */
    public static StartupProperties load() {
        return load(new String[0]);
    }

    /**
     * Gerçek süreçten yapılandırmayı yükler. Komut satırı argümanlarından yalnızca
     * {@code --anahtar=değer} biçimindekiler yapılandırma kaynağıdır; geri kalanlar
     * yok sayılır.
     *
     * @param args uygulama argümanları
     * @return yüklenmiş yapılandırma
     */
    public static StartupProperties load(String[] args) {
        // Order matters: each merge overwrites keys from the ones before it, so
        // config/application.properties under the working directory beats every other file.
        Properties files = new Properties();
        for (String location : CLASSPATH_LOCATIONS) {
            mergeClasspathResource(files, location);
        }
        mergeFile(files, workingDirectory().resolve(FILE_NAME));
        mergeFile(files, workingDirectory().resolve("config").resolve(FILE_NAME));
        return new StartupProperties(parseCommandLine(args), System.getProperties(),
                System.getenv(), files);
    }

    /**
     * Bir anahtarın değerini döndürür (öncelik: argüman &gt; özellik &gt; ortam &gt; dosya).
     * Anahtar {@code null} veya boşsa {@code null} döner.
     *
     * @param key yapılandırma anahtarı (örn. {@code app.port.preferred})
     * @return değer; yoksa {@code null}
     */
    public String get(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        String fromCommandLine = commandLine.get(key);
        if (fromCommandLine != null) {
            // Not trimmed here because parseCommandLine already trimmed both key and value.
            return fromCommandLine;
        }
        String fromSystem = systemProperties.getProperty(key);
        if (fromSystem != null) {
            return fromSystem.trim();
        }
        // Önce anahtarın kendisi, sonra ortam değişkeni biçimindeki adı.
        String fromEnvironment = environment.get(key);
        if (fromEnvironment == null) {
            // The exact key is tried first, so a variable literally named "app.port.preferred"
            // wins over APP_PORT_PREFERRED.
            fromEnvironment = environment.get(toEnvironmentName(key));
        }
        if (fromEnvironment != null) {
            return fromEnvironment.trim();
        }
        String fromFile = fileProperties.getProperty(key);
        return fromFile == null ? null : fromFile.trim();
    }

    /**
     * Anahtar yoksa varsayılanı döndürür.
     *
     * @param key      yapılandırma anahtarı
     * @param fallback varsayılan değer
     * @return değer veya varsayılan
     */
    public String get(String key, String fallback) {
        String value = get(key);
        return value == null ? fallback : value;
    }

    /**
     * Anahtar tanımlı mı? (Boş dize değeri de tanımlı sayılır.)
     *
     * @param key anahtar
     * @return tanımlıysa {@code true}
     */
    public boolean contains(String key) {
        // A bare --key gives "" and so counts as present here, while getInt and getBoolean treat
        // that same "" as absent and return their fallback.
        return get(key) != null;
    }

    /**
     * Sayı değeri okur. Okunamazsa WARNING düzeyinde günlüğe yazıp varsayılanı döndürür.
     *
     * @param key      anahtar ({@code app.port.preferred})
     * @param fallback varsayılan
     * @return değer veya varsayılan
     */
    public int getInt(String key, int fallback) {
        String value = get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // get has already trimmed, so " 42 " parses as 42. "4.2", "0x10" and "3000000000",
            // which overflows int, all end in the warning and the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Ayar sayı olarak okunamadı, varsayılan kullanılacak: " + key + "=" + value
                    + " (varsayılan " + fallback + ")");
            return fallback;
        }
    }

    /**
     * Doğru/yanlış değeri okur ({@code true}/{@code false}, büyük-küçük harf fark etmez).
     * Başka bir değer WARNING düzeyinde günlüğe yazılır ve varsayılan döner.
     *
     * @param key      anahtar ({@code app.security.requireToken})
     * @param fallback varsayılan
     * @return değer veya varsayılan
     */
    public boolean getBoolean(String key, boolean fallback) {
        String value = get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Only these two words are accepted. "1", "yes" or "on" go to the warning and the
        // fallback.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        LOG.log(System.Logger.Level.WARNING,
                "Ayar doğru/yanlış olarak okunamadı, varsayılan kullanılacak: " + key
                + "=" + value + " (varsayılan " + fallback + ")");
        return fallback;
    }

    /**
     * Yapılandırma anahtarını ortam değişkeni adı biçimine çevirir.
     *
     * @param key anahtar
     * @return ortam değişkeni adı: ASCII harfler büyütülür, rakamlar kalır, diğer her
     * karakter alt çizgi olur (yani {@code a.b-c} → {@code A_B_C})
     */
    static String toEnvironmentName(String key) {
        StringBuilder name = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean alphanumeric = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9');
            // Non-ASCII letters also become '_': "port.ü" → "PORT__".
            name.append(alphanumeric ? Character.toUpperCase(c) : '_');
        }
        return name.toString();
    }

    /**
     * Komut satırı argümanlarından {@code --anahtar=değer} (veya salt {@code --anahtar},
     * değeri boş dize sayılır) biçimindekileri çıkarır. Diğerleri yok sayılır.
     *
     * @param args argümanlar
     * @return komut satırı yapılandırması (sıralı harita)
     */
    static Map<String, String> parseCommandLine(String[] args) {
        if (args == null || args.length == 0) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String arg : args) {
            // "--" on its own and arguments without the prefix, such as "-x" or "file.txt", are
            // skipped.
            if (arg == null || !arg.startsWith("--") || arg.length() <= 2) {
                continue;
            }
            String option = arg.substring(2);
            // Split at the first '=' only: "--a=b=c" gives key "a" and value "b=c". "--=x" has a
            // blank key and is dropped.
            int separator = option.indexOf('=');
            String key = separator < 0 ? option : option.substring(0, separator);
            String value = separator < 0 ? "" : option.substring(separator + 1);
            if (!key.isBlank()) {
                // A repeated key keeps its last value: "--a=1 --a=2" gives "2".
                values.put(key.trim(), value.trim());
            }
        }
        return values;
    }

    private static Path workingDirectory() {
        String userDir = System.getProperty("user.dir");
        if (userDir == null || userDir.isBlank()) {
            return Path.of(".");
        }
        try {
            return Path.of(userDir);
        } catch (InvalidPathException e) {
            // Geçersiz user.dir: göreli çalışma dizinine düşülür.
            return Path.of(".");
        }
    }

    /**
     * Sınıf yolundaki bir yapılandırma kaynağını birleştirir. Kaynak yoksa sessizce geçilir;
     * okunamazsa nedeni günlüğe yazılır.
     *
     * @param target   değerlerin yazıldığı özellik kümesi
     * @param location sınıf yolu konumu
     */
    private static void mergeClasspathResource(Properties target, String location) {
        // Names starting with '/' resolve from the classpath root. A null stream means the
        // resource is absent and is not treated as an error.
        try (InputStream in = StartupProperties.class.getResourceAsStream(location)) {
            if (in == null) {
                return;
            }
            merge(target, new InputStreamReader(in, StandardCharsets.UTF_8), location);
        } catch (IOException | RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Yapılandırma kaynağı okunamadı, yok sayılıyor: " + location + " — " + e.getMessage());
        }
    }

    private static void mergeFile(Properties target, Path file) {
        // A missing path or a directory is skipped silently, with no warning.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            merge(target, reader, file.toString());
        } catch (IOException | RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Yapılandırma dosyası okunamadı, yok sayılıyor: " + file + " — " + e.getMessage());
        }
    }

    private static void merge(Properties target, Reader reader, String source) throws IOException {
        // Loading into a separate Properties first means a source that fails part-way adds no keys
        // at all to target.
        Properties loaded = new Properties();
        loaded.load(reader);
        // Sonra okunan kaynak öncekilerin üzerine yazar.
        for (String key : loaded.stringPropertyNames()) {
            target.setProperty(key, loaded.getProperty(key));
        }
        LOG.log(System.Logger.Level.DEBUG, () -> "Yapılandırma kaynağı okundu: " + source);
    }

    @Override
    public String toString() {
        // Only counts are shown; no key or value appears in the text.
        return "StartupProperties[komutSatırı=" + commandLine.size()
                + ", dosyaAnahtarı=" + fileProperties.size() + "]";
    }

    /**
     * Kaynakları elle verilmiş bir örnek üretir (gerçek süreçten okumadan).
     *
     * @param commandLine      komut satırı yapılandırması
     * @param systemProperties sistem özellikleri
     * @param environment      ortam değişkenleri
     * @param fileProperties   yapılandırma dosyası içeriği
     * @return örnek
     */
    static StartupProperties of(Map<String, String> commandLine, Properties systemProperties,
            Map<String, String> environment, Properties fileProperties) {
        return new StartupProperties(commandLine, systemProperties, environment, fileProperties);
    }

    /**
     * Yalnızca yapılandırma dosyası içeriğinden örnek üretir.
     *
     * @param fileProperties yapılandırma dosyası içeriği
     * @return örnek
     */
    static StartupProperties ofFileOnly(Properties fileProperties) {
        return new StartupProperties(Map.of(), new Properties(), Map.of(), fileProperties);
    }
}
