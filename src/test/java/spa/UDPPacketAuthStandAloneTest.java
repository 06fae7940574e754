/*
 * Tests the UDP sender by generating RSA key pairs, serializing their public keys to temp files,
 * running the sender against a loopback socket and decrypting what arrives. The received datagram
 * is split at the inner key's modulus length in bytes. The first part decrypts with the inner
 * private key and the rest with the outer one. System.out is captured during the run so the logged
 * hex can be checked. A missing key file must send nothing, which shows up as the receive timeout.
 */
package spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;

public class UDPPacketAuthStandAloneTest {
    /**
     * Collects everything the sender prints. JUnit 4 creates a fresh instance per test method, so
     * output never carries over between tests.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Only the public key goes to the file; the private key stays in the returned pair for
     * decrypting.
     */
    private static KeyPair writeKeyPair(File file) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(pair.getPublic());
        }
        return pair;
    }

    /**
     * doFinal throws if the block was not encrypted under this pair's public key with PKCS#1
     * padding.
     */
    private static String decrypt(KeyPair pair, byte[] cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return new String(cipher.doFinal(cipherText));
    }

    /** Builds the sender as main does, runs it towards a local socket, and returns what arrives. */
    private byte[] send(File outerKeyFile, File innerKeyFile) throws Exception {
        // Kept so the finally block restores stdout even when receive times out.
        PrintStream stdout = System.out;
        // Port 0 lets the OS choose a free port, which is passed to the sender as a string.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Without this timeout, receive would block forever when nothing is sent; the second
            // test depends on the exception.
            receiver.setSoTimeout(3000);
            System.setOut(new PrintStream(printed, true));
            new UDPPacketAuthStandAlone("127.0.0.1", outerKeyFile.getPath(), innerKeyFile.getPath(), "alice", "0",
                    String.valueOf(receiver.getLocalPort()), "127.0.0.1").run();
            // 65535 bytes covers any UDP datagram; copyOf trims the buffer to the bytes actually
            // received.
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            receiver.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void sendsInnerThenOuterCipherText() throws Exception {
        File outerFile = File.createTempFile("outer", ".pub");
        File innerFile = File.createTempFile("inner", ".pub");
        KeyPair outer = writeKeyPair(outerFile);
        KeyPair inner = writeKeyPair(innerFile);

        byte[] payload = send(outerFile, innerFile);

        // For example, a 2048-bit modulus gives 256 bytes, the length of one RSA ciphertext block.
        int innerLength = ((RSAPublicKey) inner.getPublic()).getModulus().bitLength() / 8;
        assertTrue(decrypt(inner, Arrays.copyOf(payload, innerLength)).startsWith("YouSuck!_"));
        assertEquals("alice", decrypt(outer, Arrays.copyOfRange(payload, innerLength, payload.length)));
        // The hex of the whole payload must be the last line printed.
        assertTrue(printed.toString().endsWith("sending: " + HexFormat.of().formatHex(payload) + System.lineSeparator()));
    }

    @Test(expected = SocketTimeoutException.class)
    public void missingKeyFileSendsNothing() throws Exception {
        File outerFile = File.createTempFile("outer", ".pub");
        writeKeyPair(outerFile);
        // The inner key path is never created, so nothing may arrive and receive must time out.
        send(outerFile, new File(outerFile.getPath() + ".missing"));
    }
}
