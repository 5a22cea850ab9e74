/*
 * Registers an HttpChannel with YYLoginLiteManager and keeps static, volatile URL switches.
 * HttpChannel.sendRequest reads these switches on every attempt, so useOfficialUrl or useTestUrl
 * takes effect from the next attempt.
 */
package com.yy.platform.http;

import android.app.Application;

import com.yy.platform.base.IBaseLog;
import com.yy.platform.base.YYLoginLiteManager;

public class InitHttp {
	/**
	 * 针对初始化的日志标签
	 */
	private static final String tag = "httpChannel";
	/**
	 * 默认测试地址
	 */
	public static final String TEST_URL = "http://203.0.113.10:8090";
	public static final String TEST_URLS = "https://login-service-test.example";
	/**
	 * 设置的测试的地址
	 */
	public static volatile String testUrl = "";
	/**
	 * 地址选择：0 默认，1 正式地址，-1 测试地址
	 */
	private static volatile int urlChoice = 0;
	


	/**
	 * 外部初始化调用的接口
	 * @param app
	 * @param testUrl
     * @param mLog
     */	
	public static void init(Application app, String testUrl, IBaseLog mLog) {
		// Resets any earlier useOfficialUrl or useTestUrl choice back to 0.
		urlChoice = 0;
		HttpChannel instance = new HttpChannel(app, testUrl,mLog);
		YYLoginLiteManager.addChannel(instance);
	}

	public static String getTag(){
		return tag;
	}

	/**
	 * 设置针对正式环境
	 */
	public static void useOfficialUrl() {
		urlChoice = 1;
	}

	/**
	 * 设置测试地址
	 * @param testUrl
	 */
	public static void useTestUrl(String testUrl) {
		InitHttp.testUrl = testUrl;
		// testUrl stays set after a later useOfficialUrl, but it is read only while urlChoice is
		// -1.
		urlChoice = -1;
	}

	public static int isSetTest(){
		return urlChoice;
	}

}
