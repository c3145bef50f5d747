/*
 * Checked exception raised when no bindable port is found in the tried range. It keeps the
 * preferred port and the range, builds a compact technical message for getMessage, and provides a
 * longer multi-line Turkish text for display through getUserMessage.
 */
package com.jalvator.signer.runtime;

/**
 * İstenen port aralığında bağlanılabilir bir port bulunamadığında fırlatılır.
 *
 * <p>{@link #getUserMessage()} kullanıcıya gösterilecek Türkçe bir açıklama
 * sunar.
 */
public class NoFreePortException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int preferredPort;
    /**
     * Transient, so the range is not serialized and reads as null after deserialization;
     * getUserMessage then leaves out the range line.
     */
    private final transient PortResolver.PortRange range;

    /**
     * @param preferredPort istenen (öncelikli) port
     * @param range         denenen port aralığı
     */
    public NoFreePortException(int preferredPort, PortResolver.PortRange range) {
        // The message is built by a static helper because super must be the first statement,
        // before any field is assigned.
        super(buildMessage(preferredPort, range));
        this.preferredPort = preferredPort;
        this.range = range;
    }

    /** İstenen (öncelikli) port. */
    public int getPreferredPort() {
        return preferredPort;
    }

    /** Taranan port aralığı; verilmediyse {@code null}. */
    public PortResolver.PortRange getRange() {
        return range;
    }

    /**
     * Kullanıcıya gösterilecek Türkçe mesaj.
     */
    public String getUserMessage() {
        final var sb = new StringBuilder();
        // The user text never includes the preferred port; only the range is shown, and only when
        // it is present.
        sb.append("E-İmza uygulaması başlatılamadı: kullanılabilir boş port bulunamadı.\n\n");
        if (range != null) {
            sb.append("Denenen port aralığı: ").append(range).append("\n\n");
        }
        sb.append("Bu makinede aynı anda açılabilecek oturum sayısına ulaşılmış olabilir\n");
        sb.append("ya da portları başka bir uygulama kullanıyor olabilir.\n\n");
        sb.append("Çözüm: kullanılmayan e-imza pencerelerini kapatın veya sistem\n");
        sb.append("yöneticinizden 'app.port.range' aralığını genişletmesini isteyin.");
        return sb.toString();
    }

    private static String buildMessage(int preferredPort, PortResolver.PortRange range) {
        final var sb = new StringBuilder("Boş port bulunamadı");
        // Example: preferred 8080 with a range gives "Boş port bulunamadı; tercih edilen port:
        // 8080; taranan aralık: " followed by the range's toString and a period; a non-positive
        // port is left out.
        if (preferredPort > 0) {
            sb.append("; tercih edilen port: ").append(preferredPort);
        }
        if (range != null) {
            sb.append("; taranan aralık: ").append(range);
        }
        sb.append('.');
        return sb.toString();
    }
}
