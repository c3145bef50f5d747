/*
 * Builds a string naming the current login session from the platform and environment variables,
 * falling back to a fixed value when none is found. It also offers helpers that make the key
 * usable in file names and compare two keys loosely. All methods are static and work only on their
 * arguments, except current, which reads the live environment.
 */
package com.jalvator.signer.runtime;

import java.util.Map;

/**
 * Aynı makinede çalışan birden fazla kopyanın birbirine karışmasını önlemek için
 * <strong>oturum anahtarını</strong> üretir.
 *
 * <p>Uygulama başlarken okuduğu çalışma zamanı keşif dosyası yalnızca kendi oturumuna aitse
 * anlamlıdır; aynı makinedeki başka bir oturumda çalışan bir e-imza uygulamasının portu ve jetonu
 * ayrıdır.
 *
 * <p>İşletim sistemine göre farklı kaynakları tek bir değerde birleştirir:
 * <ul>
 *     <li><strong>Windows:</strong> {@code SESSIONNAME} ({@code RDP-Tcp#N}, {@code Console} vb.)</li>
 *     <li><strong>Linux vb.:</strong> önce {@code XDG_SESSION_ID}, yoksa {@code DISPLAY}</li>
 *     <li><strong>macOS:</strong> her zaman tek "console" oturumu</li>
 * </ul>
 * Ortam değişkeni okunamazsa varsayılan {@link #FALLBACK} ("console") döner.
 *
 * <p>Tüm üretim ve eşleştirme saftır; ortam verisi parametre olarak verilerek test edilebilir.
 *
 * @see RuntimeDescriptor
 * @see SingleInstanceGuard
 */
public final class SessionKey {

	/**
	 * Varsayılan oturum anahtarı: yerel masaüstü oturumu.
	 */
	public static final String FALLBACK = "console";

	/**
	 * Dosya adında kullanılacak en çok karakter (aşırı uzun değerleri kırpar).
	 */
	private static final int MAX_FILE_NAME_LENGTH = 64;

	private SessionKey() {
	}

	/**
	 * Şu anki işletim sistemi ve ortam değişkenlerinden oturum anahtarını üretir.
	 */
	public static String current() {
		return derive(Platform.current(), System.getenv());
	}

	/**
	 * İşletim sistemine ve ortam değişkenlerine göre oturum anahtarını üretir (saf, test edilebilir).
	 *
	 * @param platform        hedef işletim sistemi
	 * @param environmentView ortam değişkenleri görünümü
	 */
	public static String derive(Platform platform, Map<String, String> environmentView) {
		if (platform == null || environmentView == null) {
			return FALLBACK;
		}
		// For example, on Linux with a blank XDG_SESSION_ID and DISPLAY ":0" the raw value is
		// ":0". On macOS raw is always null, so the result is always the fallback.
		String raw = switch (platform) {
			case WINDOWS -> environmentView.get("SESSIONNAME");
			case MACOS -> null;
			default -> firstNonBlank(environmentView.get("XDG_SESSION_ID"), environmentView.get("DISPLAY"));
		};
		// Whitespace-only values count as missing. Other values are trimmed, so " Console "
		// becomes "Console".
		return isBlank(raw) ? FALLBACK : raw.trim();
	}

	/**
	 * Oturum anahtarını dosya adında güvenli kullanılır hâle getirir: harf, rakam, {@code -} ve
	 * {@code _} dışındaki karakterler {@code _} ile değiştirilir ve uzunluk sınırlanır.
	 * <p>Örn. {@code "RDP-Tcp#3"} → {@code "RDP-Tcp_3"}, {@code ":0"} → {@code "_0"}.
	 */
	public static String sanitizeForFileName(String sessionKey) {
		if (isBlank(sessionKey)) {
			return FALLBACK;
		}
		String trimmed = sessionKey.trim();
		StringBuilder safe = new StringBuilder(Math.min(trimmed.length(), MAX_FILE_NAME_LENGTH));
		// Stops at 64 output characters, so a 100-character key is cut to its first 64. Only ASCII
		// letters and digits are kept, so "ü" becomes "_".
		for (int i = 0; i < trimmed.length() && safe.length() < MAX_FILE_NAME_LENGTH; i++) {
			char c = trimmed.charAt(i);
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_';
			safe.append(allowed ? c : '_');
		}
		String result = safe.toString();
		return result.isEmpty() ? FALLBACK : result;
	}

	/**
	 * İki oturum anahtarının aynı oturuma ait olup olmadığını verir. Boşluk/büyüklük farkı yok sayılır;
	 * biri boşsa asla eşleşmez.
	 */
	public static boolean matches(String first, String second) {
		if (isBlank(first) || isBlank(second)) {
			return false;
		}
		// Compares raw keys, not sanitized ones. " rdp-tcp#3" matches "RDP-Tcp#3 ", but
		// "RDP-Tcp#3" does not match "RDP-Tcp_3".
		return first.trim().equalsIgnoreCase(second.trim());
	}

	private static String firstNonBlank(String first, String second) {
		// If both values are blank this returns the second, which derive then treats as missing.
		return !isBlank(first) ? first : second;
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
