/*
 * Converts between stored UserMessage records and the hex-string payloads carried in
 * CardMessageDto, and also holds static helpers for device command frames, contact lookups and a
 * cached list of deleted contacts. The outgoing encoders write one field at a time into a byte
 * buffer at a running index, then hex-encode the result into a DTO whose sender card number is
 * "0". The decoder walks a similar layout back using a running start_index. The receipt and
 * feedback handlers look up a message already stored through UserMessageDao, set its status and
 * return it, and nothing here writes it back. getInstance creates the shared instance lazily and
 * makes sure the UserMessage table exists before first use.
 */
package com.quaritix.util;

import android.content.Context;

import com.quaritix.MainApp;
import com.quaritix.constant.BoxDataType;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.PerpleNamesDelete;
import com.quaritix.dto.Person;
import com.quaritix.entity.UserMessage;
import com.valledex.constant.FkxxType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.CommonMethod;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BoxMethod {

	/**
	 * Shared instance, assigned on the first getInstance call.
	 */
	private static BoxMethod boxMethod=null;
	
	public static BoxMethod getInstance(){
		if(boxMethod==null){
			// The table check below runs only together with this first creation, so later calls
			// never touch the database.
			boxMethod=new BoxMethod();
			// table check create
			MainApp.getInstance().getDb().checkTableExist(UserMessage.class);
			
		}
		return boxMethod;
	}

	
	/**
	 * UserMessage 转 CardMessageDto
	 * @param userMessage
	 * @return
	 */
	public CardMessageDto castFreeUserMessageToCardMessageDto(UserMessage userMessage){
 		
		// Scratch buffer written at the running index. The whole frame (id, service byte, two
		// numbers, location and content) must fit in 1024 bytes, or an
		// ArrayIndexOutOfBoundsException is thrown.
		byte[] datas = new byte[1024];
		
		int index=0;
		//messageid
		byte[] msgIdBytes = BdCommonMethod
				.castHexStringToByte(BdCommonMethod
						.castDcmStringToHexString(
								String.valueOf(userMessage.getMsgId()),1));
		// Only msgIdBytes[0] is copied, so the message id always takes exactly one byte of the
		// frame.
		datas[index]=msgIdBytes[0];
		index++;

		//服务类型标识（该字节总是占位）
		if(userMessage.getMsgType()==MsgType.MSG_SAFE){
			// For MSG_SAFE this byte is -9. For any other type it keeps the array default 0, but
			// index advances either way so the later offsets never shift.
			datas[index]=-9;
		}
		index++;

		//接收通信号码
		byte[] rcvbyte= BdCommonMethod.castHexStringToByte(BdCommonMethod.castDcmStringToHexString(userMessage.getSendNumber(), 5));
		for(int i=0;i<rcvbyte.length;i++){
			datas[index]=rcvbyte[i];
			index++;
		}

		//发送通信号码
		byte[] sendbyte= BdCommonMethod.castHexStringToByte(BdCommonMethod.castDcmStringToHexString(MainApp.getInstance().boxSerialNumber, 5));
		// The box's own serial from MainApp follows the five-width send number. Each byte count
		// comes from the conversion helper.
		for(int i=0;i<sendbyte.length;i++){
			datas[index]=sendbyte[i];
			index++;
		}

		//位置信息
		if(userMessage.getLatitude()!=0 && userMessage.getLongitude()!=0){
			//发送用户位置
			byte[] rs=CommonMethod.castLocationToByte(
					userMessage.getLongitude(),
					userMessage.getLatitude(), 
					userMessage.getAltitude(),
					userMessage.getSpeed(), 
					userMessage.getDirection());
			
	    	// Reached only when latitude and longitude are both non-zero. The number of location
	    	// bytes is whatever CommonMethod.castLocationToByte returns.
	    	for(int i=0;i<rs.length;i++){
	    		datas[index]=rs[i];
				index++;
	    	}
	   	 
		}else{
			//未定位
			datas[index]=-1;
			// With no fix, a single -1 byte replaces the location block, so the content starts
			// right after it. A position with latitude or longitude exactly 0 also lands here.
			index++;
		}

		//输入的正文
		try {
			byte[] contentBytes = userMessage.getContent().getBytes("");
			for(int i=0;i<contentBytes.length;i++){
				datas[index]=contentBytes[i];
				index++;
			}
		} catch (UnsupportedEncodingException e) {
			// A failed encoding is only printed. The frame is still built and simply ends after
			// the location field.
			e.printStackTrace();
		}

		//取得byte[]
		byte[] rs=new byte[index];
		// Copies only the index bytes actually written, dropping the unused tail of the 1024-byte
		// buffer before hex encoding.
		for(int i=0;i<rs.length;i++){
			rs[i]=datas[i];
		}
		String dataString=BdCommonMethod.castBytesToHexString(rs);

		//生成DTO
		CardMessageDto dto=new CardMessageDto();
		dto.setFromCardNumber("0");//发自0，也就是用户自己的盒子
		dto.setContent(dataString);
		dto.setToCardNumber("");
		// The creation time is the moment of encoding, not a time taken from the UserMessage.
		dto.setCreatedTime(Calendar.getInstance());
		// The DTO keeps the full int id even though the payload holds only one byte of it.
		dto.setMsgId(userMessage.getMsgId());
		return dto;

	}
	
	
	/**
	 * UserMessage 转 CardMessageDto
	 * @param userMessage
	 * @return
	 */
	public CardMessageDto castUserMessageToCardMessageDto(UserMessage userMessage){
 		
		// Same buffer-and-index scheme as castFreeUserMessageToCardMessageDto, but with a two-byte
		// service field, and the current time takes the place of the receiver number.
		byte[] datas = new byte[1024];
		
		int index=0;
		//messageid
		byte[] msgIdBytes = BdCommonMethod
				.castHexStringToByte(BdCommonMethod
						.castDcmStringToHexString(
								String.valueOf(userMessage.getMsgId()),1));
		datas[index]=msgIdBytes[0];
		index++;

		//服务类型标识及附加字节（两个字节总是占位）
		if(userMessage.getMsgType()==MsgType.MSG_SAFE){
			// MSG_SAFE fills both reserved bytes: -15 first, then a flags byte at index+1.
			datas[index]=-15;//F1
			
			//安心信息
			String isOnLine="0"+"1"+userMessage.getIsP1()+userMessage.getIsP2()+userMessage.getIsP3()+userMessage.getIsF1()+userMessage.getIsF2()+userMessage.getIsF3();
			String onLineHex=ChangeUtil.b2h(isOnLine);
			byte byte16=Byte.valueOf(onLineHex, 16);
			// Written at index+1 without moving index, because index+=2 below covers both bytes.
			datas[index+1]=byte16;
		}else if(userMessage.getMsgType()==MsgType.MSG_LOCATION){
			// MSG_LOCATION writes -13 and then 0x06 as the content type.
			datas[index]=-13;//F3

			//位置信息内容类型
			datas[index+1]=0x06;
		}
		// Both bytes are reserved for every type. Types other than MSG_SAFE and MSG_LOCATION leave
		// them 0.
		index+=2;
		
		//现在时间
		byte[] timbyte= BdCommonMethod.castHexStringToByte(CommonMethod.CalendarToString(Calendar.getInstance(),""));
		for(int i=0;i<timbyte.length;i++){
			datas[index]=timbyte[i];
			index++;
		}

		//发送通信号码
		byte[] sendbyte= BdCommonMethod.castHexStringToByte(BdCommonMethod.castDcmStringToHexString(MainApp.getInstance().boxSerialNumber, 5));
		for(int i=0;i<sendbyte.length;i++){
			datas[index]=sendbyte[i];
			index++;
		}

		//位置信息
		if(userMessage.getLatitude()!=0 && userMessage.getLongitude()!=0){
			//发送用户位置
			byte[] rs=CommonMethod.castLocationToByte(
					userMessage.getLongitude(),
					userMessage.getLatitude(), 
					userMessage.getAltitude(),
					userMessage.getSpeed(), 
					userMessage.getDirection());
			
	    	for(int i=0;i<rs.length;i++){
	    		datas[index]=rs[i];
				index++;
	    	}
	   	 
		}else{
			//未定位
			datas[index]=-1;
			index++;
		}

		//输入的正文
		try {
			byte[] contentBytes = userMessage.getContent().getBytes("");
			for(int i=0;i<contentBytes.length;i++){
				datas[index]=contentBytes[i];
				index++;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		//取得byte[]
		byte[] rs=new byte[index];
		for(int i=0;i<rs.length;i++){
			rs[i]=datas[i];
		}
		String dataString=BdCommonMethod.castBytesToHexString(rs);

		//生成DTO
		CardMessageDto dto=new CardMessageDto();
		dto.setFromCardNumber("0");//发自0，也就是用户自己的盒子
		dto.setContent(dataString);
		dto.setToCardNumber("");
		dto.setCreatedTime(Calendar.getInstance());
		dto.setMsgId(userMessage.getMsgId());
		return dto;

	}

	/**
	 * CardMessageDto to UserMessage(box->hezi)
	 * @param responseDto
	 * @return
	 * @throws Exception 
	 */
	public UserMessage castCardMessageDtoToUserMessage(CardMessageDto responseDto) throws Exception{
		// Expected layout: id byte, type byte, 6 time bytes, 5 sender bytes, a 0-terminated name,
		// then either a -1 byte or 14 location bytes, then the content. A payload too short for
		// any fixed field throws ArrayIndexOutOfBoundsException to the caller.
		byte[] byteData=BdCommonMethod.castHexStringToByte(responseDto.getContent());
		
		int start_index=0;
		//消息ID
		byte msgIdByte=byteData[start_index];
		String dataString=BdCommonMethod.castBytesToHexString(new byte[]{msgIdByte});
		// The id byte is turned into a hex string and then through castHexStringToDcmString, whose
		// result must parse as an int.
		int msgId=Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataString));
		start_index++;
		
		//消息类型
		MsgType msgType=null;
		// Only -12 maps to MSG_SAFE and only -10 to MSG_LOCATION. Any other byte leaves msgType
		// null on the result.
		byte msgTypeByte=byteData[start_index];
		if(msgTypeByte==-12){
			msgType=MsgType.MSG_SAFE;
		}
		if(msgTypeByte==-10){
			msgType=MsgType.MSG_LOCATION;
		}
		start_index++;
		
		//时间
		byte[] timByte=new byte[6];
		for(int i=0;i<timByte.length;i++){
			timByte[i]=byteData[start_index];
			start_index++;
		}
		String sendTime=BdCommonMethod.cast6ByteTimToTimeStr(timByte);
		
		//发送者通信号码
		byte[] senderNumberByte=new byte[5];
		for(int i=0;i<senderNumberByte.length;i++){
			senderNumberByte[i]=byteData[start_index];
			start_index++;
		}
		String fromNumber=BdCommonMethod.castHexStringToDcmString(BdCommonMethod.castBytesToHexString(senderNumberByte));
		
		//汉字姓名，到0x00或数据末尾为止
		int nameLength=0;
		// Counts name bytes up to the first 0 or the end of data. For example, name bytes 4E 2D 00
		// give nameLength 2.
		for(int i=start_index;i<byteData.length&&byteData[i]!=0;i++){
			nameLength++;
		}
		
		byte[] fromNameByte=new byte[nameLength];
		for(int i=0;i<fromNameByte.length;i++){
			fromNameByte[i]=byteData[start_index];
			start_index++;
		}
		String fromName = BdCommonMethod.castHexStringToHanziString(BdCommonMethod.castBytesToHexString(fromNameByte));
		// Steps over the terminator. The read at start_index just below assumes a terminator and
		// more data followed the name.
		start_index++;//原来0x00的位置下一个
		
		//位置信息
		String altitude="";
		String latitude="";
		String longitude="";
		String speed="";
		String direction="";
		String content;
		// A -1 here means no fix: all five location strings become "0", and the content starts at
		// the very next byte.
		if(byteData[start_index]==-1){
			//未定位
			altitude="0";
			latitude="0";
			speed="0";
			longitude="0";
			direction="0";
			
			//信息正文字符内容
			String byteDataStr=BdCommonMethod.castBytesToHexString(byteData);
			// Each byte is two hex characters, so skipping start_index+1 bytes skips
			// (start_index+1)*2 characters.
			byteDataStr=byteDataStr.substring((start_index+1)*2);
			content=BdCommonMethod.castHexStringToHanziString(byteDataStr);
		}else{
			
			//经度、纬度各8位，海拔、速度、方向各4位
			String bt_6_7_8_data=BdCommonMethod.castBytesToHexString(byteData);
			String bt_6_7_8_data2=null;
			
			try{
				bt_6_7_8_data2=bt_6_7_8_data.substring(start_index*2,start_index*2+28);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			String bt_6_data=bt_6_7_8_data2.substring(0,8);
			String bt_7_data=bt_6_7_8_data2.substring(8,16);
			String bt_8_data=bt_6_7_8_data2.substring(16,20);
			boolean is_altitude_negetive=bt_8_data.substring(0,1).equals("");
			String pm_02="+";
			if(is_altitude_negetive){
				// In this branch, FFFF is read as no fix and becomes +0. Any other value loses its
				// first hex digit and gets a minus sign.
				if(bt_8_data.equals("FFFF")){
					//未定位
					bt_8_data="0000";
					pm_02="+";
				}else{
					bt_8_data=bt_8_data.substring(1);
					//为负值
					pm_02="-";
				}
			}
			
			// Speed and direction also read FFFF as no fix and are zeroed, but unlike altitude
			// they carry no sign.
			String bt_9_data=bt_6_7_8_data2.substring(20,24);
			//判断是不是FFFF(-1)
			if(bt_9_data.equals("FFFF")){
				//未定位
				bt_9_data="0000";
			}
			
			
			String bt_10_data=bt_6_7_8_data2.substring(24,28);
			//判断是不是FFFF(-1)
			if(bt_10_data.equals("FFFF")){
				//未定位
				bt_10_data="0000";
			}
			
			//java=10进制
			longitude=BdCommonMethod.castHexStringToDcmStringGalaxyTude(bt_6_data, 7);//7位
			latitude=BdCommonMethod.castHexStringToDcmStringGalaxyTude(bt_7_data, 7);//7位
			// The explicit + or - prefix lets Double.valueOf below parse the sign.
			altitude=pm_02+BdCommonMethod.castHexStringToDcmString(bt_8_data);
			speed=BdCommonMethod.castHexStringToDcmString(bt_9_data);
			direction=BdCommonMethod.castHexStringToDcmString(bt_10_data);
			
			//信息正文字符内容
			String byteDataStr=BdCommonMethod.castBytesToHexString(byteData);
			// The content follows the 28 location characters.
			byteDataStr=byteDataStr.substring(start_index*2+28);
			content=BdCommonMethod.castHexStringToHanziString(byteDataStr);
		}
			
		//生成
		UserMessage uMessage=new UserMessage();
		uMessage.setMsgId(msgId);
		uMessage.setMsgType(msgType);
		// createdTime is the local time of decoding, while sendTime comes from the payload.
		uMessage.setCreatedTime(CommonMethod.CalendarToString(Calendar.getInstance(),null));
		uMessage.setSendTime(sendTime);
		uMessage.setIoType(IOType.IN);
		uMessage.setFromName(fromName);
		uMessage.setFromNumber(fromNumber);
		uMessage.setContent(content);
		uMessage.setAltitude(Double.valueOf(altitude));
		uMessage.setLatitude(Double.valueOf(latitude));uMessage.setLongitude(Double.valueOf(longitude));
		// Speed is divided by 100 after parsing. For example, a decoded 1250 becomes 12.5.
		uMessage.setSpeed(Float.valueOf(speed)/100);
		uMessage.setDirection(Float.valueOf(direction));
		// Every message decoded here is marked SUCCESS, whatever its type byte was.
		uMessage.setDataStatusType(DataStatusType.SUCCESS);
		return uMessage;
		
	}
	
	 /**
     * 把返回的回执信息转成userMessage,用回执符映射
     * @param responseDto
     * @return
     */
    public UserMessage castCardMessageDtoToReceiptToMappingUserMessage(CardMessageDto responseDto){
    	UserMessage uMessage=null;
    	String content=responseDto.getContent();
    	// Accepted only when the content has at least 8 hex characters (4 bytes) and its second
    	// byte, characters 2 to 4, reads 03. This is the same marker getBoxDataType maps to
    	// USERMESSAGE_RECEIPT.
    	if(content!=null && content.length()>=8 && content.substring(2, 4).equals("03")){
			byte[] byteData=BdCommonMethod.castHexStringToByte(content);
			int start_index=0;
			//消息ID
			byte byte_0=byteData[start_index];
	    	// Bytes 1 and 2 are skipped, so byte_3 is read at offset 3.
	    	start_index++;
	    	//跳过第1、2字节
			start_index++;
			start_index++;
	    	//返回操作步骤
			byte byte_3=byteData[start_index];
	    	// An id byte of 0 is never looked up and yields null.
	    	if(byte_0!=0){
	    		//按消息ID查询已发送的信息
	    		uMessage=UserMessageDao.getInstance().getUserMessageByMsgId2(byte_0 & 0xFF);
	    		if(uMessage==null){
	    			return null;
	    		}else{
	    			if(byte_3==1){
		    			uMessage.setDataStatusType(DataStatusType.IN_QUEUE);
		    		}else if(byte_3==2){
		    			uMessage.setDataStatusType(DataStatusType.SENT);//发送
		    		}else if(byte_3==3){
		    			uMessage.setDataStatusType(DataStatusType.SUCCESS_HZ);
		    		}else if(byte_3==4){
		    			uMessage.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
		    		}else{
		    			// Any step outside 1 to 4 is treated like 3 and gives SUCCESS_HZ.
		    			uMessage.setDataStatusType(DataStatusType.SUCCESS_HZ);
		    		}
	    		}
	    	}else{
	    		return null;
	    	}
    	}else{
    		return null;
    	}
    	
    	// The stored record is returned with only its status changed.
    	return uMessage;
	}
    

    /**
     * 把返回的反馈信息转成userMessageStatus,用最近发送的信息映射
     * @param responseDto
     * @return
     */
    public UserMessage castCardFkxxDtoToReceiptToMappingUserMessage(CardFkxxDto responseDto){
    	UserMessage uMessage=null;
    	FkxxType type=responseDto.getFkxxType();
    	// The record is matched to whatever UserMessageDao reports as most recently sent, not by
    	// id. With several messages pending, the newest one gets this status.
    	uMessage=UserMessageDao.getInstance().getUserMessageRecentSent();
    	if(uMessage==null){
    		return null;
    	}
    	if(type==FkxxType.SUCCESS){
    		uMessage.setDataStatusType(DataStatusType.SUCCESS);
    	}else{
    		// Any feedback type other than SUCCESS falls back to SENT rather than to a failure
    		// status.
    		uMessage.setDataStatusType(DataStatusType.SENT);
    	}
    	return uMessage;
    }
    
    /**
     * 获得CardMessageDto的BoxDataType
     * @param cardMessageDto
     * @return
     */
    public BoxDataType getBoxDataType(CardMessageDto cardMessageDto){
    	BoxDataType type=null;
    	String content=cardMessageDto.getContent();
    	// At least 4 hex characters are needed to read the second byte. Null or shorter content
    	// gives null.
    	if(content==null || content.length()<4){
    		return type;
    	}
    	// Characters 2 to 4 hold the second byte's hex, the position the receipt parser also
    	// checks.
    	String s2=content.substring(2, 4);
    	if(s2.equals("")||s2.equals("")||s2.equals("")){
    		type=BoxDataType.USERMESSAGE;
    	}else if(s2.equals("03")){
    		
    		type=BoxDataType.USERMESSAGE_RECEIPT;
    	}
    	// A marker matched by neither branch returns null.
    	return type;
    }
    
    //生成设定盒子ID的数据
    public static byte[] setHeziIDdata(String id)
    {
        // id is parsed as decimal before the hex conversion, so a non-numeric id throws
        // NumberFormatException.
        String hexId=Integer.toHexString(Integer.parseInt(id));
        // padCount is how many hex digits the id is short of 10, which is five bytes. For example,
        // 1000 becomes 3e8, so padCount is 7.
        int padCount=10-hexId.length();
        for(int i=0;i<padCount;i++){
            hexId=""+hexId;
        }
        // The padded id passes through BdCommonMethod.getCheckCode before being hex-decoded into
        // bytes.
        return BdCommonMethod.castHexStringToByte(BdCommonMethod.getCheckCode(""+hexId));
    }
    
    /**
     * 设置位置上传参数
     * @param cardNumber
     * @param serachCardNumber
     * @return
     */
    public static byte[] setLocationUploadParams(String cardNumber, String serachCardNumber){
    	
    	// Concatenates 17 at width 2, cardNumber at width 3 and serachCardNumber at width 2, then
    	// passes the whole hex string through getCheckCode before converting it to bytes.
    	byte data[] = BdCommonMethod.castHexStringToByte(
    			BdCommonMethod.getCheckCode(""
    				+BdCommonMethod.castDcmStringToHexString(String.valueOf(17), 2)+""
    				+BdCommonMethod.castDcmStringToHexString(cardNumber, 3)
    				+BdCommonMethod.castDcmStringToHexString(serachCardNumber, 2)));
    	return data;
    }

    
    /**
     * Positions 0 to 2 are family entries. Positions 3 and up are teammates, shifted down by 3, so
     * position 4 loads teammate 1.
     */
    public static String getSendName(int position){
    	String targetName="";
    	if(position<3){
    		//家人
    		MainApp.getInstance().loadFamilyLocationData(position);
    		targetName=MainApp.getInstance().myFamily_phone;
    		// Falls back to myFamily_mail when the DAO returns null chat messages for the phone
    		// value.
    		if(UserMessageDao.getInstance().getTargetChatMessages(position, targetName)==null){
    			targetName=MainApp.getInstance().myFamily_mail;
    		}
    	}else{
    		//同仁
    		position=position-3;
    		MainApp.getInstance().loadTeammateLocationData(position);
    		targetName=MainApp.getInstance().myTeammate_boxId;
    	}
    	return targetName;
    }
    
    
    /**
     * Reads the object stored under the key delete in ACache. A missing entry is created and
     * stored empty. A null list is replaced in memory but not written back.
     */
    public static List<Person> getDeletPeopleNames(Context context){
    	ACache aCahce=ACache.get(context);
    	PerpleNamesDelete names=(PerpleNamesDelete) aCahce.getAsObject("delete");
    	if(names==null){
    		names=new PerpleNamesDelete();
    		names.setNames(new ArrayList<Person>());
    		aCahce.put("delete", names);
    	}
    	if(names.getNames()==null){
    		names.setNames(new ArrayList<Person>());
    	}
    	return names.getNames();
    }
    

    /**
     * Loads the object, adds the person unless names.isContains already reports the number, then
     * writes the whole object back under delete, so duplicate numbers are not added twice.
     */
    public static void saveDeleteName(Context context,String number,String name){
    	ACache aCahce=ACache.get(context);
    	PerpleNamesDelete names=(PerpleNamesDelete) aCahce.getAsObject("delete");
    	if(names==null){
    		names=new PerpleNamesDelete();
    		names.setNames(new ArrayList<Person>());
    	}
    	
    	if(!names.isContains(number)){
    		Person person=new Person();
    		person.setNumber(number);person.setName(name);
    		names.getNames().add(person);
    	}
    	
    	aCahce.put("delete", names);
    }
    
    /**
     * Compares targetName with three family entries, then three teammate box ids. Null entries are
     * replaced before equals, so neither loop throws on them.
     */
    public static boolean isContactPeople(String targetName){
    	boolean is=false;
    	//家人
    	for(int i=0;i<3;i++){
    		MainApp.getInstance().loadFamilyLocationData(i);
    		String name=MainApp.getInstance().myFamily_phone;
    		// Unlike getSendName, this takes the mail fallback whenever the phone value is null.
    		if(name==null){
    			name=MainApp.getInstance().myFamily_mail;
    		}
    		if(name==null){
    			name="";
    		}
    		if(name.equals(targetName)){
    			is=true;
    			// break leaves only the family loop; the teammate loop still runs. The loads leave
    			// MainApp's family and teammate fields holding the last entries loaded.
    			break;
    		}
    	}
    	//同仁
    	for(int i=3;i<6;i++){
    		MainApp.getInstance().loadTeammateLocationData(i-3);
    		String targetName1=MainApp.getInstance().myTeammate_boxId;
    		if(targetName1==null){
    			targetName1="";
    		}
    		if(targetName1.equals(targetName)){
    			is=true;
    			break;
    		}
    	}
    	return is;
    }
    
    
    /**
     * UserMessage 位置请求 转 CardMessageDto
     * @param userMessage
     * @return
     */
    public CardMessageDto castUserMessageRequestToCardMessageDto(UserMessage userMessage){
 		
		//固定长度
		byte[] datas = new byte[27];
		
		//messageid
		datas[0]=(byte) userMessage.getMsgId();
		
		//服务类型标识
		datas[1]=0x04;//04
		
		//发送通信号码
		byte[] sendbyte= BdCommonMethod.castHexStringToByte(BdCommonMethod.castDcmStringToHexString(MainApp.getInstance().boxSerialNumber, 5));
		// Fixed offsets: id 0, service 1, serial 2 to 6, time from 7, location from 13. Each copy
		// must fit in the 27 bytes, or arraycopy throws.
		System.arraycopy(sendbyte, 0, datas, 2, sendbyte.length);
		
		
		//现在时间
		byte[] timbyte= BdCommonMethod.castHexStringToByte(CommonMethod.CalendarToString(Calendar.getInstance(),""));
		// Location starts at 13, which leaves six bytes for the time.
		System.arraycopy(timbyte, 0, datas, 7, timbyte.length);

		//位置信息
		if(userMessage.getLatitude()!=0 && userMessage.getLongitude()!=0){
			//发送用户位置
			byte[] rs=CommonMethod.castLocationToByte(
					userMessage.getLongitude(),
					userMessage.getLatitude(), 
					userMessage.getAltitude(),
					userMessage.getSpeed(), 
					userMessage.getDirection());
			
	    	// Location may fill up to 14 bytes, 13 to 26. With no fix, only byte 13 is set to -1
	    	// and bytes 14 to 26 stay 0.
	    	System.arraycopy(rs, 0, datas, 13, rs.length);
	   	 
		}else{
			//未定位
			datas[13]=-1;
		}

		// Unlike the other encoders, the whole fixed array is hex-encoded with no trimming and no
		// text content.
		String dataString=BdCommonMethod.castBytesToHexString(datas);

		//生成DTO
		CardMessageDto dto=new CardMessageDto();
		dto.setFromCardNumber("0");//发自0，也就是用户自己的盒子
		dto.setContent(dataString);
		dto.setToCardNumber("");
		dto.setCreatedTime(Calendar.getInstance());
		dto.setMsgId(userMessage.getMsgId());
		return dto;

	}	
    
}
