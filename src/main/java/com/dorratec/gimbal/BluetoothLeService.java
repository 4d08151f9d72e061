/*
 * Runs a bound Android service that finds BLE devices by advertised name or manufacturer id,
 * connects to one, and exchanges framed commands with it over GATT. A 10 ms keep-alive timer
 * writes the first one or two queued 7-byte command frames and keeps rewriting them until
 * parseAckPackets matches their acknowledgements. Each matched ack then drives calibration steps,
 * a link speed test, or listener callbacks. After a connect, notifications are enabled one
 * descriptor at a time, and then manufacturer name, model name and version are read in that order
 * before commands flow. Firmware mode switches to '$'-framed requests sent by FirmwareTask, whose
 * replies come back through parseFirmwareFrames into a firmStep state machine; OTA mode hands raw
 * notifications to OtaHelper and polls it. All state lives in instance fields shared by timer
 * threads, GATT callbacks and the broadcast receiver.
 */
package com.dorratec.gimbal;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.c.a.OtaConstants.OtaResult;
import com.c.a.OtaHelper;
import com.dorratec.gimbal.listener.BluetoothListener;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.listener.ErrorListener;
import com.dorratec.gimbal.listener.GimbalListener;
import com.dorratec.gimbal.listener.IntListener;
import com.dorratec.gimbal.listener.KeyListener;
import com.dorratec.gimbal.listener.MessageListener;
import com.dorratec.gimbal.listener.StatusListener;
import com.dorratec.gimbal.model.ControlFrame;
import com.dorratec.gimbal.model.Quad;
import com.dorratec.gimbal.model.Quint;
import com.dorratec.gimbal.util.AppLog;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.util.ByteChecksum;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙服务。
 *
 * 主要功能为搜索指定类型的蓝牙设备，完成对该蓝牙设备的数据读取和控制指令的发送。
 */
@TargetApi(Build.VERSION_CODES.M)
public class BluetoothLeService extends Service {

    private static final String LOG_TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Static handle returned by getInstance. The LocalBinder constructor assigns it, and that
     * constructor runs when the binder field is initialised, so it points at the most recently
     * constructed service.
     */
    private static BluetoothLeService instance = null;

    /**
     * Tick counter for KeepAliveTask. A value of 0, or a pendingLength of 0, triggers a send;
     * after that it counts 1..49 and wraps to 0 every 50 ticks of 10 ms, which is about every 500
     * ms without a full acknowledgement.
     */
    private int keepAliveCounter;

    /**
     * Number of 500 ms timeouts seen without an ack, capped at 5. It and retrying are cleared only
     * when an ack matches the second queued frame.
     */
    private int retryCount;
    /**
     * Set once frame (1,2,0) has been pushed to the head of the queue after five timeouts, so the
     * push happens only once until the retry state is cleared.
     */
    private boolean retrying;
    /**
     * Bytes written by sendQueuedCommands that are still unacknowledged: 7 or 14 after a write,
     * minus 7 for each matched ack. Zero lets the next keep-alive tick send again.
     */
    private int pendingLength;

    /**
     * Frames awaiting acknowledgement, oldest first. Only the first two are ever written, and a
     * frame leaves the queue only when parseAckPackets matches its ack. Both the keep-alive timer
     * thread and GATT callbacks touch it.
     */
    private List<ControlFrame> commandQueue;
    /**
     * Raw notification bytes not yet consumed by parseAckPackets or parseFirmwareFrames. Both
     * parsers drop one byte at a time to resynchronise.
     */
    private List<Byte> receiveBuffer;

    private String versionName;
    private String modelName;
    /**
     * Data field of the last ack from address 0x0104.
     */
    private int statusValue;
    /**
     * Acceleration components in units of 1.0 per 4096 raw counts, filled during calibration reads
     * of addresses 28, 29 and 30.
     */
    private float accelX;
    private float accelY;
    private float accelZ;
    /**
     * Raw value read from address 18, divided by 100.
     */
    private float tiltAngle;

    /**
     * Runs the OTA transfer. It receives notifications and write completions while mode is
     * UPDATE_OTA, and OtaPollTask polls it.
     */
    private OtaHelper otaHelper;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    /**
     * DISCONNECT until the model name is read, then SEND_ENABLE or SEND_DISABLE; it returns to
     * DISCONNECT when the link is lost.
     */
    private ConnectState connectState;
    private ServiceMode mode;
    /**
     * Notification-enable descriptors still to be written. Only the head is written, and it is
     * removed when onDescriptorWrite reports success, so one descriptor write is outstanding at a
     * time.
     */
    private ArrayList<BluetoothGattDescriptor> descriptorQueue;

    private StatusListener updateListener;
    private ErrorListener otaListener;
    private BluetoothListener scanListener;
    private MessageListener connectionListener;
    private IntListener rssiListener;
    private GimbalListener calibrationListener;
    private ByteListener dataListener;
    private KeyListener buttonListener;

    /**
     * Firmware-update step: 0 probes section headers, 1 waits for the first reply to a section
     * header, 2 handles section header replies, 3 sends data packets, and 4 handles the reply to a
     * section's last packet.
     */
    private int firmStep;
    /**
     * 1-based section number used by both firmware phases. During probing it runs two past the
     * number of headers collected.
     */
    private int blockIndex;
    /**
     * Index of the next packet within the current section.
     */
    private int blockPacketIndex;
    /**
     * sentPackets counts whole packets sent or skipped so far; totalPackets is the sum of whole
     * packets over all sections. Together they give the progress percentage.
     */
    private int sentPackets;
    private int totalPackets;
    /**
     * FirmwareTask tick counter. A packet or chunk goes out only when it is 0, and it wraps at
     * ticksPerPacket.
     */
    private int sendTick;
    /**
     * Offset of the next 20-byte chunk of currentPacket during chunked sending.
     */
    private int sendOffset;
    /**
     * Number of FirmwareTask ticks between resends, computed as 500 / packetPeriod so that a
     * resend happens about every 500 ms.
     */
    private int ticksPerPacket;
    /**
     * FirmwareTask period in milliseconds, measured by runSpeedTest.
     */
    private long packetPeriod;
    /**
     * Running sum of round-trip times during the speed test; lastTestTime is when the last
     * speed-test read was enqueued.
     */
    private long elapsedTime;
    private long lastTestTime;
    /**
     * Frame that FirmwareTask sends and resends. Byte 4 holds type and stage, and
     * handleFirmwareResponse compares replies against it.
     */
    private byte[] currentPacket;
    /**
     * Image bytes from which section data are copied at the offsets given in fileSections.
     */
    private byte[] firmwareData;

    /**
     * Calibration state. calibStep is the outer step, calibSubStep the read sequence inside a side
     * check, and calibIndex the number of sides accepted in the six-side phase.
     */
    private int calibStep;
    private int calibSubStep;
    private int calibIndex;

    /**
     * Count of acks seen in the speed test, modulo 50.
     */
    private int testSampleCount;

    /**
     * Separate timer for FirmwareTask, created for each update and cancelled by resetUpdateState.
     */
    private Timer firmwareTimer;
    private FirmwareTask firmwareTask;

    /**
     * Long-lived timers created in onCreate and cancelled in onDestroy.
     */
    private final List<Timer> timers = new ArrayList<>();

    /**
     * Per-section headers reported by the device during probing, in section order.
     */
    private ArrayList<Quad> deviceHeaders;
    /**
     * Per-section descriptions of the image. first is the section length, fourth its offset in
     * firmwareData, and fifth the checksum compared with the device's; second and third must equal
     * the device header's third and fourth.
     */
    private ArrayList<Quint> fileSections;

    /**
     * False while FirmwareTask resends whole requests; true once data packets start, which
     * switches it to 20-byte chunked writes.
     */
    private boolean firmwareSending;

    private final IBinder binder = new LocalBinder(BluetoothLeService.this);

