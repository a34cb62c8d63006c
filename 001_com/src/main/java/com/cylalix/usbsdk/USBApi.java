/*
 * Talks to a USB smart-card reader over bulk endpoints. powerOnIcc, powerOffIcc and queryCard
 * build or request fixed 10-byte frames and pass them to one of two transCommand overloads. Each
 * overload picks the frame to send, finds the bulk IN and OUT endpoints of interface 0, claims
 * that interface, sends through partPackageSendData in 128-byte chunks, then reads the reply with
 * a UsbRequest. A zero-length reply with 0x80 at byte 7 makes transCommand keep reading until it
 * gets a data frame, a frame starting with 0x81, or a timeout. Results are a byte count copied
 * into the caller's recvData, or a negative code. Every method except partPackageSendData is
 * static synchronized, so calls run one at a time on the class and share the static mtimeout.
 */
package com.cylalix.usbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.usbsdk.util.CCID;
import com.cylalix.usbsdk.util.Utils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class USBApi {

    public static final String TAG = "USBApi";
    /**
     * Size of the receive buffer and of every queued read, so one read captures at most 1024 bytes
     * of a reply.
     */
    public static final int BYTE_BUFF_MAX = 1024;
    /**
     * Timeout in milliseconds from the most recent transCommand call; each call overwrites it and
     * uses it for every bulkTransfer and requestWait in that call.
     */
    public static long mtimeout = 0;

    /**
     * 卡片上电
     *
     * @param recvData 接收数据
     * @return 返回值是recvData的有效长度
     */
    public static synchronized int powerOnIcc(byte[] recvData, long timeout,
            UsbDevice usbDevice, UsbDeviceConnection conn) {
        // Returned as -1 only if something throws before transCommand returns; otherwise it holds
        // transCommand's own result.
        int realRecvDataResult = -1;
        try {
            byte[] wantSendData = new byte[] { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x24, 0x00, 0x00, 0x00 };

            int sendDataLength = wantSendData.length;

            // The boolean overload with queryCard true sends this frame as given, so CCID.fillCmd
            // adds no second header; recvData must be long enough for the data length in the
            // reply.
            realRecvDataResult = transCommand(wantSendData, sendDataLength, recvData, timeout,
                    usbDevice, conn, false, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return realRecvDataResult;
    }

    /**
     * 卡片下电
     *
     * @param recvData 接收数据
     * @return 返回值是recvData的有效长度
     */
    public static synchronized int powerOffIcc(byte[] recvData, long timeout,
            UsbDevice usbDevice, UsbDeviceConnection conn) {
        int realRecvDataResult = -1;
        try {
            byte[] wantSendData = new byte[] { 0x63, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x25, 0x00, 0x00, 0x00 };
            int sendDataLength = wantSendData.length;

            // Sent unchanged, as in powerOnIcc, so all 10 bytes must form the complete frame.
            realRecvDataResult = transCommand(wantSendData, sendDataLength, recvData, timeout,
                    usbDevice, conn, false, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return realRecvDataResult;
    }

    /**
     * 查询卡片状态
     *
     * @return 当前卡片状态，失败返回-1
     */
    public static synchronized int queryCard(long timeout, UsbDevice usbDevice,
            UsbDeviceConnection conn) {
        int currentCardStatus = -1;
        int realRecvDataResult = -1;
        try {
            byte[] recvData = new byte[10];
            // The int overload with queryCard 1 ignores the null data and sends
            // CCID.queryCardCCID() as a 10-byte frame; a zero-length reply header is copied whole,
            // which is why recvData is 10 bytes.
            realRecvDataResult = transCommand(null, 0, recvData, timeout, usbDevice, conn,
                    false, 1);
            // Every negative transCommand code, from -2 to -7, is turned into -1 here.
            if (realRecvDataResult < 0) {
                return -1;
            }

            // Only the low two bits of header byte 7 are kept, so a successful result is always 0
            // to 3 and cannot be mistaken for -1.
            currentCardStatus = recvData[7] & 0x03;

        } catch (Exception e) {
            currentCardStatus = realRecvDataResult;
            e.printStackTrace();
        }

        return currentCardStatus;
    }

    /**
     * 传输指令
     *
     * @param wantSendData 发送数据
     * @return 返回值是recvData的有效长度
     */
    public static synchronized int transCommand(byte[] wantSendData, int wantSendDataLength,
            byte[] recvData, long timeout, UsbDevice usbDevice,
            UsbDeviceConnection connection, boolean cancel, int queryCard) {

        int realRecvDataResult = -1;

        // A null connection returns -7 before any framing. The other codes are -2 send failed, -3
        // timeout, -4 short reply, -6 another request completed, and -5 any exception.
        if (connection == null) {
            return -7;
        }
        try {
            UsbDeviceConnection conn = connection;
            // Stored in the shared static field, which the wait loop below reads; the synchronized
            // modifier stops another transCommand call from changing it during this transfer.
            mtimeout = timeout;
            int sendDataLength = wantSendDataLength;
            Log.d(TAG, "wantSendData : " + Utils.bytesToHexString(wantSendData, sendDataLength));

            byte[] realSendData;
            // cancel takes priority and sends CCID.CANCEL_CMD. Otherwise queryCard 0 sends
            // wantSendData raw, 1 sends the query frame, and any other value wraps the data with
            // CCID.fillCmd, so 5 data bytes become a 15-byte frame.
            if (cancel) {
                realSendData = CCID.CANCEL_CMD;
                sendDataLength = CCID.CANCEL_CMD.length;
            } else if (queryCard == 0) {
                realSendData = wantSendData;
            } else if (queryCard == 1) {
                realSendData = CCID.queryCardCCID();

                sendDataLength = 10;
            } else {
                realSendData = CCID.fillCmd(wantSendData, sendDataLength);
                sendDataLength = sendDataLength + 10;
            }

            Log.d(TAG, "realSendData : " + Utils.bytesToHexString(realSendData, sendDataLength));

            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;

            // Only interface 0 is searched, and if it has several bulk endpoints in one direction
            // the last one is used. A missing OUT endpoint makes partPackageSendData throw, so the
            // call returns -5.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            // 得到两个端点
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = usbInterface.getEndpoint(i);
                        Log.d(TAG, "inEndpoint: " + i);
                    } else {
                        outEndpoint = usbInterface.getEndpoint(i);
                        Log.d(TAG, "outEndpoint: " + i);
                    }
                }
            }

            // Passing true lets Android detach a kernel driver bound to the interface; the
            // interface has to be claimed before the transfers and queued requests below.
            conn.claimInterface(usbInterface, true);

            // This succeeds only when the byte counts of all chunks add up to sendDataLength.
            boolean sendCmdRequestResult = partPackageSendData(conn, outEndpoint, realSendData, sendDataLength, mtimeout);
            if (!sendCmdRequestResult) {
                return -2;
            }

            // The same buffer and UsbRequest serve the first read and every read in the wait loop;
            // the request must be queued before requestWait can return it.
            ByteBuffer buffer = ByteBuffer.allocate(BYTE_BUFF_MAX);
            UsbRequest receiveDataRequest = new UsbRequest();
            receiveDataRequest.initialize(conn, inEndpoint);

            receiveDataRequest.queue(buffer, BYTE_BUFF_MAX);

            UsbRequest request;
            try {
                // Blocks for up to mtimeout ms until any queued request on this connection
                // completes.
                request = conn.requestWait(mtimeout);
            } catch (TimeoutException e) {
                return -3;
            }

            if (request == receiveDataRequest) {
                // array() returns the whole 1024-byte backing array, so bytes after the frame may
                // be zeros or left over from an earlier read; lengths therefore come from the
                // header.
                final byte[] receiveRealData = buffer.array();
                Log.d(TAG, "receiveRealData : " + Utils.bytesToHexString(receiveRealData, 100));

                if (receiveRealData == null || receiveRealData.length <= 4) {
                    return -4;
                } else {
                    // A reply starting with 0x81 is copied from offset 0 using the length of the
                    // frame that was sent, not a length read from the reply, and that length is
                    // returned.
                    if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) {
                        System.arraycopy(receiveRealData, 0, recvData, 0, sendDataLength);
                        realRecvDataResult = sendDataLength;
                    } else {
                        // Reads the data length from the reply header; the data itself starts at
                        // offset 10.
                        int receiveRealDataLength = Utils.getRealDataLength(receiveRealData);

                        Log.d(TAG, "receiveRealDataLength : " + receiveRealDataLength);

                        // A zero-length reply with 0x80 at byte 7 starts the wait loop; any other
                        // reply is handled as an immediate answer.
                        if (receiveRealDataLength == 0 && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals("80")) {
                            byte[] moreReceiveData = new byte[BYTE_BUFF_MAX];
                            boolean isTimeout = false;
                            // 设备要求等待时继续接收，每次等待请求都重新计时
                            receiveLoop:
                            do {
                                // Example with mtimeout 5000: a wait frame arriving at 4000 ms
                                // breaks the inner loop and this line runs again, so the next
                                // deadline falls 9000 ms after the first wait began.
                                long startTime = SystemClock.elapsedRealtime();
                                do {
                                    long endTime = SystemClock.elapsedRealtime();

                                    // The deadline is checked before each re-queue, so an inner
                                    // loop that keeps seeing unrelated requests or unrecognised
                                    // frames still ends.
                                    if ((endTime - startTime) > mtimeout) {
                                        isTimeout = true;
                                        break;
                                    }

                                    // clear resets position and limit, so the next read fills the
                                    // buffer from offset 0.
                                    buffer.clear();

                                    receiveDataRequest.queue(buffer, BYTE_BUFF_MAX);

                                    try {
                                        // Waits only for the time left in this round: if 1200 ms
                                        // of 5000 are spent, it waits at most 3800.
                                        request = conn.requestWait(mtimeout - (endTime - startTime));
                                    } catch (TimeoutException e) {
                                        isTimeout = true;
                                        break;
                                    }
                                    // In a do-while(true), continue goes back to the deadline
                                    // check and queues the request again.
                                    if (request != receiveDataRequest) {
                                        continue;
                                    }
                                    moreReceiveData = buffer.array();

                                    if (moreReceiveData != null) {
                                        // A frame starting with 0x80 and a nonzero length ends
                                        // both loops. Another zero-length frame with 0x80 at byte
                                        // 7 restarts the timer. A frame starting with 0x81 is
                                        // copied and returned at once. Any other frame is ignored
                                        // and read again.
                                        if (Utils.getRealDataLength(moreReceiveData) > 0 && Utils.bytesToHexStringByIndex(moreReceiveData, 0, 1).equals("80")) {
                                            break receiveLoop;
                                        } else if (Utils.getRealDataLength(moreReceiveData) == 0 && Utils.bytesToHexStringByIndex(moreReceiveData, 7, 1).equals("80")) {
                                            break;
                                        } else if (Utils.bytesToHexString(moreReceiveData, 1).equals("81")) {
                                            System.arraycopy(moreReceiveData, 0, recvData, 0, sendDataLength);
                                            return sendDataLength;
                                        }
                                    }
                                } while (true);
                            } while (!isTimeout);

                            // The inner loop sets isTimeout before it breaks, and that flag also
                            // ends the outer do-while.
                            if (isTimeout) {
                                return -3;
                            }

                            // The data follows the 10-byte header, so a data length of 20 copies
                            // bytes 10 to 29 into recvData[0..19]. With queryCard 1 the first 10
                            // bytes, the header itself, are copied instead.
                            int HEX_START = 10;
                            int hexLength = Utils.getRealDataLength(moreReceiveData);

                            if (queryCard == 1) {
                                HEX_START = 0;
                                hexLength = 10;
                            }

                            System.arraycopy(moreReceiveData, HEX_START, recvData, 0, hexLength);
                            Log.d(TAG, "receiveData(hasWait) : " + Utils.bytesToHexString(recvData, hexLength));

                            realRecvDataResult = hexLength;
                        } else {
                            // A zero-length reply to the card query is returned as its 10-byte
                            // header, because queryCard reads the status from byte 7.
                            if (receiveRealDataLength == 0 && queryCard == 1) {
                                System.arraycopy(receiveRealData, 0, recvData, 0, 10);
                                realRecvDataResult = 10;
                                Log.d(TAG, "receiveData(queryCCID) : " + Utils.bytesToHexString(recvData, realRecvDataResult));

                                return realRecvDataResult;
                            }

                            // recvData must hold at least receiveRealDataLength bytes, or
                            // arraycopy throws and the call returns -5.
                            System.arraycopy(receiveRealData, 10, recvData, 0, receiveRealDataLength);
                            realRecvDataResult = receiveRealDataLength;
                            Log.d(TAG, "receiveData(normal) : " + Utils.bytesToHexString(recvData, realRecvDataResult));
                        }
                    }

                }
            } else {
                // requestWait returned a request other than this receive request.
                return -6;
            }

        } catch (Exception e) {
            // Any runtime failure while framing, finding endpoints or copying becomes -5.
            e.printStackTrace();
            return -5;
        }

        return realRecvDataResult;
    }

    /**
     * 传输指令
     *
     * @param wantSendData 发送数据
     * @return 返回值是recvData的有效长度
     */
    public static synchronized int transCommand(byte[] wantSendData, int wantSendDataLength,
            byte[] recvData, long timeout, UsbDevice usbDevice,
            UsbDeviceConnection connection, boolean cancel, boolean queryCard) {

        int realRecvDataResult = -1;

        if (connection == null) {
            return -7;
        }
        try {
            UsbDeviceConnection conn = connection;
            mtimeout = timeout;
            int sendDataLength = wantSendDataLength;
            Log.d(TAG, "wantSendData : " + Utils.bytesToHexString(wantSendData, sendDataLength));

            byte[] realSendData;
            // Unlike the int overload, queryCard false wraps the data with CCID.fillCmd and adds
            // 10 to the length, and true sends wantSendData as it is. powerOnIcc and powerOffIcc
            // pass true with complete 10-byte frames.
            if (cancel) {
                realSendData = CCID.CANCEL_CMD;
                sendDataLength = CCID.CANCEL_CMD.length;
            } else if (!queryCard) {
                realSendData = CCID.fillCmd(wantSendData, sendDataLength);
                sendDataLength = sendDataLength + 10;
            } else {
                realSendData = wantSendData;
            }

            Log.d(TAG, "realSendData : " + Utils.bytesToHexString(realSendData, sendDataLength));

            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;

            UsbInterface usbInterface = usbDevice.getInterface(0);
            // 得到两个端点
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = usbInterface.getEndpoint(i);
                        Log.d(TAG, "inEndpoint: " + i);
                    } else {
                        outEndpoint = usbInterface.getEndpoint(i);
                        Log.d(TAG, "outEndpoint: " + i);
                    }
                }
            }

            // The claim must happen before the bulk transfers below; true forces any kernel driver
            // off the interface.
            conn.claimInterface(usbInterface, true);

            boolean sendCmdRequestResult = partPackageSendData(conn, outEndpoint, realSendData, sendDataLength, mtimeout);
            if (!sendCmdRequestResult) {
                return -2;
            }

            ByteBuffer buffer = ByteBuffer.allocate(BYTE_BUFF_MAX);
            UsbRequest receiveDataRequest = new UsbRequest();
            receiveDataRequest.initialize(conn, inEndpoint);

            receiveDataRequest.queue(buffer, BYTE_BUFF_MAX);

            UsbRequest request;
            try {
                request = conn.requestWait(mtimeout);
            } catch (TimeoutException e) {
                return -3;
            }

            if (request == receiveDataRequest) {
                final byte[] receiveRealData = buffer.array();
                Log.d(TAG, "receiveRealData : " + Utils.bytesToHexString(receiveRealData, 100));

                if (receiveRealData == null || receiveRealData.length <= 4) {
                    return -4;
                } else {
                    if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) {
                        System.arraycopy(receiveRealData, 0, recvData, 0, sendDataLength);
                        realRecvDataResult = sendDataLength;
                    } else {
                        int receiveRealDataLength = Utils.getRealDataLength(receiveRealData);

                        Log.d(TAG, "receiveRealDataLength : " + receiveRealDataLength);
                        // The wait protocol is the same as in the int overload, but the final copy
                        // always starts at offset 10 with the header's data length; there is no
                        // query-card case.
                        if (receiveRealDataLength == 0 && Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals("80")) {
                            byte[] moreReceiveData = new byte[BYTE_BUFF_MAX];
                            boolean isTimeout = false;
                            // 设备要求等待时继续接收，每次等待请求都重新计时
                            receiveLoop:
                            do {
                                long startTime = SystemClock.elapsedRealtime();
                                do {
                                    long endTime = SystemClock.elapsedRealtime();

                                    if ((endTime - startTime) > mtimeout) {
                                        isTimeout = true;
                                        break;
                                    }

                                    buffer.clear();

                                    receiveDataRequest.queue(buffer, BYTE_BUFF_MAX);

                                    try {
                                        request = conn.requestWait(mtimeout - (endTime - startTime));
                                    } catch (TimeoutException e) {
                                        isTimeout = true;
                                        break;
                                    }
                                    if (request != receiveDataRequest) {
                                        continue;
                                    }
                                    moreReceiveData = buffer.array();

                                    if (moreReceiveData != null) {
                                        if (Utils.getRealDataLength(moreReceiveData) > 0 && Utils.bytesToHexStringByIndex(moreReceiveData, 0, 1).equals("80")) {
                                            break receiveLoop;
                                        } else if (Utils.getRealDataLength(moreReceiveData) == 0 && Utils.bytesToHexStringByIndex(moreReceiveData, 7, 1).equals("80")) {
                                            break;
                                        } else if (Utils.bytesToHexString(moreReceiveData, 1).equals("81")) {
                                            System.arraycopy(moreReceiveData, 0, recvData, 0, sendDataLength);
                                            return sendDataLength;
                                        }
                                    }
                                } while (true);
                            } while (!isTimeout);

                            if (isTimeout) {
                                return -3;
                            }

                            // The data length is read from the last frame. Example: a frame
                            // announcing 8 data bytes copies bytes 10 to 17 into recvData[0..7]
                            // and returns 8.
                            System.arraycopy(moreReceiveData, 10, recvData, 0, Utils.getRealDataLength(moreReceiveData));
                            Log.d(TAG, "receiveData(hasWait) : " + Utils.bytesToHexString(recvData, Utils.getRealDataLength(moreReceiveData)));

                            realRecvDataResult = Utils.getRealDataLength(moreReceiveData);
                        } else {
                            // This covers both a data reply and a zero-length reply without the
                            // 0x80 wait marker; the second case copies nothing and returns 0.
                            System.arraycopy(receiveRealData, 10, recvData, 0, receiveRealDataLength);
                            realRecvDataResult = receiveRealDataLength;
                            Log.d(TAG, "receiveData : " + Utils.bytesToHexString(recvData, realRecvDataResult));
                        }
                    }
                }
            } else {
                return -6;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -5;
        }

        return realRecvDataResult;
    }

    /**
     * Splits the frame into 128-byte chunks when Utils.getPackageNum reports more than one
     * package, otherwise sends it in a single bulkTransfer. It returns true only if the summed
     * bulkTransfer results equal commandBuffLength. The mtimeout parameter shadows the static
     * field and is cast to int for each transfer.
     */
    public static boolean partPackageSendData(UsbDeviceConnection conn, UsbEndpoint outEndpoint, byte[] commandBuff, int commandBuffLength, long mtimeout) {
        final int MAX_PACKET_SIZE = 128;

        int sendGoodResult = commandBuffLength;
        int totalTransferLength = 0;
        // getMaxPacketSize is only logged, and the chunk size stays 128 whatever the endpoint
        // reports. A null outEndpoint throws here.
        Log.d(TAG, "outEndpoint.getMaxPacketSize() : " + outEndpoint.getMaxPacketSize());

        int packageNumInt = Utils.getPackageNum(commandBuffLength, MAX_PACKET_SIZE);
        if (packageNumInt > 1) {
            for (int i = 0; i < packageNumInt; i++) {
                int currentLength = MAX_PACKET_SIZE;

                // Only the last chunk can be shorter: for 300 bytes in 3 packages, the chunks are
                // 128, 128 and 300 - 256 = 44.
                if (i == (packageNumInt - 1)) {
                    currentLength = commandBuffLength - i * MAX_PACKET_SIZE;
                }

                byte[] currentData = new byte[currentLength];
                System.arraycopy(commandBuff, (i * MAX_PACKET_SIZE), currentData, 0, currentData.length);

                int transferResult = conn.bulkTransfer(outEndpoint, currentData, currentData.length, (int) mtimeout);
                // bulkTransfer returns a negative value on failure, so a failed chunk lowers the
                // sum and the check below fails; the remaining chunks are still sent.
                totalTransferLength += transferResult;
            }

        } else {
            totalTransferLength = conn.bulkTransfer(outEndpoint, commandBuff, commandBuffLength, (int) mtimeout);
        }

        // A short or failed send returns false, which both transCommand overloads turn into -2.
        if (totalTransferLength == sendGoodResult) {
            return true;
        } else {
            return false;
        }
    }
}
