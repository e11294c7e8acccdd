/*
 * Builds command frames for a Beidou card module reached over Bluetooth LE and turns the module's
 * hex-string replies into DTOs delivered to a BDBLEListener. Outgoing methods assemble a hex
 * string, convert it to bytes and hand it to the abstract send, which a subclass implements for
 * the actual link; each returns the hex it sent. Some outgoing methods send a constant frame as it
 * stands, and others append a length value and payload and pass the result through getCheckCode.
 * Incoming text goes to onMessageReceivered, which picks one reply type by searching for marker
 * constants, slices fixed hex offsets and calls the matching listener method. Every callback goes
 * to the listener given to the constructor, and lastDataTimeForBeat records when data last
 * arrived.
 */
package com.valledex.ble;

import com.valledex.constant.FkxxType;
import com.valledex.constant.PowerStatusType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;
import com.valledex.protocal40.BdDevice40;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.DebugLogs;

import java.util.Calendar;

/**
 * 指令的构造通知接收处理
 */
public abstract class BaseHandler {
    /**
     * 蓝牙连接状态
     */
    protected boolean mConnected = false;
    /**
     * 上次心跳数据接收时间
     */
    public Calendar lastDataTimeForBeat = Calendar.getInstance();

    /**
     * Receives every parsed reply, connection event and error; this class assigns it only in the
     * constructor.
     */
    protected BDBLEListener bdbleListener;

    public BaseHandler(BDBLEListener bdbleListener) {
        this.bdbleListener = bdbleListener;
    }

    /**
     * 接收数据
     *
     * @param value
     */
    public void onMessageReceivered(String value) {
        // Any exception raised while slicing or converting ends in the catch block, which logs the
        // raw value and reports it through onBeidouErrorReceived instead of propagating. Such
        // exceptions include an index past the end of a short frame, a conversion result
        // Integer.valueOf cannot parse, and the explicit unknown-status exception.
        try {
            // The heartbeat timestamp is refreshed before parsing, so it reflects the arrival of
            // any data, including frames that later fail to parse or match no marker.
            lastDataTimeForBeat = Calendar.getInstance();
            // The checks run in order and only the first marker found anywhere in value is
            // handled, so reordering them changes which branch wins when a string contains several
            // markers. Each branch cuts value at its marker, so all later offsets are relative to
            // the frame start and count hex characters, two per byte.
            if (value.indexOf(CMD_CARDINFO_IN) != -1) {
                // Card info, the secondary status, messages and locations are decoded entirely by
                // BdDevice40; this class only forwards the resulting DTO.
                CardInfoDto cardInfoDto = BdDevice40.parseHexToCardInfo(value.substring(value.indexOf(CMD_CARDINFO_IN)));
                bdbleListener.onBeidouCardInfoReceived(cardInfoDto);

            } else if (value.indexOf(CMD_GL_IN) != -1) {
                CardGlzkDto glDto = BdDevice40.parseHexToCardGlzkDto(value.substring(value.indexOf(CMD_GL_IN)));
                bdbleListener.onBeidouCardGlzkReceived(glDto);

            } else if (value.indexOf(CMD_CWXX_IN) != -1) {
                // The status payload starts 7 bytes (14 hex characters) after the marker and is 16
                // bytes long. It holds a 3-byte card number, two flag bytes, a duration byte and
                // another flag byte. Six one-byte bs values, a status byte and two one-byte
                // switches follow.
                String temp = value.substring(value.indexOf(CMD_CWXX_IN));
                //需要解析的内容
                String dataCwxx = temp.substring(14);
                //卡号
                String cardNumber = BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(0, 6));
                //非法中心 1 7
                String dataCwxx7 = BdCommonMethod.castHexStringToBinary(dataCwxx.substring(6, 8));
                // Each flag byte is expanded to an eight-character binary string and single
                // characters are read by position, character 7 being the last. Most flags become
                // true when their character is 0, so a flag byte with no bits set yields true for
                // each of them; level3 alone is kept as the raw 0 or 1.
                boolean ispm = Integer.valueOf(dataCwxx7.substring(7, 8)) == 0;
                //七级拥塞 1 6
                boolean level7 = Integer.valueOf(dataCwxx7.substring(6, 7)) == 0;
                //六级拥塞 1 5
                boolean level6 = Integer.valueOf(dataCwxx7.substring(5, 6)) == 0;
                //五级拥塞 1 4
                boolean level5 = Integer.valueOf(dataCwxx7.substring(4, 5)) == 0;
                //三级拥塞 1 3
                int level3 = Integer.valueOf(dataCwxx7.substring(3, 4));
                //二级系统繁忙 1 2
                boolean level2 = Integer.valueOf(dataCwxx7.substring(2, 3)) == 0;
                //一级系统繁忙 1 1
                boolean level1 = Integer.valueOf(dataCwxx7.substring(1, 2)) == 0;
                //单方向转发器 1 8
                String dataCwxx8 = BdCommonMethod.castHexStringToBinary(dataCwxx.substring(8, 10));
                // The second flag byte uses the same inverted rule for its last three characters;
                // its first five characters are not read.
                boolean allshutdown = Integer.valueOf(dataCwxx8.substring(7, 8)) == 0;
                //双方向转发器 1 7
                boolean halfshutdown = Integer.valueOf(dataCwxx8.substring(6, 7)) == 0;
                //包交换分组转发 1 6
                boolean packetForward = Integer.valueOf(dataCwxx8.substring(5, 6)) == 0;
                //工作时长
                int duration = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(10, 12)));

