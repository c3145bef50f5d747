package com.jalvator.signer.runtime;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

/**
 * İşletim sistemindeki vekil sunucu ayarlarını Java tarafında da kullandırır.
 *
 * <p>{@code java.net.useSystemProxies} özelliği {@code true} yapılır; ardından varsayılan
 * vekil seçici, yerel uç noktaları (localhost, {@code .localhost}, loopback adresleri)
 * doğrudan bağlantıya yönlendiren ve diğer tüm istekleri olduğu gibi sistem seçicisine
 * ileten bir sarmalayıcıyla değiştirilir.</p>
 *
 * <p>{@code app.network.useSystemProxy=false} ayarı verilirse hiçbir vekil ayarına
 * dokunulmaz; ayar yoksa ya da okunamazsa varsayılan açıktır.</p>
 *
 * <p>{@code java.net.useSystemProxies} ya da {@code https.proxyHost} zaten ayarlanmışsa
 * bunlara dokunulmaz, yalnızca günlüğe yazılır.</p>
 */
@Slf4j
public final class SistemVekili {

    /** Java'nın işletim sistemi vekil ayarlarını kullanması için özellik adı. */
    private static final String OZELLIK = "java.net.useSystemProxies";

    private SistemVekili() {
    }

    /**
     * Sistem vekil sunucusunu etkinleştirir ve yerel uç noktaları vekil kullanımından
     * çıkaran seçiciyi kurar.
     *
     * @param ayarlar çalışma zamanı ayarları ({@code app.network.useSystemProxy} için;
     *                ayar yoksa vekil kullanımı açık kalır)
     */
    public static void etkinlestir(StartupProperties ayarlar) {
        // An unreadable value such as "yes" is logged by getBoolean and falls back to true, so
        // only an explicit false turns this off; a bare --app.network.useSystemProxy gives an
        // empty string and also keeps it on.
        if (!ayarlar.getBoolean("app.network.useSystemProxy", true)) {
            log.info("Sistem vekil sunucusu kullanılmıyor (app.network.useSystemProxy=false).");
            return;
        }
        // Açıkça verilmiş bir vekil ayarına karışılmaz.
        if (System.getProperty(OZELLIK) != null || System.getProperty("https.proxyHost") != null) {
            log.info("Vekil sunucu elle ayarlanmış ({}={}, https.proxyHost={}); dokunulmadı.",
                    OZELLIK, System.getProperty(OZELLIK),
                    System.getProperty("https.proxyHost"));
            return;
        }
        // Once this property is set, any later call stops at the check above, so the selector is
        // never wrapped twice.
        System.setProperty(OZELLIK, "true");

        ProxySelector sistem = ProxySelector.getDefault();
        if (sistem == null) {
            // Sarmalanacak bir seçici yok.
            return;
        }
        ProxySelector.setDefault(new YerelHaricSecici(sistem));
    }

    /**
     * Bir adres için şu anda geçerli vekil seçimini özetler.
     *
     * @param adres örnek adres
     * @return "DIRECT" veya vekil listesi; okunamazsa nedeni
     */
    public static String ozet(String adres) {
        try {
            ProxySelector s = ProxySelector.getDefault();
            if (s == null) {
                return "DIRECT";
            }
            // URI.create rejects unparsable text with IllegalArgumentException, which the catch
            // turns into "okunamadı (IllegalArgumentException)"; a null or empty list is reported
            // as DIRECT.
            java.util.List<Proxy> l = s.select(URI.create(adres));
            return (l == null || l.isEmpty()) ? "DIRECT" : l.toString();
        } catch (Exception e) {
            return "okunamadı (" + e.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Yerel/loopback hedefleri doğrudan (vekilsiz) bağlantıya yönlendiren, diğer tüm
     * kararları asıl vekil seçicisine bırakan sarmalayıcı.
     */
    static final class YerelHaricSecici extends ProxySelector {

        private final ProxySelector asil;

        YerelHaricSecici(ProxySelector asil) {
            this.asil = asil;
        }

        @Override
        public java.util.List<Proxy> select(URI uri) {
            // A null uri is passed to the wrapped selector unchanged, so that selector's own null
            // handling applies.
            if (uri != null && yerelMi(uri.getHost())) {
                return java.util.List.of(Proxy.NO_PROXY);
            }
            return asil.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
            // Failures are always forwarded, so the wrapped selector's failure handling still sees
            // every attempt.
            asil.connectFailed(uri, sa, ioe);
        }

        /**
         * Yalnızca localhost adları ve loopback adresleri yerel sayılır; özel adres
         * aralıkları (192.168.x.x vb.) yerel sayılmaz.
         */
        static boolean yerelMi(String host) {
            if (host == null || host.isBlank()) {
                return false;
            }
            // Locale.ROOT avoids the Turkish-locale rule that lowercases 'I' to a dotless ı, which
            // would break the name comparisons below.
            String h = host.toLowerCase(java.util.Locale.ROOT);
            // URI üzerinden gelen IPv6 konakları köşeli ayraçlıdır: [::1]
            if (h.startsWith("[") && h.endsWith("]")) {
                h = h.substring(1, h.length() - 1);
            }
            if (h.equals("localhost") || h.endsWith(".localhost")) {
                return true;
            }
            // IP adresi ise loopback mi? (Ad biçimindeki konaklar DNS'e gitmesin diye
            // yalnızca sayısal/iki noktalı biçimde çözülür.)
            if (h.matches("[0-9.]+") || h.contains(":")) {
                try {
                    return InetAddress.getByName(h).isLoopbackAddress();
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
    }
}
