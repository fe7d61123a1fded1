/*
 * Applies the cipher chosen in the handshake to whole frame bodies for Session. For the DES kinds
 * the constructor builds one Cipher for each direction from the server's bytes; the byte-swap kind
 * builds none and uses those bytes directly. Each call handles one complete body in one doFinal,
 * which restarts from the IV given at construction.
 */
package com.solsario.sequelink.net;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts frame bodies with the method the server chose during the handshake:
 * 0 DES and 1 triple DES (CBC, PKCS5 padding, key and IV from the 8 bytes the server sent),
 * 2 byte swap (the bytes of each pair exchanged, then each XORed with one of the 2 bytes sent).
 */

public class
NetCrypto
{

private final int kind;
private final byte[] data;
private Cipher encryptor;
private Cipher decryptor;


public
NetCrypto(int kind, byte[] data) throws NetworkException
{
    this.kind = kind;
    this.data = data;
    if (kind == 2) {
        return;
    }
    try {
        String algorithm = (kind == 0) ? "DES" : "DESede";
        byte[] key = data;
        if (kind == 1) {
            // Triple DES needs a 24-byte key, built here from the first 8 bytes placed at offsets
            // 0, 8 and 16.
            key = new byte[24];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(data, 0, key, 8 * i, 8);
            }
        }
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        // The IV is data itself, so data must be exactly 8 bytes, the block size of both ciphers.
        // Any other length makes init fail, and that becomes a NetworkException.
        IvParameterSpec iv = new IvParameterSpec(data);
        encryptor = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        encryptor.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        decryptor = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        decryptor.init(Cipher.DECRYPT_MODE, keySpec, iv);
    }
    catch (Exception e) {
        throw new NetworkException(e.toString());
    }
}


public int
getDecryptionOutputSize(int len)
{
    return (kind == 2) ? len : decryptor.getOutputSize(len);
}


public int
getEncryptionOutputSize(int len)
{
    // PKCS5 padding rounds up to the next multiple of 8 and adds a whole block when len is already
    // one: 13 gives 16, and 16 gives 24.
    return (kind == 2) ? len : encryptor.getOutputSize(len);
}


public synchronized int
encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws NetworkException
{
    if (kind == 2) {
        // The input is copied first, so the swap still reads the original bytes when out is the
        // same array as in.
        byte[] plain = java.util.Arrays.copyOfRange(in, off, off + len);
        for (int i = 0; i < len; i++) {
            // Byte i takes its pair partner i^1, and an unpaired last byte keeps its place. For
            // len 3: out[0]=in[1]^data[0], out[1]=in[0]^data[1], out[2]=in[2]^data[0].
            int from = ((i ^ 1) < len) ? (i ^ 1) : i;
            out[outOff + i] = (byte) (plain[from] ^ data[i % 2]);
        }
        return len;
    }
    try {
        return encryptor.doFinal(in, off, len, out, outOff);
    }
    catch (Exception e) {
        throw new NetworkException(e.toString());
    }
}


public synchronized int
decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws NetworkException
{
    if (kind == 2) {
        // Decryption undoes encryption's two steps in reverse order: XOR first, then swap the
        // pairs back.
        for (int i = 0; i < len; i++) {
            out[outOff + i] = (byte) (in[off + i] ^ data[i % 2]);
        }
        for (int i = 0; i + 1 < len; i += 2) {
            byte b = out[outOff + i];
            out[outOff + i] = out[outOff + i + 1];
            out[outOff + i + 1] = b;
        }
        return len;
    }
    try {
        return decryptor.doFinal(in, off, len, out, outOff);
    }
    catch (Exception e) {
        throw new NetworkException(e.toString());
    }
}

} //////////////////////////////////////////////////////////////

// EOF