    /**
     * Initialises all state, starts three periodic tasks, registers for Bluetooth broadcasts and,
     * on API 21 or later, builds the LE scan callback.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        keepAliveCounter = 0;
        retryCount = 0;
        retrying = false;
        commandQueue = new CopyOnWriteArrayList<>();
        receiveBuffer = new CopyOnWriteArrayList<>();
        otaHelper = new OtaHelper();
        connectState = ConnectState.DISCONNECT;
        mode = ServiceMode.NORMAL;
        descriptorQueue = new ArrayList<>();
        currentPacket = new byte[7];
        deviceHeaders = new ArrayList<>();
        fileSections = new ArrayList<>();
        firmwareSending = false;

        updateListener = null;
        otaListener = null;
        calibrationListener = null;
        scanListener = null;
        rssiListener = null;
        connectionListener = null;
        dataListener = null;
        buttonListener = null;

        BluetoothManager bm = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bm.getAdapter();

        // Keep-alive task every 10 ms: it writes queued commands and counts ack timeouts.
        Timer timer = new Timer();
        timer.schedule(new KeepAliveTask(), 0, 10);
        timers.add(timer);

        // RSSI poll once per second.
        timer = new Timer();
        timer.schedule(new RssiPollTask(), 0, 1000);
        timers.add(timer);

        // OTA status poll every 500 ms.
        timer = new Timer();
        timer.schedule(new OtaPollTask(), 0, 500);
        timers.add(timer);

        // Bond changes restart descriptor writes, adapter power changes go to the scan listener,
        // and classic discovery results are filtered there.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(bluetoothReceiver,filter);

        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // A device is reported when its advertised shortened name contains a supported
                    // substring, or when its manufacturer data carries company id 0x509.
                    if (null != result.getScanRecord()){
                        ScanRecord scanRecord = parseScanRecord(result.getScanRecord().getBytes());

                        if (isSupportedDevice(scanRecord.getLocalName()) || 0x509 == scanRecord.getCompanyId()){

                            if (null != scanListener){
                                scanListener.onDeviceFound(result.getDevice(),result.getRssi());
                            }
                        }
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);

        for (Timer timer : timers) {
            timer.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * 获取BluetoothLeService的实例
     * @return BluetoothLeService的实例
     */
    public static BluetoothLeService getInstance(){

        return instance;
    }

    public void setScanListener(BluetoothListener listener){
        scanListener = listener;
    }

    /**
     * Setters return instance so calls can be chained.
     */
    public BluetoothLeService setConnectionListener(MessageListener listener){
        connectionListener = listener;

        return instance;
    }

    public BluetoothLeService setDataListener(ByteListener listener){
        dataListener = listener;

        return instance;
    }

    public BluetoothLeService setButtonListener(KeyListener listener){
        buttonListener = listener;

        return instance;
    }

