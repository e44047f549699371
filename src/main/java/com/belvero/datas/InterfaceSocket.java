/*
 * Declares a callback receiving an integer command code and a text message.
 */
package com.belvero.datas;

public interface InterfaceSocket {
	
	public void notify(int dwCommand,String sMessage);

}
