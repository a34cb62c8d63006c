/*
 * Drives a Bluetooth card reader as a process-wide singleton. It passes discovery and connection
 * events from BtReceiver and BtClient on to a ReadCardBtCallBack, and runs each request as one
 * blocking exchange. Most send methods wrap the body in a frame (five-byte header, two-byte
 * length, body, XOR checksum), while sendApdu writes its bytes as given. Each send queues its
 * write on TaskDispatcher, then polls the shared waiting flag until onEvent or onDisconnected
 * stores a reply in response. The reply's checksum is then checked, its payload cut out and the
 * dispatcher permit released. Because waiting and response are single shared fields, the code
 * relies on only one request being in flight, and init must run before any event arrives.
 */
package com.dranefen.readcardbt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dranefen.readcardbt.bt.BtBase;
import com.dranefen.readcardbt.bt.BtClient;
import com.dranefen.readcardbt.bt.BtReceiver;

import java.util.Set;

public class BtCardReader implements BtReceiver.StateListener, BtBase.StateListener {
    /**
     * Set by getInstance and cleared by release; after release, getInstance builds a new reader
     * that needs init again.
     */
    public static BtCardReader instance;
    public Context context;
    public ReadCardBtCallBack callback;
    /**
     * Built with this reader as its listener, so connection and data events from the client come
     * back to this class.
     */
    public final BtClient btConnection = new BtClient(this);

    /**
     * deviceReady and bluetoothReady must both be true before notifyConnected reports success.
     * They are set by onDeviceConnected and by state 5 in onEvent, in either order, and both are
     * cleared on disconnect.
     */
    public boolean deviceReady = false;
    public boolean bluetoothReady = false;

    public BluetoothDevice device;

