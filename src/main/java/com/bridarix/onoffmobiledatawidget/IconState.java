package com.bridarix.onoffmobiledatawidget;

/**
 * The launcher icon states. NONE is the state before any icon is written.
 */
final class IconState {
	/**
	 * It differs from ON and OFF, so any real state counts as a change.
	 */
	static final int NONE = 0;
	static final int ON   = 1;
	static final int OFF  = 2;
}
