package com.example.cardreader;

import android.content.Context;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.stubs.ReaderModel;
import com.cylalix.stubs.SppReader;
import com.cylalix.tymposapi.DeviceApi;
import com.cylalix.tymposapi.IDeviceDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * An app's use of the SDK: it picks the Bluetooth reader, connects, reads the reader's SN, reads
 * a card with its PIN, computes a MAC and disconnects, printing each result. Robolectric plays the
 * phone, the stand-in reader of stubs/ the reader; the app's calls run off the main thread, as the
 * SDK's calls wait for the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

    static void print(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The host's part: a Bluetooth reader in reach, its PIN and MAC keys loaded.
        ReaderModel reader = new ReaderModel();
        reader.keys.put("PIK", ReaderModel.hex("0123456789ABCDEFFEDCBA9876543210"));
        reader.keys.put("MAK", ReaderModel.hex("00112233445566778899AABBCCDDEEFF"));
        new SppReader(context, reader).serve(() -> BlueToothApi.comm == null ? null : BlueToothApi.comm.socket);

        // The app's part.
        DeviceApi api = DeviceApi.getInstance(context);
        api.setDelegate(new IDeviceDelegate() {
            public void onConnectedDevice(boolean ok) { print("delegate: connected", ok); }
            public void onDisconnectedDevice(boolean ok) { print("delegate: disconnected", ok); }
            public void onUpdateWorkingKey(boolean[] results) { }
            public void onGetMacWithMKIndex(byte[] mac) { }
            public void onReadCard(HashMap result) { print("delegate: card read", result.get("errorCode")); }
            public void onWaitingcard() { print("delegate", "waiting for a card"); }
            public void onReadCardData(HashMap result) { print("delegate", "card data read, now the PIN"); }
            public void onDownGradeTransaction(HashMap result) { print("delegate", "chip card swiped"); }
            public void onHandleError(HashMap error) { print("delegate: error", error); }
        });
        print("initDevice", api.initDevice("BlueToothDevice"));
        print("connectDevice", SppReader.call(() -> api.connectDevice(SppReader.MAC)));
        print("SN", SppReader.call(() -> api.getDeviceSN()));
        HashMap card = SppReader.call(() -> api.readCard("1000", "251215103000", (byte) 60, (byte) 0));
        print("card number", card.get("cardNumber"));
        print("expiry", card.get("expiryDate"));
        print("track 2", card.get("encTrack2Ex"));
        print("PIN block", card.get("pin"));
        print("MAC", SppReader.call(() -> api.getMacWithMKIndex(0, "0200 amount 1000".getBytes())));
        print("disconnectDevice", SppReader.call(() -> api.disconnectDevice()));
    }
}
