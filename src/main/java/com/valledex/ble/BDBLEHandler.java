/*
 * Manages one Bluetooth Low Energy link through Android's GATT API. initialize() obtains the
 * adapter, connectDevice() opens a GATT connection, and the callback discovers services and binds
 * the characteristic whose UUID matches UUID_KEY_DATA; that one characteristic is used both for
 * writes and for incoming data. Outgoing bytes go out as 20-byte writes on a background thread,
 * and each write waits for the callback to clear the shared isSending flag. Incoming bytes are
 * added to a hex buffer, cut into frames by a 5-byte type tag and a 2-byte length, checked against
 * a length for each type, and posted to the main looper. Connect and disconnect events are posted
 * the same way, but error reports are called on the receiving thread.
 */
package com.valledex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valledex.listener.BDBLEListener;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.CommonMethod;

import java.util.Calendar;
import java.util.List;

public class BDBLEHandler extends BaseHandler {
    private final static String  TAG = BDBLEHandler.class.getSimpleName();

    /**
     * Compared with each discovered characteristic's getUuid().toString(), which is lower-case, so
     * this constant must stay lower-case to match.
     */
    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;


    /**
     * Null until service discovery finds a match. If send runs before that, WriteValue throws
     * inside the sender thread, where the exception is caught and only logged.
     */
    public BluetoothGattCharacteristic mNotifyCharacteristic;    //用于收发数据的特征

    /**
     * Set true before each packet write and cleared by onCharacteristicWrite or by a refused write
     * in WriteValue. It is volatile because the sending thread polls it while the GATT callback
     * clears it on another thread.
     */
    private volatile boolean isSending =false;
    /**
     * Each background sender holds this for a whole message, so packets from two queued messages
     * never interleave. The synchronized on send itself only covers creating the thread.
     */
    private final Object sendLock = new Object();


    public BDBLEHandler(Context context,BDBLEListener listener){
        super(listener);
        mContext = context;
    }

    /**
     * Must return true before connectDevice is called, because connectDevice uses
     * mBluetoothAdapter without a null check. Returns false when there is no Bluetooth system
     * service or no adapter. The manager is cached, but the adapter is fetched again on every
     * call.
     */
    public boolean initialize() {



        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return   mBluetoothAdapter != null;
    }

    /**
     * 链接到设备
     * @param address
     */
    public void connectDevice(final String address){
        // Runs on a new thread, so the caller returns at once. The result comes only through
        // mGattCallback.
        new Thread(){
            @Override
            public void run() {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    return;
                }
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                if (mBluetoothGatt != null) {
                    // The earlier GATT client is closed before it is replaced, so repeated connect
                    // calls do not leave old clients open.
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }

                // The returned object is the one that discovery, writes and notification setup use
                // afterwards, not the gatt argument passed to the callbacks.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            }

        }.start();

    }


