/*
 * Process-wide singleton that hands each Event to the listeners stored under its EventType. The
 * constructor creates one list for every EventType.
 */
package com.tormerio.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventBus {

	//单例
	private static EventBus instance = new EventBus();
	private HashMap listeners = null;
	
	//私有构造器，对每个事件类型初始化事件监听器列表
	private EventBus() {
		listeners = new HashMap();
		for (EventType evType : EventType.values()) {
			listeners.put(evType, new ArrayList<EventListener>());
		}
	}
	
	//返回单例的方法
	public static EventBus getInstance() {
		return instance;
	}
	
	//事件派发方法
	public void dispatch(Event ev) {
		// A null type finds no list and is skipped, and so is an empty list. Listeners run one by
		// one on the caller's thread while the list is locked.
		List listenerList = (List) listeners.get(ev.getType());
		if (listenerList != null && listenerList.size() > 0) {
			//对列表对象加锁
			synchronized (listenerList) {
				//对每个监听器调用onEvent
				for (Object listenerObj : listenerList) {
					((EventListener) listenerObj).onEvent(ev);
				}
			}
		}
	}
}
