package com.quaritix.service;

import com.quaritix.entity.UserMessage;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

/**
 * 北斗盒子事件的监听者,由 BaseActivity、BaseFragment 实现,BeidouHandler 通知。
 */
public interface AgentListener {

	void onReceiveUserMessage(UserMessage userMessage);

	void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto);

	void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto);

	void onReceiveBeidouUserId(String userId);

	void onReceiveBeidouFkxx(CardFkxxDto cardFkxxDto);

	void onBeidouLocationReceived(String latitude, String longitude);

	void onBeidouConnectSuccess();

	void onBeidouDisconnectSuccess();

	void onAppUpdate();
}
