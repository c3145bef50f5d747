/*
 * Decides whether another signing agent is running on this machine when this process had to take a
 * port other than the preferred one. detect first builds the ports that could explain the
 * deviation (occupiedPorts), then probes them in order through RunningInstanceProbe, up to
 * maxProbes. It returns a MultiSessionEvidence: a foreign agent is reported on the first
 * app-matching reply whose instance differs from ours, otherwise a deviation without proof. When
 * there is no deviation it returns without probing at all.
 */
package com.jalvator.signer.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * "Bu makinede BAŞKA bir e-imza oturumu açık mı?" sorusuna kanıt üreten
 * denetleyici.
 *
 * <p>Çözülen port tercih edilen porttan saptıysa, aradaki dolu portlar
 * yoklanır; uygulamaya ait olup kimliği bu süreçle eşleşmeyen bir yanıt,
 * başka bir e-imza ajanının çalıştığını gösterir.
 *
 * <p>Yoklama en fazla {@code maxProbes} dolu portla sınırlıdır
 * (bkz. {@link RunningInstanceProbe}).
 */
public final class MultiSessionDetector {

    /** Port başına yoklama zaman aşımı (milisaniye). */
    public static final int DEFAULT_PROBE_TIMEOUT_MILLIS = 600;

    /** Varsayılan en fazla yoklanacak dolu port sayısı. */
    public static final int DEFAULT_MAX_PROBES = 6;

    private static final System.Logger LOG = System.getLogger(MultiSessionDetector.class.getName());

    private final RunningInstanceProbe probe;
    private final int maxProbes;

    public MultiSessionDetector() {
        // These defaults probe the loopback address, at most six ports, passing a 600 ms timeout
        // to the probe for each.
        this(new RunningInstanceProbe("127.0.0.1", DEFAULT_PROBE_TIMEOUT_MILLIS), DEFAULT_MAX_PROBES);
    }

    /**
     * @param probe     port yoklayıcı
     * @param maxProbes en fazla kaç dolu portun yoklanacağı; en az 1
     */
    public MultiSessionDetector(RunningInstanceProbe probe, int maxProbes) {
        this.probe = Objects.requireNonNull(probe, "Yoklayıcı boş olamaz.");
        // Zero or negative limits are rejected because the loop would then probe nothing and could
        // never find proof.
        if (maxProbes < 1) {
            throw new IllegalArgumentException("En az bir port yoklanabilmelidir: " + maxProbes);
        }
        this.maxProbes = maxProbes;
    }

    /**
     * Dolu portları yoklayıp çok oturum kanıtı üretir.
     *
     * @param preferredPort varsayılan (tercih edilen) port
     * @param range         taranan port aralığı
     * @param resolvedPort  bu oturumun çözülmüş portu
     * @param ourInstanceId bu sürecin yayınladığı örnek kimliği; yanıttaki
     *                      kimlik bununla eşleşiyorsa yanıt veren süreç bizizdir
     * @return kanıt; sapma yoksa {@link MultiSessionEvidence#noDeviation}
     */
    public MultiSessionEvidence detect(int preferredPort, PortResolver.PortRange range,
            int resolvedPort, String ourInstanceId) {

        // Sapma yoksa sorulacak başka bir oturum da yok.
        if (preferredPort <= 0 || resolvedPort <= 0 || resolvedPort == preferredPort) {
            // A non-positive port means it is unknown; the resulting evidence reports resolvedPort
            // as both preferred and resolved, so portDeviated is false.
            return MultiSessionEvidence.noDeviation(resolvedPort);
        }

        final List<Integer> occupied = occupiedPorts(preferredPort, range, resolvedPort);
        var probed = 0;
        for (final int port : occupied) {
            // The limit is checked before counting, so probed counts only ports actually probed
            // and equals maxProbes when the cap stops the loop.
            if (probed >= maxProbes) {
                LOG.log(System.Logger.Level.DEBUG, () ->
                        "Çok oturumlu makine yoklaması üst sınıra ulaştı (" + maxProbes + " port).");
                break;
            }
            probed++;

            final Optional<SystemInfo> answer = probe.probe(port);
            if (answer.isEmpty()) {
                continue; // yanıt yok; bir sonrakine bak
            }

            final var info = answer.get();
            // A reply that is not from this application means some other program holds the port,
            // which is no evidence of a second session.
            if (!info.matchesApp()) {
                continue;
            }
            if (info.matchesInstance(ourInstanceId)) {
                // Yanıt bu sürecin kendisinden geldi; başka oturum sayılmaz.
                LOG.log(System.Logger.Level.DEBUG, () -> "Port " + port
                        + " bu açılışın kendi e-imza süreci tarafından kullanılıyor.");
                continue;
            }

            // Kimliği bizimle eşleşmeyen bir e-imza ajanı yanıt verdi.
            return MultiSessionEvidence.foreignAgentFound(
                    preferredPort, resolvedPort, probed, port, info.instanceId());
        }

        // Reached when every listed port has been tried or the cap was hit without any foreign
        // reply.
        return MultiSessionEvidence.deviatedWithoutProof(preferredPort, resolvedPort, probed);
    }

    /**
     * Sapmanın nedeni olabilecek dolu portlar: tercih edilen port ve aralığın
     * başından çözülmüş porta kadar olan portlar. Çözülmüş port bu oturumundur,
     * yoklanmaz.
     */
    static List<Integer> occupiedPorts(int preferredPort, PortResolver.PortRange range, int resolvedPort) {
        // Insertion order is kept: the preferred port first, then the range in ascending order,
        // without duplicates.
        final var ports = new LinkedHashSet<Integer>();
        if (preferredPort > 0) {
            ports.add(preferredPort);
        }
        if (range != null) {
            // Example: preferred 8080, range 8080–8090, resolved 8083 gives [8080, 8081, 8082];
            // with preferred 9000 the result is [9000, 8080, 8081, 8082]. The loop stops at the
            // resolved port or at the range end, whichever comes first.
            for (int port = range.start(); port < resolvedPort && port <= range.end(); port++) {
                ports.add(port);
            }
        }
        ports.remove(resolvedPort); // çözülmüş port bu oturumun
        // The returned list is an unmodifiable copy.
        return List.copyOf(new ArrayList<>(ports));
    }
}
