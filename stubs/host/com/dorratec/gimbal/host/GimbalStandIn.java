/*
 * Stands in for the gimbal, the Bluetooth LE device the app steers (Robolectric has no GATT peer).
 *
 * Powered on, it is in range: the adapter is on and an LE scan reports it (shortened local name, company id
 * 0x0509). connectGatt reaches it; it offers the device-information service (manufacturer "Dorratec", the model,
 * a version), the write characteristic, an ack characteristic (ACK_UUID) and the slider characteristic
 * (BleConstants.NOTIFY_CHARACTERISTIC_UUID). Each written 7-byte frame with a good checksum is kept and answered
 * on ACK_UUID with [6, address, value, checksum]: a set (0x80rr) stores the value in register rr, a query (0x00rr)
 * answers register rr, a command (0xC0xx) or axis value (0x10xx) answers its own value; power on (0xC003) and off
 * (0xC004) set the power register 0x07 to 1 and 0. Notifications are posted to the main looper, so a driver idles it
 * (waitUntil) to have them delivered.
 *
 * API:
 *   powerOn(context, name, model)  adapter on, advertises `name`, MODEL_NAME reads `model`; the one gimbal in use
 *   powerOnAnother(context, name, model, address)  one more gimbal in range, at another address
 *   ADDRESS / getAddress()         the first one's Bluetooth address / this one's
 *   setRssi(rssi)                  signal strength for later scans, running scans and readRemoteRssi (default -60)
 *   connectAndWaitReady()          BluetoothLeService.getInstance().connect(..) and wait for the handshake's replies
 *   setRegister(reg, value)        set a register (0x06 battery, 0x27 mode, 0x22-0x24 angles, 0x02 model id...)
 *   getRegister(reg)               a register's value
 *   received()                     the good frames received, in order (address as sent, e.g. 0x0127, and value)
 *   clearReceived()                forget them
 *   corruptNextReply()             the next answer goes out with a wrong checksum
 *   doubleNextReply()              the next answer goes out twice in one notification
 *   pressButton(code)              button key notification (0x07, 0xC020, code in byte 4)
 *   slide(code)                    slider notification on NOTIFY_CHARACTERISTIC_UUID (0xC020, code in byte 3)
 *   powerOff()                     stops answering and drops the connection
 *   waitUntil(condition)           idle the main looper until condition holds (fails after 5 s)
 */
