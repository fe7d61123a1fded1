/*
 * Carries the SSP layer's requests and replies over one socket, one length-prefixed frame at a
 * time. setNetAttributes must run before attach, which connects and makes the first exchange; each
 * later exchange calls request, then reply. After setEncryption, each body is encrypted on the way
 * out and decrypted on the way in. Writes, including cancel, lock the output stream so frames do
 * not interleave.
 */
package com.solsario.sequelink.net;

import com.solsario.sequelink.ssp.SspAttributes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP session with the server. Every request and reply is one frame: a 4-byte big-endian
 * length, then the body, encrypted once setEncryption has run. A length of -1 with no body asks
 * the server to cancel the call it is running.
 */

public class
Session
{

private static final int PREAMBLE = 4;

private SspAttributes attributes;
private Socket socket;
private DataInputStream in;
private OutputStream out;
private NetCrypto crypto;


public
Session()
{
}


public NetInputStream
attach(NetOutputStream nos) throws NetworkException
{
    try {
        socket = new Socket(attributes.getHost(), attributes.getPort());
        // Nagle's algorithm is turned off, so small request frames go out at once.
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }
    catch (IOException e) {
        throw new NetworkException(attributes.getHost() + ":" + attributes.getPort() + ": " + e);
    }
    request(nos);
    return reply();
}


public void
cancel() throws NetworkException
{
    try {
        synchronized (out) {
            // A bare -1 length is written between frames. The lock on out keeps it from landing
            // inside a frame another thread is writing.
            new DataOutputStream(out).writeInt(-1);
            out.flush();
        }
    }
    catch (IOException e) {
        throw new NetworkException(e.toString());
    }
}


public void
close()
{
    try {
        // socket is still null when attach never ran or could not connect, and close then does
        // nothing.
        if (socket != null) {
            socket.close();
        }
    }
    catch (IOException e) {
        // already closed
    }
}


public NetOutputStream
getNetOutputStream()
{
    return new NetOutputStream(PREAMBLE);
}


public NetInputStream
reply() throws NetworkException
{
    try {
        // The length counts only the body. readFully blocks until the whole body has arrived, or
        // fails if the stream ends first.
        int length = in.readInt();
        byte[] body = new byte[length];
        in.readFully(body);
        NetInputStream nis = new NetInputStream(body);
        if (crypto != null) {
            nis.decrypt(crypto);
        }
        return nis;
    }
    catch (IOException e) {
        throw new NetworkException(e.toString());
    }
}


public void
request(NetOutputStream nos) throws NetworkException
{
    try {
        if (crypto != null) {
            // Encryption runs before the header is filled, so the length written comes from
            // getSize after encryption.
            nos.encrypt(crypto);
        }
        new DataOutputStream(nos.getCurrentHeader()).writeInt(nos.getSize());
        synchronized (out) {
            out.write(nos.getCurrentBuffer(), 0, PREAMBLE + nos.getSize());
            out.flush();
        }
    }
    catch (IOException e) {
        throw new NetworkException(e.toString());
    }
    finally {
        // The stream is closed whether or not the write succeeded.
        nos.close();
    }
}


public void
setEncryption(int kind, byte[] data) throws NetworkException
{
    crypto = new NetCrypto(kind, data);
}


public void
setNetAttributes(SspAttributes attributes)
{
    this.attributes = attributes;
}

} //////////////////////////////////////////////////////////////

// EOF
