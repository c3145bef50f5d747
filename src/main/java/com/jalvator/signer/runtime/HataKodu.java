/*
 * Catalogue of user-facing errors for the signing flow. Each constant pairs a message to show the
 * user with a suggested remedy, and ImzaHatasi carries one constant so a handler can present both
 * texts together.
 */
package com.jalvator.signer.runtime;

/**
 * Kullanıcıya dönük hata kataloğu.
 *
 * <p>Her kod, kullanıcıya gösterilecek bir {@link #mesaj()} ve bir
 * {@link #cozum()} önerisi taşır.
 */
public enum HataKodu {

    PIN_EKSIK(
            "PIN gönderilmedi.",
            "İmza isteğine kart PIN'ini ekleyin (X-DSigner-Pin başlığı)."),

    KART_YOK(
            "Bu kişiye ait akıllı kart bulunamadı.",
            "Kartın okuyucuya takılı olduğundan emin olun."),

    KART_BASKASININ(
            "Okuyucudaki kart bu işlemin sahibine ait değil.",
            "Doğru kartı takıp yeniden deneyin."),

    /**
     * The three PIN-related outcomes are separate constants so the user sees different warnings:
     * the card is already locked, exactly one attempt remains, or a wrong try was recorded with
     * attempts still left.
     */
    KART_KILITLI(
            "Kart kilitli. Yanlış PIN sınırı aşılmış.",
            "Kart yalnız PUK koduyla açılır; kartı veren kuruma başvurun."),

    PIN_SON_HAK(
            "PIN yanlış. Kartta SON DENEME HAKKI kaldı.",
            "Bir yanlış deneme daha kartı kilitler. PIN'inizden emin değilseniz denemeyin."),

    PIN_YANLIS(
            "PIN yanlış.",
            "Kartta hatalı deneme kaydedildi; kalan hakkınız sınırlı."),

    KART_GIRISI_BASARISIZ(
            "Kart girişi başarısız oldu; sebep PIN değil görünüyor.",
            "Kartı çıkarıp yeniden takın. Sürerse günlükle birlikte destek birimine bildirin."),

    KART_ALTYAPISI_YOK(
            "Kart altyapısına erişilemiyor.",
            "E-imza uygulamasını kapatıp yeniden açın. Sürerse bilgisayarı yeniden başlatın."),

    SURUCU_YOK(
            "Kartın sürücüsü bulunamadı.",
            "Kart üreticisinin PKCS#11 sürücüsünü kurun."),

    SURUCU_ACILMADI(
            "Kart sürücüsü kartı açamadı.",
            "Kartı çıkarıp yeniden takın; okuyucuyu farklı bir USB girişine bağlayın. "
                    + "Sürerse Araçlar > Log Gönder ile günlüğü iletin."),

    IMZA_BASARISIZ(
            "İmza oluşturulamadı.",
            "Yeniden deneyin. Sürerse günlükle birlikte destek birimine bildirin."),

    SGK_ERISIM(
            "SGK Medula servisine ulaşılamadı.",
            "İnternet bağlantısını ve SGK erişimini denetleyin "
                    + "(uygulamada Araçlar > SGK Erişim Testi)."),

    /**
     * Generic fallback entry whose message names no specific cause; its remedy points the user to
     * sending the log from the application.
     */
    BEKLENMEDIK(
            "İşlem tamamlanamadı.",
            "Yeniden deneyin. Sürerse uygulamadan Araçlar > Log Gönder ile "
                    + "günlüğü iletin.");

    /**
     * Both texts are set once per constant in the constructor and never change afterwards.
     */
    private final String mesaj;
    private final String cozum;

    HataKodu(String mesaj, String cozum) {
        this.mesaj = mesaj;
        this.cozum = cozum;
    }

    public String mesaj() {
        return mesaj;
    }

    public String cozum() {
        return cozum;
    }
}