                //结束接入通道时间
                String over = BdCommonMethod.castHexStringToBinary(dataCwxx.substring(12, 14));
                // isOver is the one flag here that is true when its character is non-zero, while
                // isRong keeps the inverted rule.
                boolean isOver = Integer.valueOf(over.substring(7, 8)) != 0;
                boolean isRong = Integer.valueOf(over.substring(6, 7)) == 0;

                int bs1 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(14, 16)));
                int bs2 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(16, 18)));
                int bs3 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(18, 20)));
                int bs4 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(20, 22)));
                int bs5 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(22, 24)));
                int bs6 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(24, 26)));

                // The six bs values and the card number are wrapped in a fresh CardGlzkDto that is
                // embedded in the CardZdxxDto below; no separate onBeidouCardGlzkReceived call is
                // made for them.
                CardGlzkDto glzkDto = new CardGlzkDto();
                glzkDto.setCardNumber(cardNumber);
                glzkDto.setBs1(bs1);
                glzkDto.setBs2(bs2);
                glzkDto.setBs3(bs3);
                glzkDto.setBs4(bs4);
                glzkDto.setBs5(bs5);
                glzkDto.setBs6(bs6);

                //工作状态
                String powerStatusStr = dataCwxx.substring(26, 28);
                // An unrecognised status code makes getFromVal return null; the throw routes that
                // into the common error path, so no partially filled CardZdxxDto is delivered.
                PowerStatusType pst = PowerStatusType.getFromVal(Integer.valueOf(BdCommonMethod.castHexStringToDcmString(powerStatusStr)));
                if (pst == null) {
                    throw new Exception("" + powerStatusStr + "" + temp);
                }

                // Each switch byte counts as true only when it equals exactly 1; 0 and every other
                // value give false.
                int iRdSMS = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(28, 30)));
                boolean isRdSMS = iRdSMS == 1 ? true : false;

                int iSDZJZJ = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataCwxx.substring(30, 32)));
                boolean isSDZJZJ = iSDZJZJ == 1 ? true : false;

                // Arguments are positional, so any added or reordered field must stay aligned with
                // the CardZdxxDto constructor's parameter order.
                CardZdxxDto cardZdxxDto = new CardZdxxDto(cardNumber, ispm, level7, level6, level5, level3, level2, level1, allshutdown, halfshutdown, packetForward, isRong, isOver, duration, glzkDto, pst, isRdSMS, isSDZJZJ);
                bdbleListener.onBeidouCardZdxxReceived(cardZdxxDto);

            } else if (value.indexOf(CMD_RDMESSAGE_IN) != -1) {
                CardMessageDto cardMessageDto = BdDevice40.parseHexToCardMessageDto(value.substring(value.indexOf(CMD_RDMESSAGE_IN)));
                bdbleListener.onBeidouCardMessageReceived(cardMessageDto);

            } else if (value.indexOf(CMD_RDLOCATION_IN) != -1) {
                CardLocationDto cardLocationDto = BdDevice40.parseHexToCardLocationDto(value.substring(value.indexOf(CMD_RDLOCATION_IN)));
                bdbleListener.onBeidouCardLocationReceived(cardLocationDto);

            } else if (value.indexOf(CMD_BLESETNAME_IN) != -1) {
                //保存名称
                String s = value.substring(value.indexOf(CMD_BLESETNAME_IN));
                //判断是否成功
                String flag = s.substring(22, 24);
                // The name-set reply carries its result byte at hex characters 22 to 24 (byte 11),
                // one byte later than the other result replies; 0 means success and any other
                // value failure.
                boolean success = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(flag)) == 0;
                bdbleListener.onBeidouBleSetResultReceived(success);

            } else if (value.indexOf(CMD_XXCX) != -1) {
                //查询用户信息
                String userData = value.substring(value.indexOf(CMD_XXCX));
                // The user ID occupies 5 bytes from byte 10, the same width setUserId writes.
                String userId = BdCommonMethod.castHexStringToDcmString(userData.substring(20, 30));
                bdbleListener.onBeidouUserIdReceived(userId);

            } else if (value.indexOf(CMD_CHECKLZ_OUT) != -1) {
                // The CHECKLZ reply carries a 3-byte value followed by a 2-byte value from byte
                // 10, the widths setSosParams packs; both are forwarded as decimal strings to the
                // SOS callback.
                String s = value.substring(value.indexOf(CMD_CHECKLZ_OUT));
                String zlz = s.substring(20, 26);
                String slz = s.substring(26, 30);
                String qh = BdCommonMethod.castHexStringToDcmString(zlz);
                String lz = BdCommonMethod.castHexStringToDcmString(slz);
                bdbleListener.onBeidouSOSReceived(qh, lz);

            } else if (value.indexOf(CMD_SETLZ_OUT) != -1) {
                // The SETLZ reply uses the identical 3-plus-2-byte layout but is reported through
                // onBeidouLocationReceived.
                String s = value.substring(value.indexOf(CMD_SETLZ_OUT));
                String zlz = s.substring(20, 26);
                String slz = s.substring(26, 30);
                String qh = BdCommonMethod.castHexStringToDcmString(zlz);
                String lz = BdCommonMethod.castHexStringToDcmString(slz);
                bdbleListener.onBeidouLocationReceived(qh, lz);

            } else if (value.indexOf(CMD_OPENSOS_IN) != -1) {
                String s = value.substring(value.indexOf(CMD_OPENSOS_IN));
                String flag = s.substring(20, 22);
                // A 0 in byte 10 means the emergency session opened; anything else is reported as
                // failure.
                boolean success = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(flag)) == 0;
                //开启应急通信响应
                bdbleListener.onBeidouOpenSosReceived(success);

            } else if (value.indexOf(CMD_CLOSE_OUT) != -1) {
                // No content is parsed: finding the marker alone reports success.
                bdbleListener.onBeidouCloseReceived(true);
            } else if (value.indexOf(CMD_VERSION_OUT) != -1) {
                String temp = value.substring(value.indexOf(CMD_VERSION_OUT));
                // Bytes 5 and 6 hold the frame length in bytes, and the text runs from byte 10 up
                // to but excluding the last byte. For a length of 20 the end index is (20 - 1) * 2
                // = 38, so characters 20 to 37 (bytes 10 to 18) are decoded. A length below 11
                // puts the end index before 20 and throws into the error path.
                String len = temp.substring(10, 14);
                String dcm = BdCommonMethod.castHexStringToDcmString(len);
                int frameLength = Integer.valueOf(dcm);
                String v = BdCommonMethod.castHexStringToHanziString(temp.substring(20, (frameLength - 1) * 2));
                bdbleListener.onBeidouVersionReceived(v);

            } else if (value.indexOf(CMD_FKXX_IN) != -1) {
                String temp = value.substring(value.indexOf(CMD_FKXX_IN));
                String len = temp.substring(10, 14);
                // The feedback type is byte 10 and the description starts one byte later at byte
                // 11, ending before the last byte as in the version reply.
                String type = temp.substring(20, 22);
                String dcm2 = BdCommonMethod.castHexStringToDcmString(len);
                int frameLength = Integer.valueOf(dcm2);
                String des = BdCommonMethod.castHexStringToHanziString(temp.substring(22, (frameLength - 1) * 2));

                String dcm = BdCommonMethod.castHexStringToDcmString(type);
                int t = Integer.valueOf(dcm);
                // Unlike the status byte above, the result of getFromVal is stored without a null
                // check.
                FkxxType ft = FkxxType.getFromVal(t);
                CardFkxxDto fkxxDto = new CardFkxxDto();
                fkxxDto.setDescrition(des);
                fkxxDto.setFkxxType(ft);
                bdbleListener.onBeidouFkxxReceived(fkxxDto);

            } else if (value.indexOf(CMD_CWXX_OUT) != -1) {
                String temp = value.substring(value.indexOf(CMD_CWXX_OUT));
                String len = temp.substring(10, 14);
                // The status text is delivered as raw hex from byte 10 to just before the last
                // byte, without the hanzi decoding the version and feedback replies use.
                String cwxx = temp.substring(20, (Integer.valueOf(BdCommonMethod.castHexStringToDcmString(len)) - 1) * 2);
                bdbleListener.onBeidouCwxxReceived(cwxx);

            } else if (value.indexOf(CMD_LZ_IN) != -1) {
                String temp = value.substring(value.indexOf(CMD_LZ_IN));
                // A 4-byte value from byte 10 is converted to decimal, the width setLzsz writes.
                String lz = temp.substring(20, 28);
                String dcm = BdCommonMethod.castHexStringToDcmString(lz);
                bdbleListener.onBeidouLzReceived(dcm);
            }

        } catch (Exception e) {
            // The raw input is logged before the exception text so the failing frame can be
            // matched with its error.
            DebugLogs.e("" + value);
            DebugLogs.e(e.toString());
            bdbleListener.onBeidouErrorReceived("", value);
        }
    }

    /**
     * 发送数据
     *
     * @param data
     */
    protected abstract void send(byte[] data);

    /**
     * 设置雷达工作位置
     */
    public String setLzsz(String lz) {
        // Parameterised commands share one pattern: header constant, a fixed length value encoded
        // at width 2, then the payload encoded by castDcmStringToHexString at the given byte
        // width. getCheckCode then runs over the whole string, and its result is what goes to send
        // and back to the caller. Here the payload is the 4-byte value.
        String hexStr = BdCommonMethod.castDcmStringToHexString(lz, 4);
        String valStr = CMD_SETLZ_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(15), 2) + "" + hexStr;
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }


    /**
     * 查询雷达位置
     */
    public String checkLz() {
        // Follows the same pattern with no payload.
        String valStr = CMD_CHECKLZ_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(11), 2) + "";
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }


    /**
     * 查询【卡信息】
     */
    public String checkCardInfo() {
        // Fixed commands are sent as the constant's hex with no getCheckCode step, so the constant
        // has to hold the complete frame.
        send(BdCommonMethod.castHexStringToByte(CMD_CARDINFO_OUT));
        return CMD_CARDINFO_OUT;
    }


    /**
     * 获取文本信息
     */
    public String requestMsg() {
        send(BdCommonMethod.castHexStringToByte(CMD_RDMESSAGE_OUT));
        return CMD_RDMESSAGE_OUT;
    }

    /**
     * 获取终端信息
     */
    public String checkCardZdxx() {
        send(BdCommonMethod.castHexStringToByte(CMD_ZDZJ_OUT));
        return CMD_ZDZJ_OUT;
    }


    /**
     * 停机关机
     */
    public String closeSystem() {
        // Only the request is sent here; the acknowledgement arrives later through
        // onMessageReceivered and onBeidouCloseReceived.
        send(BdCommonMethod.castHexStringToByte(CMD_CLOSE_OUT));
        return CMD_CLOSE_OUT;
    }

    /**
     * 蓝牙模块名称设置
     */
    public String setBleName(String bleName) {
        String sdkDataHex = BdCommonMethod.castHanziStringToHexString(bleName);
        // The length is the payload's byte count plus 12. getBytes on a hex string gives one byte
        // per character, so dividing by 2 counts payload bytes. A name encoding to 8 hex
        // characters gives 8 / 2 + 12 = 16.
        int len = sdkDataHex.getBytes().length / 2 + 12;
        String lenHex = BdCommonMethod.castDcmStringToHexString(String.valueOf(len), 2);
        String valStr = CMD_BLESETNAME_OUT + lenHex + "" + sdkDataHex;
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 蓝牙模块初始化
     */
    public String setBleInit() {
        String valStr = "" + BdCommonMethod.castDcmStringToHexString(String.valueOf(13), 2) + "";
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 属性设置设备ID
     */
    public String setUserId(String userId) {
        // The decimal ID is packed into 5 bytes.
        String sdkDataHex = BdCommonMethod.castDcmStringToHexString(userId, 5);
        String valStr = CMD_SETUSERID_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(17), 2) + "" + sdkDataHex;
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }


    /**
     * 查询用户信息
     */
    public String checkUserIdParams() {
        // Queries the ID that setUserId stores; the answer is decoded by the XXCX branch of
        // onMessageReceivered.
        String valStr = CMD_XXCX + BdCommonMethod.castDcmStringToHexString(String.valueOf(12), 2) + "";
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 查询求救信息默认设置参数
     */
    public String checkSosParams() {
        // Uses the same header as checkLz with a different length value; replies under this header
        // are reported through onBeidouSOSReceived.
        String valStr = CMD_CHECKLZ_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(12), 2) + "";
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 设置求救信息默认设置参数
     * <p>
     * ZLX 3 字节
     * SLX 2 字节
     */
    public String setSosParams(String zlx, String slx) {
        // zlx and slx are decimal strings packed into 3 and 2 bytes after the SETLZ header, the
        // layout onMessageReceivered reads back for SETLZ and CHECKLZ replies.
        String zlxHex = BdCommonMethod.castDcmStringToHexString(zlx, 3);
        String slxHex = BdCommonMethod.castDcmStringToHexString(slx, 2);
        String valStr = CMD_SETLZ_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(17), 2) + "" + zlxHex + slxHex;
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 查询定位信息上报默认参数
     */
    public String checkLocationUploadParams() {
        String valStr = "" + BdCommonMethod.castDcmStringToHexString(String.valueOf(12), 2) + "";
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 设置定位信息上报默认参数
     * <p>
     * ZLX 3 字节
     * SLX 2 字节
     */
    public String setLocationUploadParams(String zlx, String slx) {
        // Same 3-plus-2-byte packing as setSosParams, under the SETLOCATION header.
        String zlxHex = BdCommonMethod.castDcmStringToHexString(zlx, 3);
        String slxHex = BdCommonMethod.castDcmStringToHexString(slx, 2);
        String valStr = CMD_SETLOCATION_OUT + BdCommonMethod.castDcmStringToHexString(String.valueOf(17), 2) + "" + zlxHex + slxHex;
        valStr = BdCommonMethod.getCheckCode(valStr);
        send(BdCommonMethod.castHexStringToByte(valStr));
        return valStr;
    }

    /**
     * 发起应急通信
     */
    public String startSos() {
        // The outcome arrives later as an OPENSOS reply passed to onBeidouOpenSosReceived.
        send(BdCommonMethod.castHexStringToByte(CMD_OPENSOS_OUT));
        return CMD_OPENSOS_OUT;
    }

    /**
     * 查询软件版本
     */
    public String checkVersion() {
        // The reply is decoded in the VERSION branch of onMessageReceivered.
        send(BdCommonMethod.castHexStringToByte(CMD_VERSION_OUT));
        return CMD_VERSION_OUT;
    }

    /**
     * 查询卡组密钥
     */
    public String checkGL() {
        send(BdCommonMethod.castHexStringToByte(CMD_GL_OUT));
        return CMD_GL_OUT;
    }

    /**
     * 获取模块当前拥塞信息
     */
    public String checkCWXX() {
        // The answer arrives under the CWXX_OUT marker and is passed on as raw hex through
        // onBeidouCwxxReceived.
        send(BdCommonMethod.castHexStringToByte(CMD_CWXX_OUT));
        return CMD_CWXX_OUT;
    }

    /**
     * 告知模块当前拥塞信息已处理-重置
     */
    public String resetCWXX() {
        send(BdCommonMethod.castHexStringToByte(CMD_CWXXRESET_OUT));
        return CMD_CWXXRESET_OUT;
    }

    /**
     * 设置北斗卡拥塞信息区
     */
    public String setCWXX() {
        send(BdCommonMethod.castHexStringToByte(CMD_CWXXSET_OUT));
        return CMD_CWXXSET_OUT;
    }

    /**
     * 发送文本信息到北斗
     *
     * @param cardMessageDto
     * @throws Exception
     */
    public String sendCardMessage(CardMessageDto cardMessageDto) throws Exception {
        // If conversion throws, the exception reaches the caller and nothing is sent.
        String data = BdDevice40.parseCardMessageDtoToHex(cardMessageDto);
        send(BdCommonMethod.castHexStringToByte(data));
        return data;
    }

    /**
     * 发送北斗卡区域位置信息
     *
     * @throws Exception
     */
    public String sendCardLocation() throws Exception {
        // Sends the SETLOCATION header alone, without the payload setLocationUploadParams appends.
        send(BdCommonMethod.castHexStringToByte(CMD_SETLOCATION_OUT));
        return CMD_SETLOCATION_OUT;
    }


    /**
     * 通道连接状态改变
     */
    public void onConnectBleSuccess() {
        // Forwarded unchanged to the listener; mConnected is not updated here.
        bdbleListener.onConnectBleSuccess();
    }

    ;

    /**
     * 通道关闭
     */
    public void onDisConnectBleSuccess() {
        bdbleListener.onDisConnectBleSuccess();
    }

    ;

    /**
     * 回调通知，错误信息
     */
    public void onErrorMessageReceivered(String msgCode, String msg) {
        // Lets callers report transport errors through the same listener callback that parse
        // failures use.
        bdbleListener.onBeidouErrorReceived(msgCode, msg);
    }

    ;

    /**
     * 断开通道
     */
    public void disconnect() {

    }

    /**
     * Names ending in OUT prefix outgoing frames, and the CHECKLZ, SETLZ, CLOSE, VERSION and CWXX
     * ones are also matched as reply markers in onMessageReceivered; names ending in IN are only
     * matched there.
     */
    public static final String CMD_CARDINFO_OUT = "";
    public static final String CMD_CARDINFO_IN = "";
    public static final String CMD_GL_OUT = "";
    public static final String CMD_GL_IN = "";
    public static final String CMD_CWXX_OUT = "";
    public static final String CMD_CWXX_IN = "";
    public static final String CMD_CWXXSET_OUT = "";
    public static final String CMD_CWXXRESET_OUT = "";
    public static final String CMD_CLOSE_OUT = "";
    public static final String CMD_CLOSE_IN = "";
    public static final String CMD_RDMESSAGE_OUT = "";
    public static final String CMD_RDMESSAGE_IN = "";
    public static final String CMD_RDLOCATION_OUT = "";
    public static final String CMD_RDLOCATION_IN = "";
    public static final String CMD_SETLOCATION_OUT = "";
    public static final String CMD_SETLOCATION_IN = "";
    public static final String CMD_BLESETNAME_OUT = "";
    public static final String CMD_BLESETNAME_IN = "";
    public static final String CMD_SOS_IN = "";
    public static final String CMD_VERSION_OUT = "";
    public static final String CMD_VERSION_IN = "";
    public static final String CMD_SETSOS_OUT = "";
    public static final String CMD_CHECKLZ_OUT = "";
    public static final String CMD_SETLZ_OUT = "";
    public static final String CMD_ZDZJ_OUT = "";
    public static final String CMD_ZDZJ_IN = "";
    public static final String CMD_FKXX_IN = "";
    public static final String CMD_LZ_IN = "";
    public static final String CMD_OPENSOS_OUT = "";
    public static final String CMD_OPENSOS_IN = "";
    public static final String CMD_SETUSERID_OUT = "";
    public static final String CMD_SETUSERID_IN = "";
    public static final String CMD_XXCX = "";
}