    /**
     * 断开连接
     */
    @Override
    public void disconnect(){
        // Returns quietly when there is no adapter or no GATT. Closing and nulling the field lets
        // a later connectDevice start fresh. The disconnection callback also calls this method.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * 实现最终发送数据的方法，按每包20字节分包发送
     * @param bytes
     */
    @Override
    protected synchronized void send(final byte[] bytes){
        new Thread(){
            @Override
            public void run() {

                synchronized (sendLock){
                    try{
                        // Example: 45 bytes give pageNumber 2, so bytes 0-19 and 20-39 go out as
                        // full pages and the last 5 as a final write. 40 bytes give two full pages
                        // and then a zero-length final write.
                        int pageLength = 20;
                        int pageNumber = bytes.length/(pageLength);
                        byte[] tmp;
                        for(int i = 0;i < pageNumber ; i ++){
                            tmp = new byte[20];
                            for(int j = 0 ; j < tmp.length; j++){
                                tmp[j] = bytes[i*pageLength + j];
                            }

                            isSending = true;
                            WriteValue(tmp);
                            // Polls every 100 ms until the write callback, or a refused write,
                            // clears the flag, so only one write is outstanding at a time.
                            while (isSending){
                                sleep(100);
                            }
                        }

                        tmp = new byte[bytes.length - pageNumber*pageLength];

                        for(int k = 0 ; k < tmp.length; k++){
                            tmp[k] = bytes[pageNumber*pageLength + k];
                        }

                        isSending = true;
                        WriteValue(tmp);
                        while (isSending){
                            sleep(100);
                        }
                    }catch (Exception ex){
                        // Any exception ends the rest of this message without a retry and is only
                        // logged.
                        Log.e(TAG,"sendingException:"+CommonMethod.getTrace(ex));
                    }


                }
            }
        }.start();
    }



    /**
     * Stores the packet in the shared characteristic and requests a write. If the stack refuses
     * the request, isSending is cleared here so the sender's wait loop ends immediately instead of
     * waiting for a callback that will not come.
     */
    public void WriteValue(byte[] bytes)
    {
        mNotifyCharacteristic.setValue(bytes);
        if (!mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic)) {
            isSending = false;
        }

    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int oldStatus, int NewStates) {

            Log.i(TAG , "oldStatus="+ oldStatus+" NewStates="+NewStates);
            // After a connection, service discovery starts, and its result arrives in
            // onServicesDiscovered.
            if (NewStates == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                mBluetoothGatt.discoverServices();
            } else if (NewStates == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes and drops the GATT and clears the inherited mConnected flag. The
                // disconnect hook is then posted to the main looper, so listeners run on the UI
                // thread.
                disconnect();
                mConnected = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onDisConnectBleSuccess();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails, nothing happens: no data characteristic is bound and
            // onConnectBleSuccess is never posted.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);

                displayGattServices(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Successful reads and notifications both feed the same buffer in receiveData.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                receiveData(characteristic);
            }
        }







        @Override

        public void onCharacteristicChanged(BluetoothGatt gatt,

                                            BluetoothGattCharacteristic characteristic) {

            Log.e(TAG,"onCharacteristicChanged");

            receiveData(characteristic);

        }

        @Override

        public void onCharacteristicWrite(BluetoothGatt gatt,

                                          BluetoothGattCharacteristic characteristic, int status) {

            // Fires when a write completes or fails, on the GATT callback thread.
            Log.e(TAG,"OnCharacteristicWrite");

            // Cleared whatever the status is, so a failed write still frees the sender, which goes
            // on with the next packet.
            isSending =false;

        }

        // The remaining callbacks are empty, so descriptor, reliable-write and RSSI events are
        // ignored.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){

        }


    };

    /**
     * 选择链接成功的服务
     * @param gattServices
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;

        // Every characteristic of every service is checked. If more than one matches, each match
        // repeats the setup and posts onConnectBleSuccess again, and the last match stays in
        // mNotifyCharacteristic.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                if(uuid.equals(UUID_KEY_DATA)){
                    setCharacteristicNotification(gattCharacteristic, true);   //接收通知
                    mNotifyCharacteristic = gattCharacteristic;
                    mConnected = true;
                    // Sets the inherited lastDataTimeForBeat to the connection time.
                    lastDataTimeForBeat  = Calendar.getInstance();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectBleSuccess();
                        }
                    });
                }
            }
        }


    }


    /**
     * Hex text not yet cut into frames, two characters per byte. It is read and changed only
     * inside the synchronized receiveData.
     */
    String dataHex = "";
    /**
     * The last delivered frame and when it was delivered. They are used to drop an identical frame
     * that arrives within one second.
     */
    private String lastDataHex = "";
    private Calendar lastDataTime = Calendar.getInstance();
    /**
     * 接受数据时调用
     * @param characteristic
     */
    private synchronized void receiveData(BluetoothGattCharacteristic characteristic){
        byte[] buffer = characteristic.getValue();
        if(buffer!=null&&buffer.length>0){
            // Each notification is added as hex text, so one frame may span several notifications
            // and one notification may hold several frames.
            String tmp = BdCommonMethod.castBytesToHexString(buffer);
            dataHex += tmp;
            //如果头部字节数不够则跳出
            while(dataHex.length() >= 14){
            // The header is 7 bytes, or 14 hex characters: characters 0-9 hold the type tag, and
            // characters 10-13 hold the total frame length in bytes, header included. Example: a
            // length of 22 needs 44 characters. With 30 buffered, the method returns and waits;
            // with 60 buffered, it takes the first 44 and keeps 16 for the next pass.
            String title = dataHex.substring(0,10);
            int messageLength;
            try{
                // The length field is converted by castHexStringToDcmString and parsed with
                // Integer.valueOf. A NumberFormatException reaches the same catch as a wrong
                // length.
                messageLength = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(10,14)));
                // Each known tag needs either a fixed length or, for two tags, a length within a
                // range. An unknown tag, or a length that does not fit, throws with a message for
                // that type.
                if(title.indexOf("2449435858")!=-1){
                    if(messageLength!=22)
                        throw new Exception("\u6536\u5230\u7684\u5317\u6597\u5361\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a22\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2442545858")!=-1){
                    if(messageLength!=13)
                        throw new Exception("\u6536\u5230\u7684\u84dd\u7259\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a13\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("245A585A54")!=-1){
                    if(messageLength!=12)
                        throw new Exception("\u6536\u5230\u7684\u5173\u673a\u6267\u884c\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a12\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("24464B5858")!=-1){
                    if(messageLength!=16)
                        throw new Exception("\u6536\u5230\u7684\u53cd\u9988\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a16\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("24474C5A4B")!=-1){
                    if(messageLength!=17)
                        throw new Exception("\u6536\u5230\u7684\u529f\u7387\u72b6\u51b5\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a17\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2444575858")!=-1){
                    if(messageLength!=31)
                        throw new Exception("\u6536\u5230\u7684\u5b9a\u4f4d\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u4e3a31\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2454585858")!=-1){
                    if((messageLength>230)||(messageLength<20))
                        throw new Exception("\u6536\u5230\u7684\u77ed\u62a5\u6587\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u8303\u56f4\u5e94\u8be5\u662f20~230\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2451445858")!=-1){
                    if(messageLength!=12)
                        throw new Exception("\u6536\u5230\u7684\u542f\u52a8SOS\u53cd\u9988\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f12\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2449445858")!=-1){
                    if(messageLength!=16)
                        throw new Exception("\u6536\u5230\u7684\u7528\u6237ID\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f16\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("24484D5858")!=-1){
                    if(messageLength!=16)
                        throw new Exception("\u6536\u5230\u7684SOS\u53c2\u6570\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f16\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2456455258")!=-1){
                    if(messageLength<11|| messageLength>80)
                        throw new Exception("\u6536\u5230\u7684\u786c\u4ef6\u7248\u672c\u53c2\u6570\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u8303\u56f4\u5e94\u8be5\u662f11~80\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("245A445858")!=-1){
                    if(messageLength!=23)
                        throw new Exception("\u6536\u5230\u7684\u7ec8\u7aef\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f23\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("24575A4353")!=-1){
                    if(messageLength!=16)
                        throw new Exception("\u6536\u5230\u7684\u4f4d\u7f6e\u4e0a\u62a5\u53c2\u6570\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f16\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("2443575858")!=-1){
                    if(messageLength!=13)
                        throw new Exception("\u6536\u5230\u7684\u9519\u8bef\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f13\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else if(title.indexOf("244C5A5858")!=-1){
                    if(messageLength!=15)
                        throw new Exception("\u6536\u5230\u7684\u9519\u8bef\u4fe1\u606f\u957f\u5ea6\u5b57\u6bb5\u4e0d\u6b63\u786e\uff0c\u6b63\u786e\u503c\u662f15\uff0c\u5f53\u524d\u4e3a"+messageLength);
                }
                else
                    throw new Exception("\u6536\u5230\u672a\u77e5\u7c7b\u578b\u7684\u6570");
            }catch (Exception ex){
                // On any failure the whole buffer is reported and then discarded, including bytes
                // after the bad frame. The next parse starts with the next notification's bytes.
                onErrorMessageReceivered(dataHex,ex.getMessage());
                dataHex = "";
                return;
            }

            //如果字节数不够则跳出
            if(messageLength>dataHex.length()/2)
                return;

            //截取需要的数据
            final String intactDataHex = dataHex.substring(0,messageLength*2);
             //暂存剩余的数据（如果有）
            dataHex = dataHex.substring(messageLength*2);

            // Every complete frame already in the buffer is taken in this call.
            long period = CommonMethod.CompareTimeToMillions(lastDataTime, Calendar.getInstance());
            //如果是重复数据并且离上次接收的时间小于一秒则跳出
            if(intactDataHex.equals(lastDataHex)&& period <=1000)
                continue;

            //记录并反馈数据
             lastDataTime = Calendar.getInstance();
            // These change only when a frame is delivered. Example: the same frame arriving at 0
            // s, 0.9 s and 1.8 s is delivered at 0 s, dropped at 0.9 s, and delivered at 1.8 s,
            // because 1800 ms have passed since the last delivery.
            lastDataHex = intactDataHex;

            // intactDataHex is a new final string for each frame, so each posted Runnable carries
            // its own frame while the loop goes on cutting the buffer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onMessageReceivered(intactDataHex);

                }
            });
            }
        }

    }

    /**
     * 激活或关闭接收通知，如果想要接收到数据必须调用此方法
     * @param characteristic
     * @param enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Returns silently before initialize or when no GATT is open. Otherwise it makes one
        // setCharacteristicNotification call and ignores the boolean result.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }


}
