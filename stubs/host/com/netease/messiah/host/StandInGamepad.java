/*
 * Stand-in for a Bluetooth LE gamepad controller, for Robolectric runs (a device is not rebuilt
 * here). pair() puts one bonded controller on the enabled adapter; when the SDK connects, it
 * offers the private service 0000ae40 (write ae41, notify ae42 and its CCCD), reads every frame
 * written to ae41 (A5 single packets or A4 fragments, with length and checksum), decodes the
 * MessagePack request with msgpack-core and answers through ae42 notifications framed the same
 * way. Its answers follow from its own state: the touchpad mode, the swipe session id and the
 * last heartbeat sequence. Every GATT callback is posted to the main looper, as a real stack
 * delivers them later, never inside the caller.
 */
package com.netease.messiah.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;

public final class StandInGamepad {
    public static final String NAME = "GT NX Controller";
    public static final String ADDRESS = "5C:2B:11:40:AE:42";
    private static final UUID SERVICE = UUID.fromString("0000ae40-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ae41-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ae42-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_PACKET = 64;
    private static final int LEASE_MS = 15_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private int fragmentsLeft;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /** 1 in swipe mode with an active session, 0 in centre-return mode. */
    public int touchpadMode;
    public long sessionId;
    public long lastSeq = -1;
    /** The commands ("c") of every request it was sent, in order. */
    public final List<String> received = new ArrayList<>();
    /** A command whose successful replies it sends without their data map, or null for none. */
    public String withoutData;

    private StandInGamepad() {
    }

    /** Enables the adapter and bonds one controller that answers the SDK's connections. */
    public static StandInGamepad pair(Application application) {
        StandInGamepad pad = new StandInGamepad();
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(device).setGattConnectionInterceptor(pad::accept);
        return pad;
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        fragmentsLeft = 0;
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(connection).addDiscoverableService(service);
        shadowOf(connection).allowCharacteristicNotification(notify);
        BluetoothGattCallback client = shadowOf(connection).getGattCallback();
        shadowOf(connection).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                main.post(() -> client.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> client.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main.post(() -> client.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> client.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                main.post(() -> client.onCharacteristicWrite(g, c, status));
                main.post(() -> onFrame(client, g, frame));
            }
        });
        main.post(() -> shadowOf(connection).notifyConnection(ADDRESS));
    }

    private void onFrame(BluetoothGattCallback client, BluetoothGatt connection, byte[] frame) {
        byte[] payload = unframe(frame);
        if (payload == null || connection != gatt) {
            return;
        }
        try {
            Map<String, Object> request = toMap(MessagePack.newDefaultUnpacker(payload).unpackValue());
            Map<String, Object> reply = answer(request);
            if (reply != null) {
                for (byte[] packet : frame(pack(reply))) {
                    main.post(() -> client.onCharacteristicChanged(connection, notify, packet));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A request that isn't MessagePack gets no answer, as on the device.
        }
    }

    /** The payload of a single packet or of the last fragment; null while incomplete or invalid. */
    private byte[] unframe(byte[] packet) {
        if (packet.length < 4 || (packet[1] & 0xFF) != packet.length
                || checksum(packet) != packet[packet.length - 1]) {
            return null;
        }
        if (packet[0] == (byte) 0xA5 && packet[2] == (byte) 0xCC) {
            return Arrays.copyOfRange(packet, 3, packet.length - 1);
        }
        if (packet[0] != (byte) 0xA4 || packet.length < 5 || packet[3] != (byte) 0xCC) {
            return null;
        }
        int count = packet[2] & 0xFF;
        int left = count & 0x7F;
        if ((count & 0x80) != 0) {
            fragments.reset();
        } else if (left != fragmentsLeft - 1) {
            fragmentsLeft = 0;
            return null;
        }
        fragments.write(packet, 4, packet.length - 5);
        fragmentsLeft = left;
        return left == 1 ? fragments.toByteArray() : null;
    }

    /** A5 single packets up to 64 bytes, else A4 fragments: first count | 0x80, last count 1. */
    private static List<byte[]> frame(byte[] payload) {
        List<byte[]> packets = new ArrayList<>();
        if (payload.length <= MAX_PACKET - 4) {
            packets.add(seal(new byte[] {(byte) 0xA5, 0, (byte) 0xCC}, payload, 0, payload.length));
            return packets;
        }
        int chunk = MAX_PACKET - 5;
        int count = (payload.length + chunk - 1) / chunk;
        for (int i = 0; i < count; i++) {
            int countByte = (count - i) | (i == 0 ? 0x80 : 0);
            int offset = i * chunk;
            packets.add(seal(new byte[] {(byte) 0xA4, 0, (byte) countByte, (byte) 0xCC}, payload,
                    offset, Math.min(chunk, payload.length - offset)));
        }
        return packets;
    }

    private static byte[] seal(byte[] header, byte[] payload, int offset, int length) {
        byte[] packet = new byte[header.length + length + 1];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(payload, offset, packet, header.length, length);
        packet[1] = (byte) packet.length;
        packet[packet.length - 1] = checksum(packet);
        return packet;
    }

    /** The low byte of the sum of every byte before the last. */
    private static byte checksum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            sum += packet[i] & 0xFF;
        }
        return (byte) sum;
    }

