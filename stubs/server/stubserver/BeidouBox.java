// Stand-in for the Beidou BLE box (a device, not rebuilt): plays the box through Robolectric's Bluetooth shadows and the app's BLE listener.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valledex.constant.FkxxType;
import com.valledex.constant.PowerStatusType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A box named by its id: it answers LE scans, accepts a GATT connection with the data characteristic
 * 0000ffe1-..., keeps every packet the app writes and answers each query (an empty packet: the app's
 * card-information, status and message queries, whose command bytes are blank in its code) with its
 * card-information frame, the one frame the app's handler parses. What the box hears from the satellite
 * (status, receipts, feedback) it hands to the app's BLE listener, since the app reads every frame as
 * card information.
 */
public class BeidouBox {
    public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    private final int cardNumber;
    private final int sendFreq;
    /** Every packet the app wrote, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());

    private final Handler main = new Handler(Looper.getMainLooper());

    public BeidouBox(String name, String address, int cardNumber, int sendFreq) {
        this.name = name;
        this.address = address;
        this.cardNumber = cardNumber;
        this.sendFreq = sendFreq;
    }

    /** Switches the box on: every LE scan running on the phone hears it, and it takes the next GATT connection. */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    private void accept(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        final BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                // a GATT stack reports link changes on its own thread, never inside the call that caused them
                main.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] packet = c.getValue();
                written.add(packet);
                app.onCharacteristicWrite(g, c, status);
                if (packet.length == 0) {
                    notifyApp(g, app, cardInfoFrame());
                }
            }
        });
        // the link comes up a moment after the app holds the connection
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            link.notifyConnection(address);
        }).start();
    }

    /** Sends a frame as BLE notifications of at most 20 bytes. */
    private static void notifyApp(BluetoothGatt g, BluetoothGattCallback app, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(g, c);
        }
    }

    /**
     * "$ICXX", length 22, then the card number (3 bytes) at byte 7, the send interval in seconds (2 bytes)
     * at byte 15 and the card level (1 byte) at byte 17, where the app reads them; XOR check byte last.
     */
    private byte[] cardInfoFrame() {
        byte[] frame = new byte[22];
        byte[] title = "$ICXX".getBytes();
        System.arraycopy(title, 0, frame, 0, title.length);
        frame[6] = 22;
        frame[7] = (byte) (cardNumber >> 16);
        frame[8] = (byte) (cardNumber >> 8);
        frame[9] = (byte) cardNumber;
        frame[15] = (byte) (sendFreq >> 8);
        frame[16] = (byte) sendFreq;
        frame[17] = 3;
        for (int i = 0; i < frame.length - 1; i++) {
            frame[21] ^= frame[i];
        }
        return frame;
    }

    /** Terminal status: battery in percent and the power (0-4) of the six beams. */
    public void reportStatus(BDBLEListener app, int battery, int... beams) {
        CardGlzkDto power = new CardGlzkDto();
        power.setCardNumber(String.valueOf(cardNumber));
        power.setBs1(beams[0]);
        power.setBs2(beams[1]);
        power.setBs3(beams[2]);
        power.setBs4(beams[3]);
        power.setBs5(beams[4]);
        power.setBs6(beams[5]);
        app.onBeidouCardZdxxReceived(new CardZdxxDto(String.valueOf(cardNumber), false, false, false, false, 0,
                false, false, false, false, false, false, false, battery, power, PowerStatusType.NORMAL, false, false));
    }

    /** Receipt of message msgId: message id, receipt type 03, a spare byte, the step (1 queued, 2 sent, 3 delivered, 4 timed out). */
    public void reportReceipt(BDBLEListener app, int msgId, int step) {
        CardMessageDto receipt = new CardMessageDto();
        receipt.setFromCardNumber(String.valueOf(cardNumber));
        receipt.setContent(String.format("%02X0300%02X", msgId, step));
        app.onBeidouCardMessageReceived(receipt);
    }

    /** The satellite's feedback on the last message sent. */
    public void reportFeedback(BDBLEListener app, FkxxType type) {
        CardFkxxDto feedback = new CardFkxxDto();
        feedback.setFkxxType(type);
        app.onBeidouFkxxReceived(feedback);
    }
}
