// Stand-in for a Windows domain controller as the NTLM sign-in filter reaches it (jcifs's SMB1 client), on this
// machine: NetBIOS name queries for the domain's controllers (<DOMAIN><1C>) on UDP 137 are answered with 127.0.0.1;
// on TCP 445 it takes an SMB1 negotiate (a challenge of its own per connection, no extended security, no unicode),
// a session setup whose NTLM response (v1, NTLM2 session or v2) it checks against the accounts it was given (logon
// failure otherwise) and a tree connect to IPC$. The NTLM hashes and v1 responses are jcifs's own; the v2 proof is
// the JDK's HMAC-MD5.
// Run (as root: the client's ports are fixed): java com.lanvadex.standin.NtlmDomainControllerStandIn <DOMAIN> <user>=<password>...
// Settings: NTLM_DOMAIN=<DOMAIN>, NTLM_SERVER=127.0.0.1.
package com.lanvadex.standin;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NtlmDomainControllerStandIn implements Closeable {
    private static final int LOGON_FAILURE = 0xC000006D, NOT_SUPPORTED = 0xC00000BB;
    private final String domain;
    private final Map<String, String> passwords = new HashMap<>();
    private final DatagramSocket names;
    private final ServerSocket sessions;
    private final SecureRandom random = new SecureRandom();

    /** accounts: user=password */
    public NtlmDomainControllerStandIn(String domain, String... accounts) throws IOException {
        this.domain = domain.toUpperCase();
        for (String a : accounts)
            passwords.put(a.substring(0, a.indexOf('=')).toUpperCase(), a.substring(a.indexOf('=') + 1));
        InetAddress here = InetAddress.getLoopbackAddress();
        names = new DatagramSocket(137, here);
        sessions = new ServerSocket(445, 50, here);
        daemon(this::nameService);
        daemon(() -> {
            while (!sessions.isClosed()) {
                try {
                    Socket s = sessions.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        new NtlmDomainControllerStandIn(args[0], Arrays.copyOfRange(args, 1, args.length));
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        names.close();
        sessions.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ntlm-dc-standin");
        t.setDaemon(true);
        t.start();
    }

    /** A name query for <DOMAIN><1C> gets one group entry, this machine; other names get no answer. */
    private void nameService() {
        byte[] buf = new byte[576];
        while (!names.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                names.receive(p);
                int end = 12;
                while (buf[end] != 0)
                    end += (buf[end] & 0xFF) + 1;
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < 16; i++)
                    name.append((char) (((buf[13 + 2 * i] - 'A') << 4) | (buf[14 + 2 * i] - 'A')));
                if (name.charAt(15) != 0x1C || !name.substring(0, 15).trim().equalsIgnoreCase(domain))
                    continue;
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                a.write(buf, 0, 2);
                a.write(new byte[] {(byte) 0x85, 0, 0, 0, 0, 1, 0, 0, 0, 0});
                a.write(buf, 12, end + 1 - 12);
                a.write(new byte[] {0, 0x20, 0, 1, 0, 0, 0x0E, 0x10, 0, 6, (byte) 0x80, 0});
                a.write(InetAddress.getLoopbackAddress().getAddress());
                names.send(new DatagramPacket(a.toByteArray(), a.size(), p.getSocketAddress()));
            } catch (IOException e) {
                if (names.isClosed())
                    return;
            }
        }
    }

    /** One client connection: SMB1 messages behind a 4-byte direct-TCP header, each answered in turn. */
    private void serve(Socket s) {
        byte[] challenge = new byte[8];
        random.nextBytes(challenge);
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            for (;;) {
                byte[] m = new byte[in.readInt() & 0xFFFFFF];
                in.readFully(m);
                byte[] reply;
                switch (m[4]) {
                case 0x72: // negotiate: NT LM 0.12, user security with challenge/response, the challenge and domain
                    boolean nt = new String(m, StandardCharsets.ISO_8859_1).contains("\u0002NT LM 0.12\u0000");
                    ByteArrayOutputStream w = new ByteArrayOutputStream();
                    w.write(le(nt ? 0 : 0xFFFF, 2), 0, 2);
                    w.write(3);
                    w.write(le(50, 2), 0, 2);
                    w.write(le(1, 2), 0, 2);
                    w.write(le(16644, 4), 0, 4);
                    w.write(le(65536, 4), 0, 4);
                    w.write(le(0, 4), 0, 4);
                    w.write(le(0x50, 4), 0, 4); // NT SMBs, NT status codes
                    w.write(new byte[10], 0, 10);
                    w.write(8);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(challenge);
                    b.write((domain + "\0").getBytes(StandardCharsets.US_ASCII));
                    reply = reply(m, 0, 0, w.toByteArray(), b.toByteArray());
                    break;
                case 0x73: // session setup
                    reply = logon(m, challenge) ? reply(m, 0, 100, new byte[] {(byte) 0xFF, 0, 0, 0, 0, 0}, new byte[0])
                            : reply(m, LOGON_FAILURE, 0, new byte[0], new byte[0]);
                    break;
                case 0x75: // tree connect (only IPC$ is shared)
                    reply = reply(m, 0, le16(m, 28), new byte[] {(byte) 0xFF, 0, 0, 0, 0, 0}, "IPC\0".getBytes(StandardCharsets.US_ASCII));
                    reply[24] = 1;
                    break;
                default:
                    reply = reply(m, NOT_SUPPORTED, le16(m, 28), new byte[0], new byte[0]);
                }
                out.writeInt(reply.length); // message type 0, then the length
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The session setup's NTLMv1 or NTLMv2 response (no unicode: account and domain are OEM strings after the hashes) checked. */
    private boolean logon(byte[] m, byte[] challenge) throws Exception {
        int words = 33, bytes = words + 2 * m[32] + 2, lmLength = le16(m, words + 14), ntLength = le16(m, words + 16);
        byte[] ntResponse = Arrays.copyOfRange(m, bytes + lmLength, bytes + lmLength + ntLength);
        int user = bytes + lmLength + ntLength, userEnd = user;
        while (m[userEnd] != 0)
            userEnd++;
        int domainEnd = userEnd + 1;
        while (m[domainEnd] != 0)
            domainEnd++;
        String account = new String(m, user, userEnd - user, StandardCharsets.US_ASCII);
        String password = passwords.get(account.toUpperCase());
        byte[] lmResponse = Arrays.copyOfRange(m, bytes, bytes + lmLength);
        if (password == null || ntLength < 24)
            return false;
        if (ntLength == 24) // NTLMv1, or the NTLM2 session response (the client's challenge, then zeros, as LM response)
            return MessageDigest.isEqual(ntResponse, lmLength == 24 && Arrays.equals(Arrays.copyOfRange(lmResponse, 8, 24), new byte[16])
                    ? NtlmPasswordAuthentication.getNTLM2Response(NtlmPasswordAuthentication.nTOWFv1(password), challenge, lmResponse)
                    : NtlmPasswordAuthentication.getNTLMResponse(password, challenge));
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(
                new String(m, userEnd + 1, domainEnd - userEnd - 1, StandardCharsets.US_ASCII), account, password), "HmacMD5"));
        hmac.update(challenge);
        hmac.update(ntResponse, 16, ntLength - 16);
        return MessageDigest.isEqual(hmac.doFinal(), Arrays.copyOf(ntResponse, 16));
    }

    /** The request's header turned into a reply's (status, NT status codes, uid), then the words and bytes. */
    private static byte[] reply(byte[] m, int status, int uid, byte[] words, byte[] bytes) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        byte[] header = Arrays.copyOf(m, 32);
        System.arraycopy(le(status, 4), 0, header, 5, 4);
        header[9] = (byte) 0x80;
        header[10] = 0;
        header[11] = 0x40;
        System.arraycopy(le(uid, 2), 0, header, 28, 2);
        r.write(header, 0, 32);
        r.write(words.length / 2);
        r.write(words, 0, words.length);
        r.write(le(bytes.length, 2), 0, 2);
        r.write(bytes, 0, bytes.length);
        return r.toByteArray();
    }

    private static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static int le16(byte[] m, int at) {
        return (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8;
    }
}