    private Map<String, Object> answer(Map<String, Object> request) {
        String command = String.valueOf(request.get("c"));
        received.add(command);
        Map<?, ?> data = request.get("d") instanceof Map ? (Map<?, ?>) request.get("d") : Map.of();
        Map<String, Object> d = new LinkedHashMap<>();
        int error = 0;
        if ("gPadInfo".equals(command)) {
            d.put("stute", 1);
            d.put("lb", 80);
            d.put("rb", 65);
            d.put("lc", 0);
            d.put("rc", 1);
            d.put("devVer", List.of(
                    Map.of("id", 1, "mode", "GTM", "tp", 1, "ver", 203),
                    Map.of("id", 2, "mode", "BLE", "tp", 2, "ver", 110)));
        } else if ("gTpInfo".equals(command)) {
            d.put("pv", 1);
            putSession(d);
            d.put("leaseMs", LEASE_MS);
        } else if ("sTpMode".equals(command)) {
            long sid = number(data.get("sid"));
            if (sessionId != 0 && sid != sessionId) {
                error = 4;
            } else {
                touchpadMode = (int) number(data.get("tm"));
                sessionId = touchpadMode == 1 ? sid : 0;
                lastSeq = -1;
                putSession(d);
                d.put("sid", sid);
                d.put("leaseMs", LEASE_MS);
            }
        } else if ("sTpPing".equals(command)) {
            long seq = number(data.get("seq"));
            if (sessionId == 0 || number(data.get("sid")) != sessionId) {
                error = 5;
            } else if (seq <= lastSeq) {
                error = 6;
            } else {
                lastSeq = seq;
                putSession(d);
                d.put("seq", seq);
            }
        } else {
            // A command other than the four handled here gets no reply at all, not an error reply.
            return null;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("c", command);
        reply.put("e", error);
        if (error == 0 && !command.equals(withoutData)) {
            reply.put("d", d);
        }
        return reply;
    }

    private void putSession(Map<String, Object> d) {
        d.put("tm", touchpadMode);
        d.put("ss", touchpadMode);
        if (sessionId != 0) {
            d.put("sid", sessionId);
        }
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static Map<String, Object> toMap(Value value) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<Value, Value> entry : value.asMapValue().map().entrySet()) {
            Value item = entry.getValue();
            // Only map, integer and string values are kept; any other value, arrays included,
            // becomes null, so number() reads such a field as 0.
            map.put(entry.getKey().asStringValue().asString(), item.isMapValue() ? toMap(item)
                    : item.isIntegerValue() ? (Object) item.asIntegerValue().toLong()
                    : item.isStringValue() ? item.asStringValue().asString() : null);
        }
        return map;
    }

    private static byte[] pack(Object value) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        pack(packer, value);
        return packer.toByteArray();
    }

    private static void pack(MessagePacker packer, Object value) throws IOException {
        if (value instanceof Map) {
            packer.packMapHeader(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                packer.packString((String) entry.getKey());
                pack(packer, entry.getValue());
            }
        } else if (value instanceof List) {
            packer.packArrayHeader(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                pack(packer, item);
            }
        } else if (value instanceof Number) {
            packer.packLong(((Number) value).longValue());
        } else {
            packer.packString((String) value);
        }
    }
}
