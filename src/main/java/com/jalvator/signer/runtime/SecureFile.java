/*
 * Stores a text value on disk encrypted with AES-256-GCM, using a random 32-byte key kept in a
 * separate side file. write encodes the text as UTF-8, loads the key or creates it, and encrypts
 * into a layout of marker, IV and ciphertext. It then replaces the data file by moving a temp file
 * over it. read reverses these steps and returns empty, rather than throwing, when input is
 * missing, oversized, has an unknown marker or fails authentication. delete leaves the key file in
 * place, and each call zeroes its plaintext and key copies in a finally block.
 */
package com.jalvator.signer.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hassas metni bu makineye özgü bir anahtarla AES-256-GCM ile şifreleyip diske yazan ve okuyan
 * küçük yardımcı.
 *
 * <p>Anahtar bu sınıfın kendi içinde ({@value #KEY_BYTES} rastgele bayt) üretilir ve ayrı bir yan
 * dosyaya yazılır; böylece korumanın sınırı işletim sisteminin dosya izinleridir (POSIX'te 0600).
 */
public final class SecureFile {

	/** Şifreli dosyanın başındaki biçim işareti; şifrelemede ek doğrulanan veri olarak da kullanılır. */
	private static final byte[] MAGIC = {'M', 'D', 'L', 'S', '1'};

	/**
	 * Key length in bytes. 32 bytes selects AES-256, and readKey rejects a key file of any other
	 * size.
	 */
	private static final int KEY_BYTES = 32;
	/**
	 * Length of the GCM nonce, stored right after the marker in each file. A fresh one is drawn on
	 * every encrypt.
	 */
	private static final int IV_BYTES = 12;
	/**
	 * GCM adds a 128-bit tag to the ciphertext, so each file is 16 bytes longer than the marker,
	 * IV and plaintext together.
	 */
	private static final int TAG_BITS = 128;

	/** Şifreli dosya için kabul edilen en büyük boyut; daha büyük dosyalar okunmadan yok sayılır. */
	private static final long MAX_FILE_BYTES = 64L * 1024;

	private static final System.Logger LOG = System.getLogger(SecureFile.class.getName());

	private final Path dataFile;
	private final Path keyFile;

	/**
	 * @param dataFile şifreli içeriğin yazıldığı dosya
	 * @param keyFile  anahtarın (rastgele {@value #KEY_BYTES} bayt) yazıldığı yan dosya
	 */
	public SecureFile(Path dataFile, Path keyFile) {
		// Both paths are made absolute, so a bare name like "data.bin" still has a parent
		// directory, which writeAtomically requires.
		this.dataFile = dataFile.toAbsolutePath();
		this.keyFile = keyFile.toAbsolutePath();
	}

	public Path path() {
		return dataFile;
	}

	/** Şifreli içerik dosyası diskte var mı (çözülebilir olup olmadığına bakılmaz). */
	public boolean exists() {
		return Files.isRegularFile(dataFile);
	}

	/**
	 * Şifresi çözülmüş içeriği döndürür. Dosya yoksa, boyutu makul sınırların dışındaysa, anahtar
	 * eksik ya da değişmişse {@code empty} döner. Boyut sınırı, içeriği okumadan dosyayı eleyip aşırı
	 * büyük dosyanın belleği tüketmesini engeller.
	 */
	public Optional<String> read() {
		byte[] plain = null;
		try {
			if (!Files.isRegularFile(dataFile)) {
				return Optional.empty();
			}
			long size = Files.size(dataFile);
			// Rejects files of 17 bytes or fewer, which cannot hold the marker, the IV and any
			// ciphertext, and files over 65536 bytes. This happens before any content is read.
			if (size <= MAGIC.length + IV_BYTES || size > MAX_FILE_BYTES) {
				LOG.log(System.Logger.Level.WARNING, "Şifreli dosya beklenmedik boyutta, yok sayılıyor: " + dataFile +
						" (" + size + " bayt)");
				return Optional.empty();
			}
			// A missing or wrong-sized key yields empty and never creates a key; only write
			// creates one.
			byte[] key = readKey();
			if (key == null) {
				return Optional.empty();
			}
			try {
				plain = decrypt(Files.readAllBytes(dataFile), key);
			} finally {
				// The key copy is zeroed whether decryption succeeded, returned null or threw.
				Arrays.fill(key, (byte) 0);
			}
			// decrypt returns null for an unknown marker or a failed tag check, and both cases map
			// to empty here.
			return plain == null ? Optional.empty() : Optional.of(new String(plain, StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			LOG.log(System.Logger.Level.WARNING, "Şifreli dosya okunamadı: " + dataFile + " — " + e.getMessage());
			return Optional.empty();
		} finally {
			if (plain != null) {
				// Çözülmüş içerik bellekte kalmasın; anahtar gibi sıfırla.
				Arrays.fill(plain, (byte) 0);
			}
		}
	}

	/**
	 * İçeriği AES-256-GCM ile şifreleyip diske yazar; gerekiyorsa anahtarı da üretir. Yazım atomiktir
	 * ({@link #writeAtomically}): süreç yarıda ölse bile dosya eski hâliyle kalır.
	 *
	 * @return yazım başarılıysa {@code true}
	 */
	public boolean write(String content) {
		// null is rejected without touching the disk. An empty string is still encrypted and gives
		// a 33-byte file (5 + 12 + 16).
		if (content == null) {
			return false;
		}
		byte[] plain = content.getBytes(StandardCharsets.UTF_8);
		byte[] key = null;
		try {
			Path directory = dataFile.getParent();
			if (directory != null) {
				Files.createDirectories(directory);
			}
			// An existing valid key is reused, so the file stays readable by read. A new key is
			// made only when the key file is absent or not exactly 32 bytes.
			key = loadOrCreateKey();
			// Encryption completes in memory before writeAtomically runs, so the data file is
			// replaced only once the sealed bytes exist.
			writeAtomically(dataFile, encrypt(plain, key));
			return true;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			LOG.log(System.Logger.Level.WARNING, "Şifreli dosya yazılamadı: " + dataFile + " — " + e.getMessage());
			return false;
		} finally {
			Arrays.fill(plain, (byte) 0);
			if (key != null) {
				Arrays.fill(key, (byte) 0);
			}
		}
	}

	/** İçerik dosyasını siler (anahtar dosyası yerinde kalır). */
	public boolean delete() {
		try {
			// Returns false both when no file existed and when deletion failed.
			return Files.deleteIfExists(dataFile);
		} catch (IOException | RuntimeException e) {
			LOG.log(System.Logger.Level.WARNING, "Şifreli dosya silinemedi: " + dataFile);
			return false;
		}
	}

	private static byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException {
		// Output layout is marker, then the 12-byte IV, then ciphertext with tag. For example, 3
		// plaintext bytes give 5 + 12 + (3 + 16) = 36 bytes.
		byte[] iv = new byte[IV_BYTES];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		// The marker is bound in as associated data, so altering the stored marker also makes the
		// tag check fail on decrypt.
		cipher.updateAAD(MAGIC);
		byte[] sealed = cipher.doFinal(plain);
		byte[] out = new byte[MAGIC.length + IV_BYTES + sealed.length];
		System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
		System.arraycopy(iv, 0, out, MAGIC.length, IV_BYTES);
		System.arraycopy(sealed, 0, out, MAGIC.length + IV_BYTES, sealed.length);
		return out;
	}

	/** Şifreyi çözer; bayt dizisi döner, çözülemezse {@code null}. Çağıran işi bitince sıfırlamalı. */
	private static byte[] decrypt(byte[] raw, byte[] key) {
		// Repeats read's size guard so direct calls cannot reach the copyOfRange and length
		// arithmetic below with too few bytes.
		if (raw.length <= MAGIC.length + IV_BYTES) {
			return null;
		}
		for (int i = 0; i < MAGIC.length; i++) {
			if (raw[i] != MAGIC[i]) {
				LOG.log(System.Logger.Level.WARNING, "Şifreli dosyanın biçimi tanınmadı, yok sayılıyor.");
				return null;
			}
		}
		try {
			byte[] iv = Arrays.copyOfRange(raw, MAGIC.length, MAGIC.length + IV_BYTES);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(MAGIC);
			// Decrypts from offset 17 to the end. The last 16 bytes must verify as the tag,
			// otherwise doFinal throws and null is returned.
			return cipher.doFinal(raw, MAGIC.length + IV_BYTES, raw.length - MAGIC.length - IV_BYTES);
		} catch (GeneralSecurityException e) {
			// GCM doğrulaması (etiket) tutmadı: anahtar değişmiş ya da dosya kurcalanmış/bozulmuş.
			LOG.log(System.Logger.Level.WARNING, "Şifreli dosya çözülemedi (anahtar değişmiş ya da dosya bozulmuş olabilir): dosya yok sayılıyor.");
			return null;
		}
	}

	/** Anahtar dosyasını okur; {@value #KEY_BYTES} boyutunda değilse ya da okunamazsa {@code null}. */
	private byte[] readKey() {
		try {
			// Only a regular file of exactly 32 bytes counts as a key.
			if (!Files.isRegularFile(keyFile) || Files.size(keyFile) != KEY_BYTES) {
				return null;
			}
			return Files.readAllBytes(keyFile);
		} catch (IOException | RuntimeException e) {
			LOG.log(System.Logger.Level.WARNING, "Anahtar okunamadı: " + keyFile);
			return null;
		}
	}

	/** Anahtarı okur; yoksa rastgele üretip izinleri daraltarak yazar. */
	private byte[] loadOrCreateKey() throws IOException {
		byte[] existing = readKey();
		if (existing != null) {
			return existing;
		}
		byte[] key = new byte[KEY_BYTES];
		new SecureRandom().nextBytes(key);
		// The new key goes through the same temp-file move, so where POSIX permissions are
		// supported it is restricted to the owner as well.
		writeAtomically(keyFile, key);
		return key;
	}

	/**
	 * İçeriği önce aynı klasörde geçici bir dosyaya yazar ve taşıyarak hedefin üzerine koyar. Böylece
	 * süreç yazımın ortasında ölse bile hedef dosya ya bütünüyle eski hâlinde kalır ya da bütünüyle
	 * yeni hâlinde olur. Atomik taşıma desteklenmiyorsa düz {@code REPLACE_EXISTING} ile taşınır.
	 * Yazım ya da taşıma başarısızsa geçici dosya silinir.
	 */
	private static void writeAtomically(Path target, byte[] content) throws IOException {
		Path directory = target.getParent();
		if (directory == null) {
			throw new IOException("Hedef klasör belirlenemedi: " + target);
		}
		Files.createDirectories(directory);
		// The temp file is created in the target's own directory, so the move stays within one
		// directory. Its name starts with the target's file name followed by a dot.
		Path temp = Files.createTempFile(directory, target.getFileName() + ".", ".tmp");
		boolean moved = false;
		try {
			Files.write(temp, content);
			// Permissions are set on the temp file before the move, so the target has them from
			// the moment it appears.
			restrictToOwner(temp);
			try {
				Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				// This fallback still replaces the target, but without the all-or-nothing
				// guarantee of the atomic move.
				Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
			}
			// Set only after a successful move, so the finally block removes the temp file on
			// every failure path.
			moved = true;
		} finally {
			if (!moved) {
				// Yazım ya da taşıma bozuldu: geçici dosya klasörde kalmasın.
				try {
					Files.deleteIfExists(temp);
				} catch (IOException | RuntimeException ignore) {
					// Geçici dosya silinemese de hedefe dokunulmamıştır: sessiz geç.
				}
			}
		}
	}

	/** POSIX sistemlerde dosyayı yalnızca sahibine okuyup yazdırır (0600). Windows'ta sessiz atlanır. */
	private static void restrictToOwner(Path path) {
		try {
			Set<PosixFilePermission> ownerOnly = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
			// Failures are swallowed, so on file systems without POSIX attributes the file keeps
			// its default permissions.
			Files.setPosixFilePermissions(path, ownerOnly);
		} catch (IOException | RuntimeException ignore) {
			// Dosya sistemi POSIX izinlerini desteklemiyor (örn. Windows): sorun değil.
		}
	}
}
