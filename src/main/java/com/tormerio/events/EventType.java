package com.tormerio.events;

/**
 * EventBus creates one listener list for each value when it is constructed.
 */
public enum EventType {	
	EXIT_BY_BACK_KEY,  //按返回键退出
	EXIT_BY_HOME_KEY, //按Home键
	APP_IN_FOREGROUND,  //app切换到前台
	APP_IN_BACKGROUND,  //App进入后台
	GCM_TOKEN_RECEIVED,  //GCM token收到
	SESSION_START,      //session开始
	SESSION_END,        //session结束
}
