/*
 * Masks personal data for logs and messages. Most maskers return NULL_TEXT for null input and MASK
 * for blank input, while dn and metin return empty text unchanged. dn masks attribute values
 * inside a distinguished name and then passes the result to metin. metin replaces each standalone
 * eleven-digit run through tckn, so such runs outside the masked attributes are caught too.
 */
package com.jalvator.signer.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PiiMask {

    /**
     * Matches exactly eleven digits with no digit on either side, so a twelve-digit run is not
     * matched at all.
     */
    private static final Pattern ELEVEN_DIGITS = Pattern.compile("(?<![0-9])[0-9]{11}(?![0-9])");
    /**
     * Group 1 holds the separator, the attribute name or OID, and the '='. Group 2 holds the value
     * up to the next ',' or '+'. Case is ignored.
     */
    private static final Pattern DN_SENSITIVE = Pattern.compile(
            "(?i)((?:\\A|,|\\+)\\s*(?:CN|SERIALNUMBER|GIVENNAME|SURNAME|SN"
                    + "|(?:OID\\.)?2\\.5\\.4\\.(?:3|4|5|42))\\s*=)([^,+]*)");

    private static final String MASK = "***";

    private static final String NULL_TEXT = "(yok)";

    private PiiMask() {

    }

    /**
     * Keeps the first three and last two characters of the trimmed text: "12345678901" becomes
     * "123", then six stars, then "01". Text under eight characters gives MASK.
     */
    public static String tcknOrta(String tckn) {
        if (tckn == null) {
            return NULL_TEXT;
        }
        String d = tckn.trim();
        if (d.isEmpty()) {
            return MASK;
        }
        if (d.length() < 8) {
            return MASK;
        }
        return d.substring(0, 3) + "*".repeat(d.length() - 5) + d.substring(d.length() - 2);
    }

    /**
     * Keeps the last four characters of the trimmed text: "12345678901" becomes seven stars
     * followed by "8901". Four characters or fewer give MASK.
     */
    public static String tckn(String tckn) {
        if (tckn == null) {
            return NULL_TEXT;
        }
        String d = tckn.trim();
        if (d.isEmpty()) {
            return MASK;
        }
        if (d.length() <= 4) {
            return MASK;
        }
        return "*".repeat(d.length() - 4) + d.substring(d.length() - 4);
    }

    /**
     * Each whitespace-separated word becomes its first character plus MASK, so "ab  cd" gives
     * "a*** c***".
     */
    public static String isim(String isim) {
        if (isim == null) {
            return NULL_TEXT;
        }
        String s = isim.trim();
        if (s.isEmpty()) {
            return MASK;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (String parca : s.split("\\s+")) {
            if (parca.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(parca.charAt(0)).append(MASK);
        }
        return sb.length() == 0 ? MASK : sb.toString();
    }

    public static String kullaniciAdi(String kullanici) {
        if (kullanici == null) {
            return NULL_TEXT;
        }
        String k = kullanici.trim();
        if (k.isEmpty()) {
            return MASK;
        }
        return k.charAt(0) + MASK;
    }

    public static String dn(String dn) {
        if (dn == null) {
            return NULL_TEXT;
        }
        if (dn.isEmpty()) {
            return dn;
        }
        // Masks the values of identity-bearing attributes (CN, serial number, names) in a DN.
        Matcher m = DN_SENSITIVE.matcher(dn);
        StringBuilder sb = new StringBuilder(dn.length());
        while (m.find()) {
            String deger = m.group(2);
            String maskeli;
            // Blank values stay as they are, all-digit values keep their last four digits, and any
            // other value becomes MASK. A space after '=' makes a value not all-digit. For
            // example, "SERIALNUMBER=12345678901" becomes "SERIALNUMBER=*******8901".
            if (deger.isBlank()) {
                maskeli = deger;
            } else if (deger.chars().allMatch(Character::isDigit)) {
                maskeli = tckn(deger);
            } else {
                maskeli = MASK;
            }
            // quoteReplacement stops '$' and '\' in the text from acting as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + maskeli));
        }
        m.appendTail(sb);
        return metin(sb.toString());
    }

    public static String metin(String metin) {
        if (metin == null || metin.isEmpty()) {
            return metin;
        }
        Matcher m = ELEVEN_DIGITS.matcher(metin);
        StringBuilder sb = new StringBuilder(metin.length());
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(tckn(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String sgkIstekOzeti(String tur, String xmlData, String tc, String drTckno,
                                       String tesisKodu, boolean testOrtami) {
        // pin, sgkUser and sgkPass are always MASK whatever the caller holds. xmlData shows only
        // its length, and tur and tesisKodu are printed unmasked.
        return tur + "[xmlData=" + (xmlData == null ? NULL_TEXT : xmlData.length() + " karakter")
                + ", tc=" + tckn(tc)
                + ", pin=" + MASK
                + ", drTckno=" + tckn(drTckno)
                + ", tesisKodu=" + (tesisKodu == null ? NULL_TEXT : tesisKodu)
                + ", sgkUser=" + MASK + ", sgkPass=" + MASK
                + ", testOrtami=" + testOrtami + "]";
    }

    public static String istisna(Throwable t) {
        if (t == null) {
            return NULL_TEXT;
        }
        String mesaj = t.getMessage();
        return mesaj == null ? t.getClass().getSimpleName() : metin(mesaj);
    }
}
