package com.talneria.shadowsocks.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Shadowsocks server of a ProxyUrl "ss://method:password@host:port" and its stream cipher.
 * Methods are aes-128-cfb, aes-192-cfb and aes-256-cfb: the key comes from the password by the
 * MD5-based EVP_BytesToKey, and each direction starts with its own random 16-byte IV and then
 * runs AES in 128-bit cipher feedback.
 */
class ShadowsocksCipher {
    static final int IV_LENGTH = 16;
    /**
     * The method stops at the first ':'. The greedy password runs to the last '@' that is followed
     * by a host without ':' or '@'.
     */
    private static final Pattern URL = Pattern.compile("ss://([^:]+):(.*)@([^@:]+):(\\d{1,5})");

    final String host;
    final int port;
    private final byte[] key;

    /** Throws IllegalArgumentException for a malformed URL or a method other than the three. */
    ShadowsocksCipher(String url) throws GeneralSecurityException {
        // A null URL is matched as empty, so it fails with the same exception.
        Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches()) {
            throw new IllegalArgumentException("malformed proxy url");
        }
        int keyLength;
        switch (m.group(1)) {
            case "aes-128-cfb": keyLength = 16; break;
            case "aes-192-cfb": keyLength = 24; break;
            case "aes-256-cfb": keyLength = 32; break;
            default: throw new IllegalArgumentException("unknown method " + m.group(1));
        }
        host = m.group(3);
        port = Integer.parseInt(m.group(4));
        // EVP_BytesToKey: D1 = MD5(password), Di = MD5(Di-1 + password), key = D1 + D2 + ...
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] password = m.group(2).getBytes(StandardCharsets.UTF_8);
        byte[] digest = new byte[0];
        key = new byte[keyLength];
        // Each MD5 round gives 16 bytes. aes-128 takes one round, while aes-192 (16 + 8) and
        // aes-256 (16 + 16) take two.
        for (int i = 0; i < keyLength; i += digest.length) {
            // The first round hashes the password alone, because digest starts empty.
            md5.update(digest);
            digest = md5.digest(password);
            System.arraycopy(digest, 0, key, i, Math.min(digest.length, keyLength - i));
        }
    }

    Stream stream(byte[] iv, boolean encrypt) throws GeneralSecurityException {
        return new Stream(iv, encrypt);
    }

    /** One direction: turns any number of bytes at a time, in place. */
    class Stream {
        /**
         * One block of ECB is just the block cipher. The feedback is done by hand in update.
         */
        private final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        private final byte[] register;
        private final byte[] keystream = new byte[IV_LENGTH];
        private final boolean encrypt;
        /**
         * Starting at 16 makes the first byte build the first keystream block from the IV.
         */
        private int used = IV_LENGTH;

        private Stream(byte[] iv, boolean encrypt) throws GeneralSecurityException {
            // CFB uses the forward cipher in both directions, so decrypting also inits in
            // ENCRYPT_MODE.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Cloned because the register is overwritten as bytes pass.
            register = iv.clone();
            this.encrypt = encrypt;
        }

        /**
         * used carries over between calls, so data split across calls turns out the same as in one
         * call.
         */
        void update(byte[] data, int offset, int length) throws GeneralSecurityException {
            for (int i = offset; i < offset + length; i++) {
                if (used == IV_LENGTH) {
                    aes.update(register, 0, IV_LENGTH, keystream, 0);
                    used = 0;
                }
                // Kept because, when decrypting, the input byte is the ciphertext the register
                // needs.
                byte in = data[i];
                data[i] ^= keystream[used];
                // The ciphertext feeds the next block's keystream.
                register[used++] = encrypt ? data[i] : in;
            }
        }
    }
}