    public boolean isBluetoothEnabled(){

        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth(){

        bluetoothAdapter.enable();
    }

    public void disableBluetooth(){

        bluetoothAdapter.disable();
    }

    /**
     * Starts or stops both classic discovery and LE scanning. It returns early when there is no
     * adapter, or when the adapter is neither enabled nor in STATE_ON.
     */
    public void setScanning(boolean enabled) {

        if (null == bluetoothAdapter || (!bluetoothAdapter.isEnabled() && BluetoothAdapter.STATE_ON != bluetoothAdapter.getState())) {
            return;
        }

        if (enabled) {

            // Any running inquiry is cancelled first, so startDiscovery begins a fresh one.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            bluetoothAdapter.startDiscovery();

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                // Stopping with the same callback before starting keeps a single scan registered
                // with scanCallback.
                if (null != leScanner) {
                    leScanner.stopScan(scanCallback);
                    leScanner.startScan(null, settings, scanCallback);
                }

            } else {
                // Below API 21 the legacy LE scan with leScanCallback is used.
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {

            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                if (null != leScanner) {
                    leScanner.stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

    }

    /**
     * True when the name contains any of a fixed list of substrings; a null name yields false.
     */
    private boolean isSupportedDevice(String deviceName){

        return  null != deviceName &&(deviceName.contains("Rider-M")
                || deviceName.contains("Crane")
                || deviceName.contains("Crane-M")
                || deviceName.contains("Shining")
                || deviceName.contains("Smooth")
                || deviceName.contains("ZW-B0")
        );
    }

    /**
     * Only requests disconnection. Cleanup happens in onConnectionStateChange when
     * STATE_DISCONNECTED arrives.
     */
    public void disconnect(){

        if (null != gatt){
            gatt.disconnect();
        }
    }

    /**
     * Connects without autoConnect. gattCallback then drives service discovery and the setup
     * chain.
     */
    public void connect(String address,int type){

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (null != device){
            gatt = device.connectGatt(this,false,gattCallback);
        }
    }

    /**
     * Calls BluetoothDevice.createBond through reflection; any reflection failure is thrown to the
     * caller.
     */
    private void createBond(BluetoothDevice device) throws Exception {

        BluetoothDevice.class.getMethod("createBond").invoke(device);
    }

    /**
     * Only appends a frame. The keep-alive task writes it, not this method.
     */
    public BluetoothLeService enqueueCommand(int type,int address,int data){

        commandQueue.add(new ControlFrame(type,address,data));

        return instance;
    }

    /**
     * Packs the first one or two queued frames into a single write of 7 or 14 bytes and records
     * that length in pendingLength. Frames stay queued until acknowledged, so an unacknowledged
     * frame is rewritten after the next timeout.
     */
    private void sendQueuedCommands(){

        if (2 <= commandQueue.size()){

            byte[] bytes = new byte[14];

            System.arraycopy(commandQueue.get(0).getBytes(), 0, bytes, 0, 7);
            System.arraycopy(commandQueue.get(1).getBytes(), 0, bytes, 7, 7);


            pendingLength = bytes.length;

            sendPacket(bytes);
        }
        else if (0 < commandQueue.size()){
            byte[] bytes = new byte[7];

            System.arraycopy(commandQueue.get(0).getBytes(), 0, bytes, 0, 7);

            pendingLength = bytes.length;

            sendPacket(bytes);
        }
    }

    /**
     * True when at most two frames are queued, which means everything pending fits in one write.
     */
    public boolean isQueueReady(){

        return commandQueue.size() <= 2;
    }

    /**
     * Writes data to the write characteristic. Any exception is caught and printed, so the bytes
     * are dropped without notice. This includes the NullPointerException raised when gatt is null
     * after disconnection or when the service lookup returns null.
     */
    public void sendPacket(byte[] data){
        try {
            gatt.getService(BleConstants.WRITE_SERVICE_UUID)
                    .getCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID)
                    .setValue(data);

            gatt.writeCharacteristic(gatt.getService(BleConstants.WRITE_SERVICE_UUID).getCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment the model name is read until disconnection, including SEND_DISABLE.
     */
    public boolean isConnected(){

        return connectState != ConnectState.DISCONNECT;
    }

    /**
     * True only when commands can be sent, mode is NORMAL and no frame awaits an ack.
     */
    public boolean isMonitoring(){

        return ConnectState.SEND_ENABLE == connectState && ServiceMode.NORMAL == mode && commandQueue.isEmpty();
    }

    /**
     * Setting pendingLength to 0 lets the next keep-alive tick send immediately.
     */
    public BluetoothLeService clearCommandQueue(){
        commandQueue.clear();
        pendingLength = 0;

        return instance;
    }

    /**
     * Ends the firmware update. It returns to NORMAL, goes back to whole-packet resend mode, and
     * cancels the firmware timer and task if one was ever created.
     */
    private void resetUpdateState(){
        mode = ServiceMode.NORMAL;

        firmwareSending = false;

        if (null != firmwareTimer) {
            firmwareTimer.cancel();
            firmwareTask.cancel();
        }
    }

    public BluetoothDevice getDevice(){
        return null == gatt ? null : gatt.getDevice();
    }

    /**
     * Starts the read chain handled in onCharacteristicRead: manufacturer name, then model name,
     * then version.
     */
    private void readHandshake(){
        gatt.readCharacteristic(gatt.getService(BleConstants.READ_SERVICE_UUID).getCharacteristic(BleConstants.MANUFACTURER_NAME_UUID));
    }

    private void readModelName(){
        gatt.readCharacteristic(gatt.getService(BleConstants.READ_SERVICE_UUID).getCharacteristic(BleConstants.MODEL_NAME_UUID));
    }

    private void readVersion(){
        gatt.readCharacteristic(gatt.getService(BleConstants.READ_SERVICE_UUID).getCharacteristic(BleConstants.VERSION_UUID));
    }

    /**
     * Maps a model id to a display name; ids not listed leave modelName unchanged.
     */
    private void setModelFromId(int modelId){
        switch (modelId){
            case 0x0400:
                modelName = "Rider-M";
                break;
            case 0x0510:
            case 0x0511:
                modelName = "Crane-M";
                break;

            case 0x0500:
            case 0x0501:
                modelName = "Crane";
                break;

            case 0x1000:
                modelName = "Shining";
                break;

            case 0x0220:
            case 0x0221:
            case 0x0230:
            case 0x0231:
                modelName = "Smooth";
                break;

        }
    }

    public String getModelName(){
        return modelName;
    }

    /**
     * Enters calibration only when commands can be sent in NORMAL mode. The frame (1,17,0)
     * enqueued here produces the first ack that handleCalibrationPacket consumes.
     */
    public void startCalibration(GimbalListener listener){

        if (ConnectState.SEND_ENABLE == connectState && ServiceMode.NORMAL == mode){
            mode = ServiceMode.CALIBRATION;
            calibStep = 0;
            calibSubStep = 0;
            calibIndex = 0;

            enqueueCommand(1,17,0);

            calibrationListener = listener;
        }
    }

    /**
     * Returns to NORMAL and enqueues (1,0x8009,0). Calling it outside calibration does nothing.
     */
    public void stopCalibration(){

        if (mode == ServiceMode.CALIBRATION){
            mode = ServiceMode.NORMAL;
            enqueueCommand(1,0x8009,0);
        }
    }

    /**
     * Matches 7-byte acks against the first two queued frames. Layout: byte 0 is the header, bytes
     * 1-2 the address (big-endian), bytes 3-4 the data, and bytes 5-6 a big-endian checksum over
     * bytes 0-4.
     */
    private void parseAckPackets(){

        // With nothing queued no ack is expected, so any received bytes are discarded.
        if (0 == commandQueue.size()){
            receiveBuffer.clear();
        }

        while (7 <= receiveBuffer.size() && 0 != commandQueue.size()){
            int address = (receiveBuffer.get(1) & 0xff) << 8 | (receiveBuffer.get(2) & 0xff);
            int checksum = (receiveBuffer.get(5) & 0xff) << 8 | (receiveBuffer.get(6) & 0xff);

            byte[] bytes = new byte[5];

            // An ack is accepted only when its header and address equal a queued frame's and the
            // checksum holds. Otherwise one byte is dropped and matching restarts at the next
            // byte.
            if (receiveBuffer.get(0) == commandQueue.get(0).getHeader() && address == commandQueue.get(0).getAddress()){

                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = receiveBuffer.get(j);
                }

                if (checksum == ByteChecksum.checksum(bytes)){
                    for (int j = 0; j < 7; j++) {
                        receiveBuffer.remove(0);
                    }

                    // Removing the frame and lowering pendingLength by 7 lets the keep-alive task
                    // send again once both written frames are acked, for example 14 to 7 to 0.
                    commandQueue.remove(0);

                    pendingLength -= 7;

                    handlePacket(bytes);
                }
                else{
                    receiveBuffer.remove(0);
                }
            }
            else if (2 <= commandQueue.size()
                    && receiveBuffer.get(0) == commandQueue.get(1).getHeader()
                    && address == commandQueue.get(1).getAddress()){

                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = receiveBuffer.get(j);
                }

                if (checksum == ByteChecksum.checksum(bytes)){
                    for (int j = 0; j < 7; j++) {
                        receiveBuffer.remove(0);
                    }

                    commandQueue.remove(1);

                    pendingLength -= 7;

                    // Only an ack for the second frame clears the retry state.
                    retryCount = 0;
                    retrying = false;

                    handlePacket(bytes);
                }
                else{
                    receiveBuffer.remove(0);
                }
            }
            else{
                receiveBuffer.remove(0);
            }
        }


    }

    /**
     * Routes an accepted ack by mode: calibration steps, speed-test timing, or, in NORMAL,
     * handling by address. Unknown addresses are passed to dataListener.
     */
    private void handlePacket(byte[] packet){

        if (ServiceMode.CALIBRATION == mode){
            handleCalibrationPacket(packet);
        }
        else if (ServiceMode.UPDATE_TEST == mode){
            runSpeedTest();
        }
        else{
            int address = (packet[1] & 0xff) << 8 | (packet[2] & 0xff);
            int data = (packet[3] & 0xff) << 8 | (packet[4] & 0xff);

            switch (address){
                case 0x0102:
                    // These are the same bytes as data; the 16-bit id selects modelName.
                    int modelId = (packet[3] & 0xff) << 8 | (packet[4] & 0xff);

                    setModelFromId(modelId);

                    break;
                case 0x0104:
                    statusValue = data;

                    // Each status ack asks NetworkService to check for firmware updates.
                    NetworkService.getInstance().checkFirmwareUpdates();


                    break;
                // Switches to firmware mode. It drops queued frames, begins probing headers with
                // short request (1,1), and starts FirmwareTask after 500 ms at the period measured
                // by runSpeedTest. Timer.schedule requires that period to be positive.
                case 0xc107:
                    clearCommandQueue();
                    mode = ServiceMode.UPDATE_FIRM;
                    firmwareSending = false;
                    blockIndex = 1;
                    currentPacket = buildShortRequest(blockIndex,1);

                    deviceHeaders.clear();

                    firmwareTimer = new Timer();
                    firmwareTask = new FirmwareTask();

                    firmwareTimer.schedule(firmwareTask,500,packetPeriod);

                    break;
                default:
                    if (null != dataListener){
                        dataListener.onBytes(packet);
                    }

                    break;
            }
        }
    }

    /**
     * Button frames are 7 bytes starting with 0x07. Address bytes 1-2 must be 0xc020, and byte 4
     * selects the key; unlisted codes are ignored.
     */
    private void handleButtonEvent(byte[] value){
        if (null == buttonListener){
            return;
        }

        int address = (value[1] & 0xff) << 8 | (value[2] & 0xff);

        if (address == 0xc020){
            switch (value[4]){
                case 0x26:
                    buttonListener.onKey(KeyListener.KeyType.BUTTON);

                    break;
                case 0x39:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_UP);

                    break;
                case 0x3A:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_DOWN);

                    break;
                case 0x4b:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_FN_1S);

                    break;
            }
        }
    }

    /**
     * Frames from the notify characteristic carry the address in bytes 0-1 and the key code in
     * byte 3. Code 0x00 reports NONE; other unlisted codes are ignored.
     */
    private void handleSliderEvent(byte[] value){
        if (null == buttonListener){
            return;
        }

        int address = (value[0] & 0xff) << 8 | (value[1] & 0xff);

        if (address == 0xc020){
            switch (value[3]){
                case 0x36:
                    buttonListener.onKey(KeyListener.KeyType.BUTTON);

                    break;
                case 0x37:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_DOWN);

                    break;
                case 0x38:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_UP);

                    break;

                case 0x47:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_DOWN_1S);

                    break;
                case 0x48:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_UP_1S);

