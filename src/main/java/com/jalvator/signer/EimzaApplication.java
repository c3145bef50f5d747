/*
 * Starts the desktop signing agent. It reads one startup configuration snapshot and checks for an
 * agent of the same user session. It then installs a merged TLS trust chain and the license gate,
 * picks a free port, boots the Spring context, and shows the main window or tray icon on the Swing
 * event thread. Per-process state such as port, token and pid lives in RuntimeInfo and is mirrored
 * into the runtime descriptor file, which the shutdown hook deletes only when this pid owns it. A
 * duplicate launch waits for a copy that is still starting, asks the running copy over loopback
 * HTTP to show itself, or exits. Port races during binding are retried a bounded number of times,
 * and most failure paths end with a modal message and System.exit.
 */
package com.jalvator.signer;

import com.jalvator.signer.license.LicenseGate;
import com.jalvator.signer.license.LicenseRuntime;
import com.jalvator.signer.license.LicenseSettings;
import com.jalvator.signer.license.LicenseStatus;
import com.jalvator.signer.runtime.AcilisKilidi;
import com.jalvator.signer.runtime.AyarKlasoruGocu;
import com.jalvator.signer.runtime.BaslangicKisayolu;
import com.jalvator.signer.runtime.EngelliAraSertifikalar;
import com.jalvator.signer.runtime.MultiSessionDetector;
import com.jalvator.signer.runtime.MultiSessionEvidence;
import com.jalvator.signer.runtime.NoFreePortException;
import com.jalvator.signer.runtime.PortBindingFailure;
import com.jalvator.signer.runtime.PortResolver;
import com.jalvator.signer.runtime.RunningInstanceProbe;
import com.jalvator.signer.runtime.RuntimeDescriptorStore;
import com.jalvator.signer.runtime.RuntimeInfo;
import com.jalvator.signer.runtime.SessionKey;
import com.jalvator.signer.runtime.SessionToken;
import com.jalvator.signer.runtime.SingleInstanceGuard;
import com.jalvator.signer.runtime.SistemVekili;
import com.jalvator.signer.runtime.StartupProperties;
import com.jalvator.signer.ui.LicenseLoginDialog;
import com.jalvator.signer.ui.MainFrame;

import java.awt.EventQueue;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * V2 uygulamasının giriş noktası.
 *
 * <p>Başlangıç sırası: sistem özellikleri ve vekil ayarları, bu oturumdaki
 * çalışan ajanın denetimi (tek kopya), TLS güven zinciri, lisans geçidi, port
 * çözümleme, çok oturum tespiti ve son olarak Spring context ile ana pencere.
 *
 * <p>{@code java.awt.headless=false} en başta ayarlanır ve Spring de
 * {@code headless(false)} ile başlatılır; pencere ve sistem tepsisi ancak
 * böyle kullanılabilir.
 */
@Slf4j
@SpringBootApplication
public class EimzaApplication {

    /**
     * Keys read from StartupProperties. SERVER_PORT_KEY is read as a legacy preferred port and
     * also written as a command-line argument for Spring. LOCAL_SERVER_PORT_KEY is read back from
     * the started context's environment to learn the port actually bound.
     */
    private static final String PREFERRED_PORT_KEY = "app.port.preferred";
    private static final String PORT_RANGE_KEY = "app.port.range";
    private static final String REQUIRE_TOKEN_KEY = "app.security.requireToken";
    private static final String SERVER_PORT_KEY = "server.port";
    private static final String LOCAL_SERVER_PORT_KEY = "local.server.port";

    /**
     * Port bağlanma anında başka bir süreç tarafından kapılırsa en fazla kaç
     * kez yeni bir portla başlatma denenir.
     */
    private static final int MAX_BIND_ATTEMPTS = 5;

    /**
     * Çalışan uygulamanın penceresini öne getiren yerel uç.
     */
    private static final String GET_BACK_FROM_TRAY_PATH = "/api/v2/esign/get-back-from-tray";

    /**
     * Açılış kilidini başka bir süreç tutuyorsa onun hazır olması azami ne kadar
     * beklenir. Bu üst sınır asılı kalmış bir süreçte sonsuz beklemeyi engeller.
     */
    private static final long ACILIS_BEKLEME_MS = 90_000L;

