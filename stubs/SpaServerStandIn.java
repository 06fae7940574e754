// Stand-in for the SPA server, a host this project lacks: it makes the client's two key files and
// decrypts the packets it receives. JDK only, no build: java stubs/SpaServerStandIn.java DIR PORT
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class SpaServerStandIn {
    public static void main(String[] args) throws Exception {
        KeyPair outer = writeKeyPair(args[0] + "/outer.pub");
        KeyPair inner = writeKeyPair(args[0] + "/inner.pub");
        int innerLength = (((RSAPublicKey) inner.getPublic()).getModulus().bitLength() + 7) / 8;
        DatagramSocket ds = new DatagramSocket(Integer.parseInt(args[1]), InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + ds.getLocalPort());
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ds.receive(packet);
            try {
                String innerText = decrypt(inner.getPrivate(), buffer, 0, innerLength);
                String userName = decrypt(outer.getPrivate(), buffer, innerLength, packet.getLength() - innerLength);
                System.out.println("user name: " + userName + ", inner text: " + innerText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static KeyPair writeKeyPair(String file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(pair.getPublic());
        out.close();
        return pair;
    }

    private static String decrypt(Key key, byte[] buffer, int offset, int length) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(buffer, offset, length));
    }
}
