package com.jalvator.signer.services;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * ECDSA imzalarını DER biçiminden düz birleşim (R||S) biçimine çevirir.
 */
public class ECDSAFormatConverter
{
    /**
     * İmza zaten düz birleşim (R||S) uzunluğundaysa olduğu gibi döndürür;
     * 0x30 ile başlıyorsa DER kabul edip çevirir, aksi hâlde değiştirmeden döndürür.
     *
     * @param sig giriş imza dizisi (DER veya düz birleşim)
     * @param keyBits anahtarın bit uzunluğu (256, 384, vb.)
     * @return düz birleşim (R||S) biçiminde imza dizisi
     */
    public static byte[] ensureRawFormat(byte[] sig, int keyBits) throws IOException
    {
        // This is the byte length per coordinate, rounded up: 256 bits gives 32 and 521 bits gives
        // 66.
        final int n = (keyBits + 7) / 8;
        // The length test runs before the 0x30 test because a raw R||S value may itself start with
        // byte 0x30. An empty array throws here unless 2 * n is 0.
        if (sig.length == 2 * n) return sig;
        if (sig[0] == 0x30) return convertDerToRaw(sig, keyBits);
        return sig;
    }

    /**
     * DER biçiminde kodlanmış ECDSA imzasını düz birleşim (R||S) biçimine çevirir.
     *
     * @param derSignature DER biçiminde kodlanmış imza dizisi
     * @param keyBitLen anahtarın bit uzunluğu
     * @return düz birleşim (R||S) biçiminde imza dizisi
     */
    public static byte[] convertDerToRaw(byte[] derSignature, int keyBitLen) throws IOException
    {
        final int n = (keyBitLen + 7) / 8;
        int index = 0;

        if (derSignature[index++] != 0x30)
            throw new IOException("Not a DER ECDSA signature (expected 0x30)");

        int totalLen = derSignature[index++] & 0xFF;
        // A long-form length, such as 0x81 LL once a P-521 sequence exceeds 127 bytes, is skipped.
        // The total length is never checked.
        if ((totalLen & 0x80) != 0) {
            int numLenBytes = totalLen & 0x7F;
            index += numLenBytes;
        }

        if (derSignature[index++] != 0x02)
            throw new IOException("Invalid R marker in DER signature");

        // R and S lengths are read as single short-form bytes.
        int rLen = derSignature[index++] & 0xFF;
        byte[] rBytes = Arrays.copyOfRange(derSignature, index, index + rLen);
        index += rLen;

        if (derSignature[index++] != 0x02)
            throw new IOException("Invalid S marker in DER signature");

        int sLen = derSignature[index++] & 0xFF;
        byte[] sBytes = Arrays.copyOfRange(derSignature, index, index + sLen);

        // Pozitif tamsayı olarak yorumla (baştaki işaret baytı önemsizdir)
        BigInteger rBig = new BigInteger(1, rBytes);
        BigInteger sBig = new BigInteger(1, sBytes);

        // P-256: n=32, P-384: n=48, P-521: n=66
        byte[] rRaw = formatInteger(rBig, n);
        byte[] sRaw = formatInteger(sBig, n);

        byte[] raw = new byte[n * 2];
        System.arraycopy(rRaw, 0, raw, 0,  n);
        System.arraycopy(sRaw, 0, raw, n,  n);
        return raw;
    }

    /**
     * BigInteger'ı tam olarak length baytlık büyük-sonlu diziye yerleştirir:
     * uzunsa baştaki baytlar atılır, kısaysa başa sıfır eklenir.
     */
    private static byte[] formatInteger(BigInteger value, int length)
    {
        // toByteArray adds a 0x00 sign byte when the top bit is set, so a 32-byte R becomes 33
        // bytes and that leading byte is dropped below. A shorter value, for example 31 bytes, is
        // left-padded with zeros.
        byte[] raw = value.toByteArray();
        if (raw.length == length) return raw;

        byte[] formatted = new byte[length];
        if (raw.length > length) {
            System.arraycopy(raw, raw.length - length, formatted, 0, length);
        } else {
            System.arraycopy(raw, 0, formatted, length - raw.length, raw.length);
        }
        return formatted;
    }
}
