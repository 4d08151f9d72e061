/*
 * Drives BluetoothLeService against a GimbalStandIn under Robolectric. Each test powers the gimbal
 * on, binds a connection listener and a data listener, sends commands, and then checks two things:
 * what the listeners received and the frames the gimbal logged. The main looper is idled by hand
 * wherever results are handed to it, and waitUntil polls for replies that come later. In the log,
 * enqueueCommand(1, 0x27, 0) shows as 0127=0000 and enqueueCommand(1, 0x8027, 3) as 8127=0003, so
 * bit 15 of the address marks a write.
 */
package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.listener.BluetoothListener;
import com.dorratec.gimbal.listener.KeyListener.KeyType;
import com.dorratec.gimbal.listener.MessageListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private GimbalStandIn gimbal;
    private BluetoothLeService ble;
    /**
     * Holds the addresses passed to onDisconnected and the literal "ready" from onReady, in
     * arrival order, so one list shows the sequence of events.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Holds each frame handed to the data listener, one entry per reply taken.
     */
    private final List<byte[]> data = new ArrayList<>();

    @Before
    public void powerOnAndBind() {
        gimbal = GimbalStandIn.powerOn(RuntimeEnvironment.getApplication(), "Crane-M", "Crane-M");
        // Lets the main looper run whatever powerOn posted before the service instance is taken
        // and its listeners are bound.
        shadowOf(Looper.getMainLooper()).idle();
        ble = BluetoothLeService.getInstance();
        ble.setConnectionListener(new MessageListener() {
            @Override
            public void onDisconnected(String address) {
                messages.add(address);
            }

            @Override
            public void onReady() {
                messages.add("ready");
            }
        });
        ble.setDataListener(data::add);
    }

    @Test
    public void scanConnectHandshakeQueryAndWrite() {
        List<String> found = new ArrayList<>();
        ble.setScanListener(new BluetoothListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi) {
                found.add(device.getAddress() + " " + device.getName() + " " + rssi);
            }

            @Override
            public void onBluetoothStateChanged(boolean enabled) {
            }
        });
        // The scan result arrives within setScanning itself with no wait; -60 is the rssi heard
        // when the test sets none with setRssi.
        ble.setScanning(true);
        assertEquals(Arrays.asList(GimbalStandIn.ADDRESS + " Crane-M -60"), found);

        ble.connect(GimbalStandIn.ADDRESS, 0);
        // connect returns at once, so the test waits for onReady; the two frames the link sent
        // before it show as 0102 and 0104 in the logs below.
        waitUntil(() -> messages.contains("ready"));
        assertEquals("Crane-M", ble.getModelName());

        // Read of register 0x27 while the gimbal holds 2: the data listener gets the reply with
        // the value 2 in the last two bytes, high byte first.
        gimbal.setRegister(0x27, 2);
        ble.enqueueCommand(1, 0x27, 0);
        waitUntil(() -> data.size() == 1);
        assertArrayEquals(new byte[] {6, 0x01, 0x27, 0, 2}, data.get(0));

        // Bit 15 of the address turns the command into a write: the gimbal's register 0x27 becomes
        // 3, and the reply still counts as one data frame.
        ble.enqueueCommand(1, 0x8027, 3);
        waitUntil(() -> data.size() == 2);
        assertEquals(3, gimbal.getRegister(0x27));
        assertEquals("[0102=0000, 0104=0000, 0127=0000, 8127=0003]", gimbal.received().toString());
    }

    @Test
    public void replyWithBadChecksumIsDroppedAndCommandStaysQueued() {
        gimbal.connectAndWaitReady();
        gimbal.setRegister(0x06, 87);
        gimbal.corruptNextReply();
        ble.enqueueCommand(1, 0x06, 0);
        // Once the gimbal has the read, idling the main looper delivers whatever the corrupted
        // reply produced, and the data listener must still have nothing.
        waitUntil(() -> gimbal.received().toString().contains("0106"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(data.isEmpty());

        // The command was kept after its bad reply: it goes out a second time (0106 appears twice
        // in the log) and the good reply is delivered.
        waitUntil(() -> data.size() == 1);
        assertArrayEquals(new byte[] {6, 0x01, 0x06, 0, 87}, data.get(0));
        assertEquals("[0102=0000, 0104=0000, 0106=0000, 0106=0000]", gimbal.received().toString());
    }

    @Test
    public void anAckSentTwiceInOneNotificationIsTakenOnceAndTheLinkGoesOn() {
        gimbal.connectAndWaitReady();
        gimbal.setRegister(0x06, 87);
        gimbal.doubleNextReply();
        ble.enqueueCommand(1, 0x06, 0);
        // The copy of the first ack must not be taken as the answer to the next read: data.get(1)
        // carries 0x27's value 0, not the 87 of register 0x06.
        waitUntil(() -> data.size() == 1);
        ble.enqueueCommand(1, 0x27, 0);
        waitUntil(() -> data.size() == 2);
        assertArrayEquals(new byte[] {6, 0x01, 0x27, 0, 0}, data.get(1));
    }

    @Test
    public void buttonAndSliderCodesMapToKeyTypes() {
        gimbal.connectAndWaitReady();
        List<KeyType> keys = new ArrayList<>();
        ble.setButtonListener(keys::add);
        // Thirteen codes go in and twelve key types are expected, so at least one code yields no
        // callback; the list also checks the order. The idle lets queued listener calls run.
        for (int code : new int[] {0x26, 0x39, 0x3A, 0x4B, 0x11}) {
            gimbal.pressButton(code);
        }
        for (int code : new int[] {0x36, 0x37, 0x38, 0x47, 0x48, 0x57, 0x58, 0x00}) {
            gimbal.slide(code);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(KeyType.BUTTON, KeyType.SLIDER_UP, KeyType.SLIDER_DOWN, KeyType.SLIDER_FN_1S,
                KeyType.BUTTON, KeyType.SLIDER_DOWN, KeyType.SLIDER_UP, KeyType.SLIDER_DOWN_1S, KeyType.SLIDER_UP_1S,
                KeyType.SLIDER_DOWN_3S, KeyType.SLIDER_UP_3S, KeyType.NONE), keys);
    }

    @Test
    public void disconnectClearsTheState() {
        gimbal.connectAndWaitReady();
        assertTrue(ble.isMonitoring());
        ble.disconnect();
        // After disconnect, the address reaches onDisconnected once, after "ready", and
        // connection, monitoring and device are all cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready", GimbalStandIn.ADDRESS), messages);
        assertFalse(ble.isConnected());
        assertFalse(ble.isMonitoring());
        assertNull(ble.getDevice());
    }
}
