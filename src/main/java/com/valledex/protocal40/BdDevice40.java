/*
 * Parses hex-string frames into message, location, card info, status and feedback DTOs, and builds
 * an outgoing message frame from a CardMessageDto. All members are static and share only the
 * constant command strings. Every parser cuts fields at fixed offsets counted in hex digits, two
 * per byte, and converts them with BdCommonMethod. A frame shorter than the offsets used makes
 * substring throw StringIndexOutOfBoundsException, and a null frame throws NullPointerException.
 */
package com.valledex.protocal40;

import com.valledex.constant.CardType;
import com.valledex.constant.FkxxType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.BdCommonMethod;

import java.util.Calendar;

/**
 * 北斗4.0
 */
public class BdDevice40 {
	
	protected static final String CMD_SEND_TXSQ = "";
	private static final String CMD_REV_TXHZ = "";
	private static final String CMD_REV_TXXX = "";
	protected static final String INFORTYPE_HANZI = "";
	protected static final String INFORTYPE_CODE = "";
	private static final String CMD_REV_DWXX = "";

	/**
	 * Compares the first five bytes with CMD_REV_TXXX and returns null on a mismatch. The receiver
	 * number at zero-based bytes 7 to 9 is decoded before that check, so a short frame throws even
	 * when it would not match.
	 */
	public static CardMessageDto parseHexToCardMessageDto(String hexStr) throws Exception{
		String cmdId = hexStr.substring(0, 2 + 8);
		String toCardNumberHex = hexStr.substring(14, 20);
		String toCardNumber = BdCommonMethod.castHexStringToDcmString(toCardNumberHex);
		if(cmdId.equals(CMD_REV_TXXX)){
			return parseTxxx(hexStr, toCardNumber);
		}
		return null;
	}
	
	/**
	 * Uses the same layout, but treats bytes 7 to 9 as the sender and requires CMD_REV_DWXX.
	 */
	public static CardLocationDto parseHexToCardLocationDto(String hexStr) throws Exception{
		String cmdId = hexStr.substring(0, 2 + 8);
		String fromCardNumberHex = hexStr.substring(14, 20);
		String fromCardNumber = BdCommonMethod.castHexStringToDcmString(fromCardNumberHex);
		if(cmdId.equals(CMD_REV_DWXX)){
			return parseDwxx(hexStr, fromCardNumber);
		}
		return null;
	}
	
	public static String parseCardMessageDtoToHex(CardMessageDto dto) throws Exception{
		String hexContent = dto.getContent();
		// There are two hex digits per byte, so six content digits give dataBytes 3, bitLen 24 and
		// a length field of 3 + 18 = 21.
		int dataBytes = hexContent.length()/2;
		int bitLen = dataBytes * 8;
		String bitLenHex = BdCommonMethod.castDcmStringToHexString(String.valueOf(bitLen), 2);
		String fromCardNumberHex = BdCommonMethod.castDcmStringToHexString(dto.getFromCardNumber(), 3);
		String toCardNumberHex = BdCommonMethod.castDcmStringToHexString(dto.getToCardNumber(), 3);
		// Field order is CMD_SEND_TXSQ, length, sender, CMD_SEND_TXSQ, receiver, bit length,
		// CMD_SEND_TXSQ, content. Card numbers use width argument 3 and the counts use 2.
		String resultHexStrWithoutCheckCode = CMD_SEND_TXSQ + BdCommonMethod.castDcmStringToHexString(String.valueOf(dataBytes + 18), 2) + fromCardNumberHex + CMD_SEND_TXSQ + toCardNumberHex + bitLenHex + CMD_SEND_TXSQ + hexContent;
		// getCheckCode receives the whole assembled string, and its result is returned unchanged.
		String resultHexStr = BdCommonMethod.getCheckCode(resultHexStrWithoutCheckCode);
		return resultHexStr;
	}
	
	

	/**
	 * 解析定位信息
	 * @param hexStr
	 * @return
	 * @throws Exception 
	 */
	private static CardLocationDto parseDwxx(String hexStr,String fromCardNumber) throws Exception {
		String timeHex = hexStr.substring(28, 28 + 8);

		// Longitude and latitude are four bytes each, starting at zero-based bytes 18 and 22.
		String longitudeHex = hexStr.substring(36, 36 + 8);
		String latitudeHex = hexStr.substring(44,44 + 8);
		
		String mHex = hexStr.substring(52, 52 + 2);
		String oneHex = hexStr.substring(54, 54 + 2);
		
		String nHex = hexStr.substring(56, 56 + 2);
		String twoHex = hexStr.substring(58, 58 +2);
		
		String longitude = BdCommonMethod.castHexStringToDcmStringNormTude(longitudeHex);
		String latitude = BdCommonMethod.castHexStringToDcmStringNormTude(latitudeHex);
		
		String one = "";
		String two = "";
		if(mHex.equals("")){
			one = one + BdCommonMethod.castHexStringToDcmString(oneHex);
		}else
			one = BdCommonMethod.castHexStringToDcmString(oneHex);
		
		if(nHex.equals("")){
			two = two + BdCommonMethod.castHexStringToDcmString(twoHex);
		}else
			two = BdCommonMethod.castHexStringToDcmString(twoHex);
		
		// Altitude is the sum of the decoded single bytes at 27 and 29; decoded values 10 and 5
		// give 15. Text that is not a plain integer makes parseInt throw NumberFormatException.
		int altitude = Integer.parseInt(one)+Integer.parseInt(two);
		// Speed and direction are not read from the frame; both come from converting the fixed
		// "0000".
		String speed = BdCommonMethod.castHexStringToDcmString("0000");
		String direction = BdCommonMethod.castHexStringToDcmString("0000");
		CardLocationDto dto = new CardLocationDto();
		dto.setAltitude(Double.valueOf(altitude));
		
		dto.setCreatedTime(Calendar.getInstance());
		dto.setFromCardNumber(fromCardNumber);
		dto.setLatitude(Double.valueOf(latitude));
		dto.setLongitude(Double.valueOf(longitude));
		dto.setSpeed(Double.valueOf(speed));
		
		dto.setDirection(Double.valueOf(direction));
		// This check runs after the DTO is filled. A failing sender throws with the number and the
		// whole frame, so no DTO is returned.
		if (!BdCommonMethod.isCardNumberOk(dto.getFromCardNumber()))
			throw new Exception(
					"" + dto.getFromCardNumber() + "" + hexStr);
		return dto;
	}