package com.dorratec.gimbal.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.util.ByteChecksum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class GimbalStandIn {
    public static final String ADDRESS = "C0:FF:EE:00:05:09";
    public static final UUID ACK_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static GimbalStandIn current;

    /** A frame the gimbal received: its address bytes as sent and its value. */
    public static class Frame {
        public final int address;
        public final int value;

        Frame(int address, int value) {
            this.address = address;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("%04x=%04x", address, value);
        }
    }

    private final String name;
    private final String model;
    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int[] registers = new int[256];
    private final List<Frame> received = new ArrayList<>();
    private int rssi = -60;
    private boolean on = true;
    private boolean corruptNext;
    private boolean doubleNext;
    private BluetoothGatt gatt;
    private ScanResult advertised;

    private GimbalStandIn(Context context, String name, String model, String address) {
        this.name = name;
        this.model = model;
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertise();
    }

    public static synchronized GimbalStandIn powerOn(Context context, String name, String model) {
        if (current != null) {
            current.on = false;
        }
        current = new GimbalStandIn(context, name, model, ADDRESS);
        return current;
    }

    public static GimbalStandIn powerOnAnother(Context context, String name, String model, String address) {
        return new GimbalStandIn(context, name, model, address);
    }

    public String getAddress() {
        return address;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
        advertise();
    }

    /** Puts the advertisement with the current RSSI in the scanner (replacing the last) and reports it to running scans. */
    private void advertise() {
        ScanResult result = new ScanResult(device, ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement())), rssi, SystemClock.elapsedRealtimeNanos());
        ReflectionHelpers.<Set<ScanResult>>getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults").remove(advertised);
        advertised = result;
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public synchronized void setRegister(int register, int value) {
        registers[register & 0xFF] = value & 0xFFFF;
    }

    public synchronized int getRegister(int register) {
        return registers[register & 0xFF];
    }

    public synchronized List<Frame> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    public synchronized void corruptNextReply() {
        corruptNext = true;
    }

    public synchronized void doubleNextReply() {
        doubleNext = true;
    }

    public void pressButton(int code) {
        notify(ACK_UUID, withChecksum(new byte[] {7, (byte) 0xC0, 0x20, 0, (byte) code}));
    }

    public void slide(int code) {
        notify(BleConstants.NOTIFY_CHARACTERISTIC_UUID, new byte[] {(byte) 0xC0, 0x20, 0, (byte) code});
    }

    public synchronized void powerOff() {
        on = false;
        final BluetoothGatt connected = gatt;
        gatt = null;
        if (connected != null) {
            main.post(() -> shadowOf(connected).notifyDisconnection(address));
        }
    }

    public void connectAndWaitReady() {
        BluetoothLeService service = BluetoothLeService.getInstance();
        service.connect(address, 0);
        waitUntil(() -> service.isConnected() && ("ZW-B0".equals(model) || hasReceived(0x0104)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper in a short loop until the condition holds; fails after 5 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the gimbal stand-in waited 5 s in vain");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private synchronized boolean hasReceived(int address) {
        for (Frame frame : received) {
            if (frame.address == address) {
                return true;
            }
        }
        return false;
    }

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[31];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x08;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 5;
        record[i++] = (byte) 0xFF;
        record[i++] = 0x09;
        record[i++] = 0x05;
        return record;
    }

    private synchronized void onConnect(BluetoothGatt newGatt) {
        if (!on) {
            return;
        }
        gatt = newGatt;
        ((GimbalGattShadow) Shadow.extract(newGatt)).peer = this;
        BluetoothGattService info = new BluetoothGattService(BleConstants.READ_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(BleConstants.MANUFACTURER_NAME_UUID, "Dorratec"));
        info.addCharacteristic(readable(BleConstants.MODEL_NAME_UUID, model));
        info.addCharacteristic(readable(BleConstants.VERSION_UUID, "1.0.0"));
        BluetoothGattService link = new BluetoothGattService(BleConstants.WRITE_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[] {ACK_UUID, BleConstants.NOTIFY_CHARACTERISTIC_UUID}) {
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            link.addCharacteristic(notify);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
        }
        shadowOf(newGatt).addDiscoverableService(info);
        shadowOf(newGatt).addDiscoverableService(link);
        shadowOf(newGatt).setRssi(rssi);
        main.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Called by GimbalGattShadow with the bytes the app wrote (on the writer's thread). */
    synchronized void onWrite(byte[] bytes) {
        if (!on || bytes == null) {
            return;
        }
        for (int at = 0; at + 7 <= bytes.length; at += 7) {
            int address = (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF);
            int value = (bytes[at + 3] & 0xFF) << 8 | (bytes[at + 4] & 0xFF);
            int sum = (bytes[at + 5] & 0xFF) << 8 | (bytes[at + 6] & 0xFF);
            byte[] content = new byte[5];
            System.arraycopy(bytes, at, content, 0, 5);
            if (sum != ByteChecksum.checksum(content)) {
                continue;
            }
            int kind = address & 0xF000;
            int register = address & 0xFF;
            int answer = value;
            if (kind == 0x8000) {
                registers[register] = value;
            } else if (kind == 0x0000) {
                answer = registers[register];
            } else if (kind == 0xC000 && (register == 0x03 || register == 0x04)) {
                registers[0x07] = register == 0x03 ? 1 : 0;
            }
            byte[] reply = withChecksum(new byte[] {6, bytes[at + 1], bytes[at + 2], (byte) (answer >> 8), (byte) answer});
            if (corruptNext) {
                corruptNext = false;
                reply[6] ^= 0x5A;
            }
            if (doubleNext) {
                doubleNext = false;
                reply = Arrays.copyOf(reply, 14);
                System.arraycopy(reply, 0, reply, 7, 7);
            }
            notify(ACK_UUID, reply);
            received.add(new Frame(address, value));
        }
    }

    private static byte[] withChecksum(byte[] content) {
        int sum = ByteChecksum.checksum(content);
        byte[] frame = new byte[7];
        System.arraycopy(content, 0, frame, 0, 5);
        frame[5] = (byte) (sum >> 8);
        frame[6] = (byte) sum;
        return frame;
    }

    private synchronized void notify(UUID uuid, byte[] value) {
        final BluetoothGatt connected = gatt;
        if (!on || connected == null) {
            return;
        }
        main.post(() -> {
            if (!shadowOf(connected).isConnected()) {
                return;
            }
            BluetoothGattCharacteristic characteristic =
                    connected.getService(BleConstants.WRITE_SERVICE_UUID).getCharacteristic(uuid);
            characteristic.setValue(value);
            shadowOf(connected).getGattCallback().onCharacteristicChanged(connected, characteristic);
        });
    }
}