    static {
        // XML imzalarında satır sonu eklenmesin; akıllı kartta otomatik GET RESPONSE kapalı.
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        // The standalone XML security library and the JDK's internal repackaged copy each read
        // their own property name, so the same line-break switch is set under both.
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
        System.setProperty("sun.security.smartcardio.t1GetResponse", "false");
        System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        // addProvider appends the provider after the existing ones, so it is picked by default
        // only for algorithms no earlier provider offers, or when requested by name. Doing it in
        // the static initializer makes it available from class load, before main runs.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * These properties are read when AWT and Swing initialise, so they are set before any window,
     * tray or look-and-feel call below touches those classes.
     */
    public static void main(String[] args) {
        // Pencere ve sistem tepsisi için masaüstü modu.
        System.setProperty("java.awt.headless", "false");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        // Tüm başlangıç kararları bu tek yapılandırma görüntüsünden okunur.
        StartupProperties props = StartupProperties.load(args);

        // Runs before the instance checks, the TLS setup and the license gate, so whatever it
        // configures from props is already in effect for all of them.
        SistemVekili.etkinlestir(props);

        AyarKlasoruGocu.calistir();

        // The session key scopes the descriptor file, the opening lock and the guard's evaluation.
        // Agents started from other user sessions on the same machine are then handled by the
        // multi-session logic rather than treated as this session's duplicate.
        String sessionKey = SessionKey.current();

        // The descriptor file is where a running agent of this session records its port and token;
        // its parent folder also hosts the opening lock file.
        RuntimeDescriptorStore descriptorStore =
                RuntimeDescriptorStore.defaultStore(sessionKey);

        // The guard's Decision says either that an agent of this session is already running (with
        // its port and token) or that a port answers but its ownership is unverifiable.
        SingleInstanceGuard guard = new SingleInstanceGuard(
                descriptorStore,
                new RunningInstanceProbe());

        // Tepside açılış istendiyse ve ajan zaten çalışıyorsa sessizce çıkılır.
        boolean tepsideAcilis = tepsideBaslamaIstendi(props);

        // Açılış kilidini başka bir süreç tutuyorsa o süreç açılıyordur: onun hazır
        // olmasını bekle ve açılan kopyayı kullan.
        Path acilisKilidi = AcilisKilidi.dosyaFor(descriptorStore.getFile().getParent(), sessionKey);
        // Holding the lock means another process of this session is mid-start. Any other result of
        // dene falls through to the normal guard check below. When the wait returns null, this
        // process has taken the lock itself and continues while still holding it.
        if (AcilisKilidi.dene(acilisKilidi) == AcilisKilidi.Durum.BASKA_SUREC_TUTUYOR) {
            SingleInstanceGuard.Decision acilan = acilanKopyayiBekle(guard, acilisKilidi, sessionKey, props);
            // A non-null decision means the other copy became ready. This process then exits 0
            // without starting anything, and outside tray mode it first offers to bring that copy
            // forward.
            if (acilan != null) {
                if (tepsideAcilis) {
                    log.info("Bu oturumda ajan zaten çalışıyor (port {}); tepside açılış isteği sessizce kapatılıyor.",
                            acilan.port());
                } else {
                    showAlreadyRunningMessage(acilan);
                }
                System.exit(0);
                return;
            }
        }

        // Also reached when the lock was free. Here the configured port range is passed, whereas
        // the polling wait passes null.
        SingleInstanceGuard.Decision decision = guard.evaluate(sessionKey, readPortRange(props));
        if (decision.alreadyRunning()) {
            if (tepsideAcilis) {
                log.info("Bu oturumda ajan zaten çalışıyor (port {}); tepside açılış isteği sessizce kapatılıyor.",
                        decision.port());
            } else {
                showAlreadyRunningMessage(decision);
            }
            System.exit(0);
            return;
        }
        // Only the "open anyway" answer continues startup; bring-to-front, cancel or closing the
        // dialog all exit with status 0.
        if (decision.unverifiable() && !confirmStartWhileAgentUnverified(decision.port())) {
            System.exit(0);
            return;
        }

        // JDK cacerts ile işletim sistemi kök deposunu birleştiren güven zinciri
        // JVM varsayılanı yapılır.
        configureTls();

        // Lisans geçidi ana pencere açılmadan önce kurulur ve (istem açıksa) denetlenir.
        initLicense(props);

        // Preferred port and range are read once and reused by the resolver, the multi-session
        // detector and every bind retry in startApplication, so they all work from the same
        // values.
        int preferredPort = readPreferredPort(props);
        PortResolver.PortRange portRange = readPortRange(props);
        int port;
        try {
            // This is the first pick only. If another process grabs the port between this check
            // and the embedded server's bind, startApplication replaces it.
            port = new PortResolver().resolve(preferredPort, portRange);
        } catch (NoFreePortException e) {
            // Tüm port aralığı dolu: kullanıcıya anlaşılır bir mesaj göster ve 1 ile çık.
            log.error("Boş port bulunamadı, uygulama açılamıyor: {}", e.getMessage());
            showNoFreePortMessage(e);
            System.exit(1);
            return;
        }

        // From here on the port is read from RuntimeInfo, and every later port change goes through
        // rebindPort so that getBaseUrl and the descriptor follow it.
        RuntimeInfo.initialize(port, sessionKey, SessionToken.generate());
        log.info("E-İmza servisi {} adresinde başlatılıyor (oturum: {}, süreç: {}).",
                RuntimeInfo.getBaseUrl(), sessionKey, RuntimeInfo.getPid());

        // Registered only after RuntimeInfo is initialised because the cleanup needs this
        // process's pid. Deletion is limited to a descriptor owned by that pid, so a process that
        // exits early leaves another agent's file in place.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> removeOwnDescriptor(descriptorStore),
                "dsigner-runtime-cleanup"));

        // Yapılandırmada hâlâ sabit bir server.port varsa ve çözümlenen porttan
        // farklıysa kullanıcıyı uyar.
        warnIfServerPortIsPinned(props, port);

        // Çok oturum kanıtı toplanır, yayımlanır ve jeton ayarına göre raporlanır.
        MultiSessionEvidence evidence = new MultiSessionDetector().detect(
                preferredPort, portRange, port, RuntimeInfo.getInstanceId());
        // Published before startApplication so that refreshMultiSessionEvidence can compare
        // against it if a bind retry moves the port.
        MultiSessionEvidence.publish(evidence);
        reportSessionIsolation(props, evidence);