                    break;
                case 0x57:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_DOWN_3S);

                    break;
                case 0x58:
                    buttonListener.onKey(KeyListener.KeyType.SLIDER_UP_3S);

                    break;

                case 0x00:
                    buttonListener.onKey(KeyListener.KeyType.NONE);

                    break;
            }
        }
    }

    // Frames from the device: '$' '>' , little-endian payload length, payload, little-endian checksum
    private void parseFirmwareFrames(){
        // Needs at least 8 bytes, the size of the smallest frame (a 2-byte payload plus 6 bytes of
        // framing). The byte at index 3 is masked after shifting so that a negative byte does not
        // sign-extend.
        while (8 <= receiveBuffer.size()){
            int payloadLength = (receiveBuffer.get(2) & 0xff) | (receiveBuffer.get(3) << 8 & 0xff00);

            // Bytes before a '$' '>' header are dropped one at a time.
            if ('$' != receiveBuffer.get(0) || '>' != receiveBuffer.get(1)){
                receiveBuffer.remove(0);
            }
            else if (payloadLength <= receiveBuffer.size() - 0x06){
                byte[] payload = new byte[payloadLength];

                for (int i = 0; i < payloadLength; i++) {
                    payload[i] = receiveBuffer.get(i + 0x04);
                }

                int checksum = (receiveBuffer.get( 0x04 + payloadLength) & 0xff) | (receiveBuffer.get(0x05 + payloadLength) << 8 & 0xff00);

                // On a bad checksum only the first byte is dropped, so a header that starts later
                // inside the frame can still be found.
                if (checksum == ByteChecksum.checksum(payload)){
                    for (int i = 0; i < payloadLength + 0x06; i++) {
                        receiveBuffer.remove(0);
                    }

                    handleFirmwareResponse(payload);
                }
                else{
                    receiveBuffer.remove(0);
                }
            }
            else{
                break;
            }
        }
    }

    /**
     * Maps an OTA result to the message sent to otaListener; unlisted results give "Unknown
     * error".
     */
    private String describeOtaResult(OtaResult result){
        switch (result){
            case OTA_RESULT_SUCCESS:
                return "SUCCESS";
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                return "Transmission is failed,firmware checksum error";
            case OTA_RESULT_PKT_LEN_ERROR:
                return "Transmission is failed,packet length error";
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                return "The OTA function is disabled by the server"	;
            case OTA_RESULT_FW_SIZE_ERROR:
                return "Transmission is failed,firmware file size error";
            case OTA_RESULT_FW_VERIFY_ERROR:
                return "Transmission is failed,verify failed";
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                return "Open firmware file failed";
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                return "Wait meta packet response timeout";
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                return "Wait data packet response timeout";
            case OTA_RESULT_SEND_META_ERROR:
                return "Send meta data error";
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                return "Transmission is failed,received invalid packet";
            default:
                return "Unknown error";
        }

    }


    /**
     * Runs one step per accepted ack. Each step enqueues exactly one frame, and that frame's ack
     * drives the next call, so the sequence advances one command at a time. Failed checks step
     * back and resend. Data is read as a signed 16-bit big-endian value.
     */
    private void handleCalibrationPacket(byte[] packet){
        int address = (packet[1] & 0xff) << 8 | (packet[2] & 0xff);
        short data = (short) ((packet[3] & 0xff) << 8 | (packet[4] & 0xff));

        switch (calibStep){
            case 0:
                // Repeats (1,17,0) until an ack from 0x0111 has bit 0x4000 set.
                if (0x0111 == address){
                    if ((data & 0x4000) > 0){
                        enqueueCommand(1,0x8009,2);
                        calibStep++;
                    }
                    else{
                        enqueueCommand(1,17,0);
                    }
                }
                break;
            // Reads address 9 after the 0x8009=2 write.
            case 1:
                enqueueCommand(1,9,0);
                calibStep++;
                break;
            // A value other than 2 rewrites 0x8009=2 and returns to step 1, which reads again.
            case 2:
                if (2 != data){
                    enqueueCommand(1,0x8009,2);
                    calibStep--;
                }
                else{
                    enqueueCommand(1,0xc004,0x55aa);
                    calibStep++;
                }
                break;
            // The 0xc004 write is repeated until the echoed data equals 0x55aa.
            case 3:
                if (0x55aa != data){
                    enqueueCommand(1,0xc004,0x55aa);
                }
                else{
                    enqueueCommand(1,0x8010,0);
                    calibStep++;
                }
                break;
            case 4:
                enqueueCommand(1,17,0);
                calibStep++;
                break;
            // When the low byte is 0 the step advances and falls through to step 6 with the same
            // data. calibrateSixSides at sub-step 0 ignores that data and starts the first read.
            case 5:
                if ((data & 0xff) != 0){
                    enqueueCommand(1,0x8010,0);
                    calibStep--;
                    break;
                }
                else{
                    calibStep++;
                }
            case 6:
                if (calibrateSixSides(data)){
                    enqueueCommand(1,0x8010,7);
                    calibStep++;
                    calibSubStep = 0;
                }
                break;
            case 7:
                enqueueCommand(1,17,0);
                calibStep++;
                break;
            // Bit 0x80 sends control back to step 7 with a rewrite. Otherwise execution falls
            // through into step 9 within this same call, and only bit 0x40 also advances
            // calibStep.
            case 8:
                if ((data & 0x80) > 0){
                    enqueueCommand(1,0x8010,7);
                    calibStep--;
                    break;
                }
                else if((data & 0x40) > 0){
                    calibStep++;
                }
            case 9:
                if (calibrateSingleSide(data)){
                    enqueueCommand(1,0x8010,0);
                    calibStep++;
                }
                break;
            case 10:
                enqueueCommand(1,17,0);
                calibStep++;
                break;
            // A low byte of 0 advances; otherwise step 10 reads again after rewriting 0x8010=0.
            case 11:
                if ((data & 0xff) == 0){
                    enqueueCommand(1,0x8009,0);
                    calibStep++;
                }
                else{
                    enqueueCommand(1,0x8010,0);
                    calibStep--;
                }
                break;
            case 12:
                enqueueCommand(1,9,0);
                calibStep++;
                break;
            // A zero at address 9 lets the final write 0xc005=0xa151 go out, and its ack reaches
            // step 14.
            case 13:
                if (0 == data){
                    enqueueCommand(1,0xc005,0xa151);
                    calibStep++;
                }
                else{
                    enqueueCommand(1,0x8009,0);
                    calibStep--;
                }
                break;
            // stopCalibration enqueues (1,0x8009,0) and leaves calibration mode, so later acks no
            // longer reach this method.
            case 14:
                stopCalibration();

                if (null != calibrationListener){
                    calibrationListener.onFinished();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reads X, Y and Z (addresses 28-30) and then tilt (18) in turn; each sub-step stores the
     * value requested by the previous one. The pose is accepted when |tilt| <= 0.3 and the vector
     * length is within 0.25 of 1. Returns true only when a read of 17 shows bit 0x100.
     */
    private boolean calibrateSingleSide(short data){
        switch (calibSubStep){
            case 0:
                enqueueCommand(1,28,0);
                calibSubStep++;

                break;
            case 1:
                // Raw counts are divided by 4096: 4096 gives 1.0 and -2048 gives -0.5.
                accelX = data / 4096.0f;
                enqueueCommand(1,29,0);
                calibSubStep++;

                break;
            case 2:
                accelY = data / 4096.0f;
                enqueueCommand(1,30,0);
                calibSubStep++;

                break;
            case 3:
                accelZ = data / 4096.0f;
                enqueueCommand(1,18,0);
                calibSubStep++;

                if (null != calibrationListener){
                    calibrationListener.onAttitude(accelX, accelY, accelZ);
                }

                break;
            case 4:
                // Example: raw 25 gives 0.25, and X,Y,Z = (0, 0.6, 0.8) gives length 1.0, which
                // passes. On failure, setting sub-step 1 after enqueuing address 28 restarts the
                // reads.
                tiltAngle = data / 100.0f;

                float magnitude = (float)Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

                if (!(Math.abs(tiltAngle) <= 0.3f && Math.abs(magnitude - 1.0f) <= 0.25f)){
                    enqueueCommand(1,28,0);
                    calibSubStep = 1;
                }
                else{
                    enqueueCommand(1,0x8010,8);
                    calibSubStep++;
                }
                break;
            case 5:
                enqueueCommand(1,17,0);
                calibSubStep++;

                break;
            case 6:
                // Without bit 0x100 the 0x8010=8 write is repeated and sub-step 5 reads again.
                if ((data & 0x100) <= 0){
                    enqueueCommand(1,0x8010,8);
                    calibSubStep--;
                }
                else{
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Uses the same read sequence as calibrateSingleSide, but the pose must also lie within 0.3 of
     * CALIBRATION_TABLE row calibIndex on each axis. Rows 0 to 5 are used, one per side.
     */
    private boolean calibrateSixSides(short data){
        switch (calibSubStep){
            case 0:
                enqueueCommand(1,28,0);
                calibSubStep++;

                break;
            case 1:
                accelX = data / 4096.0f;
                enqueueCommand(1,29,0);
                calibSubStep++;

                break;
            case 2:
                accelY = data / 4096.0f;
                enqueueCommand(1,30,0);
                calibSubStep++;

                break;
            case 3:
                accelZ = data / 4096.0f;
                enqueueCommand(1,18,0);
                calibSubStep++;

                if (null != calibrationListener){
                    calibrationListener.onAttitude(accelX, accelY, accelZ);
                }

                break;
            case 4:
                tiltAngle = data / 100.0f;

                float magnitude = (float)Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

                if (!(Math.abs(tiltAngle) <= 0.3f
                                && Math.abs(magnitude - 1.0f) <= 0.25f
                                && Math.abs(accelX - BleConstants.CALIBRATION_TABLE[calibIndex][0]) <= 0.3f
                                && Math.abs(accelY - BleConstants.CALIBRATION_TABLE[calibIndex][1]) <= 0.3f
                                && Math.abs(accelZ - BleConstants.CALIBRATION_TABLE[calibIndex][2]) <= 0.3f)){
                    enqueueCommand(1,28,0);
                    calibSubStep = 1;
                }
                else{
                    // Accepting a side writes its index to 0x8010 and moves calibIndex on to the
                    // next side.
                    enqueueCommand(1,0x8010,calibIndex);
                    calibIndex++;
                    calibSubStep++;
                }
                break;
            case 5:
                enqueueCommand(1,17,0);
                calibSubStep++;

                break;
            case 6:
                // After side n (calibIndex = n + 1), bit n of the status must be set: side 0
                // checks 0x01, side 5 checks 0x20, and calibIndex 6 ends the phase. Otherwise the
                // listener hears about the next side and the reads restart. A clear bit repeats
                // the write and the check.
                if ((((short)(0x01 << (calibIndex -1))) &data) > 0){
                    if (6 == calibIndex){
                        return true;
                    }
                    else {
                        enqueueCommand(1,28,0);
                        calibSubStep = 1;
                        if (null != calibrationListener) {
                            calibrationListener.onSideChanged(calibIndex);
                        }
                    }
                }
                else{
                    enqueueCommand(1,0x8010,calibIndex - 1);
                    calibSubStep--;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234. Masking after the shift stops sign extension of the
     * high byte.
     */
    private int readUInt16LE(byte[] bytes,int offset){
        return (bytes[offset] & 0xff) | (bytes[offset + 1] << 8 &0xff00);
    }

    // Frames to the device: '$' '<' , little-endian payload length, payload, little-endian checksum
    private byte[] buildShortRequest(int type,int stage){
        // Builds an 8-byte frame with payload [type << 4 | stage, 0]; for example, (1,1) puts 0x11
        // at byte 4. Resetting sendTick makes FirmwareTask send the frame on its next tick.
        byte[] result = new byte[0x08];
        byte[] data = new byte[2];
        int payloadSize = 0x02;

        result[0] = '$';
        result[1] = '<';

        result[2] = (byte)payloadSize;
        result[3] = (byte)(payloadSize >> 8);

        data[0] = result[4] = (byte)(type << 4 | stage);
        data[1] = result[5] = 0x00;

        int checksum = ByteChecksum.checksum(data);
        result[6] = (byte)checksum;
        result[7] = (byte)(checksum >> 8);

        sendTick = 0;

        return result;
    }

    /**
     * Builds a frame of data.length + 10 bytes: header, payload length data.length + 4, payload
     * [type << 4 | stage, 0, index low, index high, data], then a checksum over the payload. A
     * 128-byte chunk gives a 138-byte frame. Resetting sendOffset and sendTick makes chunked
     * sending restart from byte 0 on the next tick.
     */
    private byte[] buildDataPacket(int type,int packetStage,int packetIndex,byte[] data){
        int payloadLength = data.length + 0x04;
        byte[] payload = new byte[payloadLength];
        byte[] result = new byte[data.length + 0x0a];

        result[0] = '$';
        result[1] = '<';

        result[2] = (byte)payloadLength;
        result[3] = (byte)(payloadLength >> 8);

        payload[0x00] = result[4] = (byte)(type << 0x04 | packetStage);
        payload[0x01] = result[5] = 0;
        payload[0x02] = result[6] = (byte)packetIndex;
        payload[0x03] = result[7] = (byte)(packetIndex >> 0x08);

        System.arraycopy(data, 0, result, 8, data.length);
        System.arraycopy(data, 0x00, payload, 0x04, data.length);

        int checksum = ByteChecksum.checksum(payload);

        result[data.length + 0x08] = (byte)checksum;
        result[data.length + 0x09] = (byte)(checksum >> 8);

        sendOffset = 0;
        sendTick = 0;

        return result;
    }

    /**
     * Builds a 12-byte frame whose 6-byte payload carries type/stage, a zero byte and a 32-bit
     * little-endian address; it also resets sendTick.
     */
    private byte[] buildLongRequest(int type,int stage,int address){
        byte[] result = new byte[12];

        byte[] payload = new byte[result.length - 0x06];

        result[0] = '$';
        result[1] = '<';

        result[2] = 0x06;
        result[3] = 0;

        payload[0x00] = result[4] = (byte)(type << 0x04 | stage);
        payload[0x01] = result[5] = 0;
        payload[0x02] = result[6] = (byte)address;
        payload[0x03] = result[7] = (byte)(address >> 0x08);
        payload[0x04] = result[8] = (byte)(address >> 0x10);
        payload[0x05] = result[9] = (byte)(address >> 0x18);

        int checksum = ByteChecksum.checksum(payload);

        result[10] = (byte)checksum;
        result[11] = (byte)(checksum >> 8);

        sendTick = 0;

        return result;
    }

    /**
     * Ignores replies whose first payload byte differs from the type/stage byte of currentPacket,
     * so replies to an earlier request are dropped. The low nibble of payload byte 1 is the
     * status, and bytes 2-3 are a little-endian checksum.
     */
    private void handleFirmwareResponse(byte[] payload){
        if (payload[0] != currentPacket[4]){
            return;
        }

        int status = payload[1] & 0xf;
        int checksum = readUInt16LE(payload, 2);

        switch (firmStep){
            // Probing: each good reply records a header and sets up the next request.
            case 0:
                if (0 == status){
                    recordFirmwareHeader(payload);
                }
                break;
            // Once the device matches the image, the first section header is sent and step 2
            // handles its reply.
            case 1:
                if (0 == status){
                    checkFirmwareMatch();

                    if (ServiceMode.UPDATE_FIRM != mode){
                        break;
                    }

                    // Data sending starts again from section 1; checkFirmwareMatch had reduced
                    // blockIndex to the section count.
                    blockIndex = 1;

                    sendSectionHeader(blockIndex);

                    firmStep++;
                }

                break;
            // A nonzero status waits for FirmwareTask to resend. Otherwise handleFrameAck decides,
            // and a false result falls through to start sending data.
            case 2:
                if (0 != status || handleFrameAck(payload, checksum)){
                    break;
                }
                else{
                    firmStep++;
                }
            case 3:
                sendFirmwareBlock(status);
                break;
            // handleBlockAck returns false only on a nonzero status. In that case it resends the
            // section header and leaves step 3 to handle the reply.
            case 4:
                if (handleBlockAck(status)){
                    firmStep = 2;
                }
                else{
                    firmStep = 3;
                }
                break;
        }
    }

    /**
     * Records a header from a reply to a stage-1 request whose payload exceeds 14 bytes; bytes
     * 6-7, 8-9, 14-15 and 12-13 fill first, second, third and fourth. Block 1 is then followed by
     * stage 4 of block 1, and later blocks by stage 1 of the current blockIndex, after which
     * blockIndex advances. Example: (1,1), then (1,4), (2,1), (3,1), leaving blockIndex at 4.
     */
    private void recordFirmwareHeader(byte[] payload){
        if (0x0e < payload.length && 1 == (payload[0] & 0xf)){
            Quad quad = new Quad();

            quad.first = readUInt16LE(payload, 6);
            quad.second = readUInt16LE(payload,8);
            quad.fourth = readUInt16LE(payload,12);
            quad.third = readUInt16LE(payload,14);

            deviceHeaders.add(quad);
        }

        if (1 == blockIndex){
            currentPacket = buildShortRequest(blockIndex,4);
        }
        else{
            currentPacket = buildShortRequest(blockIndex,1);
        }


        blockIndex++;
    }

    /**
     * blockIndex ends two past the number of probed sections, for example 4 after headers for
     * sections 1 and 2, so subtracting 2 gives the section count used below. Any count or field
     * mismatch sends (1,6), leaves firmware mode and reports UPDATE_NO_MATCH.
     */
    private void checkFirmwareMatch(){
        blockIndex -= 2;

        if (fileSections.size() != deviceHeaders.size()){
            sendPacket(buildShortRequest(1,6));
            resetUpdateState();

            if (null != updateListener){
                updateListener.onStatus(BleConstants.StatusCode.UPDATE_NO_MATCH);
            }

            return;
        }

        totalPackets = sentPackets = 0;

        for (int i = 0; i < blockIndex; i++) {
            if (fileSections.get(i).second != deviceHeaders.get(i).third || fileSections.get(i).third != deviceHeaders.get(i).fourth){
                sendPacket(buildShortRequest(1,6));
                resetUpdateState();

                if (null != updateListener){
                    updateListener.onStatus(BleConstants.StatusCode.UPDATE_NO_MATCH);
                }

                return;
            }

            // A section may not exceed first * second of its header; with first 128 and second 8,
            // at most 1024 bytes fit.
            if (fileSections.get(i).first > deviceHeaders.get(i).first * deviceHeaders.get(i).second){
                sendPacket(buildShortRequest(1,6));
                resetUpdateState();

                if (null != updateListener){
                    updateListener.onStatus(BleConstants.StatusCode.UPDATE_NO_MATCH);
                }

                return;
            }

            // Only whole packets count: a 1000-byte section with 128-byte packets adds 7.
            totalPackets += fileSections.get(i).first / deviceHeaders.get(i).first;
        }

    }

    /**
     * Handles the reply to a section's final packet. A failure undoes the section's packet count
     * and resends its header. On success, section 1 is followed by (1,4), the last section sends
     * (1,6) and reports completion, and any other section moves on to the next section's header.
     */
    private boolean handleBlockAck(int status){
        if (0 != status){
            sentPackets -= fileSections.get(blockIndex - 1).first / deviceHeaders.get(blockIndex - 1).first;
            blockPacketIndex = 0;

            sendSectionHeader(blockIndex);

            return false;
        }
        else if (1 == blockIndex){
            currentPacket = buildShortRequest(1,4);
        }
        else if (fileSections.size() == blockIndex){
            sendPacket(buildShortRequest(1,6));

            resetUpdateState();

            if (null != updateListener){
                updateListener.onFinished();
            }

            return true;
        }
        else {
            blockIndex++;
            sendSectionHeader(blockIndex);
        }

        return true;
    }

    /**
     * Sends the next packet of the current section, copied from firmwareData at the section offset
     * plus index times packet size. A nonzero status restarts the section at packet 0 and
     * subtracts the packets already counted. Example: 1000 bytes in 128-byte packets sends indexes
     * 0-6 in full and index 7 with 104 bytes, then moves to step 4. With 1024 bytes there is no
     * remainder, so it moves to step 4 right after index 7.
     */
    private void sendFirmwareBlock(int status){
        if (0 != status){
            sentPackets -= blockPacketIndex;
            blockPacketIndex = 0;
        }

        firmwareSending = true;

        int blockCount = fileSections.get(blockIndex - 1).first / deviceHeaders.get(blockIndex - 1).first;

        if (null != updateListener){
            // Progress is whole packets sent over totalPackets; for example, 35 of 140 gives 25.
            updateListener.onProgress((int)(sentPackets * 100.0 / totalPackets));
        }



        if (blockPacketIndex < blockCount){
            byte[] packet = new byte[deviceHeaders.get(blockIndex - 1).first];

            System.arraycopy(firmwareData, fileSections.get(blockIndex -1).fourth + deviceHeaders.get(blockIndex - 1).first * blockPacketIndex, packet, 0, packet.length);

            currentPacket = buildDataPacket(blockIndex,2,blockPacketIndex,packet);

            blockPacketIndex++;
            sentPackets++;

            if (blockPacketIndex == blockCount && 0 == fileSections.get(blockIndex - 1).first % deviceHeaders.get(blockIndex - 1).first){
                firmStep++;
            }
        }
        else{
            byte[] packet = new byte[fileSections.get(blockIndex - 1).first % deviceHeaders.get(blockIndex - 1).first];

            System.arraycopy(firmwareData, fileSections.get(blockIndex -1).fourth + deviceHeaders.get(blockIndex - 1).first * blockPacketIndex, packet, 0, packet.length);

            currentPacket = buildDataPacket(blockIndex,2,blockPacketIndex,packet);

            firmStep++;
        }
    }

    /**
     * Returns false only when a stage-3 reply's checksum differs from the section's fifth, which
     * means the section's data must be sent. A stage-4 reply moves to the next section. Otherwise
     * the section counts as already matching: its packets are added as sent and the next header
     * goes out, or after the last section (1,6) ends the update.
     */
    private boolean handleFrameAck(byte[] payload,int checksum){
        boolean started = true;

        if (3 == (payload[0] & 0xf) && checksum != fileSections.get(blockIndex - 1).fifth){
            blockPacketIndex = 0;
            started = false;
        }
        else if(4 == (payload[0] & 0xf)){
            blockIndex++;
            sendSectionHeader(blockIndex);
        }
        else{
            if (fileSections.size() == blockIndex){
                sendPacket(buildShortRequest(1,6));
                resetUpdateState();

                if (null != updateListener){
                    updateListener.onFinished();
                }
            }
            else{
                sentPackets += fileSections.get(blockIndex - 1).first / deviceHeaders.get(blockIndex - 1).first;
                blockIndex++;
                sendSectionHeader(blockIndex);
            }
        }

        return started;
    }

    /**
     * Long request whose type is the section number and stage is 3, carrying the section length in
     * its 32-bit field.
     */
    private void sendSectionHeader(int section){
        currentPacket = buildLongRequest(section,3, fileSections.get(section - 1).first);
    }

    private void resetMode(){
        mode = ServiceMode.NORMAL;
    }

    /**
     * Called for each ack in speed-test mode. Each of 49 acks adds the time since the last
     * enqueued read of address 6 to elapsedTime and enqueues another read; a gap of 500 ms or more
     * reports UPDATE_TEST_ERR. On the 50th ack, packetPeriod = elapsedTime / 100 and
     * ticksPerPacket = 500 / packetPeriod. For example, 49 round trips of 40 ms give 1960 / 100 =
     * 19 ms and 26 ticks. Below 50 ms, (1,0xc007,0xa153) is enqueued; otherwise UPDATE_TEST_ERR is
     * reported.
     */
    private void runSpeedTest(){

        testSampleCount++;
        testSampleCount = testSampleCount % 50;

        if (0 == testSampleCount){
            packetPeriod = elapsedTime / 100;

            ticksPerPacket = (500 / (int)packetPeriod);

            if (packetPeriod < 50){
                resetMode();
                firmStep = 0;
                enqueueCommand(1,0xc007,0xa153);
            }
            else{
                if (null != updateListener){
                    updateListener.onStatus(BleConstants.StatusCode.UPDATE_TEST_ERR);
                }
                resetMode();
            }


        }
        else{
            long interval = System.currentTimeMillis() - lastTestTime;

            if (500 <= interval){
                if (null != updateListener){
                    updateListener.onStatus(BleConstants.StatusCode.UPDATE_TEST_ERR);
                }
                resetMode();
            }
            else{
                elapsedTime += interval;
            }

            enqueueCommand(1, 6 ,0);
            lastTestTime = System.currentTimeMillis();
        }
    }

    /**
     * Walks advertising structures laid out as [length, type, data], stopping at a zero or
     * negative length or at the end of the array. Type 8 gives the name and type -1 (0xFF) the
     * manufacturer data. Null input gives an empty name and zero ids.
     */
    private ScanRecord parseScanRecord(byte[] scanRecord){
        String name = "";
        int companyId = 0;
        int memInfo = 0;

        if (null == scanRecord){
            return new ScanRecord(companyId, name, memInfo);
        }

        AppLog.d("data length", "data length:" + scanRecord.length);

        for (int i = 0; i < scanRecord.length && scanRecord[i] != 0; ) {
            byte packetLength = scanRecord[i];
            if (packetLength < 0 || i + 1 >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1];

            switch (type) {
                // shortened local name
                case 8:
                    // The name is taken only when the bytes after it lie inside the array. The
                    // length includes the type byte, hence packetLength - 1 name bytes.
                    if (i + 2 + packetLength < scanRecord.length) {
                        byte[] nameBytes = new byte[packetLength - 1];
                        System.arraycopy(scanRecord, i + 2, nameBytes, 0, nameBytes.length);
                        try {
                            name = new String(nameBytes, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                // manufacturer specific data
                case -1:


                    // Only 5-byte manufacturer data is read: the company id from bytes 2-3 and the
                    // extra value from bytes 4-5, both little-endian, so 0x34 0x12 gives 0x1234.
                    if (5 == packetLength && i + 5 < scanRecord.length){
                        companyId = (scanRecord[i + 3] & 0xff) << 8 | (scanRecord[i + 2] & 0xff);
                        memInfo = (scanRecord[i + 5] & 0xff) << 8 | (scanRecord[i + 4] & 0xff);
                    }

                    break;
            }


            // The next structure starts after the length byte plus packetLength bytes.
            i = i + packetLength + 1;
            if (i >= scanRecord.length) {
                break;
            }
        }

        return new ScanRecord(companyId, name,memInfo);
    }

    /**
     * Legacy scan callback for API levels below 21, with the same filter as scanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            ScanRecord record = parseScanRecord(scanRecord);

            if (isSupportedDevice(record.getLocalName()) || 0x509 == record.getCompanyId()){

                if (null != scanListener){
                    scanListener.onDeviceFound(device,rssi);
                }
            }


        }
    };



    /**
     * Handles the bonding, adapter power and classic discovery broadcasts registered in onCreate.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                // Once bonded, the descriptor write that failed is retried from the head of
                // descriptorQueue.
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);

                    if (BluetoothDevice.BOND_BONDED == state){
                        if (0 != descriptorQueue.size()){
                            gatt.writeDescriptor(descriptorQueue.get(0));
                        }
                    }

                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,Integer.MIN_VALUE)){
                        if (null != scanListener){
                            scanListener.onBluetoothStateChanged(true);
                        }
                    }
                    else if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,Integer.MIN_VALUE)
                            || BluetoothAdapter.STATE_TURNING_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,Integer.MIN_VALUE)){
                        if (null != scanListener){
                            scanListener.onBluetoothStateChanged(false);
                        }
                    }

                    break;

                // Classic discovery reports only unbonded devices whose name matches.
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);

                    if (BluetoothDevice.BOND_BONDED != device.getBondState() && isSupportedDevice(device.getName())){
                        if (null != scanListener){
                            scanListener.onDeviceFound(device,rssi);
                        }
                    }

                    break;
            }
        }
    };


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            switch (newState){
                // Service discovery continues the setup chain.
                case BluetoothProfile.STATE_CONNECTED:
                    gatt.discoverServices();
                    break;
                // Cleanup depends on mode: the OTA helper is reset, calibration stopped, the
                // firmware timer cancelled, or the speed test ended. Then the listener is told,
                // state is cleared and the GATT client closed, so a later connect starts fresh.
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (ServiceMode.UPDATE_OTA == mode){
                        mode = ServiceMode.NORMAL;
                        otaHelper.reset();
                    }
                    else if (ServiceMode.CALIBRATION == mode){
                        stopCalibration();
                    }
                    else if (ServiceMode.UPDATE_FIRM == mode){
                        resetUpdateState();
                    }
                    else if(ServiceMode.UPDATE_TEST == mode){
                        resetMode();
                    }

                    if (null != connectionListener){
                        connectionListener.onDisconnected(gatt.getDevice().getAddress());
                    }

                    connectState = ConnectState.DISCONNECT;
                    // Clearing the field before close makes getDevice return null and makes
                    // sendPacket fail into its catch.
                    BluetoothLeService.this.gatt = null;

                    gatt.close();

                    descriptorQueue.clear();

                    NetworkService.getInstance().resetVersions();

                    break;

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Enables notifications on every notifiable characteristic using its first descriptor.
            // The descriptors are written one at a time through onDescriptorWrite.
            for (BluetoothGattService service: gatt.getServices()){
                for (BluetoothGattCharacteristic characteristic:service.getCharacteristics()) {
                    if (0 != (BluetoothGattCharacteristic.PROPERTY_NOTIFY & characteristic.getProperties())){
                        gatt.setCharacteristicNotification(characteristic, true);

                        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);

                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        descriptorQueue.add(descriptor);
                    }
                }
            }

            if (descriptorQueue.size() > 0) {
                gatt.writeDescriptor(descriptorQueue.get(0));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // A failed write on an unbonded device starts bonding; the bond receiver retries the
            // head descriptor when bonding completes.
            if (BluetoothGatt.GATT_SUCCESS != status){
                if (BluetoothDevice.BOND_NONE == gatt.getDevice().getBondState()) {
                    try {
                        createBond(gatt.getDevice());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            else{
                descriptorQueue.remove(0);

                if (descriptorQueue.size() > 0) {
                    gatt.writeDescriptor(descriptorQueue.get(0));
                }
                else{
                    // With every descriptor written, the read chain starts.
                    readHandshake();
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // The notify characteristic carries slider events. All other characteristics go
            // through the button check and then to OTA or the byte buffer.
            if (characteristic.getUuid().equals(BleConstants.NOTIFY_CHARACTERISTIC_UUID)){
                handleSliderEvent(characteristic.getValue());
            }
            else{
                if (0x07 == characteristic.getValue().length && 0x07 == characteristic.getValue()[0]){
                    handleButtonEvent(characteristic.getValue());
                }

                if (ServiceMode.UPDATE_OTA == mode){
                    otaHelper.onResponse(characteristic.getValue());
                }
                else{
                    // Bytes are buffered because a frame may span several notifications. Firmware
                    // mode parses '$' frames; other modes parse 7-byte acks. A button frame also
                    // lands here and is skipped byte by byte unless it matches a queued frame.
                    for (byte b:characteristic.getValue()) {
                        receiveBuffer.add(b);
                    }

                    if (ServiceMode.UPDATE_FIRM == mode){
                        parseFirmwareFrames();
                    }
                    else{
                        parseAckPackets();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Continues only when the manufacturer string equals the expected value; otherwise the
            // chain stops and connectState stays DISCONNECT.
            if (characteristic.getUuid().equals(BleConstants.MANUFACTURER_NAME_UUID) && characteristic.getStringValue(0).equals("Dorratec")){
                readModelName();
            }
            else if(characteristic.getUuid().equals(BleConstants.MODEL_NAME_UUID)){

                modelName = characteristic.getStringValue(0);

                // One model name leaves connectState at SEND_DISABLE, so the keep-alive task sends
                // nothing. Any other model enables sending and queues (1,2,0).
                if (!modelName.equals("ZW-B0")) {
                    connectState = ConnectState.SEND_ENABLE;
                    enqueueCommand(1,2,0);
                }
                else {
                    connectState = ConnectState.SEND_DISABLE;
                }

                readVersion();
            }
            else if(characteristic.getUuid().equals(BleConstants.VERSION_UUID)){
                versionName = characteristic.getStringValue(0);

                // (1,4,0) is queued only for models with sending enabled, while onReady fires
                // after the version read in either case.
                if (!modelName.equals("ZW-B0")) {
                    enqueueCommand(1,4,0);
                }

                if (null != connectionListener) {
                    connectionListener.onReady();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Write results matter only in OTA mode: success lets OtaHelper continue, and failure
            // leaves OTA mode and reports the status code.
            if (ServiceMode.UPDATE_OTA == mode){
                if (BluetoothGatt.GATT_SUCCESS == status){
                    otaHelper.onWriteComplete();
                }
                else{
                    mode = ServiceMode.NORMAL;
                    String errMsg = "Gatt write fail,errCode:" + status;

                    if (null != otaListener){
                        otaListener.onErrorMessage(errMsg);
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (BluetoothGatt.GATT_SUCCESS == status && null != rssiListener){
                rssiListener.onValue(rssi);
            }
        }
    };


    private class ScanRecord{
        private int companyId;
        private String localName;
        private int extraValue;

        ScanRecord(int companyId,String localName,int extraValue){
            this.companyId = companyId;
            this.localName = localName;
            this.extraValue = extraValue;
        }

        int getCompanyId(){
            return companyId;
        }

        public String getLocalName(){
            return localName;
        }
    }

    /**
     * Runs every 10 ms while commands may be sent outside firmware and OTA modes. It sends when
     * idle or on timeout, and otherwise counts up to 50 ticks (about 500 ms). Example: after a
     * 14-byte write with no ack, tick 50 wraps the counter to 0 and retryCount becomes 1, so the
     * next tick rewrites the same frames.
     */
    private class KeepAliveTask extends TimerTask {
        int tickLimit;

        KeepAliveTask(){
            tickLimit = 50;
        }

        @Override
        public void run() {

            if (ConnectState.SEND_ENABLE == connectState && ServiceMode.UPDATE_FIRM != mode && ServiceMode.UPDATE_OTA != mode){

                if (0 == keepAliveCounter || 0 == pendingLength){
                    sendQueuedCommands();

                    keepAliveCounter = 1;
                }
                else{
                    keepAliveCounter = ++keepAliveCounter % tickLimit;

                        // After five timeouts, frame (1,2,0) is inserted at the head once: the
                        // last frame is appended and every element is shifted right by one.
                        if (0 == keepAliveCounter && retryCount < 5){
                            retryCount++;
                        }

                        if (5 == retryCount && !retrying){
                            retrying = true;

                            commandQueue.add(commandQueue.get(commandQueue.size() - 1));

                            for (int i = commandQueue.size() - 1; i > 0; i--) {
                                commandQueue.set(i,commandQueue.get(i - 1));
                            }

                            commandQueue.set(0,new ControlFrame(1, 2,0));
                        }

                }
            }
        }
    }

    /**
     * RSSI is read only with a listener set, sending enabled and NORMAL mode; the value arrives in
     * onReadRemoteRssi.
     */
    private class RssiPollTask extends TimerTask {
        @Override
        public void run() {
            if (null != rssiListener && ConnectState.SEND_ENABLE == connectState && ServiceMode.NORMAL == mode){

                gatt.readRemoteRssi();
            }
        }
    }

    /**
     * Polls OtaHelper every 500 ms in OTA mode while connectState is SEND_DISABLE, using
     * progress[0] as the percentage. On success it reports progress on every poll and finishes at
     * 100. Any other result resets the helper, leaves OTA mode and reports a message.
     */
    private class OtaPollTask extends TimerTask{
        OtaResult result;
        int[] progress;

        OtaPollTask(){
            progress = new int[8];
        }

        @Override
        public void run() {

            if (ConnectState.SEND_DISABLE == connectState && ServiceMode.UPDATE_OTA == mode){
                result = otaHelper.getStatus(progress);

                if (OtaResult.OTA_RESULT_SUCCESS == result){

                    if (100 == progress[0]){
                        mode = ServiceMode.NORMAL;

                        if (null != otaListener){
                            otaListener.onFinished();
                        }
                    }

                    if (null != otaListener){
                        otaListener.onProgress(progress[0]);
                    }

                }
                else{
                    String errMsg = describeOtaResult(result);

                    otaHelper.reset();
                    mode = ServiceMode.NORMAL;

                    if (null != otaListener){
                        otaListener.onErrorMessage(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Firmware sender, run every packetPeriod ms. Before data starts, it resends currentPacket
     * every ticksPerPacket ticks; when a full cycle ends with the request unchanged, a stage-1
     * probe becomes (1,7), and a stage-7 request becomes the first section header with firmStep 1.
     * During data, it writes currentPacket in 20-byte chunks, one per tick, then waits out the
     * rest of the cycle before repeating the frame.
     */
    private class FirmwareTask extends TimerTask{
        byte[] packetBytes;
        int chunkLength;

        @Override
        public void run() {

            if (ConnectState.SEND_ENABLE == connectState && ServiceMode.UPDATE_FIRM == mode){
                if (!firmwareSending){
                    if (0 == sendTick){
                        sendPacket(currentPacket);
                    }

                    sendTick++;
                    sendTick = sendTick % ticksPerPacket;

                    // sendTick is 0 here only after a full cycle with currentPacket unchanged,
                    // since every builder also resets sendTick.
                    if (0 == sendTick && (currentPacket[0x04] & 0x0f) == 1){
                        currentPacket = buildShortRequest(1,7);
                    }
                    else if(0 == sendTick && (currentPacket[0x04] & 0x0f) == 7){

                        sendSectionHeader(1);

                        firmStep = 1;
                    }
                }
                else {
                    if (0 == sendTick) {
                        // Example: a 26-byte frame goes out as 20 bytes and then 6 bytes. The
                        // short chunk resets sendOffset and moves sendTick to 1, which starts the
                        // wait.
                        chunkLength = currentPacket.length - sendOffset;

                        // the packet goes out in chunks of at most 20 bytes
                        if (20 <= chunkLength) {
                            packetBytes = new byte[20];
                            System.arraycopy(currentPacket, sendOffset, packetBytes, 0, 20);
                            sendPacket(packetBytes);
                            sendOffset += 20;
                        }
                        else{
                            if (0 < chunkLength){
                                packetBytes = new byte[chunkLength];
                                System.arraycopy(currentPacket, sendOffset, packetBytes, 0, chunkLength);
                                sendPacket(packetBytes);

                                sendOffset = 0;

                                sendTick++;
                            }

                        }
                    }
                    else{
                        sendTick++;

                        sendTick = sendTick % ticksPerPacket;
                    }
                }
            }
        }
    }

    /**
     * SEND_DISABLE means connected but with command traffic off.
     */
    private enum ConnectState{
        DISCONNECT,SEND_DISABLE,SEND_ENABLE
    }

    /**
     * The mode decides which parser, timer task and ack handler act.
     */
    private enum ServiceMode{
        NORMAL,CALIBRATION,UPDATE_OTA,UPDATE_TEST,UPDATE_FIRM
    }

    /**
     * Constructing the binder stores the service in instance, which getInstance returns.
     */
    public class LocalBinder extends Binder{

        LocalBinder(BluetoothLeService service){
            instance = service;
        }
    }
}
