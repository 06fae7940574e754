/*
 * Sends one UDP datagram made of two RSA encryptions: a timestamped fixed text under the inner
 * public key, then the user name under the outer public key. The constructor copies the
 * command-line values into static fields, and run reads them on a separate thread. It loads both
 * keys from serialized files, binds to the given source address and port, sends, and prints the
 * payload in hex.
 */
package spa;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class UDPPacketAuthStandAlone implements Runnable {
    /**
     * These fields are static, so each constructor call overwrites the values for every instance,
     * and the no-argument constructor keeps the last ones set.
     */
    protected static String sourceIP; 
    protected static String outerKeyFileLocation;
    protected static String innerKeyFileLocation;
    protected static String userName;
    protected static String sourcePort;
    protected static String dstPort; 
    protected static String dstIP;

    public UDPPacketAuthStandAlone() {
    }

    public UDPPacketAuthStandAlone(String _sourceIP, String _outerKeyFileLocation, String _innerKeyFileLocation, String _userName, String _sourcePort, String _dstPort, String _dstIP) {
        sourceIP = _sourceIP; 
        outerKeyFileLocation = _outerKeyFileLocation;
        innerKeyFileLocation = _innerKeyFileLocation;
        userName = _userName;
        sourcePort = _sourcePort; 
        dstPort = _dstPort;
        dstIP = _dstIP;
     }

    private void printBytesAsHex(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            System.out.print(toHexString(buffer[i], 2));
        }
        System.out.println();
    }
    /**
     * Prepends one hex digit per low nibble, so length sets the digit count; a sign-extended byte
     * -1 with length 2 gives "ff".
     */
    private String toHexString(long n, int length)
    {
            String result = "";
            for ( int i=0; i<length; ++i )
            {
             result = Integer.toHexString((int)n & 0xF) + result;
             n >>>= 4;
            }
            return result;
    }
    @Override
    public void run() {
        try { 
     // Registers the provider so the "BC" lookup in getInstance can resolve.
     Security.addProvider(new BouncyCastleProvider());

     Key innerPubKey;
     try (FileInputStream innerFile = new FileInputStream(innerKeyFileLocation); ObjectInputStream in = new ObjectInputStream(innerFile)) {
     innerPubKey = (Key)in.readObject();
     }

     // Appending the current milliseconds makes each packet's plaintext differ.
     String innerText = "YouSuck!_" + System.currentTimeMillis();
     byte[] input = innerText.getBytes();
     Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

     cipher.init(Cipher.ENCRYPT_MODE, innerPubKey);
     // With PKCS1 padding the output is as long as the key's modulus in bytes, and the input must
     // be at least 11 bytes shorter than that.
     byte[] cipherTextInner = cipher.doFinal(input);

     Key outerPubKey;
     try (FileInputStream outerFile = new FileInputStream(outerKeyFileLocation); ObjectInputStream ois = new ObjectInputStream(outerFile)) {
     outerPubKey = (Key) ois.readObject();
     }
            
     String outerText = userName;
     System.out.println("outerText4 = " + outerText);
     byte[] outerBA = outerText.getBytes();
     // The same Cipher is reinitialised for the outer key, so a long user name also fails in
     // doFinal.
     cipher.init(Cipher.ENCRYPT_MODE, outerPubKey);
     byte[] cipherTextOuter = cipher.doFinal(outerBA);

      // packet payload: inner ciphertext followed by outer ciphertext
      byte[] baToSend = new byte[cipherTextInner.length + cipherTextOuter.length];
            System.arraycopy(cipherTextInner, 0, baToSend, 0, cipherTextInner.length);
            System.arraycopy(cipherTextOuter, 0, baToSend, cipherTextInner.length, cipherTextOuter.length);

            DatagramSocket ds;

       // A non-numeric port throws NumberFormatException, which the outer catch prints.
       ds = new DatagramSocket(Integer.parseInt(sourcePort), InetAddress.getByName(sourceIP));
       try {
       DatagramPacket packet= new DatagramPacket(baToSend, baToSend.length,InetAddress.getByName(dstIP),Integer.parseInt(dstPort));
           
       ds.send(packet);
       } finally {
       ds.close();
       }
            System.out.print("sending: ");
            printBytesAsHex(baToSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void main(String[] args) {
        
        // Needs seven arguments in order; with fewer, the thread never starts.
        Thread t = new Thread(new UDPPacketAuthStandAlone( args[0], args[1], args[2], args[3], args[4], args[5], args[6] ));
        t.start();
    }
}