        // The multiarch path is used when it exists; otherwise the plain /usr/lib path is set
        // without an existence check. Either way the property is in place before the Spring
        // context starts.
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            String standardPath = "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1";
            if (!new File(standardPath).exists()) {
                standardPath = "/usr/lib/libpcsclite.so.1";
            }
            System.setProperty("sun.security.smartcardio.library", standardPath);
            log.info("Forcing PCSC Library Path: {}", standardPath);
        }

        // startApplication either returns a running context or ends the process, so ctx is usable
        // below.
        ConfigurableApplicationContext ctx = startApplication(args, props, preferredPort, portRange, descriptorStore);

        // An absent key counts as true.
        boolean dogrudanBaslat = props.getBoolean("app.startup.directLaunch", true);
        // Ağ çıkışı özeti ve başlangıç kısayolu düzenlemesi arka planda yapılır ki
        // açılışı yavaşlatmasın.
        Thread arkaPlan = new Thread(() -> {
            log.info("Ağ çıkışı: signer.acme.example -> {}, SGK -> {}",
                    SistemVekili.ozet("https://signer.acme.example/"),
                    SistemVekili.ozet("https://medeczane.sgk.gov.tr/"));
            BaslangicKisayolu.duzenle(dogrudanBaslat);
        }, "dsigner-acilis-ayarlari");
        // Marked daemon so that this thread, even if slow on the network, never keeps the JVM
        // alive at shutdown.
        arkaPlan.setDaemon(true);
        arkaPlan.start();
        final boolean tepsideBasla = tepsideAcilis;
        // The MainFrame bean is fetched and shown on the Swing event thread, after the context has
        // fully started.
        EventQueue.invokeLater(() -> {
            MainFrame mainFrame = ctx.getBean(MainFrame.class);
            // The tray is used only when it was requested and the frame reports that it can start
            // there; otherwise the window opens normally, with a warning if the tray had been
            // requested.
            if (tepsideBasla && mainFrame.tepsideBaslatilabilir()) {
                // Tepside açılışta pencere açılmaz; yalnızca tepsi simgesi gelir.
                mainFrame.tepsideBaslat();
                return;
            }
            if (tepsideBasla) {
                log.warn("Tepside başlatma istendi ama sistem tepsisi kullanılamıyor; pencere normal açılıyor.");
            }
            mainFrame.setVisible(true);
        });
    }

    /**
     * Tepside açılış istendi mi?
     *
     * <p>Önce {@code tepsi} anahtarına bakılır (boş değer de "evet" sayılır);
     * yoksa {@code app.ui.startMinimized} okunur. Hiçbiri yoksa {@code false}.
     */
    private static boolean tepsideBaslamaIstendi(StartupProperties props) {
        // Examples: "tepsi" with an empty value or "TRUE" gives true, while "yes" or "false" gives
        // false. Whenever the key is present, app.ui.startMinimized is not consulted at all.
        String tepsi = props.get("tepsi");
        if (tepsi != null) {
            return tepsi.isBlank() || Boolean.parseBoolean(tepsi);
        }
        return props.getBoolean("app.ui.startMinimized", false);
    }

    /**
     * Lisans geçidini kurar, yayımlar ve açılış öncesi denetimi yürütür. Kapalı
     * yapılandırmada durum çubuğu "kapalı" gösterir. Kayıtlı durum bugün
     * doğrulanmışsa durum hemen "doğrulandı" yapılır. {@code app.license.promptOnStartup=false}
     * ise açılışta istem gösterilmez. Denetim sonucu ne olursa olsun uygulama açılır.
     */
    private static void initLicense(StartupProperties props) {
        // The gate gets a callback that opens the login dialog with settings built from the same
        // props, so the UI is reached only when the gate decides to prompt.
        LicenseGate gate = LicenseGate.create(props,
                req -> LicenseLoginDialog.show(req, LicenseSettings.from(props)));
        // Published before any check so other components reach the same gate through
        // LicenseRuntime, even when the startup prompt is off or the check fails.
        LicenseRuntime.publish(gate);
        // These status updates happen before the promptOnStartup decision. A disabled gate, or a
        // saved state verified today, is therefore reflected even when no prompt is shown.
        if (!gate.settings().enabled()) {
            LicenseStatus.kapali();
        } else if (gate.savedState()
                .map(s -> s.verifiedOn(LocalDate.now()))
                .orElse(false)) {
            LicenseStatus.ibysDogrulandi();
        }
        if (!props.getBoolean("app.license.promptOnStartup", true)) {
            log.info("Lisans istemi açılışta KAPALI (app.license.promptOnStartup=false); doğrulama Araçlar → Acme İBYS Girişi ile elle yapılır ya da webİSG'deki Cihaz Kontrolü çalıştırıldığında kendiliğinden sağlanır.");
            return;
        }
        LicenseGate.Result result;
        try {
            // Only RuntimeException is caught here; after it the method returns, and startup
            // continues with whatever status was set above.
            result = gate.check(false);
        } catch (RuntimeException e) {
            // Denetim beklenmedik şekilde patlarsa başlatmayı öldürme; logla ve aç.
            log.error("Lisans denetimi beklenmedik bir hatayla başarısız oldu; uygulama açılıyor: {}",
                    e.getMessage(), e);
            return;
        }
        // Both online and offline allowance mark the status as verified; offline also logs a
        // warning. Results other than the three named cases only log, leaving any status already
        // set from the saved state untouched.
        switch (result) {
            case ALLOWED -> LicenseStatus.ibysDogrulandi();
            case ALLOWED_OFFLINE -> {
                log.warn("Lisans çevrimdışı payla doğrulandı; Acme İBYS sunucusuna ulaşılamadı.");
                LicenseStatus.ibysDogrulandi();
            }
            case DISABLED -> LicenseStatus.kapali();
            default -> {
                log.warn("Lisans kaydedilemedi (Acme İBYS doğrulaması yapılamadı); adım atlandı, uygulama açılıyor. Alt barda 'Lisans bekleniyor...' gösterilecek.");
            }
        }
    }

    /**
     * Çözümlenen port ile Spring context'i başlatır. Port bağlanma anında başka
     * bir süreç tarafından kapılmışsa sıradaki boş portla en fazla
     * {@link #MAX_BIND_ATTEMPTS} kez yeniden dener. Diğer hatalarda kullanıcıya
     * bir diyalog gösterip 1 ile çıkar.
     */
    private static ConfigurableApplicationContext startApplication(
            String[] args,
            StartupProperties props,
            int preferredPort,
            PortResolver.PortRange portRange,
            RuntimeDescriptorStore descriptorStore) {
        // One resolver and one attempted set serve all attempts, so each retry excludes every port
        // tried so far. The LinkedHashSet keeps them in attempt order for the final message.
        PortResolver resolver = new PortResolver();
        Set<Integer> attemptedPorts = new LinkedHashSet<>();
        for (int attempt = 1; attempt <= MAX_BIND_ATTEMPTS; attempt++) {
            // Read on every pass because the catch block moves the port with rebindPort before the
            // next iteration.
            int port = RuntimeInfo.getPort();
            attemptedPorts.add(port);
            try {
                // The port is supplied twice: as a default property and as a --server.port
                // argument. Spring Boot ranks command-line arguments above default properties.
                // withResolvedServerPort first removes any user-supplied server.port argument, so
                // the resolved port wins over both.
                ConfigurableApplicationContext ctx = new SpringApplicationBuilder(EimzaApplication.class)
                        .properties("server.port=" + port)
                        .headless(false)
                        .run(withResolvedServerPort(args, port));
                // The descriptor is written only after the context has started, so a client
                // reading it finds a port that is already listening.
                publishRuntimeDescriptor(ctx, descriptorStore);
                return ctx;
            } catch (Throwable ex) {
                // Port kullanımda değilse yeniden denemenin anlamı yok.
                if (!PortBindingFailure.isPortInUse(ex)) {
                    // Throwable is caught, so Errors thrown during startup also end here. Only a
                    // failure that PortBindingFailure classifies as port-in-use leads to a retry;
                    // anything else shows a dialog and exits 1.
                    log.error("E-İmza servisi başlatılamadı: {}", ex.toString(), ex);
                    showStartupFailureMessage(ex);
                    System.exit(1);
                    return null;
                }
                // Port yarışı: yeni bir port seç ve tekrar dene.
                log.warn("Port {} bağlanma anında başka bir süreç tarafından kapılmış ({}. deneme); sıradaki boş port denenecek.",
                        port, attempt);
                int nextPort;
                try {
                    // Example: preferred port P is taken at bind time, so the set becomes {P} and
                    // the resolver must return some Q outside it. After rebindPort the next pass
                    // binds Q. On the fifth failure a further port is still resolved and recorded,
                    // but the loop then ends.
                    nextPort = resolver.resolve(preferredPort, portRange, attemptedPorts);
                } catch (NoFreePortException fatal) {
                    log.error("Boş port bulunamadı, uygulama açılamıyor: {}", fatal.getMessage());
                    showNoFreePortMessage(fatal);
                    System.exit(1);
                    return null;
                }
                RuntimeInfo.rebindPort(nextPort);
                // The evidence depends on the resolved port, so it is recomputed for the new one.
                refreshMultiSessionEvidence(props, preferredPort, portRange, nextPort);
            }
        }

        // Reached only when all five attempts failed with port-in-use.
        log.error("E-İmza servisi {} denemede de bağlanamadı; denenen portlar: {}.",
                MAX_BIND_ATTEMPTS, attemptedPorts);
        showBindAttemptsExhaustedMessage(attemptedPorts);
        System.exit(1);
        return null;
    }

    /**
     * Bind yeniden denemesinde {@link RuntimeInfo} başka bir porta geçtikten sonra
     * çok oturum kanıtını günceller; çok oturum yeni kanıtlandıysa raporlar.
     */
    private static void refreshMultiSessionEvidence(
            StartupProperties props, int preferredPort,
            PortResolver.PortRange portRange, int newPort) {
        // Taken before the new evidence is published. Example: before not proven and after proven
        // leads to a report; proven both times leads to none, so the user does not get the same
        // dialog twice.
        MultiSessionEvidence before = MultiSessionEvidence.current();
        MultiSessionEvidence after = new MultiSessionDetector().detect(
                preferredPort, portRange, newPort, RuntimeInfo.getInstanceId());
        MultiSessionEvidence.publish(after);
        if (after.isMultiSessionProven() && !before.isMultiSessionProven()) {
            // Önceki kanıtta çok oturum yoktu, rapor üretilmemişti.
            reportSessionIsolation(props, after);
        }
    }

    /**
     * Spring context hazır: gerçekten dinlenen portu alır, çözümlenen porttan
     * farklıysa {@link RuntimeInfo}'yu düzeltir ve çalışma zamanı keşif dosyasını
     * yazar. Dosya yazılamazsa kullanıcı uyarılır.
     */
    private static void publishRuntimeDescriptor(ConfigurableApplicationContext ctx,
                                                  RuntimeDescriptorStore descriptorStore) {
        // A result of 0 means the bound port could not be read; the resolved port is then kept as
        // is.
        int boundPort = actualServerPort(ctx);
        if (boundPort > 0 && boundPort != RuntimeInfo.getPort()) {
            // Yapılandırmadaki bir kaynak portu dayatıyor; getBaseUrl() gerçek portu
            // yansıtsın diye RuntimeInfo düzeltilir.
            log.error("Tomcat, çözümlenen port ({}) yerine {} portuna bağlandı. "
                    + "Yapılandırmada bu portu dayatan bir kaynak var; "
                    + "çalışma zamanı bilgisi gerçek porta göre düzeltiliyor.",
                    RuntimeInfo.getPort(), boundPort);
            RuntimeInfo.rebindPort(boundPort);
        }
        // Written from RuntimeInfo after any correction, so the file carries the port really
        // bound. A failed write is reported but does not stop the agent.
        boolean written = descriptorStore.writeQuietly(RuntimeInfo.toDescriptor());
        if (written) {
            log.info("Çalışma zamanı keşif dosyası yazıldı: {}", descriptorStore.getFile());
        } else {
            reportDescriptorNotWritten(descriptorStore.getFile().toString());
        }
        log.info("E-İmza servisi {} adresinde dinlemede.", RuntimeInfo.getBaseUrl());
    }

    private static int actualServerPort(ConfigurableApplicationContext ctx) {
        try {
            // Spring Boot puts local.server.port into the environment once the embedded web server
            // has started. A missing value and a conversion failure both give 0, which the caller
            // treats as unknown.
            Integer value = ctx.getEnvironment().getProperty(LOCAL_SERVER_PORT_KEY, Integer.class);
            return value == null ? 0 : value;
        } catch (RuntimeException e) {
            log.debug("Dinlenen port ortamdan okunamadı: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Komut satırından gelen {@code --server.port=...} argümanını yok sayar ve
     * {@code --server.port=<çözümlenen>} ekler. Diğer argümanlar olduğu gibi iletilir.
     */
    private static String[] withResolvedServerPort(String[] args, int port) {
        // Example: args {"--server.port=8080", null, "--debug"} with port 9100 become {"--debug",
        // "--server.port=9100"}. Null args give only {"--server.port=9100"}. The resolved argument
        // is always appended last.
        List<String> effective = new ArrayList<>();
        if (args != null) {
            for (String arg : args) {
                if (arg == null) continue;
                if (isServerPortArgument(arg)) {
                    // Sessizce değiştirmeyiz: yok sayılan argüman log'a yazılır.
                    log.warn("Komut satırındaki '{}' argümanı YOK SAYILDI: port açılışta çözümlenir "
                            + "ve servis {} portunda açılacak.", arg, port);
                    continue;
                }
                effective.add(arg);
            }
        }
        effective.add("--" + SERVER_PORT_KEY + "=" + port);
        return effective.toArray(new String[0]);
    }

    /**
     * Examples: "--Server.Port = 1" has body "Server.Port = 1" and key "Server.Port ", which trims
     * to a case-insensitive match. "--server.port" with no value also matches, while
     * "-Dserver.port=1", "server.port=1" and "--" do not.
     */
    private static boolean isServerPortArgument(String arg) {
        // Yalnızca "--anahtar" ve "--anahtar=değer" biçimleri tanınır.
        if (!arg.startsWith("--") || arg.length() <= 2) return false;
        String body = arg.substring(2);
        int eq = body.indexOf('=');
        String key = eq < 0 ? body : body.substring(0, eq);
        return SERVER_PORT_KEY.equalsIgnoreCase(key.trim());
    }

    /**
     * Precedence: an explicit app.port.preferred wins; otherwise an in-range server.port from the
     * configuration; otherwise DEFAULT_PREFERRED_PORT. Example: no app.port.preferred and
     * server.port set to an in-range N makes N the fallback passed to getInt, which then returns
     * N.
     */
    private static int readPreferredPort(StartupProperties props) {
        // app.port.preferred verilmemişse yapılandırmadaki sabit server.port değeri
        // tercih edilen port olarak yorumlanır.
        int legacyDefault = PortResolver.DEFAULT_PREFERRED_PORT;
        String explicitPreferred = props.get(PREFERRED_PORT_KEY);
        if (explicitPreferred == null || explicitPreferred.isBlank()) {
            int legacyValue = props.getInt(SERVER_PORT_KEY, 0);
            // An absent server.port (read as 0) or one outside MIN_PORT..MAX_PORT is ignored, and
            // the resolver's default stays the fallback.
            if (legacyValue >= PortResolver.MIN_PORT && legacyValue <= PortResolver.MAX_PORT) {
                log.info("{} verilmemiş; yapılandırmadaki sabit {}={} değeri tercih edilen port olarak kullanılacak. "
                        + "Bu satırı '{}' olarak taşımanız önerilir.",
                        PREFERRED_PORT_KEY, SERVER_PORT_KEY, legacyValue, PREFERRED_PORT_KEY);
                legacyDefault = legacyValue;
            }
        }
        int preferred = props.getInt(PREFERRED_PORT_KEY, legacyDefault);
        // An out-of-range value falls back to DEFAULT_PREFERRED_PORT, not to the legacy
        // server.port value.
        if (preferred < PortResolver.MIN_PORT || preferred > PortResolver.MAX_PORT) {
            log.warn("{} geçersiz ({}), varsayılan {} kullanılacak.",
                    PREFERRED_PORT_KEY, preferred, PortResolver.DEFAULT_PREFERRED_PORT);
            return PortResolver.DEFAULT_PREFERRED_PORT;
        }
        return preferred;
    }

    /**
     * parseOrDefault receives null when the key is absent, with DEFAULT_RANGE as the fallback.
     */
    private static PortResolver.PortRange readPortRange(StartupProperties props) {
        return PortResolver.PortRange.parseOrDefault(
                props.get(PORT_RANGE_KEY), PortResolver.DEFAULT_RANGE);
    }

    /**
     * Çok oturum kanıtını jeton ayarına göre raporlar:
     * <ul>
     *   <li>Çok oturum kanıtı yok: yalnızca port sapması varsa bilgi log'u.</li>
     *   <li>Çok oturum + {@code requireToken=true}: bilgi log'u, diyalog yok.</li>
     *   <li>Çok oturum + {@code requireToken=false}: ERROR log'u ve uyarı diyaloğu.</li>
     * </ul>
     */
    private static void reportSessionIsolation(StartupProperties props, MultiSessionEvidence evidence) {
        // The key defaults to false. A proven multi-session machine with no requireToken setting
        // therefore takes the error-log-and-dialog path below.
        boolean enforce = props.getBoolean(REQUIRE_TOKEN_KEY, false);
        if (!evidence.isMultiSessionProven()) {
            if (evidence.portDeviated()) {
                log.info("Tercih edilen port kullanılamadı — {}.", evidence.describe());
            }
            return;
        }
        if (enforce) {
            log.info("Bu makinede başka bir oturumun e-imza ajanı çalışıyor ({}). " +
                    "Oturum jetonu doğrulaması AÇIK olduğu için oturumlar birbirinden yalıtılmıştır.",
                    evidence.describe());
            return;
        }
        log.error("ÇOK OTURUMLU MAKİNE SAPTANDI ve oturum jetonu doğrulaması KAPALI "
                + "({}=false). Kanıt: {}. Bu yapılandırmada iki ayrı sorun vardır: "
                + "(1) aynı makinedeki başka bir oturumun istemcisi bu ajana bağlanıp "
                + "kart sahibinin kimlik bilgilerini okuyabilir (KVKK sızıntısı), "
                + "(2) istemciler hâlâ {} portuna bağlandığı için BAŞKA HEKİMİN kartıyla imza "
                + "atılabilir. Çözüm: {}=true yapılmalı ve istemciler portu/jetonu keşif "
                + "dosyasından okumalıdır.",
                REQUIRE_TOKEN_KEY, evidence.describe(),
                evidence.preferredPort(), REQUIRE_TOKEN_KEY);
        showMultiSessionWarning(evidence);
    }

    /**
     * Çok oturum saptandı ve jeton denetimi kapalı: kullanıcıya modal bir uyarı gösterilir.
     */
    private static void showMultiSessionWarning(MultiSessionEvidence evidence) {
        // Three ports from the evidence appear in the text: the other session's agent, the
        // preferred port clients still use, and this agent's resolved port.
        String message =
                "Bu bilgisayarda AYNI ANDA başka bir oturumun e-imza uygulaması çalışıyor (port "
                + evidence.foreignAgentPort() + ").\n\n"
                + "Oturum jetonu doğrulaması kapalı olduğu için:\n"
                + "  • Diğer oturumdaki bir program bu uygulamaya bağlanıp kart sahibinin\n"
                + "    kimlik bilgilerini okuyabilir.\n"
                + "  • Hastane bilgi sistemi hâlâ " + evidence.preferredPort() + " portuna bağlandığından\n"
                + "    imza YANLIŞ HEKİMİN kartıyla atılabilir.\n\n"
                + "Bu uygulama " + evidence.resolvedPort() + " portunda açıldı.\n\n"
                + "Lütfen sistem yöneticinize başvurun: yapılandırmada\n"
                + REQUIRE_TOKEN_KEY + "=true yapılmalıdır.";
        // The message is built on the caller's thread but shown via invokeLater, so main or the
        // bind retry does not wait for the user. Always-on-top keeps it above other windows, and
        // dispose releases it once closed.
        EventQueue.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
            JDialog dialog = pane.createDialog("E-İmza — Çok Oturumlu Bilgisayar Uyarısı");
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            dialog.dispose();
        });
    }

    /**
     * Portta çalışan bir ajan var ama bu oturuma ait olduğu doğrulanamadı.
     * Kullanıcıya üç seçenek sunulur: mevcut uygulamayı öne getir, yine de yeni
     * uygulama aç ya da vazgeç.
     *
     * @return {@code true} yine de yeni uygulama açılsın, {@code false} başlatma atlansın
     */
    private static boolean confirmStartWhileAgentUnverified(int runningPort) {
        // Runs on the main thread before any context exists; showOptionDialog blocks startup until
        // the user answers.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        String message = "Bu bilgisayarda " + runningPort + " portunda çalışan bir e-imza uygulaması var,\n"
                + "ancak bunun SİZİN oturumunuza mı yoksa başka bir kullanıcının oturumuna mı ait\n"
                + "olduğu doğrulanamadı: uygulama çalışma zamanı dosyasını yazamıyor.\n\n"
                + "Zaten açık olan uygulamayı bir kez daha açmak, aynı akıllı kart üzerinde ikinci\n"
                + "bir oturum açar; bu, kartın kilitlenmesine yol açabilir.\n\n"
                + "Ne yapmak istersiniz?";
        Object[] options = {
                "Mevcut uygulamayı öne getir",
                "Yine de yeni uygulama aç",
                "Vazgeç"
        };
        // The result is the index of the clicked option, or CLOSED_OPTION (-1) if the dialog is
        // closed: 0 brings the agent forward, 1 continues startup, and 2 or -1 cancel.
        int choice = JOptionPane.showOptionDialog(null, message,
                "E-İmza — Çalışan Uygulama Doğrulanamadı",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        if (choice == 1) {
            log.warn("Port {} üzerindeki ajanın sahipliği doğrulanamadı; kullanıcı yine de yeni uygulama açılmasını seçti.",
                    runningPort);
            return true;
        }
        if (choice == 0) {
            // No verified descriptor means no token is known. The empty string makes
            // callWebService send the request without a token header.
            callWebService(runningPort, "");
        }
        // Bring-to-front, cancel and closing the dialog all land here, and main then exits 0.
        return false;
    }

    /**
     * Çalışma zamanı keşif dosyası yazılamadı. Uygulama çalışmaya devam eder;
     * kullanıcı sonuçları hakkında uyarılır.
     */
    private static void reportDescriptorNotWritten(String file) {
        // The agent keeps running. Without the file, duplicate launches are caught only by the
        // guard's port check and the confirmation dialog, and clients cannot read the token from
        // it.
        log.error("Çalışma zamanı keşif dosyası YAZILAMADI: {}. İstemciler ajanın " +
                "portunu ve oturum jetonunu bu dosyadan okuyamayacak; ayrıca " +
                "uygulamanın ikinci kez açılması artık yalnız port taramasıyla ve " +
                "kullanıcıya sorularak engellenebilir.", file);
        String message =
                "E-İmza uygulaması açıldı, ancak çalışma zamanı dosyası yazılamadı:\n"
                + file + "\n\n"
                + "İmzalama çalışmaya devam eder. Ancak:\n"
                + "  • Hastane bilgi sistemi / tarayıcı bu dosyadan portu ve oturum jetonunu\n"
                + "    okuyamayacağı için uygulamaya bağlanamayabilir.\n"
                + "  • Uygulamanın ikinci kez açılması güvenilir biçimde engellenemez; simgeye\n"
                + "    tekrar tekrar tıklamak aynı kart üzerinde birden çok oturum açabilir.\n\n"
                + "Lütfen sistem yöneticinize başvurun: klasörün yazma izinleri ve disk alanı\n"
                + "denetlenmelidir.";
        // Queued on the event thread, so the caller continues while the dialog waits for the user.
        EventQueue.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
            JDialog dialog =
                    pane.createDialog("E-İmza — Çalışma Zamanı Dosyası Yazılamadı");
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            dialog.dispose();
        });
    }

    private static void removeOwnDescriptor(RuntimeDescriptorStore descriptorStore) {
        // Deletes only when the descriptor's recorded owner is this pid, so a file already
        // replaced by another agent stays.
        descriptorStore.deleteIfOwnedBy(RuntimeInfo.getPid());
    }

    /**
     * Yapılandırmada sabit bir {@code server.port} değeri varsa ve çözümlenen porttan
     * farklıysa kullanıcıyı uyarır.
     */
    private static void warnIfServerPortIsPinned(StartupProperties props, int resolvedPort) {
        // An absent or blank server.port needs no warning.
        String configured = props.get(SERVER_PORT_KEY);
        if (configured == null || configured.isBlank()) return;
        // The comparison is on text after trimming: " 9000 " with resolved port 9000 stays silent,
        // while "09000" warns even though it denotes the same number.
        String trimmed = configured.trim();
        // Çözümlenen portla aynıysa uyarıya gerek yok.
        if (trimmed.equals(String.valueOf(resolvedPort))) return;
        log.warn("Yapılandırmada sabit bir {}={} değeri var; bu değer YOK SAYILDI ve servis " +
                        "çözümlenen {} portunda açılacak. Sabit port satırını kaldırıp " +
                        "tercih ettiğiniz portu '{}' ile verin: sabit port, çok oturumlu " +
                        "makinelerde ikinci oturumun uygulamayı hiç açamamasına yol açar.",
                SERVER_PORT_KEY, configured, resolvedPort, PREFERRED_PORT_KEY);
    }

    /**
     * Lists PKCS#11 slots through the JDK's internal wrapper, loading the module from a fixed
     * library path and printing to standard output; any exception is reduced to one line on
     * standard error.
     */
    public static void init() {
        String path = "/usr/lib/libeTPkcs11.so";
        try {
            PKCS11 pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", null, false);
            // Passing false asks for every slot, whether or not a token is present, as the PKCS#11
            // standard defines for C_GetSlotList.
            long[] slots = pkcs11.C_GetSlotList(false);
            for (long slotId : slots) {
                CK_SLOT_INFO info = pkcs11.C_GetSlotInfo(slotId);

                System.out.println("Slot ID: " + slotId);
                // PKCS#11 info fields are fixed-length, space-padded character arrays, so each is
                // trimmed before printing.
                System.out.println("Açıklama: " + new String(info.slotDescription).trim());
                System.out.println("Üretici: " + new String(info.manufacturerID).trim());

                final long TOKEN_PRESENT = 0x00000001L;
                // Token details are requested only when the slot flags carry the TOKEN_PRESENT
                // bit; other slots are reported as empty.
                if ((info.flags & TOKEN_PRESENT) != 0) {
                    CK_TOKEN_INFO tInfo = pkcs11.C_GetTokenInfo(slotId);
                    System.out.println("  --> [KART TAKILI]");
                    System.out.println("  --> Etiket: " + new String(tInfo.label).trim());
                    System.out.println("  --> Model: " + new String(tInfo.model).trim());
                    System.out.println("  --> Seri No: " + new String(tInfo.serialNumber).trim());
                } else {
                    System.out.println("  --> [SLOT BOŞ]");
                }
                System.out.println("---------------------------------");
            }
        } catch (Exception e) {
            System.err.println("Hata: " + e.getMessage());
        }
    }

    /// Açılış kilidini başka bir süreç tutuyor: o sürecin ajan olarak hazır olmasını
    /// bekler. Ajan hazır olursa kararı döndürür; kilit serbest kalırsa null döner ve
    /// normal açılış sürer. Süre dolarsa ikinci bir ajan açmadan çıkar.
    private static SingleInstanceGuard.Decision acilanKopyayiBekle(SingleInstanceGuard guard,
            Path acilisKilidi, String sessionKey, StartupProperties props) {
        // Polls once a second until the deadline: first the guard, which passes a null range, then
        // the lock.
        log.info("Bu oturumda başka bir ajan süreci açılıyor ya da açık; hazır olması bekleniyor.");
        // The deadline is wall-clock time, so the 90_000 ms limit gives about 90 polling rounds.
        long bitis = System.currentTimeMillis() + ACILIS_BEKLEME_MS;
        while (System.currentTimeMillis() < bitis) {
            SingleInstanceGuard.Decision karar = guard.evaluate(sessionKey, null);
            if (karar.alreadyRunning()) {
                return karar;
            }
            // Taking the lock shows that the other process ended without becoming ready. This
            // process keeps the lock from here for the rest of its own start.
            if (AcilisKilidi.dene(acilisKilidi) == AcilisKilidi.Durum.ALINDI) {
                // Kilit alındı: öteki süreç kapandı. Normal açılışa devam et (kilidi bırakmadan).
                log.info("Öteki süreç kapandı; açılış kilidi alındı, normal açılışa devam ediliyor.");
                return null;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag and breaking falls into the timeout path below, so
                // an interrupted wait also exits without starting an agent.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Süre doldu: çift açmaktansa açılışı durdur. Tepside açılış istenmediyse
        // kullanıcı bir mesajla bilgilendirilir.
        log.warn("Bu oturumdaki öteki ajan süreci {} sn içinde hazır olmadı; ikinci bir ajan açılmıyor.",
                ACILIS_BEKLEME_MS / 1000);
        // Re-reads the tray request from props, so a tray launch times out silently while a normal
        // launch gets the dialog.
        if (!tepsideBaslamaIstendi(props)) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            JOptionPane.showMessageDialog(null,
                    "E-İmza uygulaması bu oturumda zaten açılıyor ama henüz yanıt vermiyor.\n"
                            + "Lütfen biraz bekleyin; sürerse Görev Yöneticisi'nden 'javaw' sürecini\n"
                            + "kapatıp uygulamayı yeniden açın.",
                    "E-İmza", JOptionPane.WARNING_MESSAGE);
        }
        // Exits 0 in both cases; the null return is never reached.
        System.exit(0);
        return null;
    }

    /**
     * Answer 0 asks the running copy to come forward using the token from its descriptor; answer 1
     * exits with status 1 here. Closing the dialog returns, and main then exits with status 0.
     */
    private static void showAlreadyRunningMessage(SingleInstanceGuard.Decision decision) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        Object[] options = {"Mevcut uygulamayı Aç", "Yeni açılan uygulamayı Kapat"};

        int choice = JOptionPane.showOptionDialog(null,
                "E-İmza uygulaması bu oturumda zaten çalışıyor (port " + decision.port() + ").\nLütfen yapmak istediğiniz işlemi seçiniz:",
                "İşlem Onayı", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        if (choice == 0) {
            callWebService(decision.port(), decision.token());
        } else if (choice == 1) {
            log.info("Kullanıcı yeni açılan uygulamayı kapatmayı seçti.");
            System.exit(1);
        }
    }

    private static void callWebService(int runningPort, String token) {
        try {
            log.info("Çalışan uygulama öne getiriliyor (port {}).", runningPort);
            // Yerel çağrı: ortamdan devralınan bir vekil devrede olmasın diye proxy
            // açıkça atlanır.
            URL url = new URL("http://127.0.0.1:" + runningPort + GET_BACK_FROM_TRAY_PATH);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("GET");
            // Connect and read are each capped at 2000 ms, so an agent that accepts but never
            // answers delays this launch by about 2 seconds per phase before the failure dialog.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setUseCaches(false);
            // Oturum jetonu varsa başlıkla gönderilir.
            if (token != null && !token.isBlank()) {
                connection.setRequestProperty("X-DSigner-Token", token.trim());
            }
            try {
                // getResponseCode sends the request. Any 2xx status counts as success and anything
                // else gets a dialog. Refused connections and timeouts throw, and reach the outer
                // catch after disconnect runs in the finally block.
                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    log.info("Mevcut uygulama öne getirildi (HTTP {}).", responseCode);
                } else {
                    log.error("Mevcut uygulama öne getirilemedi (HTTP {}).", responseCode);
                    showBringToFrontFailure(bringToFrontFailureMessage(responseCode));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            log.error("Mevcut uygulama öne getirilemedi: {}", e.getMessage());
            showBringToFrontFailure("Çalışan e-imza uygulaması öne getirilemedi.\n\n"
                    + "Ayrıntı: " + e.getMessage() + "\n\n"
                    + "Uygulamayı bildirim alanından (ekranın sağ alt köşesi) elle açabilirsiniz.");
        }
    }

    /**
     * 401/403, çalışan uygulamanın oturum jetonunu reddettiği anlamına gelir; bu durum
     * genel bir öne getirme başarısızlığından ayrı bir mesajla bildirilir.
     */
    private static String bringToFrontFailureMessage(int responseCode) {
        // Example: 403 gives the token-rejected text, while 500 or 404 get the generic text with
        // the code.
        if (responseCode == 401 || responseCode == 403) {
            return "Çalışan e-imza uygulaması bu isteği reddetti (HTTP " + responseCode + "): oturum jetonu kabul edilmedi.\n\n"
                    + "Bu genellikle çalışma zamanı dosyasındaki jetonun eskimiş olmasından\n"
                    + "kaynaklanır.\n\n"
                    + "Çalışan e-imza penceresini görev çubuğundan ya da bildirim alanından\n"
                    + "(ekranın sağ alt köşesi) açabilirsiniz.";
        }
        return "Çalışan e-imza uygulaması öne getirilemedi (HTTP " + responseCode + ").\n\n"
                + "Uygulamayı bildirim alanından (ekranın sağ alt köşesi) elle açabilirsiniz.";
    }

    private static void showBringToFrontFailure(String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        JOptionPane.showMessageDialog(null, message,
                "E-İmza — Mevcut Uygulama Açılamadı", JOptionPane.ERROR_MESSAGE);
    }

    private static void showNoFreePortMessage(NoFreePortException error) {
        showStartupErrorDialog(error.getUserMessage());
    }

    private static void showStartupFailureMessage(Throwable ex) {
        // When the exception has no usable message, its simple class name is shown instead, e.g.
        // "NullPointerException".
        String detail = ex.getMessage() != null && !ex.getMessage().isBlank()
                ? ex.getMessage() : ex.getClass().getSimpleName();
        showStartupErrorDialog("E-İmza uygulaması başlatılamadı.\n\n"
                + "Ayrıntı: " + detail + "\n\n"
                + "Sorun sürerse günlük dosyalarıyla birlikte sistem yöneticinize başvurun\n"
                + "(logs/esign-v2 klasörü).");
    }

    private static void showBindAttemptsExhaustedMessage(Set<Integer> attemptedPorts) {
        // The ports are listed in attempt order because the set is a LinkedHashSet.
        showStartupErrorDialog("E-İmza uygulaması başlatılamadı: denenen portların tümü,\n"
                + "tam bağlanma anında başka bir uygulama tarafından alındı.\n\n"
                + "Denenen portlar: " + attemptedPorts + "\n\n"
                + "Lütfen uygulamayı yeniden başlatmayı deneyin. Sorun sürerse sistem\n"
                + "yöneticinizden 'app.port.range' aralığını genişletmesini isteyin.");
    }

    /**
     * The system look and feel is tried before each dialog; a failure is ignored so the dialog
     * still appears in the default look.
     */
    private static void showStartupErrorDialog(String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        JOptionPane.showMessageDialog(null, message,
                "E-İmza Başlatılamadı", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * TLS güven zincirini kurar. İki güven deposu birleşir:
     * <ol>
     *   <li>JDK {@code cacerts};</li>
     *   <li>işletim sistemi kök deposu — Windows'ta {@code Windows-ROOT},
     *       macOS'ta {@code KeychainStore}.</li>
     * </ol>
     * Birleşik {@link SSLContext} JVM varsayılanı yapılır ({@link SSLContext#setDefault})
     * ve {@code HttpsURLConnection} için varsayılan soket fabrikası olarak atanır.
     *
     * <p>{@link EngelliAraSertifikalar} hem sunucu hem istemci denetiminde uygulanır.</p>
     *
     * <p>{@code jalvator.insecureTls=true} sistem özelliği verilirse işletim
     * sistemi kök deposu eklenmez; yalnızca JDK {@code cacerts} ile doğrulanır.</p>
     */
    private static void configureTls() {
        // Boolean.getBoolean reads a JVM system property, not StartupProperties, so this switch is
        // set on the JVM rather than in the app configuration.
        if (Boolean.getBoolean("jalvator.insecureTls")) {
            log.warn("jalvator.insecureTls=true — işletim sistemi kök deposu eklenmiyor; TLS sertifikaları yalnızca JDK cacerts ile doğrulanacak.");
            // This still builds a composite over JDK cacerts with the block-list check. Only the
            // operating-system root store is left out.
            useJdkCacertsOnly();
            return;
        }

        try {
            // JDK cacerts daima güven zincirinin ilk halkası.
            List<X509TrustManager> managers = new ArrayList<>();
            // The JDK store comes first in the list, so a chain it accepts is never checked
            // against the operating-system store.
            managers.add(trustManagerFor(null));

            String osName = System.getProperty("os.name").toLowerCase();
            String osStoreType = null;
            // Substring match on os.name: Windows names contain "win" and macOS reports "Mac OS
            // X". Linux and other systems get no OS store, leaving a single delegate.
            if (osName.contains("win")) {
                osStoreType = "Windows-ROOT";
            } else if (osName.contains("mac")) {
                osStoreType = "KeychainStore";
            }

            if (osStoreType != null) {
                try {
                    KeyStore osStore = KeyStore.getInstance(osStoreType);
                    // These platform key stores are read from the operating system, so load takes
                    // neither stream nor password. A failure here drops only the OS store and
                    // keeps the JDK one.
                    osStore.load(null, null);
                    managers.add(trustManagerFor(osStore));
                    log.info("İşletim sistemi kök sertifika deposu güven zincirine eklendi: {}",
                            osStoreType);
                } catch (Exception e) {
                    log.warn("İşletim sistemi kök deposu ({}) okunamadı, yalnızca JDK cacerts kullanılacak: {}",
                            osStoreType, e.getMessage());
                }
            }

            // Any exception from here on reaches the outer catch before or during installation,
            // and the JVM default context is then left as it was.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{
                    new CompositeTrustManager(managers)}, null);
            SSLContext.setDefault(context);
            // HttpsURLConnection keeps its own default socket factory, which may already have been
            // taken from the previous default context, so it is set explicitly as well.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // Logs 1 or 2, depending on whether the OS store was added.
            log.info("TLS güven zinciri hazır ({} sertifika deposu).", managers.size());
        } catch (Exception e) {
            log.error("TLS güven zinciri kurulamadı, JDK varsayılanı kullanılacak: {}", e.getMessage());
        }
    }

    /**
     * A null key store makes the factory use the JSSE default trust store. The first
     * X509TrustManager it offers is returned, and the exception covers a factory that offers none.
     */
    private static X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore); // null → JDK cacerts
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new IllegalStateException("X509TrustManager bulunamadı: " + keyStore);
    }

    /**
     * Birden çok güven deposunu tek {@link X509TrustManager} altında birleştirir.
     * Zincir depolardan herhangi birinde doğrulanırsa kabul edilir; hepsi
     * reddederse son fırlatılan {@link CertificateException} döner.
     *
     * <p>Depo denetiminden önce her zaman {@link EngelliAraSertifikalar} uygulanır.</p>
     */
    private static final class CompositeTrustManager implements X509TrustManager {
        /**
         * Delegates are tried in list order, so the first store that accepts a chain decides.
         */
        private final List<X509TrustManager> delegates;

        private CompositeTrustManager(List<X509TrustManager> delegates) {
            this.delegates = delegates;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The block-list check sits outside the loop's try, so anything it throws leaves the
            // method before any store is consulted.
            EngelliAraSertifikalar.denetle(chain);
            CertificateException last = null;
            // Example: two delegates that both reject lead to the second one's exception being
            // rethrown. An empty list skips the loop and throws the generic exception.
            for (X509TrustManager tm : delegates) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last != null ? last : new CertificateException("Güvenilir sertifika deposu yok");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            EngelliAraSertifikalar.denetle(chain);
            CertificateException last = null;
            for (X509TrustManager tm : delegates) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last != null ? last : new CertificateException("Güvenilir sertifika deposu yok");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers are concatenated in delegate order; a CA present in both stores appears
            // twice.
            List<X509Certificate> all = new ArrayList<>();
            for (X509TrustManager tm : delegates) {
                all.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            }
            return all.toArray(new X509Certificate[0]);
        }
    }

    private static void useJdkCacertsOnly() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Wraps the single JDK delegate in the same composite, so the block-list check still
            // runs. This path passes a new SecureRandom, where configureTls passes null, leaving
            // JSSE to pick its default source.
            context.init(null, new TrustManager[]{
                    new CompositeTrustManager(List.of(trustManagerFor(null)))}, new SecureRandom());
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // Only logged: on failure the JVM keeps its previous default SSL context and socket
            // factory.
            log.error("SSL Trust error: {}", e.getMessage());
        }
    }
}