    /**
     * Placed before every framed request. Reply parsing skips this many bytes, five, at the start
     * of a reply.
     */
    public final byte[] frameHeader = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x96, (byte) 0x69};
    /**
     * typeCodeA and typeCodeB are the type byte that sendTypedCommand places right after the
     * length field.
     */
    public final byte[] typeCodeA = new byte[]{(byte) 0xD0};
    public final byte[] cmdFlag = new byte[]{(byte) 0x01};
    public final byte[] extraBytes = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x90};
    public final byte[] typeCodeB = new byte[]{(byte) 0xF4};

    /**
     * 1 selects typeCodeA and 2 selects typeCodeB. Any other value makes sendTypedCommand return
     * an empty array without sending anything.
     */
    public int readCardType = 1;

    public BtReceiver receiver;

    /**
     * Volatile because the sending thread spins on it while event threads clear it. It is set true
     * just before a write is queued.
     */
    public volatile boolean waiting = false;

    /**
     * The last reply frame, or an empty array after a read failure or disconnect. The sender reads
     * it once waiting turns false.
     */
    public byte[] response;

    /**
     * True only while onDisconnected runs btConnection.close(), so a disconnect reported during
     * that call returns early.
     */
    public boolean disconnecting = false;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static BtCardReader getInstance() {
        if (instance == null) {
            synchronized (BtCardReader.class) {
                if (instance == null) {
                    instance = new BtCardReader();
                }
            }
        }
        return instance;
    }

    /**
     * The listener methods call callback without a null check, so this must run before any event.
     * The receiver built here is the one that release unregisters.
     */
    public void init(Context ctx, ReadCardBtCallBack cb) {
        context = ctx;
        callback = cb;
        receiver = new BtReceiver(context, this);
    }

    public void setReadCardType(int type) {
        readCardType = type;
    }

    /**
     * Returns false only when there is no adapter. Otherwise it asks for the adapter to be enabled
     * and returns true without waiting for it to turn on.
     */
    public boolean enableBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        return true;
    }

    public boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * Starts discovery unless it is already running and returns the bonded set at once. Devices
     * found later arrive through onDeviceFound.
     */
    public Set<BluetoothDevice> discoverDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
        return queryBondedDevices();
    }

    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public void onEvent(int state, Object object) {
        Log2.log("state:" + state);
        switch (state) {
            // Link is ready, but success is reported only if onDeviceConnected has also run.
            case 5: {
                bluetoothReady = true;
                notifyConnected();
                break;
            }
            // Read failure. The empty response makes the waiting sender fail its length check and
            // return an empty array.
            case 4: {
                response = new byte[]{};
                TaskDispatcher.getInstance().shutdown();
                waiting = false;
                TaskDispatcher.getInstance().releasePermit();
                callback.onReadCardFailed();
                break;
            }
            case 3: {
                callback.onConnectFailed();
                break;
            }
            // Reply received. Storing it before clearing waiting lets the spinning sender read it.
            // States other than 2 to 5 are ignored.
            case 2: {
                response = (byte[]) object;
                waiting = false;
                break;
            }
        }
    }

    public void release() {
        context.unregisterReceiver(receiver);
        btConnection.close();
        instance = null;
    }

    public void connectDevice(BluetoothDevice device) {
        btConnection.connect(device);
    }

    public boolean isConnected(BluetoothDevice device) {
        return btConnection.isConnectedTo(device);
    }

    /**
     * The result comes straight from btConnection.isSocketFor(device).
     */
    public boolean pairDevice(BluetoothDevice device) {
        return btConnection.isSocketFor(device);
    }

    public void disconnect() {
        btConnection.close();
    }

    public byte[] sendData(byte[] data) {
        if (!isConnected(null)) {
            return new byte[0];
        }
        // The length field counts the body plus the checksum byte. Only the first two bytes of the
        // converted value are copied.
        byte[] dataLength = HexUtils.intToBytes(data.length + 1);//总长度
        byte[] buffer = new byte[2 + data.length];
        System.arraycopy(dataLength, 0, buffer, 0, 2);
        System.arraycopy(data, 0, buffer, 2, data.length);
        byte[] buffer1 = new byte[buffer.length + 5 + 1];
        System.arraycopy(frameHeader, 0, buffer1, 0, frameHeader.length);
        System.arraycopy(buffer, 0, buffer1, frameHeader.length, buffer.length);
        // The checksum covers the length field and the body, not the header. For example, data
        // {0xA0} gives a 3-byte buffer and a 9-byte frame.
        System.arraycopy(calcXorChecksum(buffer), 0, buffer1, frameHeader.length + buffer.length, 1);
        final byte[] finalBuffer = buffer1;
        Log2.logWithTag("wcl", ">>>>>>>>原数据组装  " + HexUtils.bytesToHex(finalBuffer));
        waiting = true;
        TaskDispatcher.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                writeFrame(finalBuffer);
            }
        });
        // Spins in 5 ms steps until onEvent or onDisconnected clears waiting, while the dispatcher
        // thread runs writeFrame. Every return after this loop releases the dispatcher permit.
        while (waiting) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The smallest valid reply is header (5) + length (2) + checksum (1) = 8 bytes. An empty
        // reply left by a failure also ends here.
        if (response.length < 5 + 2 + 1) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        Log2.logWithTag("wcl", "回传组装数据: " + HexUtils.bytesToHex(response));
        // resp is the reply without its header and trailing checksum, that is, the length field
        // plus the payload. A 10-byte reply gives resp = bytes 5..8, and byte 9 must equal their
        // XOR.
        byte[] resp = new byte[response.length - 5 - 1];
        System.arraycopy(response, frameHeader.length, resp, 0, resp.length);
        byte[] xor = calcXorChecksum(resp);
        if (Byte.compare(response[response.length - 1], xor[0]) != 0) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        // Drops the two-byte length field. A 10-byte reply yields a 2-byte payload, resp[2..3].
        byte[] pureResp = new byte[response.length - 5 - 2 - 1];
        System.arraycopy(resp, 2, pureResp, 0, pureResp.length);
        Log2.logWithTag("wcl", "回传组装数据 data: " + HexUtils.bytesToHex(pureResp));
        TaskDispatcher.getInstance().releasePermit();
        return pureResp;
    }

    /**
     * Writes data unframed, with no header, length or checksum, but parses the reply as a frame
     * and keeps only what follows the first five body bytes.
     */
    @SuppressLint("NewApi")
    public byte[] sendApdu(final byte[] data) {
        Log2.logWithTag("wcl", "readCard： >>>>>>sendApduToSN原数据 " + HexUtils.bytesToHex(data));
        if (!isConnected(null)) {
            Log2.logWithTag("wcl", "readCard： 已断开连接 返回");
            return new byte[0];
        }
        waiting = true;
        TaskDispatcher.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                writeFrame(data);
            }
        });

        while (waiting) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Needs header (5) + checksum (1) + five body bytes = 11 bytes, so the payload size
        // computed below cannot be negative.
        if (response.length < 5 + 1 + 5) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }

        Log2.logWithTag("wcl", "回传组装数据: " + HexUtils.bytesToHex(response));
        byte[] resp = new byte[response.length - 5 - 1];
        System.arraycopy(response, frameHeader.length, resp, 0, resp.length);
        byte[] xor = calcXorChecksum(resp);
        if (Byte.compare(response[response.length - 1], xor[0]) != 0) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        // drop the first five bytes of the body
        byte[] pureResp = new byte[response.length - 5 - 1 - 1 - 1 - 1 - 1 - 1];
        // The payload size is response.length - 11. A 14-byte reply gives resp = bytes 5..12 and
        // payload response[10..12].
        System.arraycopy(resp, 5, pureResp, 0, pureResp.length);
        TaskDispatcher.getInstance().releasePermit();
        return pureResp;
    }

    /**
     * Frames the request like sendData but parses the reply like sendApdu, skipping five body
     * bytes instead of two.
     */
    public byte[] sendCommand(byte[] data) {
        if (!isConnected(null)) {
            return new byte[0];
        }
        byte[] dataLength = HexUtils.intToBytes(data.length + 1);//总长度

        byte[] buffer = new byte[2 + data.length];
        System.arraycopy(dataLength, 0, buffer, 0, 2);
        System.arraycopy(data, 0, buffer, 2, data.length);

        byte[] frame = new byte[buffer.length + 5 + 1];
        System.arraycopy(frameHeader, 0, frame, 0, frameHeader.length);
        System.arraycopy(buffer, 0, frame, frameHeader.length, buffer.length);
        System.arraycopy(calcXorChecksum(buffer), 0, frame, frameHeader.length + buffer.length, 1);
        final byte[] finalBuffer = frame;
        Log2.logWithTag("wcl", ">>>>>>>>原数据组装  " + HexUtils.bytesToHex(finalBuffer));
        waiting = true;
        TaskDispatcher.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                writeFrame(finalBuffer);
            }
        });
        while (waiting) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (response.length < 5 + 1 + 5) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        Log2.logWithTag("wcl", "回传组装数据: " + HexUtils.bytesToHex(response));
        byte[] resp = new byte[response.length - 5 - 1];
        System.arraycopy(response, frameHeader.length, resp, 0, resp.length);
        byte[] xor = calcXorChecksum(resp);
        if (Byte.compare(response[response.length - 1], xor[0]) != 0) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        // drop the first five bytes of the body
        byte[] pureResp = new byte[response.length - 5 - 1 - 1 - 1 - 1 - 1 - 1];
        System.arraycopy(resp, 5, pureResp, 0, pureResp.length);
        TaskDispatcher.getInstance().releasePermit();
        return pureResp;
    }


    @SuppressLint("NewApi")
    public byte[] sendTypedCommand(byte[] data) {//data原始数据
        if (!isConnected(null)) {
            return new byte[0];
        }
        Log2.logWithTag("wcl", "下发原数据 " + HexUtils.bytesToHex(data));
        Log2.logWithTag("wcl", "readCardType " + readCardType);
        // For example, 4 data bytes give a length value of 7, an 8-byte buffer1 and a 14-byte
        // frame.
        int lengthByte = data.length + 3; // need to add 3 for, data type + flag + xor checksum
        byte[] buffer1 = new byte[2 + 1 + 1 + data.length];
        System.arraycopy(HexUtils.intToBytes(lengthByte), 0, buffer1, 0, 2); //获取总长度
        switch (readCardType) {
            case 1:
                System.arraycopy(typeCodeA, 0, buffer1, 2, 1);
                break;
            case 2:
                System.arraycopy(typeCodeB, 0, buffer1, 2, 1);
                break;
            default:
                // Returns before waiting is set or any task is queued.
                return new byte[0];
        }
        System.arraycopy(cmdFlag, 0, buffer1, 3, 1);
        System.arraycopy(data, 0, buffer1, 4, data.length);
        byte[] buffer2 = new byte[buffer1.length + 5 + 1];
        System.arraycopy(frameHeader, 0, buffer2, 0, frameHeader.length);
        System.arraycopy(buffer1, 0, buffer2, frameHeader.length, buffer1.length);
        System.arraycopy(calcXorChecksum(buffer1), 0, buffer2, frameHeader.length + buffer1.length, 1);
        final byte[] frame = buffer2;
        Log2.logWithTag("wcl", ">>>>>>>>原数据组装  " + HexUtils.bytesToHex(frame));
        waiting = true;
        TaskDispatcher.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                writeFrame(frame);
            }
        });
        while (waiting) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (response.length < 5 + 1 + 5) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        Log2.logWithTag("wcl", "回传组装数据: " + HexUtils.bytesToHex(response));
        byte[] resp = new byte[response.length - 5 - 1];
        System.arraycopy(response, frameHeader.length, resp, 0, resp.length);
        byte[] xor = calcXorChecksum(resp);
        Log2.log("CRC校验值：" + HexUtils.bytesToHex(new byte[]{response[response.length - 1], xor[0]}));
        if (Byte.compare(response[response.length - 1], xor[0]) != 0) {
            TaskDispatcher.getInstance().releasePermit();
            return new byte[0];
        }
        // Same cut as sendApdu: everything in resp after its fifth byte.
        byte[] pureResp = new byte[response.length - 5 - 1 - 1 - 1 - 1 - 1 - 1];
        System.arraycopy(resp, 5, pureResp, 0, pureResp.length);
        Log2.logWithTag("wcl", "data: " + HexUtils.bytesToHex(pureResp));
        TaskDispatcher.getInstance().releasePermit();
        return pureResp;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        callback.onFoundDev(device);
    }

    @Override
    public void onSearchStarted() {
        callback.onStartSearch();
    }

    @Override
    public void onSearchStopped() {
        callback.onStopSearch();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // The device stored here is the one later given to onConnectSuccess.
        deviceReady = true;
        this.device = device;
        notifyConnected();
    }

    /**
     * Runs on a new thread, so the 200 ms pause does not hold up the event thread. It resets the
     * client's retries, shuts down the dispatcher and frees its permit, then reports success.
     */
    private void notifyConnected() {
        if (bluetoothReady && deviceReady) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        btConnection.retryCount = 0;
                        btConnection.cancelRetry();
                        TaskDispatcher.getInstance().shutdown();
                        TaskDispatcher.getInstance().releasePermit();
                        Thread.sleep(200);
                        callback.onConnectSuccess(device);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDisconnected(String devAddr) {
        // Unblocks any waiting sender first, even during the nested call. That sender sees an
        // empty reply and returns an empty array.
        response = new byte[]{};
        waiting = false;

        // The early return skips the teardown, which the outer call is already doing.
        if (disconnecting) {
            return;
        }
        deviceReady = false;
        bluetoothReady = false;

        disconnecting = true;
        btConnection.close();
        disconnecting = false;
        btConnection.retryCount = 0;
        btConnection.cancelRetry();
        TaskDispatcher.getInstance().shutdown();
        TaskDispatcher.getInstance().releasePermit();
        callback.onDisconnect();
    }

    /**
     * Returns the adapter's bonded set, or null if the adapter returns null.
     */
    private Set<BluetoothDevice> queryBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return null;
        }
        return devices;
    }

    /**
     * Runs on the dispatcher thread. When not connected, it only calls btNotConnect and leaves
     * waiting for a later event to clear.
     */
    public void writeFrame(byte[] frame) {
        if (btConnection.isConnectedTo(null)) {
            btConnection.send(frame);
        } else {
            callback.btNotConnect();
        }
    }

    /**
     * XOR of every byte, so the input must be non-empty. All callers pass at least two bytes. For
     * example, {0x00, 0x05, 0xA0} gives 0xA5.
     */
    private byte[] calcXorChecksum(byte[] data) {
        byte result = data[0];
        for (int i = 1; i < data.length; i++) {
            result ^= data[i];
        }
        return new byte[]{result};
    }

}
