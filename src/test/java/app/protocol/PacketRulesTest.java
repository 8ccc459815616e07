package app.protocol;

import static org.junit.Assert.*;

import app.util.ByteReader;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

/** X4: PacketBuilder's packets, read back as the code's ByteReader and verifyPacket read them. */
public class PacketRulesTest {
    @Test public void x4_groupPacketLayoutAndItsEncodingVerified() {
        byte[] p = PacketBuilder.buildMultiGroup(42, new Vector<>(Arrays.asList(7, 0x01020304)));
        // two header bytes (hash, key), then command 0x07, the group, the count and the ids, little-endian
        ByteReader r = new ByteReader(p, 2, p.length - 2);
        assertEquals(0x07, r.readByte());
        assertEquals(42, r.readInt());
        assertEquals(2, r.readShort());
        assertEquals(7, r.readInt());
        assertEquals(0x01020304, r.readInt());
        assertEquals(0, r.remaining());
        // encoded for sending: the receiver's check passes and gives the body back
        byte[] sent = p.clone();
        PacketBuilder.encodePacket(sent);
        assertTrue(PacketBuilder.verifyPacket(sent));
        assertArrayEquals(Arrays.copyOfRange(p, 2, p.length), Arrays.copyOfRange(sent, 2, sent.length));
        // a byte changed on the way fails the check
        byte[] bad = p.clone();
        PacketBuilder.encodePacket(bad);
        bad[4] ^= 0x10;
        assertFalse(PacketBuilder.verifyPacket(bad));
    }
}
