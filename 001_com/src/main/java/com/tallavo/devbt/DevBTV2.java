/*
 * Drives a Bluetooth card reader over an RFCOMM serial socket using a framed command protocol.
 * init registers a discovery receiver and must run first. connect then opens the socket and runs a
 * challenge-response handshake that stores the serial and version values. Every command goes out
 * through sendCmd, which drains stale input and wraps the payload with packageCmdData. Replies
 * come back through recvPackage, which resyncs on the 0xA2 start byte and checks the XOR byte. The
 * shared streams and mConnStatus are written by connect and disconnect, and any I/O failure in the
 * send and receive helpers sets the status to disconnected.
 */
package com.tallavo.devbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class DevBTV2 implements  Dev {
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls build
     * only one object.
     */
    public static DevBTV2 mInstance = null;

    public static synchronized Dev getInstance() {
        if (mInstance == null) {
            mInstance = new DevBTV2();
        }

        return mInstance;
    }

    /**
     * One decoded reply frame from recvCmdRsp: the command byte sent back by the device and a copy
     * of the payload, with data left null when the length byte is 0.
     */
    public static class RSP_DATA {
        public byte cmd;
        public byte[] data;
    }

    public BluetoothAdapter mBluetoothAdapter;  //蓝牙适配器
    public Context mContext;
    public BroadcastReceiver mReceiver;
    public ArrayList<BluetoothDevice> mListDev;  //设备列表
    public String mstrUUID = "00001101-0000-1000-8000-00805F9B34FB"; //SPP_UUID线,蓝牙通道UUID
    public BluetoothSocket mSocket;
    public OutputStream mOutStream;
    public InputStream mInStream;
    public ReentrantLock mSendLock;
    /**
     * Holds one of the BT_STATUS_ values; only connect sets CONNECTED, while disconnect and stream
     * errors in the helpers set DISCONNECT.
     */
    public int mConnStatus;
    public BluetoothDevice mCurrentDev;
    public String mCurrentSN;
    public int mCurrentHWVersion;
    public int mCurrentSWVersion;

    public static int BT_STATUS_DISCONNECT = 1;
    public static int BT_STATUS_CONNECTING = 2;
    public static int BT_STATUS_CONNECTED = 3;
    public static int BT_STATUS_NOT_SUPPORT = 4;

    /**
     * Opens an RFCOMM socket to the service UUID in mstrUUID, connects it and caches its input and
     * output streams for the send and receive helpers. If the connect step fails, the socket is
     * closed before returning false.
     */
    private boolean initSocket(BluetoothDevice dev){
        mSocket = null;
        try {
            mSocket = dev.createRfcommSocketToServiceRecord(UUID.fromString(mstrUUID));
        } catch (IOException e) {
            Misc.logD("createRfcommSocketToServiceRecord failed");
            return false;
        }

        try {
            mSocket.connect();
        } catch (IOException e) {
            Misc.logD("connnect failed " + e.getMessage());
            try {
                mSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        try {
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            Misc.logD("get stream failed " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Handshake run by connect once the socket is open. It sends command 0 with a 10-byte payload
     * whose last 8 bytes are a random host challenge. It then expects a reply with status byte 0
     * whose bytes 15 to 22 DES-decrypt to that challenge.
     */
    private boolean initEIDReader(){
        final byte CMD_INIT = 0;
        final byte key[] = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        final byte mask[] = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        byte[] buff = new byte[10];
        byte[] encry = key;

        buff[0] = 1;
        buff[1] = 0x2c;
        byte[] hostRand = Misc.genRandom(8).getBytes();
        System.arraycopy(hostRand, 0, buff, 2, hostRand.length);
        Misc.logD(String.format("send cmd: %02X, data: %s", CMD_INIT, Misc.bytesToHex(buff, 0, buff.length)));
        if(!sendCmd(CMD_INIT,buff)){
            Misc.logD("send cmd failed "+CMD_INIT);
            return false;
        }

        RSP_DATA rsp;
        if(null==(rsp = recvCmdRsp())){
            return false;
        }
        Misc.logD(String.format("recv cmd: %02X, data: %s", rsp.cmd, Misc.bytesToHex(rsp.data, 0, rsp.data.length)));

        if(rsp.cmd!=0 || rsp.data[0]!=0){
            Misc.logD("init error");
            return false;
        }
        // Key and challenge are both XORed with the mask before the DES check, so the comparison
        // is against the masked challenge using the masked key.
        for(int i=0; i<8; i++){
            encry[i] ^= (byte)mask[i];
            hostRand[i] ^= (byte)mask[i];
        }
        Misc.logD(String.format("src: %s, en %s", Misc.bytesToHex(hostRand,0, 8), Misc.bytesToHex(rsp.data, 15, 8) ));

        byte[] des = Misc.DesDecrypt(encry, rsp.data,15,8);
        Misc.logD(String.format("de %s ", Misc.bytesToHex(des,0, 8) ));

        if(!Arrays.equals(des, hostRand)){
            Misc.logD("des decrypt error");
            return false;
        }
        // Reply bytes 1 to 14 are taken as the serial number text and byte 23 as the version
        // value, so the reply payload must be at least 24 bytes long.
        mCurrentSN = new String(rsp.data, 1, 14);
        mCurrentHWVersion = (rsp.data[23] & 0xff);
        mCurrentSWVersion = (rsp.data[23] & 0xff);
        return true;
    }

    /**
     * Sends a bare 0xF0 frame with no payload and reads no reply; by the rules in packageCmdData
     * it goes out as A2 F0 00 52. A write failure marks the link disconnected.
     */
    private boolean sendHeartbeat(){
        final byte CMD_HEARTBEAT = (byte) 0xF0;
        boolean bRet = false;
        mSendLock.lock();
        try {
            byte[] sendBuff = packageCmdData(CMD_HEARTBEAT,null);
            mOutStream.write(sendBuff, 0x00, sendBuff.length);
            bRet = true;
        } catch (IOException e){
            Misc.logD("Heartbeat send data error " + e.getMessage());
            mConnStatus =BT_STATUS_DISCONNECT;
        }
        mSendLock.unlock();

        return bRet;
    }

    /**
     * Polls available() every 10 ms until at least num bytes are buffered. It returns 0 on
     * success, or -1 once msec has passed or the stream throws; a throw also marks the link
     * disconnected.
     */
    private int waitInputAvailable(InputStream stream, int num, int msec){

        long start = 0;

        try {
            start = System.currentTimeMillis();
            while(stream.available()<num){
                if(System.currentTimeMillis()-start>msec)
                    return -1;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            Misc.logD(e.getMessage());
            e.printStackTrace();
            mConnStatus=BT_STATUS_DISCONNECT;
            return -1;
        }
        return 0;
    }

    /**
     * Reads len bytes into buff at offset after waiting up to 2000 ms for them to arrive. It
     * returns -1 on timeout or error, and a shorter count only if read reports end of stream
     * partway through.
     */
    private int recvLenData(InputStream stream, byte[] buff,int offset,  int len){
        int ret = 0;
        int totalLen = 0;
        try {
            if(0> waitInputAvailable(stream, len,2000)){
                Misc.logD("read data time out");
                return -1;
            }

            while(totalLen < len){
                ret = stream.read(buff,offset+totalLen,len-totalLen);
                if(ret<0)
                    return totalLen;
                totalLen+=ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Misc.logD(e.getMessage());
            mConnStatus=BT_STATUS_DISCONNECT;
            return -1;
        }
        return totalLen;
    }

    /**
     * Builds a frame from 0xA2, the command, the payload length (low byte only), the payload, and
     * then the XOR of every preceding byte. Example: command 4 with no payload gives A2 04 00 A6.
     */
    private byte[] packageCmdData(byte cmd, byte[] data){
        byte crc;
        int dataLen;
        if(data == null) {
            dataLen = 0;
        } else {
            dataLen = data.length;
        }

        byte[] outData = new byte[dataLen+4] ;
        int index = 0;
        outData[index++] = (byte)0xA2;
        outData[index++] = (byte)cmd;
        outData[index++] = (byte)(dataLen&0xFF);
        if(dataLen>0){
            System.arraycopy(data,0,outData,index, dataLen);
            index += dataLen;
        }
        crc = 0;
        // The loop covers the 3 header bytes plus the payload, so XORing the whole frame including
        // the checksum yields 0, which is the test recvPackage applies.
        for(int i=0; i<dataLen+3; i++){
            crc ^= outData[i];
        }
        outData[index] = crc;

        return outData;
    }

    /**
     * Appends devices reported by discovery to mListDev; the other adapter events are only logged.
     */
    private void registBlutoothRecv(){
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(BluetoothDevice.ACTION_FOUND.equals(action))
                {             // 当找到设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Misc.logD("onReceive: MAC  "+device.getAddress()+" name "+device.getName());
                    // Devices are appended without de-duplication, so a device reported twice
                    // appears twice.
                    mListDev.add(device);
                }
                else if(BluetoothDevice.ACTION_UUID.equals(action))
                {             //当获取UUID
                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {             //当开始搜索
                    Misc.logD("BluetoothAdapter start discovery");
                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {             //当结束搜索
                    Misc.logD("BluetoothAdapter discovery finished");
                }
                else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {             //蓝牙状态改变
                    Misc.logD("BluetoothAdapter state changed");
                    if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)== BluetoothAdapter.STATE_ON){
                        Misc.logD("BluetoothAdapter state on");
                    }
                }
            }

        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);

    }

    @Override
    public boolean init(Context context){
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter==null){
            return false;
        }

        if(!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
        mSendLock = new ReentrantLock();
        mListDev = new ArrayList<BluetoothDevice>();
        mListDev.clear();
        mConnStatus = BT_STATUS_DISCONNECT;
        registBlutoothRecv();
        return true;
    }

    @Override
    public void startDiscovery(){
        mListDev.clear();
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    public List<BluetoothDevice> stopDiscovery(){
        mBluetoothAdapter.cancelDiscovery();
        List<BluetoothDevice> devList = new ArrayList<BluetoothDevice>();
        devList.addAll(mBluetoothAdapter.getBondedDevices());
        devList.addAll(mListDev);
        return devList;
    }

    @Override
    public boolean connect(BluetoothDevice dev){
        if(!initSocket(dev)) {
            Misc.logD("connect failed " + dev.getName());
            return false;
        }

        Misc.logD("connect success " + dev.getName());

        if(!initEIDReader()) {
            Misc.logD("dev auth failed " + dev.getName());
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        Misc.logD("dev auth success " + dev.getName());
        mCurrentDev = dev;
        mConnStatus = BT_STATUS_CONNECTED;
        return true;
    }

    @Override
    public boolean disconnect(){
        try {
            if(mSocket!=null){
                mSocket.close();
                mConnStatus =BT_STATUS_DISCONNECT;
                return true;
            }
        } catch (IOException e){
            e.printStackTrace();
        }
        mConnStatus =BT_STATUS_DISCONNECT;
        return false;
    }

    @Override
    public boolean isConnect(){
        if(mConnStatus != BT_STATUS_CONNECTED)
            return false;
        if(!sendHeartbeat())
            return false;
        return true;
    }

    @Override
    public int getBatteryPower(){
        final byte CMD_POWER_QUERY = 4;

        if(!sendCmd((byte)CMD_POWER_QUERY, null)){
            return 0;
        }
        RSP_DATA rsp;
        if(null==(rsp = recvCmdRsp())){
            return 0;
        }

        if(rsp.cmd != CMD_POWER_QUERY){
            return 0;
        }

        return (rsp.data[0] & 0xff);
    }

    @Override
    public String getDevSN(){
        return mCurrentSN;
    }

    @Override
    public String getDevMac(){

        if(mCurrentDev!=null)
            return mCurrentDev.getAddress();
        else
            return null;
    }

    @Override
    public int getDevHWVersion(){
        return mCurrentHWVersion;
    }

    @Override
    public int getDevSWVersion(){
        return mCurrentSWVersion;
    }

    @Override
    public String getBTName(){
        if(mCurrentDev!=null)
            return mCurrentDev.getName();
        else
            return null;
    }

    @Override
    public boolean activeCard(){
        final byte CMD_ACTIVE = 1;
        byte[] data;
        final byte STATIC_IC[] = { 0x00, 0x00, 0x00, 0x00 };

        data = Misc.genRandom(4).getBytes();
        if(!sendCmd((byte)CMD_ACTIVE, data)){
            return false;
        }
        RSP_DATA rsp;
        if(null==(rsp = recvCmdRsp())){
            return false;
        }

        Misc.logD(String.format("recv cmd: %02X, data: %s", rsp.cmd, Misc.bytesToHex(rsp.data, 0, rsp.data.length)));
        if(rsp.cmd!=CMD_ACTIVE || rsp.data[0]!=0){
            Misc.logD("active failed");
            return false;
        }

        // Rebuilds the 8 bytes the reply CRC is checked against: the bytes just sent, then
        // STATIC_IC.
        byte[] buff= new byte[8];
        System.arraycopy(data, 0, buff, 0, data.length);
        System.arraycopy(STATIC_IC, 0, buff, 4, STATIC_IC.length);

        int crc = Misc.crc16(buff);
        if(rsp.data[1]!=(byte)(crc&0xff) || rsp.data[2]!=(byte)((crc>>8)&0xff) ){
            Misc.logD("crc error");
            return false;
        }

        return true;
    }

    @Override
    public byte[] sendApdu(byte[] apdu){
        final byte CMD_APDU = 2;
        byte[] buff = new byte[256];
        int len;


        if(!sendCmd((byte)CMD_APDU, apdu)){
            Misc.logD("send error");
            return null;
        }
        Misc.logD(String.format("send len: %d, data: %s", apdu.length, Misc.bytesToHex(apdu, 0, apdu.length)));

        len = recvPackage(buff);

		if(len<0) {
            Misc.logD("rsp error");
            return null;
        }

        if(buff[1]!=CMD_APDU || buff[2]==0) {
            Misc.logD("rsp error");
            return null;
        }

        // buff[2] is the unsigned payload length; the payload starts at offset 3, after the start
        // byte, command and length.
        byte[] rspData = new byte[(buff[2]&0xff)];
		System.arraycopy(buff, 3, rspData, 0, rspData.length);
		Misc.logD(String.format("recv len: %d, data: %s", rspData.length, Misc.bytesToHex(rspData, 0, rspData.length)));

		return rspData;
    }

    /**
     * Reads one frame into buff and returns its total length (header, payload and XOR byte), or -1
     * on timeout, stream error or bad checksum. Example: a length byte of 5 gives 3 + 5 + 1 = 9.
     */
    public int recvPackage(byte[] buff){
        int index = 0;
        int needLen = 0;
        byte crc;
        InputStream recvStream;


        recvStream = mInStream;
        if(recvStream==null)
            return -1;

        // Bytes before a 0xA2 are discarded one at a time, each overwriting buff[0], so the frame
        // always starts at index 0.
        do {
            if(0>recvLenData(recvStream, buff, index, 1)){
                return -1;
            }
        } while(buff[index]!=(byte)0xA2);
        index++;

        if(0>recvLenData(recvStream, buff, index, 2)) {
                Misc.logD("recvLenData error");
            return -1;
        }
        index+=2;
        needLen = (buff[index-1]&0xff);

        // needLen+1 reads the payload and the trailing XOR byte in one call.
        if(0>recvLenData(recvStream, buff, index,needLen+1)) {
            Misc.logD("recvLenData 111 error");
            return -1;
        }
        index += (needLen+1);
        crc = 0;
        // The XOR of the whole frame, checksum included, is 0 exactly when the checksum matches
        // the rule in packageCmdData.
        for(int i=0; i<index; i++){
            crc ^= buff[i];
        }

        if(crc != 0) {
            return -1;
        }

        return index;
    }

    /**
     * Reads one frame and splits it into the command byte and a payload copy; returns null when
     * recvPackage fails.
     */
    public RSP_DATA recvCmdRsp(){
        byte[] buff = new byte[256];
        int len;
        RSP_DATA rsp;

        if(0>(len=recvPackage(buff))){
            return null;
        }

        Misc.logD(String.format("recv package: %s", Misc.bytesToHex(buff, 0, len)));

        rsp= new RSP_DATA();
        rsp.cmd=buff[1];
        len= buff[2]&0xff;
        if(len==0){
            rsp.data=null;
        } else {
            rsp.data = new byte[len];
            System.arraycopy(buff, 3, rsp.data, 0, len);
        }
        return rsp;
    }


    /**
     * Sends one framed command and returns false if no output stream is open or the write fails.
     * It does not read the reply, so callers follow it with recvCmdRsp or recvPackage.
     */
    public boolean sendCmd(byte cmd, byte[] data){
        boolean flg = false;
        OutputStream sendStream;

        sendStream = mOutStream;
        if(sendStream==null)
            return false;

        // Skips every byte already buffered, so leftover bytes from earlier exchanges are not
        // parsed as this command's reply.
        try {
            int len = mInStream.available();
            mInStream.skip(len);
        } catch (IOException e) {
            e.printStackTrace();
            mConnStatus=BT_STATUS_DISCONNECT;
            return false;
        }


        // The same lock guards writes in sendHeartbeat, so two frames cannot interleave on the
        // socket.
        mSendLock.lock();
        try {
            byte[] sendBuff = packageCmdData(cmd, data);
            mOutStream.write(sendBuff, 0x00, sendBuff.length);
            flg = true;
        } catch (IOException e){
            Misc.logD("bluetooth send data error "+ e.getMessage());
            mConnStatus=BT_STATUS_DISCONNECT;
        }
        mSendLock.unlock();

        return flg;
    }

}
