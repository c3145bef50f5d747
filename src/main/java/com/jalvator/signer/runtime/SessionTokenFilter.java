/*
 * Servlet filter that, when a configuration flag enables it, lets a request through only if it
 * carries the token held by RuntimeInfo. Otherwise it answers 401 with a plain-text message.
 * Checks run in a fixed order: disabled flag, OPTIONS method, exempt path, runtime info readiness,
 * then token comparison. Each early exit either passes the request down the chain or writes the
 * rejection and stops. At construction it logs the flag state once, raising it to an error when
 * MultiSessionEvidence reports an agent from another session.
 */
package com.jalvator.signer.runtime;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * İsteklere oturuma özel jetonla erişim denetimi uygulayan filtre;
 * <em>varsayılan: KAPALI</em> ({@code app.security.requireToken=false}).
 *
 * <p><strong>Açıkken:</strong> {@code X-DSigner-Token} başlığındaki (ya da {@code dsignerToken}
 * sorgu parametresindeki) jeton {@link RuntimeInfo#getToken() çalışma zamanı jetonu} ile
 * eşleşmiyorsa istek <strong>401 Unauthorized</strong> ile reddedilir.</p>
 *
 * <p><strong>İstisnalar:</strong>
 * <ul>
 *   <li>{@code /.../system/info} — başka oturum/istemcinin canlılık yoklaması.</li>
 *   <li>{@code OPTIONS} (CORS ön uçuş istekleri).</li>
 * </ul>
 *
 * <p>Filtre zincirinde çok erken sırada çalışır.</p>
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class SessionTokenFilter extends OncePerRequestFilter {

	/**
	 * Jeton denetiminin atlandığı yollar.
	 */
	private static final Set<String> EXEMPT_PATHS = Set.of(
			"/api/v2/esign/system/info",
			"/codenfast/esignature/system/info");

	/**
	 * Jeton denetiminin açık ({@code true}) ya da kapalı ({@code false}) olduğu;
	 * {@code app.security.requireToken} değeridir.
	 */
	private final boolean requireToken;

	/**
	 * @param requireToken {@code app.security.requireToken} bayrağı
	 */
	public SessionTokenFilter(@Value("${app.security.requireToken:false}") boolean requireToken) {
		this.requireToken = requireToken;
		// Runs once when the bean is built. The evidence is gathered at that moment and is not
		// checked again later.
		logStartupState(requireToken, MultiSessionEvidence.current());
	}

	/**
	 * Açılışta jeton denetiminin durumunu günlüğe yazar. Denetim kapalıyken bu makinede başka bir
	 * oturumun ajanı çalıştığı kanıtlanmışsa hata, aksi halde uyarı yazar.
	 */
	static void logStartupState(boolean requireToken, MultiSessionEvidence environmentEvidence) {
		if (requireToken) {
			log.info("Oturum jetonu doğrulaması ETKİN: '{}' başlığı (veya '{}' parametresi) zorunlu.",
					"X-DSigner-Token", "dsignerToken");
			return;
		}
		// A null evidence object is treated as no evidence and falls through to the warning.
		if (environmentEvidence != null && environmentEvidence.isMultiSessionProven()) {
			log.error("Oturum jetonu doğrulaması KAPALI (app.security.requireToken=false) ancak bu makinede "
							+ "BAŞKA bir oturumun e-imza ajanı ÇALIŞIYOR ({}). Uçlar şu anda korumasızdır: "
							+ "diğer oturumun istemcisi bu ajana bağlanıp kart sahibinin kimlik bilgilerini "
							+ "okuyabilir. Ayar DERHAL true yapılmalıdır.",
					environmentEvidence.describe());
			return;
		}
		log.warn("Oturum jetonu doğrulaması KAPALI (app.security.requireToken=false); açılışta bu makinede "
				+ "başka bir oturumun e-imza ajanı saptanmadı. Terminal sunucu/RDP gibi ÇOK OTURUMLU "
				+ "makinelerde bu ayar true yapılmalıdır: aksi halde aynı makinedeki başka bir oturumun "
				+ "istemcisi bu ajana bağlanıp kart sahibinin kimlik bilgilerini okuyabilir.");
	}

	public boolean isRequireToken() {
		return requireToken;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		// With the flag off every request passes, including requests that carry no token at all.
		if (!requireToken) {
			filterChain.doFilter(request, response);
			return;
		}

		// CORS ön uçuş istekleri jeton taşımaz.
		if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
			filterChain.doFilter(request, response);
			return;
		}

		String path = requestPath(request);
		// Matching is exact on the normalized path. "/api/v2/esign/system/info/" is exempt after
		// trimming, but "/api/v2/esign/system/info/x" is not.
		if (EXEMPT_PATHS.contains(path)) {
			filterChain.doFilter(request, response);
			return;
		}

		// Çalışma zamanı bilgisi henüz yoksa karşılaştırılacak jeton da yoktur.
		if (!RuntimeInfo.isInitialized()) {
			log.error("Oturum jetonu doğrulaması açık ancak çalışma zamanı bilgisi yok; istek reddedildi: {} {}",
					request.getMethod(), path);
			reject(response, "Sunucu henüz hazır değil, lütfen birkaç saniye sonra yeniden deneyin.");
			return;
		}

		String provided = extractToken(request);
		// A missing token arrives here as null and is compared like any other value. The log only
		// tells a missing token apart from a mismatched one.
		if (!SessionToken.matches(RuntimeInfo.getToken(), provided)) {
			log.warn("Jeton doğrulaması başarısız, istek reddedildi: {} {} (jeton {})",
					request.getMethod(), path, provided == null ? "gönderilmemiş" : "eşleşmedi");
			reject(response,
					"Bu isteğe izin verilmedi: geçerli bir oturum jetonu gönderilmedi. "
							+ "İstemci, 'X-DSigner-Token"
							+ "' başlığını bu oturumun çalışma zamanı dosyasındaki jeton ile göndermelidir.");
			return;
		}

		filterChain.doFilter(request, response);
	}

	/**
	 * Jetonu istekte arar. Önce {@code X-DSigner-Token} başlığına bakar; yoksa
	 * {@code dsignerToken} sorgu parametresine düşer.
	 */
	public static String extractToken(HttpServletRequest request) {
		String header = request.getHeader("X-DSigner-Token");
		// A blank header falls back to the query parameter instead of counting as an empty token.
		if (header != null && !header.isBlank()) {
			return header.trim();
		}
		return QueryStringParser.firstValue(request.getQueryString(), "dsignerToken");
	}

	/**
	 * İstek yolunu bağlam yolu ve sondaki {@code /} olmadan döndürür (örn. {@code /api/v1/esign/info}).
	 * Atlama kümesi bunu bekler.
	 */
	private static String requestPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri == null || uri.isEmpty()) {
			return "/";
		}
		String contextPath = request.getContextPath();
		// For example, context "/app" with URI "/app/api/v2/esign/system/info/" gives
		// "/api/v2/esign/system/info".
		if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		// The length check keeps a bare "/" from being trimmed to an empty string.
		if (uri.length() > 1 && uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}
		// A URI equal to the context path leaves an empty string, which is reported as "/".
		return uri.isEmpty() ? "/" : uri;
	}

	private static void reject(HttpServletResponse response, String message) throws IOException {
		// The rejection is written directly and doFilterInternal returns without calling the
		// chain, so the request goes no further.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(message);
	}
}
