/*
 * Frames MessagePack payloads for a link whose packets are at most maxPacketLength bytes (64 by
 * default). encode serialises a map of strings, integral numbers, booleans, nulls, lists and maps.
 * split then either wraps the bytes in one SINGLE_MARKER packet or cuts them into MULTI_MARKER
 * fragments that also carry a countdown byte. On the receiving side, reassemble checks each
 * packet's length byte and checksum and returns a single payload at once. Fragments are buffered
 * per normalised frame type in a shared synchronized map until the last one arrives. decode then
 * parses the joined bytes with a bounded reader that must consume every byte and produce a map.
 */
package com.transsion.gamepad.sdk.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Encodes a gamepad request into one
 * MessagePack packet or several fixed-header fragments, and reassembles and
 * decodes received packets.
 */
final class MessagePackCodec {

    /**
     * SINGLE_MARKER opens a packet holding a whole payload and MULTI_MARKER opens one fragment;
     * PAYLOAD_MARKER follows the header in both layouts.
     */
    static final byte SINGLE_MARKER = (byte) 0xA5;
    static final byte MULTI_MARKER = (byte) 0xA4;
    static final byte PAYLOAD_MARKER = (byte) 0xCC;

    /**
     * SINGLE_OVERHEAD counts the marker, length, payload marker and checksum bytes; MULTI_OVERHEAD
     * adds the fragment count byte.
     */
    private static final int SINGLE_OVERHEAD = 4;
    private static final int MULTI_OVERHEAD = 5;
    /**
     * MAX_DEPTH limits nesting only when reading; MAX_CONTAINER_SIZE limits map and array entry
     * counts both when writing and when reading.
     */
    private static final int MAX_DEPTH = 16;
    private static final int MAX_CONTAINER_SIZE = 256;

    private final int maxPacketLength;
    /**
     * Holds one in-progress payload per normalised frame type. A new first fragment replaces any
     * unfinished payload under the same key.
     */
    private final Map<String, PartialPayload> partialPayloads =
            Collections.synchronizedMap(new HashMap<>());

    MessagePackCodec() {
        this(64);
    }

    MessagePackCodec(int maxPacketLength) {
        // A fragment needs at least one body byte beyond its five header and checksum bytes, so
        // the smallest accepted value is 6.
        if (maxPacketLength <= MULTI_OVERHEAD) {
            throw new IllegalArgumentException("maxPacketLength is too small");
        }
        this.maxPacketLength = maxPacketLength;
    }

    /**
     * Returns null both for a rejected packet and for a valid fragment that is not the last, so a
     * null result means "nothing complete yet".
     */
    byte[] reassemble(byte[] packet, String frameType) {
        if (packet == null || packet.length < SINGLE_OVERHEAD) {
            return null;
        }
        // The length byte must equal the full packet length, checksum included.
        if ((packet[1] & 0xFF) != packet.length) {
            return null;
        }
        // The last byte must be the low eight bits of the sum of all bytes before it.
        if (checksum(packet, packet.length - 1) != packet[packet.length - 1]) {
            return null;
        }
        if (packet[0] == SINGLE_MARKER) {
            if (packet[2] != PAYLOAD_MARKER) {
                return null;
            }
            byte[] payload = new byte[packet.length - SINGLE_OVERHEAD];
            System.arraycopy(packet, 3, payload, 0, payload.length);
            return payload;
        }
        // Fragments carry the count in byte 2, so their payload marker sits at byte 3 rather than
        // byte 2.
        if (packet[0] != MULTI_MARKER || packet.length < MULTI_OVERHEAD || packet[3] != PAYLOAD_MARKER) {
            return null;
        }
        String key = normalizeKey(frameType);
        // The high bit flags the first fragment, and the low seven bits count the fragments still
        // due, including this one. For example, three fragments carry 0x83, 0x02 and 0x01.
        int rawCount = packet[2] & 0xFF;
        boolean first = (rawCount & 0x80) != 0;
        int remaining = rawCount & 0x7F;
        if (remaining == 0) {
            return null;
        }
        byte[] chunk = new byte[packet.length - MULTI_OVERHEAD];
        System.arraycopy(packet, 4, chunk, 0, chunk.length);

        synchronized (partialPayloads) {
            if (first) {
                PartialPayload partial = new PartialPayload();
                partial.buffer.write(chunk, 0, chunk.length);
                partial.remainingPackets = remaining;
                partialPayloads.put(key, partial);
            } else {
                PartialPayload partial = partialPayloads.get(key);
                // A continuation must count down by exactly one from the stored value. A gap, a
                // repeat, or a continuation with no first fragment discards the buffered payload.
                if (partial == null || remaining != partial.remainingPackets - 1) {
                    partialPayloads.remove(key);
                    return null;
                }
                partial.buffer.write(chunk, 0, chunk.length);
                partial.remainingPackets = remaining;
            }
            // Only the fragment whose count is 1 completes the payload; a one-fragment message
            // marked 0x81 is stored and completed in the same call.
            if (remaining != 1) {
                return null;
            }
            PartialPayload completed = partialPayloads.remove(key);
            return completed == null ? null : completed.buffer.toByteArray();
        }
    }

