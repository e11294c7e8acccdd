package com.valledex.listener;

import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;

/**
 * 北斗 BLE 设备的回调,由 BaseHandler、BDBLEHandler 调用,BeidouHandler 实现。
 */
public interface BDBLEListener {

	void onBeidouCardMessageReceived(CardMessageDto message);

	void onBeidouCardInfoReceived(CardInfoDto cardInfoDto);

	void onBeidouCardZdxxReceived(CardZdxxDto cardZdxxDto);

	void onBeidouUserIdReceived(String userId);

	void onBeidouFkxxReceived(CardFkxxDto cardFkxxDto);

	void onBeidouCardLocationReceived(CardLocationDto cardLocationDto);

	void onBeidouCardGlzkReceived(CardGlzkDto cardGlzkDto);

	void onBeidouLzReceived(String lz);

	void onBeidouCwxxReceived(String cwxx);

	void onBeidouLocationReceived(String x, String y);

	void onBeidouCloseReceived(boolean flag);

	void onBeidouBleSetResultReceived(boolean flag);

	void onBeidouErrorReceived(String msg, String moduleNum);

	void onBeidouSOSReceived(String source, String location);

	void onConnectBleSuccess();

	void onDisConnectBleSuccess();

	void onBeidouOpenSosReceived(boolean flag);

	void onBeidouVersionReceived(String version);
}
