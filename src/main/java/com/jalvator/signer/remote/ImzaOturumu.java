package com.jalvator.signer.remote;

import com.jalvator.signer.runtime.PiiMask;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <b>İmza oturumu</b> — açık olduğu sürece imza işlerinin bellekte tutulan PIN ile, yeniden PIN
 * sorulmadan imzalanmasını sağlar.
 *
 * <p>Oturum iki sınırdan hangisi önce dolarsa kapanır:
 * <ul>
 *   <li><b>Azami süre</b> — açılıştan itibaren (sabit);</li>
 *   <li><b>Atıl süre</b> — son imzadan sonra (kayar). Her imza bunu uzatır.</li>
 * </ul>
 *
 * <h3>Güvenlik</h3>
 * <ul>
 *   <li>Her iş, HMAC-SHA256 kanıtıyla ({@link #kanit}) bu oturuma bağlanır; kanıt tutmazsa oturum
 *       kapatılır ({@link #dogrula}). Kıyas {@link MessageDigest#isEqual} ile yapılır.</li>
 *   <li>İşin kart seri numarası oturumun kartıyla eşleşmelidir ({@link #kartUyuyor}).</li>
 *   <li>PIN ve anahtar kapanışta sıfırlanır; PIN dışarı yalnızca kısa ömürlü kopya olarak verilir
 *       ({@link #pinIle}).</li>
 * </ul>
 * Tüm durum değişimi monitör altındadır; süre kararları verilen saatle alınır ve süresi dolmuş oturum
 * sonraki erişimde kapanır.
 */
public final class ImzaOturumu {

    /** Atıl süre için öntanımlı dakika (son imzadan sonra). */
    public static final int VARSAYILAN_ATIL_DK=30;
    /** Azami süre için öntanımlı dakika (açılıştan itibaren). */
    public static final int VARSAYILAN_AZAMI_DK=480;
    /** Atıl süre üst sınırı (dk). */
    public static final int UST_ATIL_DK=60;
    /** Azami süre üst sınırı (dk). */
    public static final int UST_AZAMI_DK=480;

    /** Oturum anahtarı (HMAC-SHA256) baytı. */
    static final int ANAHTAR_BAYT=32;

    /** Oturum kanıtı biçim sürümü. Üretici ve imzalayan aynı sürümü okuyup bağlamalı. */
    static final String KANIT_SURUMU="v1";

    private static final System.Logger LOG=System.getLogger(ImzaOturumu.class.getName());
    private static final DateTimeFormatter ISO=
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX",Locale.ROOT);

    /** Oturumun kapanma nedeni. */
    public enum Neden{ATIL,AZAMI,KART,KULLANICI,SUNUCU,YENI_OTURUM,GIRIS_HATASI,KANIT_GECERSIZ,KAPANIS}

    /**
     * Sunucu kanıtı doğrulamasının sonucu: {@link #dogrula}. Yalnız {@link #KANIT_GECERSIZ} oturumu
     * <em>kapatır</em>; {@link #OTURUM_YOK} ve {@link #SURESI_DOLMUS} oturuma dokunmaz.
     */
    public enum Dogrulama{
        /** Kanıt doğrulandı; imza atılabilir. */
        TAMAM,
        /** Oturum zaten yok/bu kimlikte değil; durum değişmedi. */
        OTURUM_YOK,
        /** Kanıt tutmadı veya çözümlenemedi → oturum kapatıldı. */
        KANIT_GECERSIZ,
        /** Kanıtın geçerlilik süresi geçmiş; oturum açık kalır. */
        SURESI_DOLMUS
    }

    /** Oturum ayarları. {@link #ayardan} geçersiz değerleri varsayılana düşürür. */
    public record Sinirlar(boolean acik,int atilDk,int azamiDk){
        /**
         * Zero or negative values fall back to the defaults, and larger ones are capped. For
         * example, atilDk 90 with azamiDk 20 caps idle to 60 and then lowers it to 20.
         */
        public Sinirlar{
            atilDk=aralik(atilDk,VARSAYILAN_ATIL_DK,UST_ATIL_DK);
            azamiDk=aralik(azamiDk,VARSAYILAN_AZAMI_DK,UST_AZAMI_DK);
            atilDk=Math.min(atilDk,azamiDk); // atıl süre azamiyi geçemez
        }

        /** Özellik kapalı. */
        public static Sinirlar kapali(){ return new Sinirlar(false,VARSAYILAN_ATIL_DK,VARSAYILAN_AZAMI_DK); }

        /** Metin ayarlardan kurar; geçersiz/boş sayı varsayılana düşer, yalnız "false" özelliği kapatır. */
        public static Sinirlar ayardan(String acik,String atil,String azami){
            // Only "false" disables the feature, in any case and after trimming. Null, blank or
            // any other text leaves it on.
            return new Sinirlar(!"false".equalsIgnoreCase(acik==null?"":acik.trim()),
                    sayi(atil,VARSAYILAN_ATIL_DK),sayi(azami,VARSAYILAN_AZAMI_DK));
        }

        private static int sayi(String s,int varsayilan){
            // Null, blank or non-numeric text yields the default, and so does a number beyond int
            // range.
            try{ return Integer.parseInt(s==null?"":s.trim()); }catch(NumberFormatException e){ return varsayilan; }
        }
        private static int aralik(int deger,int varsayilan,int ust){
            // Only the upper bound is enforced here; non-positive means unset.
            return deger<=0?varsayilan:Math.min(deger,ust);
        }
    }

    /** Açık oturumun salt-okunur görünümü ({@link #gorunum}). */
    public record Gorunum(String oturumId,String hekimTc,LocalDateTime acilis,
                          LocalDateTime sonKullanim,LocalDateTime bitis,
                          int atilDk,int azamiDk){
        /** Dolma anına kalan dakika (dolmuşsa 0). */
        public long kalanDakika(LocalDateTime simdi){
            // A past end is clamped to 0. toMinutes truncates, so 59 seconds left reports 0.
            return Math.max(0,Duration.between(simdi,bitis).toMinutes());
        }
    }

    /** PIN gerektiren bir işi, oturumun belleğindeki PIN ile çalıştırmak için. */
    @FunctionalInterface
    public interface PinIsi<T>{ T calistir(char[] pin) throws Exception; }

    /**
     * All expiry decisions read this clock, and they compare its values with the system-zone wall
     * times that IsoTime returns.
     */
    private final Supplier<LocalDateTime> saat;
    /**
     * The limits are read on every call, while ac copies the idle and maximum minutes into the
     * session when it opens.
     */
    private volatile Sinirlar sinirlar;

    // ---- oturum durumu (tümü synchronized altında) ----
    private String oturumId;
    private String hekimTc;
    private String kartSeri;
    private char[] pin;
    private byte[] anahtar;
    private LocalDateTime acilis;
    private LocalDateTime sonKullanim;
    private int atilDk;
    private int azamiDk;

    /** Son kapanışın nedeni ({@link #sonKapanis}). */
    private Neden sonKapanis;

    public ImzaOturumu(Sinirlar sinirlar,Supplier<LocalDateTime> saat){
        // Null limits mean the feature is off, so ac always refuses.
        this.sinirlar=sinirlar==null?Sinirlar.kapali():sinirlar;
        this.saat=saat;
    }

    /** Özellik açık mı? Kapalıyken oturum açılamaz. */
    public boolean etkin(){ return sinirlar.acik(); }

    public Sinirlar sinirlar(){ return sinirlar; }

    /**
     * Oturumu açar. Zaten açık bir oturum varsa önce onu kapatır. PIN ve anahtar oturumun kendi
     * belleğine kopyalanır — çağıranın dizileri sıfırlanabilir. Talep edilen atıl/azami değerler
     * sınırlara kısıtlanır.
     *
     * @return oturum açıldıysa {@code true}; özellik kapalı ya da parametreler geçersizse {@code false}
     */
    public synchronized boolean ac(String yeniOturumId,String hekimTc,String kartSeri,
                                   char[] pin,byte[] anahtar,int atilDk,int azamiDk){
        // The PIN must be 4 to 16 characters and the key exactly 32 bytes. On any failure this
        // returns false and leaves an open session untouched.
        if(!sinirlar.acik()||bos(yeniOturumId)||bos(hekimTc)||bos(kartSeri)
                ||pin==null||pin.length<4||pin.length>16
                ||anahtar==null||anahtar.length!=ANAHTAR_BAYT) return false;
        // Eski PIN/anahtar ezilmeden önce açık oturum (varsa) kapatılıp sıfırlanır.
        if(this.oturumId!=null) kapatKilitli(Neden.YENI_OTURUM);

        this.oturumId=yeniOturumId.trim();
        this.hekimTc=hekimTc.trim();
        this.kartSeri=kartSeri.trim();
        this.pin=Arrays.copyOf(pin,pin.length);
        this.anahtar=Arrays.copyOf(anahtar,anahtar.length);
        // A non-positive request takes the configured limit, and larger requests are capped. With
        // limits 30/480, a request of 45/120 gives azami 120 and atil 30.
        this.azamiDk=azamiDk>0?Math.min(azamiDk,sinirlar.azamiDk()):sinirlar.azamiDk();
        // Idle is also capped by the session's own maximum, so a request of 30/20 gives atil 20.
        this.atilDk=Math.min(atilDk>0?Math.min(atilDk,sinirlar.atilDk()):sinirlar.atilDk(),this.azamiDk);
        this.acilis=saat.get();
        // Until the first signature, the idle window counts from opening.
        this.sonKullanim=acilis;
        // A freshly opened session reports no close reason.
        this.sonKapanis=null;
        LOG.log(System.Logger.Level.INFO,"İmza oturumu açıldı — "+kisa(this.oturumId)+", hekim "+PiiMask.tckn(this.hekimTc)
                +", atıl "+this.atilDk+" dk, azami "+this.azamiDk+" dk");
        return true;
    }

    /** Şu an açık bir oturum var mı? (Süresi geçmişse tespitte kapanır.) */
    public synchronized boolean acikMi(){
        suresiDolduysaKapatKilitli();
        return oturumId!=null;
    }

    /**
     * Sunucunun verdiği oturum kanıtını doğrular. Oturumun anahtarı ile işin meta verisinden
     * ({@code isId}, {@code veriOzeti}, {@code sonKullanma}) beklenen HMAC-SHA256 kanıtı üretilip gelenle
     * <em>sabit-zamanlı</em> ({@link MessageDigest#isEqual}) kıyaslanır.
     *
     * <ul>
     *   <li>{@code sonKullanma} (ISO-8601) okunamıyor → oturum kapatılır, {@link Dogrulama#KANIT_GECERSIZ};</li>
     *   <li>kanıtın geçerlilik süresi geçmiş → {@link Dogrulama#SURESI_DOLMUS}, oturum açık kalır;</li>
     *   <li>kanıt çözümlenemiyor/tutmuyor → oturum kapatılır, {@link Dogrulama#KANIT_GECERSIZ}.</li>
     * </ul>
     *
     * @return bkz. {@link Dogrulama}
     */
    public synchronized Dogrulama dogrula(String isOturumId,String hekimTc,String isId,
                                       String veriOzeti,String sonKullanma,String kanitB64){
        // An expired session is closed first and then answers OTURUM_YOK.
        suresiDolduysaKapatKilitli();
        if(this.oturumId==null||bos(isOturumId)||!this.oturumId.equals(isOturumId.trim())
                ||bos(hekimTc)||!this.hekimTc.equals(hekimTc.trim())){
            return Dogrulama.OTURUM_YOK;       // oturum yok/bu kimlik değil → dokunma
        }
        // Okunamayan geçerlilik süresi geçersiz kanıt sayılır → kapat.
        LocalDateTime son=sonKullanma==null?null:IsoTime.yerel(sonKullanma).orElse(null);
        if(son==null){ kapatKilitli(Neden.KANIT_GECERSIZ); return Dogrulama.KANIT_GECERSIZ; }
        // A proof is accepted until sonKullanma plus PinPacket.SAAT_TOLERANSI. Past that, the
        // session stays open.
        if(saat.get().isAfter(son.plus(PinPacket.SAAT_TOLERANSI))){
            return Dogrulama.SURESI_DOLMUS;
        }
        byte[] gelen;
        try{
            gelen=Base64.getDecoder().decode(kanitB64==null?"":kanitB64.trim());
        }catch(IllegalArgumentException e){ gelen=new byte[0]; }
        // The proof is built from the raw sonKullanma text, not the parsed time, so the producer
        // must sign exactly the string it sends.
        byte[] beklenen=kanit(anahtar,oturumId,isId,veriOzeti,sonKullanma);
        boolean tamam=gelen.length==beklenen.length&&MessageDigest.isEqual(gelen,beklenen);
        // The computed proof is wiped once compared.
        Arrays.fill(beklenen,(byte)0);
        if(!tamam){
            LOG.log(System.Logger.Level.ERROR,"İMZA OTURUMU KANITI TUTMADI — oturum kapatıldı, iş "+isId);
            kapatKilitli(Neden.KANIT_GECERSIZ);
            return Dogrulama.KANIT_GECERSIZ;
        }
        return Dogrulama.TAMAM;
    }

    /** Gelen işteki kart seri numarası oturumun kartıyla eşleşiyor mu? Oturumun durumu değişmez. */
    public synchronized boolean kartUyuyor(String seri){
        return oturumId!=null&&!bos(seri)&&kartSeri.equals(seri.trim());
    }

    /**
     * Açık oturumun PIN'iyle bir işi çalıştırır. PIN'in bir kopyası verilir; döndükten sonra kopya
     * sıfırlanır. Oturum kapalıysa istisna.
     */
    public <T> T pinIle(PinIsi<T> is) throws Exception{
        char[] kopya;
        // The PIN is copied under the lock, but the job runs outside it. A close during the job
        // zeroes the session PIN, not this copy.
        synchronized(this){
            suresiDolduysaKapatKilitli();
            if(pin==null) throw new IllegalStateException("İmza oturumu kapalı.");
            kopya=Arrays.copyOf(pin,pin.length);
        }
        try{
            return is.calistir(kopya);
        }finally{
            // The copy is zeroed even when the job throws.
            Arrays.fill(kopya,'\0');
        }
    }

    /** Başarılı bir imzadan sonra çağrılır: <b>atıl süreyi uzatır</b> (azami süre sabit kalır). */
    public synchronized void imzaAtildi(){
        // Only the idle deadline moves; this is a no-op when no session is open.
        if(oturumId!=null) sonKullanim=saat.get();
    }

    /** Oturumu nedeniyle kapatır ve PIN/anahtarı sıfırlar (idempotent). */
    public synchronized void kapat(Neden neden){ kapatKilitli(neden); }

    /** Belirli bir oturumu kapatır (yalnızca o an açık oturum buysa). */
    public synchronized boolean kapat(String id,Neden neden){
        // The id is compared after trimming, as ac stored it.
        if(oturumId==null||bos(id)||!oturumId.equals(id.trim())) return false;
        kapatKilitli(neden);
        return true;
    }

    /** Açık oturum süresini doldurmuşsa kapatır; kapattıysa {@code true}. */
    public synchronized boolean suresiDolduysaKapat(){
        return suresiDolduysaKapatKilitli();
    }

    /** Açık oturumun salt-okunur görünümü; yoksa boş ({@link Optional}). */
    public synchronized Optional<Gorunum> gorunum(){
        suresiDolduysaKapatKilitli();
        if(oturumId==null) return Optional.empty();
        return Optional.of(new Gorunum(oturumId,hekimTc,acilis,sonKullanim,bitis(),atilDk,azamiDk));
    }

    /** Son kapanışın nedeni; hiç kapanış olmadıysa boş. */
    public synchronized Optional<Neden> sonKapanis(){ return Optional.ofNullable(sonKapanis); }

    /** Açık oturumun başlık satırı: {@code oturumId;sonKullanim;bitis}. Oturum yoksa boş. */
    public String baslik(){
        // gorunum takes the lock and may close an expired session first.
        return gorunum().map(g->g.oturumId()+";"+ofsetli(g.sonKullanim())+";"+ofsetli(g.bitis()))
                .orElse("");
    }

    /**
     * Oturum kanıtı: HMAC-SHA256(sır, {@code KANIT_SURUMU "|" oturumId "|" isId "|" veriOzeti(büyük harf) "|" sonKullanma}).
     */
    static byte[] kanit(byte[] sir,String oturumId,String isId,String veriOzeti,String sonKullanma){
        // Null fields become empty. Only veriOzeti is trimmed and upper-cased, so digest case does
        // not matter; e.g. "v1|S|J|AB12|T".
        String mesaj=KANIT_SURUMU+"|"+oturumId+"|"+bosIse(isId)+"|"+bosIse(veriOzeti).trim().toUpperCase(Locale.ROOT)+"|"
                +bosIse(sonKullanma);
        try{
            Mac mac=Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sir,"HmacSHA256"));
            return mac.doFinal(mesaj.getBytes(StandardCharsets.UTF_8));
        }catch(GeneralSecurityException e){
            // A missing algorithm is rethrown unchecked, so callers see no checked exception.
            throw new IllegalStateException("HmacSHA256 yok",e);
        }
    }

    private LocalDateTime bitis(){
        LocalDateTime atil=sonKullanim.plusMinutes(atilDk);
        LocalDateTime azami=acilis.plusMinutes(azamiDk);
        // The earlier of the two deadlines wins. Opened 09:00 with azami 480 and atil 30, a last
        // signature at 16:45 gives 17:15 against 17:00, so 17:00.
        return atil.isBefore(azami)?atil:azami;
    }

    /** Süre dolduysa kapatır; dolduğunu belirten sonucu döndürür. Monitör altında çağrılır. */
    private boolean suresiDolduysaKapatKilitli(){
        if(oturumId==null) return false;
        LocalDateTime simdi=saat.get();
        // Maximum is checked first, so a session past both limits records AZAMI. The deadline
        // instant itself counts as expired.
        if(!simdi.isBefore(acilis.plusMinutes(azamiDk))){ kapatKilitli(Neden.AZAMI); return true; }
        if(!simdi.isBefore(sonKullanim.plusMinutes(atilDk))){ kapatKilitli(Neden.ATIL); return true; }
        return false;
    }

    private void kapatKilitli(Neden neden){
        // With no open session this does nothing, so a repeated close keeps the first reason.
        if(oturumId==null) return;
        // These are the session's own copies, zeroed before the references are dropped.
        if(pin!=null) Arrays.fill(pin,'\0');
        if(anahtar!=null) Arrays.fill(anahtar,(byte)0);
        LOG.log(System.Logger.Level.INFO,"İmza oturumu kapandı — "+kisa(oturumId)+" ("+neden+")");
        pin=null; anahtar=null; oturumId=null; hekimTc=null; kartSeri=null; acilis=null; sonKullanim=null;
        sonKapanis=neden;
    }

    /** Zamanı sistem saat dilimiyle ofsetli ISO biçiminde ({@code +03:00}) yazar. */
    private static String ofsetli(LocalDateTime t){ return t.atZone(ZoneId.systemDefault()).format(ISO); }

    /** Günlükler için kısa oturum kimliği (ilk 8 karakter). */
    private static String kisa(String id){ return id.length()>8?id.substring(0,8):id; }

    private static boolean bos(String s){ return s==null||s.isBlank(); }

    private static String bosIse(String s){ return s==null?"":s; }
}
