/*
 * Observer whose update ignores every notification and its data.
 */
package com.tormerio.push;

import java.util.Observable;
import java.util.Observer;

public class NoOpObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		//do nothing
	}

}
