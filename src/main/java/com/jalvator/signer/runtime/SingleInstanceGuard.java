/*
 * Decides at startup whether to launch a new agent, reuse one already running in this session, or
 * leave the choice to the user. evaluate reads the stored runtime descriptor. A descriptor from
 * another session means start new. A descriptor whose port answers with the matching instance id
 * means reuse its port and token. Any other descriptor is deleted as stale before starting new.
 * With no descriptor, only an unwritable descriptor directory triggers a port scan, which returns
 * an unverifiable decision for the first agent found.
 */
package com.jalvator.signer.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Uygulamayı açmadan önce <strong>aynı oturumda</strong> zaten bir e-imza uygulaması
 * çalışıp çalışmadığını bildiren tekil-örnek koruyucusu.
 *
 * <p>(1) Çalışma zamanı keşif dosyasını okur, (2) kayıtlı portu yoklayarak gerçekten aynı
 * uygulamanın çalışıp çalışmadığını doğrular ve (3) dosya bayatsa temizler.
 *
 * <p>Karar verdiği durumlar:
 * <ul>
 *     <li><strong>Çalışan örnek bu oturumda:</strong> {@link Decision.Outcome#ALREADY_RUNNING} —
 *         çağıran kayıtlı {@code token}'ı kullanmalı ve yeni uygulama açmamalı.</li>
 *     <li><strong>Çalışan örnek yok:</strong> {@link Decision.Outcome#START_NEW} — çağıran
 *         uygulamayı başlatmalı.</li>
 *     <li><strong>Keşif dosyası yazılamıyor ve bir portta e-imza ajanı çalışıyor:</strong>
 *         {@link Decision.Outcome#UNVERIFIABLE} — çalışan ajan başka bir hekimin oturumuna
 *         ait olabilir; karar kullanıcıya bırakılır.</li>
 * </ul>
 */
public final class SingleInstanceGuard {

    /**
     * Prefix of the throwaway file used to test the descriptor directory for write access.
     */
    private static final String WRITE_PROBE_PREFIX = "runtime-probe-";

    private static final System.Logger LOG = System.getLogger(SingleInstanceGuard.class.getName());

    /**
     * Çalışma zamanı keşif deposu.
     */
    private final RuntimeDescriptorStore store;

    /**
     * Kayıtlı portu yoklayan yoklayıcı.
     */
    private final RunningInstanceProbe probe;

    /**
     * Varsayılan depo ve yoklayıcı ile tekil-örnek koruyucusu oluşturur.
     */
    public SingleInstanceGuard() {
        // Uses the default store and a fresh probe; the two-argument constructor lets both be
        // supplied.
        this(RuntimeDescriptorStore.defaultStore(), new RunningInstanceProbe());
    }

    /**
     * Verilen depo ve yoklayıcı ile tekil-örnek koruyucusu oluşturur.
     *
     * @param store çalışma zamanı keşif deposu
     * @param probe kayıtlı portu yoklayan yoklayıcı
     */
    public SingleInstanceGuard(RuntimeDescriptorStore store, RunningInstanceProbe probe) {
        this.store = Objects.requireNonNull(store, "Keşif dosyası deposu boş olamaz.");
        this.probe = Objects.requireNonNull(probe, "Yoklayıcı boş olamaz.");
    }

    /**
     * Bu oturum için açılış kararını verir; keşif dosyası yazılamıyorsa
     * {@link PortResolver#DEFAULT_RANGE} taranır.
     *
     * @param sessionKey bu oturumun anahtarı (bkz. {@link SessionKey})
     * @return koruyucunun verdiği karar
     */
    public Decision evaluate(String sessionKey) {
        return evaluate(sessionKey, PortResolver.DEFAULT_RANGE);
    }

    /**
     * Bu oturum için açılış kararını verir.
     *
     * @param sessionKey        bu oturumun anahtarı (bkz. {@link SessionKey})
     * @param fallbackScanRange keşif dosyası yazılamıyorsa ajanın arandığı port aralığı
     * @return koruyucunun verdiği karar
     */
    public Decision evaluate(String sessionKey, PortResolver.PortRange fallbackScanRange) {
        // The descriptor is read once and not re-read between the ownership, probe and delete
        // steps below.
        Optional<RuntimeDescriptor> stored = store.read();

        if (stored.isEmpty()) {
            return evaluateWithoutDescriptor(fallbackScanRange);
        }

        RuntimeDescriptor descriptor = stored.get();

        // Dosya başka bir oturuma ait: bu oturum kendi uygulamasını açar.
        if (!descriptor.belongsToSession(sessionKey)) {
            // Reached when the stored session key does not belong to this session. The other
            // session's file is left untouched.
            LOG.log(System.Logger.Level.INFO,
                    "Keşif dosyası başka bir oturuma ait (" + descriptor.sessionKey()
                            + "); bu oturum kendi uygulamasını açacak.");
            return Decision.startNew();
        }

        int port = descriptor.port();

        // Portta çalışan uygulamanın, kayıtlı jetondan türetilen kimliği taşıyıp taşımadığı denetlenir.
        if (probe.isSameInstanceRunning(port, InstanceId.deriveFrom(descriptor.token()))) {
            // Reached only when the probed port answers with the id derived from the stored token,
            // so another program on that port does not count.
            LOG.log(System.Logger.Level.INFO,
                    "E-İmza uygulaması bu oturumda zaten çalışıyor (port " + port
                            + ", süreç " + descriptor.pid() + ").");
            // The caller gets back the stored port and token, trimmed by Decision, to reach the
            // running agent.
            return Decision.alreadyRunning(port, descriptor.token());
        }

        LOG.log(System.Logger.Level.INFO,
                "Bayat çalışma zamanı keşif dosyası siliniyor (port " + port
                        + " bu oturuma ait çalışan bir uygulama göstermiyor).");
        // Starting a new agent is chosen whatever this delete call does with the file.
        store.deleteIfOwnedBy(descriptor.pid());
        return Decision.startNew();
    }

    /**
     * Keşif dosyası olmadığında karar verir. Dosyanın dizinine yazılabiliyorsa yeni uygulama
     * başlatılır; yazılamıyorsa port aralığı taranır ve bulunan bir ajan için karar kullanıcıya
     * bırakılır.
     */
    private Decision evaluateWithoutDescriptor(PortResolver.PortRange fallbackScanRange) {
        // A writable directory leads straight to starting new, without probing any port.
        if (isDescriptorLocationWritable()) {
            return Decision.startNew();
        }

        LOG.log(System.Logger.Level.WARNING,
                "Çalışma zamanı keşif dosyası oluşturulamıyor: " + store.getFile()
                        + ". Tekil-instance koruması bu makinede keşif dosyasına dayanamaz; port aralığı taranacak.");
        // The port scan runs only on this path, where no descriptor exists and none can be
        // written.
        Optional<Integer> agentPort = scanForAnyAgent(fallbackScanRange);
        if (agentPort.isEmpty()) {
            // No agent answered anywhere in the range, so starting is allowed even though the
            // descriptor cannot be written.
            return Decision.startNew();
        }
        LOG.log(System.Logger.Level.WARNING,
                "Port " + agentPort.get()
                        + " üzerinde çalışan bir e-imza ajanı var, ancak keşif dosyası yazılamadığı için bu ajanın BU oturuma mı yoksa başka bir hekimin oturumuna mı ait olduğu doğrulanamıyor; karar kullanıcıya bırakılıyor.");
        // Only the port is recorded. The token stays empty because nothing ties the agent to this
        // session.
        return Decision.unverifiable(agentPort.get());
    }

    /**
     * Aralıkta bir e-imza ajanının yanıt verdiği ilk portu bulur.
     *
     * @param range taranacak port aralığı
     * @return ajanın portu; bulunamazsa boş
     */
    private Optional<Integer> scanForAnyAgent(PortResolver.PortRange range) {
        // A null range skips the scan, which ends in a start-new decision.
        if (range == null) {
            return Optional.empty();
        }
        // Both ends are inclusive and ports are probed in order, so a range of 8000 to 8002 probes
        // three ports and the lowest responding agent wins. A port that answers with info from
        // another app is skipped.
        for (int port = range.start(); port <= range.end(); port++) {
            Optional<SystemInfo> response = probe.probe(port);
            if (response.isPresent() && response.get().matchesApp()) {
                return Optional.of(port);
            }
        }
        return Optional.empty();
    }

    /**
     * Çalışma zamanı keşif dosyasının bulunduğu dizine fiilen yazılıp yazılamadığını, geçici bir
     * dosya oluşturup silerek sınar.
     *
     * @return dizin oluşturulup içine dosya yazılabiliyorsa {@code true}
     */
    private boolean isDescriptorLocationWritable() {
        Path directory = store.getFile().getParent();
        // A path without a parent is reported as not writable, which leads to a port scan.
        if (directory == null) {
            return false;
        }
        Path temp = null;
        try {
            Files.createDirectories(directory);
            // Creating a real file tests write access in practice rather than inferring it from
            // attributes.
            temp = Files.createTempFile(directory, WRITE_PROBE_PREFIX, ".tmp");
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG,
                    () -> "Keşif dizinine yazılamıyor: " + directory + " — " + e.getMessage());
            return false;
        } finally {
            // The probe file is removed on success and on failure alike. A failed delete does not
            // change the result.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException | RuntimeException ignored) {
                    // Geçici deneme dosyası silinemese de sorun değil.
                }
            }
        }
    }

    /**
     * Tekil-örnek koruyucusunun verdiği karar. {@link Outcome#START_NEW} durumunda port 0, jeton boş gelir.
     *
     * @param outcome karar türü
     * @param port    çalışan uygulamanın portu (yalnızca {@link Outcome#ALREADY_RUNNING}/{@link Outcome#UNVERIFIABLE} için dolu)
     * @param token   çalışan uygulamanın oturum jetonu (yalnızca {@link Outcome#ALREADY_RUNNING} için dolu)
     */
    public record Decision(Decision.Outcome outcome, int port, String token) {

        /**
         * Tekil-örnek koruyucusunun karar türü.
         */
        public enum Outcome {
            /**
             * Uygulama başlatılmalı.
             */
            START_NEW,
            /**
             * Uygulama bu oturumda zaten çalışıyor.
             */
            ALREADY_RUNNING,
            /**
             * Bu portta bir e-imza ajanı var ancak bu oturuma ait olduğu doğrulanamıyor.
             */
            UNVERIFIABLE,
        }

        /**
         * Runs for every factory and direct construction, so token is never null and carries no
         * surrounding whitespace. port is not checked.
         */
        public Decision {
            Objects.requireNonNull(outcome, "Karar türü boş olamaz.");
            // For example, alreadyRunning(8000, " abc ") stores the token "abc".
            token = token == null ? "" : token.trim();
        }

        /**
         * Uygulamayı normal yolla başlatma kararı üretir.
         */
        public static Decision startNew() {
            // Port 0 and an empty token mark that no running agent was chosen.
            return new Decision(Outcome.START_NEW, 0, "");
        }

        /**
         * Bu oturumda uygulamanın zaten çalışıyor olduğuna dair karar üretir.
         *
         * @param port  çalışan uygulamanın portu
         * @param token çalışan uygulamanın oturum jetonu
         */
        public static Decision alreadyRunning(int port, String token) {
            return new Decision(Outcome.ALREADY_RUNNING, port, token);
        }

        /**
         * Bu portta bir e-imza ajanı olduğu ancak bu oturuma ait olduğunun doğrulanamadığına dair karar üretir.
         *
         * @param port ajanın portu
         */
        public static Decision unverifiable(int port) {
            return new Decision(Outcome.UNVERIFIABLE, port, "");
        }

        /**
         * Uygulamanın bu oturumda zaten çalışıyor olup olmadığını verir.
         */
        public boolean alreadyRunning() {
            return this.outcome == Outcome.ALREADY_RUNNING;
        }

        /**
         * Bu portta bir e-imza ajanı olduğu ancak bu oturuma ait olduğunun doğrulanamadığını verir.
         */
        public boolean unverifiable() {
            return this.outcome == Outcome.UNVERIFIABLE;
        }

        /**
         * Jetonu maskeleyerek metin gösterimini döndürür.
         */
        @Override
        public String toString() {
            // The token goes through SessionToken.mask so that printing a decision does not show
            // it as stored.
            return "Decision[outcome=" + outcome + ", port=" + port + ", token=" + SessionToken.mask(token) + "]";
        }
    }
}
