package com.quaritix.service;

/**
 * 北斗盒子事件的监听者,由 BaseActivity、BaseFragment 实现,BeidouHandler 通知。
 */
public interface AgentListener {
}
