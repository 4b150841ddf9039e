/*
 * Hashes bytes with SHA-256 and encodes bytes as standard padded Base64 text; if the runtime has
 * no SHA-256 provider, digest throws IllegalStateException wrapping the lookup failure.
 */
package core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA-256 摘要, base64 文本 (会话 id 由设备 id 与时间生成)
 */
public class Sha256Base64 {
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
