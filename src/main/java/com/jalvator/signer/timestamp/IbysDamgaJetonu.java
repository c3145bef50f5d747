package com.jalvator.signer.timestamp;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Zaman damgası çağrısında kullanılacak IBYS oturum jetonunu taşır.
 *
 * <p>İki kaynak vardır. <b>İstek kaynağı</b> (öncelikli) o anki isteğin jetonudur ve iş
 * parçacığına bağlı bir ThreadLocal'da tutulur. <b>Kalıcı kaynak</b> ise istekte jeton
 * olmadığında sorulan bir {@link Callable}'dır; isteğe bağlı olarak önbelleğini düşüren bir
 * {@link Runnable} ile birlikte bağlanır. İkisi de yoksa jeton boş döner.
 */
public final class IbysDamgaJetonu {

    private static final ThreadLocal<String> ISTEK = new ThreadLocal<>();
    private static volatile Callable<String> kalici;
    private static volatile Runnable kaliciGecersizKil;

    private IbysDamgaJetonu() {}

    /** İstek kaynağı: jetonu bu iş parçacığına koyar; boş ya da null ise kaydı temizler. */
    public static void istekIcin(String jeton) {
        // The value is trimmed before storing, and a blank value clears the slot rather than
        // storing an empty string. al() therefore never returns a blank request token.
        if (jeton == null || jeton.isBlank()) ISTEK.remove();
        else ISTEK.set(jeton.trim());
    }

    /** İstek kaynağı: {@link #istekIcin}’in ThreadLocal kaydını bırakır — havuzlu iş parçacığında sızmayı keser. */
    public static void istekBitti() {
        ISTEK.remove();
    }

    /** Kalıcı kaynağı geçersiz kılma kancası olmadan bağlar (null ise kaynağı kaldırır). */
    public static void kaliciKaynak(Callable<String> kaynak) {
        kaliciKaynak(kaynak, null);
    }

    /**
     * Kalıcı kaynağı, önbelleğini düşürecek bir kancayla birlikte bağlar. Kaynak null ise kanca da
     * kaldırılır.
     */
    public static void kaliciKaynak(Callable<String> kaynak, Runnable gecersizKil) {
        kalici = kaynak;
        // Clearing the hook together with a null source stops kaliciTazele from running a hook
        // left over from an earlier source.
        kaliciGecersizKil = (kaynak == null) ? null : gecersizKil;
    }

    /**
     * Bu iş parçacığında istek jetonu yoksa ve kalıcı kaynağın geçersiz kılma kancası varsa kancayı
     * çalıştırır.
     *
     * @return kanca çalıştırıldıysa true
     */
    static boolean kaliciTazele() {
        // The field is read into a local once, so a concurrent kaliciKaynak cannot change it
        // between the null check and run().
        Runnable gk = kaliciGecersizKil;
        // İstek jetonu varken kullanılan jeton kalıcı kaynağınki değildir; onun önbelleğine dokunulmaz.
        if (ISTEK.get() == null && gk != null) {
            gk.run();
            return true;
        }
        return false;
    }

    /** Şu an için oturum jetonu: önce istekteki, yoksa kalıcı kaynağınki. */
    static Optional<String> al() throws Exception {
        String j = ISTEK.get();
        if (j != null) return Optional.of(j);
        Callable<String> k = kalici;
        // The persistent source is called on every al() that has no request token. A null result
        // becomes empty, and an exception from it reaches the caller.
        return (k == null) ? Optional.empty() : Optional.ofNullable(k.call());
    }
}
