package com.quaritix.fragment;

/**
 * 由承载 BaseFragment 的 Activity 实现:BaseFragment 启动时登记为当前 Fragment,返回键先交给它处理。
 */
public interface BackHandledInterface {

	void setSelectedFragment(BaseFragment selectedFragment);
}