    /**
     * Throws IOException on truncated data, trailing bytes, unsupported markers, non-string keys,
     * oversized containers, excessive nesting, or a root value that is not a map.
     */
    Map<String, Object> decode(byte[] payload) throws IOException {
        MessagePackReader reader = new MessagePackReader(payload);
        Object value = reader.readValue(0);
        if (!reader.isFullyConsumed() || !(value instanceof Map)) {
            throw new IOException("Protocol root is not a complete map");
        }
        // The cast holds because readMap only ever produces String keys.
        return (Map<String, Object>) value;
    }

    List<byte[]> encode(Map<String, Object> request) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeValue(payload, request);
        return split(payload.toByteArray());
    }

    List<byte[]> split(byte[] payload) {
        // With the default 64, payloads of up to 60 bytes fit in one packet of payload length plus
        // 4.
        boolean single = payload.length <= maxPacketLength - SINGLE_OVERHEAD;
        if (single) {
            byte[] packet = new byte[payload.length + SINGLE_OVERHEAD];
            packet[0] = SINGLE_MARKER;
            packet[1] = (byte) packet.length;
            packet[2] = PAYLOAD_MARKER;
            System.arraycopy(payload, 0, packet, 3, payload.length);
            packet[packet.length - 1] = checksum(packet, packet.length - 1);
            return Collections.singletonList(packet);
        }

        // The subpacket count is a seven-bit field; the high bit marks the
        // first fragment.
        if (payload.length > (maxPacketLength - MULTI_OVERHEAD) * 127) {
            throw new IllegalArgumentException("MessagePack payload is too large");
        }
        // Each fragment carries its own A4 header, payload marker, and checksum.
        int chunkSize = maxPacketLength - MULTI_OVERHEAD;
        // Ceiling division by the 59-byte default chunk: a 130-byte payload gives 3 fragments with
        // bodies of 59, 59 and 12 bytes, so the packets are 64, 64 and 17 bytes long.
        int subpackets = (payload.length + chunkSize - 1) / chunkSize;
        List<byte[]> packets = new ArrayList<>(subpackets);
        int offset = 0;
        for (int index = 0; index < subpackets; index++) {
            int bodyLength = Math.min(chunkSize, payload.length - offset);
            byte[] packet = new byte[bodyLength + MULTI_OVERHEAD];
            packet[0] = MULTI_MARKER;
            packet[1] = (byte) packet.length;
            // Counts down from the fragment total to 1, with the first fragment flagged; this is
            // the sequence reassemble checks for.
            int encodedCount = subpackets - index;
            if (index == 0) {
                encodedCount |= 0x80;
            }
            packet[2] = (byte) encodedCount;
            packet[3] = PAYLOAD_MARKER;
            System.arraycopy(payload, offset, packet, 4, bodyLength);
            packet[packet.length - 1] = checksum(packet, packet.length - 1);
            packets.add(packet);
            offset += bodyLength;
        }
        return packets;
    }

    /**
     * Float, double, byte-array and other types are rejected with IOException, as is any map key
     * that is not a String.
     */
    private static void writeValue(ByteArrayOutputStream output, Object value)
            throws IOException {
        if (value == null) {
            output.write(0xC0);
        } else if (value instanceof Boolean) {
            output.write((Boolean) value ? 0xC3 : 0xC2);
        } else if (value instanceof String) {
            writeString(output, (String) value);
        } else if (value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long) {
            // Every integral box is widened to long and then written in the smallest MessagePack
            // form that fits.
            writeInteger(output, ((Number) value).longValue());
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            writeMapHeader(output, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IOException("MessagePack map key must be a string");
                }
                writeString(output, (String) entry.getKey());
                writeValue(output, entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            writeArrayHeader(output, list.size());
            for (Object item : list) {
                writeValue(output, item);
            }
        } else {
            throw new IOException("Unsupported MessagePack value: " + value.getClass().getName());
        }
    }

    private static void writeMapHeader(
            ByteArrayOutputStream output,
            int size
    ) throws IOException {
        if (size < 0 || size > MAX_CONTAINER_SIZE) {
            throw new IOException("Map is too large");
        }
        // Up to 15 entries fit in a one-byte fixmap header; larger maps use map16, which always
        // suffices because the size is capped at 256.
        if (size <= 15) {
            output.write(0x80 | size);
        } else {
            output.write(0xDE);
            writeBigEndian(output, size, 2);
        }
    }

    private static void writeArrayHeader(
            ByteArrayOutputStream output,
            int size
    ) throws IOException {
        if (size < 0 || size > MAX_CONTAINER_SIZE) {
            throw new IOException("Array is too large");
        }
        if (size <= 15) {
            output.write(0x90 | size);
        } else {
            output.write(0xDC);
            writeBigEndian(output, size, 2);
        }
    }

    private static void writeString(
            ByteArrayOutputStream output,
            String value
    ) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Lengths are measured in UTF-8 bytes, not chars. Up to 31 bytes use fixstr, and longer
        // strings use str8, str16 or str32.
        if (bytes.length <= 31) {
            output.write(0xA0 | bytes.length);
        } else if (bytes.length <= 0xFF) {
            output.write(0xD9);
            output.write(bytes.length);
        } else if (bytes.length <= 0xFFFF) {
            output.write(0xDA);
            writeBigEndian(output, bytes.length, 2);
        } else {
            output.write(0xDB);
            writeBigEndian(output, bytes.length, 4);
        }
        output.write(bytes);
    }

    private static void writeInteger(ByteArrayOutputStream output, long value) {
        // Checks run from narrowest to widest: positive fixint, negative fixint, the unsigned
        // widths for non-negative values, then the signed widths for negatives. For example, 200
        // is written as 0xCC 0xC8 and -100 as 0xD0 0x9C.
        if (value >= 0L && value <= 0x7FL) {
            output.write((int) value);
        } else if (value >= -32L && value < 0L) {
            output.write((int) (value & 0xFF));
        } else if (value >= 0L && value <= 0xFFL) {
            output.write(0xCC);
            output.write((int) value);
        } else if (value >= 0L && value <= 0xFFFFL) {
            output.write(0xCD);
            writeBigEndian(output, value, 2);
        } else if (value >= 0L && value <= 0xFFFFFFFFL) {
            output.write(0xCE);
            writeBigEndian(output, value, 4);
        } else if (value >= 0L) {
            output.write(0xCF);
            writeBigEndian(output, value, 8);
        } else if (value >= Byte.MIN_VALUE) {
            output.write(0xD0);
            output.write((int) value);
        } else if (value >= Short.MIN_VALUE) {
            output.write(0xD1);
            writeBigEndian(output, value, 2);
        } else if (value >= Integer.MIN_VALUE) {
            output.write(0xD2);
            writeBigEndian(output, value, 4);
        } else {
            output.write(0xD3);
            writeBigEndian(output, value, 8);
        }
    }

    private static void writeBigEndian(
            ByteArrayOutputStream output,
            long value,
            int width
    ) {
        // Writes the most significant byte first; for example, 300 at width 2 becomes 0x01 0x2C.
        for (int shift = width - 1; shift >= 0; shift--) {
            output.write((int) (value >>> (shift * 8)) & 0xFF);
        }
    }

    /**
     * Sums unsigned byte values in an int and keeps only the low byte; for example, a sum of 0x1F3
     * gives 0xF3.
     */
    private byte checksum(byte[] data, int endExclusive) {
        int sum = 0;
        for (int index = 0; index < endExclusive; index++) {
            sum += data[index] & 0xFF;
        }
        return (byte) sum;
    }

    private String normalizeKey(String frameType) {
        // Null or blank frame types all share the "__single__" buffer. Other types are trimmed and
        // upper-cased, so case variants share a buffer.
        if (frameType == null || frameType.trim().isEmpty()) {
            return "__single__";
        }
        return frameType.trim().toUpperCase(Locale.ROOT);
    }

    private static final class PartialPayload {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Stays at -1 only until the first fragment stores its count.
         */
        int remainingPackets = -1;
    }

    /** Strict subset of MessagePack at the protocol boundary. */
    private static final class MessagePackReader {
        private final byte[] data;
        /**
         * Index of the next unread byte; every read advances it, and isFullyConsumed compares it
         * with the array length.
         */
        private int position;

        MessagePackReader(byte[] data) {
            // A null payload is read as empty, so readValue fails with the end-of-payload error.
            this.data = data == null ? new byte[0] : data;
        }

        Object readValue(int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw new IOException("MessagePack nesting too deep");
            }
            int marker = readByte();
            // Fixints come back as Integer, and the wider integer forms as Long. A negative fixint
            // such as 0xFF becomes 0xFF - 0x100 = -1.
            if (marker <= 0x7F) {
                return marker;
            }
            if (marker >= 0xE0) {
                return marker - 0x100;
            }
            // The masked tests catch fixstr (0xA0 to 0xBF), fixarray (0x90 to 0x9F) and fixmap
            // (0x80 to 0x8F) before the switch handles single-byte markers.
            if ((marker & 0xE0) == 0xA0) {
                return readString(marker & 0x1F);
            }
            if ((marker & 0xF0) == 0x90) {
                return readArray(marker & 0x0F, depth);
            }
            if ((marker & 0xF0) == 0x80) {
                return readMap(marker & 0x0F, depth);
            }
            // Float, binary and extension markers have no case here, so they reach default and
            // throw.
            switch (marker) {
                case 0xC0:
                    return null;
                case 0xC2:
                    return Boolean.FALSE;
                case 0xC3:
                    return Boolean.TRUE;
                case 0xCC:
                    return readUnsignedInt(1);
                case 0xCD:
                    return readUnsignedInt(2);
                case 0xCE:
                    return readUnsignedInt(4);
                case 0xCF:
                    return readUnsignedInt(8);
                case 0xD0:
                    return readSignedInt(1);
                case 0xD1:
                    return readSignedInt(2);
                case 0xD2:
                    return readSignedInt(4);
                case 0xD3:
                    return readSignedInt(8);
                case 0xD9:
                    // Four-byte lengths at or above 2^31 turn negative when cast to int, and the
                    // size and length checks reject them.
                    return readString((int) readUnsignedInt(1));
                case 0xDA:
                    return readString((int) readUnsignedInt(2));
                case 0xDB:
                    return readString((int) readUnsignedInt(4));
                case 0xDC:
                    return readArray((int) readUnsignedInt(2), depth);
                case 0xDD:
                    return readArray((int) readUnsignedInt(4), depth);
                case 0xDE:
                    return readMap((int) readUnsignedInt(2), depth);
                case 0xDF:
                    return readMap((int) readUnsignedInt(4), depth);
                default:
                    throw new IOException("Unsupported MessagePack marker: " + marker);
            }
        }

        boolean isFullyConsumed() {
            return position == data.length;
        }

        private Map<String, Object> readMap(int size, int depth) throws IOException {
            checkContainerSize(size);
            Map<String, Object> result = new LinkedHashMap<>();
            for (int index = 0; index < size; index++) {
                // Both key and value are parsed one level deeper before the key type is checked,
                // so a non-string key still consumes its value first.
                Object key = readValue(depth + 1);
                Object value = readValue(depth + 1);
                if (!(key instanceof String)) {
                    throw new IOException("Map key is not a string");
                }
                result.put((String) key, value);
            }
            return result;
        }

        private List<Object> readArray(int size, int depth) throws IOException {
            checkContainerSize(size);
            List<Object> result = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                result.add(readValue(depth + 1));
            }
            return result;
        }

        private String readString(int byteLength) throws IOException {
            if (byteLength < 0 || byteLength > remainingBytes()) {
                throw new IOException("Invalid string length");
            }
            // Java's String constructor replaces malformed UTF-8 sequences with the replacement
            // character rather than throwing.
            String value = new String(data, position, byteLength, StandardCharsets.UTF_8);
            position += byteLength;
            return value;
        }

        private long readUnsignedInt(int width) throws IOException {
            long value = 0L;
            for (int index = 0; index < width; index++) {
                value = (value << 8) | readByte();
            }
            return value;
        }

        private long readSignedInt(int width) throws IOException {
            long value = readUnsignedInt(width);
            if (width == 8) {
                return value;
            }
            // Sign-extends narrower widths. For example, width 2 with 0xFFFE has bit 0x8000 set
            // and gives 0xFFFE - 0x10000 = -2. At width 8 the long is already in two's complement,
            // so no adjustment is needed.
            long sign = 1L << (width * 8 - 1);
            return (value & sign) == 0L ? value : value - (1L << (width * 8));
        }

        private void checkContainerSize(int size) throws IOException {
            if (size < 0 || size > MAX_CONTAINER_SIZE) {
                throw new IOException("MessagePack container is too large");
            }
        }

        private int readByte() throws IOException {
            // readValue and the integer readers all take bytes through here, so reading past the
            // end always raises IOException.
            if (position >= data.length) {
                throw new IOException("Unexpected end of MessagePack payload");
            }
            return data[position++] & 0xFF;
        }

        private int remainingBytes() {
            return data.length - position;
        }
    }
}
