/*
 * Checks MessagePackCodec. encode turns a request map into MessagePack and frames it into packets,
 * split frames raw bytes, reassemble checks incoming packets and joins fragments under a key
 * ("pad"), keeping partial payloads between calls, and decode turns a complete payload back into a
 * map.
 */
package com.transsion.gamepad.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MessagePackCodecTest {
    private final MessagePackCodec codec = new MessagePackCodec();

    @Test
    public void aSmallRequestIsOnePacketWithItsLengthAndChecksum() throws Exception {
        List<byte[]> packets = codec.encode(Map.of("c", "gPadInfo"));
        assertEquals(1, packets.size());
        byte[] packet = packets.get(0);
        assertEquals((byte) 0xA5, packet[0]);
        assertEquals(packet.length, packet[1] & 0xFF);
        assertEquals((byte) 0xCC, packet[2]);
        // Worked packet for payload {1}: the length is 3 header bytes + 1 payload byte + 1
        // checksum = 5, and the checksum is the low byte of A5+05+CC+01 = 0x177, so 0x77.
        assertArrayEquals(new byte[] {(byte) 0xA5, 5, (byte) 0xCC, 1, 0x77},
                codec.split(new byte[] {1}).get(0));
        assertEquals(Map.of("c", "gPadInfo"), codec.decode(codec.reassemble(packet, "pad")));
    }

    @Test
    public void aLargePayloadIsFragmentedAndReassembledOnlyInOrder() {
        // 64-byte fragments have 4 header bytes and a checksum, which leaves 59 payload bytes
        // each; 130 bytes need 59 + 59 + 12, so three fragments. Each count byte holds the number
        // of fragments left, and the first also has 0x80 set: 0x83, 2, 1.
        byte[] payload = new byte[130];
        Arrays.fill(payload, (byte) 7);
        List<byte[]> fragments = codec.split(payload);
        assertEquals(3, fragments.size());
        assertEquals((byte) 0x83, fragments.get(0)[2]);
        assertEquals(2, fragments.get(1)[2]);
        assertEquals(1, fragments.get(2)[2]);
        assertEquals(64, fragments.get(0).length);

        // Fragments before the last return null while pending; the last returns the joined
        // payload.
        assertNull(codec.reassemble(fragments.get(0), "pad"));
        assertNull(codec.reassemble(fragments.get(1), "pad"));
        assertArrayEquals(payload, codec.reassemble(fragments.get(2), "pad"));

        // A gap drops the partial payload; the last fragment alone completes nothing.
        assertNull(codec.reassemble(fragments.get(0), "pad"));
        assertNull(codec.reassemble(fragments.get(2), "pad"));
        // The middle fragment alone also gives null, because the gap has already dropped the
        // partial payload.
        assertNull(codec.reassemble(fragments.get(1), "pad"));
    }

    @Test
    public void aPacketWithABadChecksumOrLengthIsDropped() {
        // Each copy differs from a valid packet in one byte: the checksum in the last byte, the
        // length in byte 1.
        byte[] packet = codec.split(new byte[] {1, 2, 3}).get(0);
        byte[] badSum = packet.clone();
        badSum[badSum.length - 1]++;
        byte[] badLength = packet.clone();
        badLength[1]++;
        assertNull(codec.reassemble(badSum, "pad"));
        assertNull(codec.reassemble(badLength, "pad"));
    }

    @Test
    public void integersTakeTheShortestFormAndOnlyACompleteMapDecodes() throws Exception {
        // A LinkedHashMap keeps the key order, so the first nine encoded bytes are predictable.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("a", 200);
        request.put("b", -100);
        request.put("s", 1_700_000_000_000L);
        byte[] payload = codec.reassemble(codec.encode(request).get(0), "pad");
        // In MessagePack, 0x83 is a map of 3 entries and 0xA1 a 1-byte string. 200 is above the
        // fixint limit of 127, so it takes uint8 (0xCC 0xC8). -100 is below the negative fixint
        // limit of -32, so it takes int8 (0xD0, two's complement 0x9C).
        assertArrayEquals(new byte[] {(byte) 0x83, (byte) 0xA1, 'a', (byte) 0xCC, (byte) 0xC8,
                (byte) 0xA1, 'b', (byte) 0xD0, (byte) 0x9C}, Arrays.copyOf(payload, 9));
        Map<String, Object> decoded = codec.decode(payload);
        // Integers decode as Long whatever their encoded width.
        assertEquals(200L, decoded.get("a"));
        assertEquals(-100L, decoded.get("b"));
        assertEquals(1_700_000_000_000L, decoded.get("s"));

        byte[] trailing = Arrays.copyOf(payload, payload.length + 1);
        // Trailing bytes, a top-level one-element array (0x91) instead of a map, and a payload cut
        // after 5 bytes are all rejected with IOException.
        assertThrows(IOException.class, () -> codec.decode(trailing));
        assertThrows(IOException.class, () -> codec.decode(new byte[] {(byte) 0x91, 1}));
        assertThrows(IOException.class, () -> codec.decode(Arrays.copyOf(payload, 5)));
    }
}