	/**
	 * 解析文字信息
	 * @param hexStr
	 * @param toCardNumber
	 * @return
	 * @throws Exception 
	 */
	private static CardMessageDto parseTxxx(String hexStr,
			String toCardNumber) throws Exception {
		String fromCardNumberHex = hexStr.substring(22, 22 + 6);

		// Bytes 16 and 17 give the content length in bits, and dividing by 8 drops any remainder.
		// For example, 64 bits gives 8 bytes, read as substring(36, 52).
		String bitLenHex = hexStr.substring(32, 32 + 4);
		int bitLen = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bitLenHex));
		int hexLen = bitLen / 8;
		String content = hexStr.substring(36, 36 + 2*hexLen);
		String fromCardNumber = BdCommonMethod.castHexStringToDcmString(fromCardNumberHex);
		CardMessageDto dto = new CardMessageDto();
		dto.setContent(content);
		dto.setCreatedTime(Calendar.getInstance()); 
		dto.setFromCardNumber(fromCardNumber);
		dto.setToCardNumber(toCardNumber);
		// A bit length under 8 leaves content empty, and substring(0, 2) then throws
		// StringIndexOutOfBoundsException.
		dto.setMsgId(Integer.valueOf(BdCommonMethod.castHexStringToDcmString(content.substring(0, 2))));
		if (!BdCommonMethod.isCardNumberOk(dto.getFromCardNumber()))
			throw new Exception(
					"" + dto.getFromCardNumber() + "" + hexStr);
		return dto;
	}
	
	/**
	 * 解析卡信息
	 * @param hexStr
	 * @return
	 */
	public static CardInfoDto parseHexToCardInfo(String hexStr) throws Exception{
		String cardNumberHex = hexStr.substring(14, 20);
		String cardNumber = BdCommonMethod.castHexStringToDcmString(cardNumberHex);
		String sendFreqHex = hexStr.substring(30, 34);
		String sendFreqStr = BdCommonMethod.castHexStringToDcmString(sendFreqHex);
		String cardTypeHex = hexStr.substring(34, 36);
		String cardTypeStr = BdCommonMethod.castHexStringToDcmString(cardTypeHex);
		CardInfoDto dto = new CardInfoDto();
		dto.setCardNumber(cardNumber);
		dto.setSendFreq(Integer.valueOf(sendFreqStr));
		// A card type byte outside 1 to 4 does not throw; getFromVal returns null and that null is
		// stored.
		dto.setCardType(CardType.getFromVal(Integer.valueOf(cardTypeStr)));
		return dto;
	}
	
	
	
	/**
	 * 解析GLZK信息
	 * @param hexStr
	 * @return
	 */
	public static CardGlzkDto parseHexToCardGlzkDto(String hexStr) throws Exception{
		String cardNumberHex = hexStr.substring(14, 20);
		String cardNumber = BdCommonMethod.castHexStringToDcmString(cardNumberHex);
		// Six single bytes follow the card number, zero-based bytes 10 to 15, and are stored in
		// order as bs1 to bs6.
		String bs1Hex = hexStr.substring(20, 22);
		int bs1 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs1Hex));
		String bs2Hex = hexStr.substring(22, 24);
		int bs2 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs2Hex));
		String bs3Hex = hexStr.substring(24, 26);
		int bs3 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs3Hex));
		String bs4Hex = hexStr.substring(26, 28);
		int bs4 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs4Hex));
		String bs5Hex = hexStr.substring(28, 30);
		int bs5 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs5Hex));
		String bs6Hex = hexStr.substring(30, 32);
		int bs6 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(bs6Hex));
		CardGlzkDto dto = new CardGlzkDto();
		dto.setCardNumber(cardNumber);
		dto.setBs1(bs1);
		dto.setBs2(bs2);
		dto.setBs3(bs3);
		dto.setBs4(bs4);
		dto.setBs5(bs5);
		dto.setBs6(bs6);
		return dto;
	}
	
	public static CardFkxxDto parseHexToCardFkxxDto(String hexStr) throws Exception{
		// The two bytes after the command id are read as a byte count, and (count - 1) * 2 ends
		// the text. For example, a count of 16 gives substring(22, 30), which is four bytes.
		String lengthHex = hexStr.substring(10,14);
		String fkxxTypeHex = hexStr.substring(20,22);
		int fkxxType = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(fkxxTypeHex));
		// 信息描述为汉字，截至校验码之前
		String res = hexStr.substring(22, (Integer.valueOf(BdCommonMethod.castHexStringToDcmString(lengthHex)) - 1) * 2);
		String description= BdCommonMethod.castHexStringToHanziString(res);
		// An unknown feedback code leaves fkxxType null instead of throwing.
		FkxxType fkxxType2 = FkxxType.getFromVal(fkxxType);
		CardFkxxDto dto =new CardFkxxDto();
		dto.setDescrition(description);
		dto.setFkxxType(fkxxType2);
		return dto;
	}
}
