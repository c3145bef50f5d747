package com.jalvator.signer.runtime;

/**
 * Çalışan runtime'ın port ve oturum bilgisi için <b>tek doğruluk kaynağı</b>. {@code main(...)}
 * içinde Spring bağlamı başlatılmadan <b>önce</b> doldurulur; {@link SessionKey#current()} (mevcut
 * oturum) ve üretilen bir oturum jetonu burada atanır.
 *
 * <p>{@code host} {@code 127.0.0.1}'e sabittir, {@code pid} çalışan sürecin PID'idir.</p>
 *
 * <p>Yalnızca bir kez doldurulabilir: ikinci doldurma denemesi {@link IllegalStateException}
 * fırlatır. Doldurulduktan sonra yalnızca port {@link #rebindPort(int)} ile güncellenebilir.</p>
 *
 * @see RuntimeDescriptor
 * @see PortResolver
 */
public final class RuntimeInfo {

    /** Runtime'ın bağlandığı host — loopback'e sabit. */
    public static final String HOST = "127.0.0.1";

    /** Çözümlenmiş port; doldurulana dek {@code 0}. */
    private static volatile int port;

    /** Çalışma oturumu anahtarı; doldurulana dek {@code null}. */
    private static volatile String sessionKey;

    /** Bu çalışma için üretilmiş oturum jetonu; doldurulana dek {@code null}. */
    private static volatile String token;

    /** Jetondan türetilen çalışma kimliği; doldurulana dek {@code null}. */
    private static volatile String instanceId;

    /** {@code true} olduğunda alanlar doldurulmuştur ve yeniden doldurulamaz. */
    private static volatile boolean initialized;

    /** Çalışan sürecin PID'i — sınıf yüklenirken bir kez alınır. */
    private static final long PID = ProcessHandle.current().pid();

    private RuntimeInfo() {
    }

    /**
     * Çözümlenmiş portu, mevcut oturum anahtarı ve yeni üretilen bir oturum jetonuyla birlikte
     * <b>bir kez</b> yazar. main()'de Spring bağlamı başlatılmadan önce çağrılmalıdır.
     *
     * @param resolvedPort çözümlenmiş bağlanma portu
     * @throws IllegalStateException alanlar daha önce doldurulmuşsa
     */
    public static void initialize(int resolvedPort) {
        initialize(resolvedPort, SessionKey.current(), SessionToken.generate());
    }

    /**
     * Portu, oturum anahtarını ve jetonu verilen değerlerle bir kez doldurur.
     *
     * @throws IllegalStateException alanlar daha önce doldurulmuşsa
     * @throws IllegalArgumentException oturum anahtarı ya da jeton boşsa
     */
    public static synchronized void initialize(int resolvedPort, String resolvedSessionKey, String resolvedToken) {
        // The check runs inside the synchronized method, so two concurrent callers cannot both
        // initialize.
        if (initialized) {
            throw new IllegalStateException(
                    "RuntimeInfo yalnızca bir kez doldurulabilir; ikinci kez doldurulmaya çalışıldı.");
        }
        // Every argument is validated before any field is assigned. A rejected call leaves the
        // class uninitialized, and initialize can be called again.
        PortResolver.requireValidPort(resolvedPort);
        if (resolvedSessionKey == null || resolvedSessionKey.isBlank()) {
            throw new IllegalArgumentException("Oturum anahtarı boş olamaz.");
        }
        if (resolvedToken == null || resolvedToken.isBlank()) {
            throw new IllegalArgumentException("Oturum jetonu boş olamaz.");
        }
        port = resolvedPort;
        sessionKey = resolvedSessionKey.trim();
        token = resolvedToken.trim();
        // The instance id is derived from the trimmed token, so it matches what getToken returns.
        instanceId = InstanceId.deriveFrom(token);
        // initialized is written last. A reader that sees true through this volatile write also
        // sees the port, key, token and id written before it.
        initialized = true;
    }

    /**
     * Sunucunun gerçekte bağlandığı portu kaydeder; host, süreç, jeton ve çalışma kimliği
     * değişmez.
     *
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static synchronized void rebindPort(int newPort) {
        requireInitialized();
        PortResolver.requireValidPort(newPort);
        // Only the port changes, so the token and instance id stay the same across a rebind.
        port = newPort;
    }

    /** {@link #initialize(int)} çağrıldı mı? */
    public static boolean isInitialized() {
        // Unlike the getters, this never throws.
        return initialized;
    }

    /**
     * Çözümlenmiş portu döndürür.
     *
     * @return port numarası
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static int getPort() {
        requireInitialized();
        return port;
    }

    /**
     * Çalışma oturumu anahtarını döndürür.
     *
     * @return oturum anahtarı
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static String getSessionKey() {
        requireInitialized();
        return sessionKey;
    }

    /**
     * Bu çalışma için üretilmiş oturum jetonunu döndürür.
     *
     * @return oturum jetonu
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static String getToken() {
        requireInitialized();
        return token;
    }

    /**
     * Oturum jetonundan türetilen çalışma kimliğini döndürür.
     *
     * @return çalışma kimliği
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static String getInstanceId() {
        requireInitialized();
        return instanceId;
    }

    /**
     * Çalışan sürecin PID'ini döndürür. {@link #initialize(int)} beklenmeden erişilebilir.
     *
     * @return çalışan JVM'in süreç kimliği
     */
    public static long getPid() {
        // PID is fixed when the class loads, so it is available before initialize.
        return PID;
    }

    /**
     * Çözümlenmiş port için temel URL'i ({@code http://127.0.0.1:<port>}) döndürür.
     *
     * @return tam temel URL
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static String getBaseUrl() {
        // getPort performs the initialization check, so this throws when uninitialized.
        return "http://" + HOST + ":" + getPort();
    }

    /**
     * Bu çalışmanın port, jeton ve oturum anahtarından bir {@link RuntimeDescriptor} üretir.
     *
     * @return çalışma tanımı
     * @throws IllegalStateException {@link #initialize(int)} henüz çağrılmadıysa
     */
    public static RuntimeDescriptor toDescriptor() {
        requireInitialized();
        // The descriptor carries the trimmed session key, so it matches a store built with the
        // same key.
        return RuntimeDescriptor.create(port, token, sessionKey);
    }

    private static void requireInitialized() {
        if (!initialized) {
            throw new IllegalStateException(
                    "RuntimeInfo henüz doldurulmadı; port çözümlemesi main() içinde Spring bağlamı "
                            + "başlatılmadan önce yapılmalıdır.");
        }
    }

    /** Tüm alanları doldurulmamış duruma sıfırlar; yalnızca paket içinden erişilebilir. */
    static synchronized void reset() {
        // This returns the class to a state where initialize may be called again.
        port = 0;
        sessionKey = null;
        token = null;
        instanceId = null;
        initialized = false;
    }
}
