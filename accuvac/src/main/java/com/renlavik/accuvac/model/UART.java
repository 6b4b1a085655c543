/*
 * Serializes messages through Message.getBytesMessage and rebuilds a Message from the frame that
 * recBytes returns.
 */
package com.renlavik.accuvac.model;

import java.io.OutputStream;

public class UART {
	private OutputStream outStream;
	public void sendMessage(Message message) {
		byte [] data = message.getBytesMessage();
		for (int i=0; i<data.length; i++);
	}
	
	// Returns a fixed sample frame instead of reading from a port
	public byte [] recBytes() {
		byte [] bytes = new byte[15];
		bytes[0] = (byte)0xFE;
		bytes[1] = 127;
		bytes[3] = 15;
		bytes[4] = 82;
		bytes[5] = 85;
		bytes[6] = 65;
		bytes[7] = 43;
		bytes[8] = 49;
		bytes[9] = 53;
		bytes[10] = 52;
		bytes[11] = 55;
		bytes[12] = 51;
		bytes[13] = 89;
		bytes[14] = 23;
		return bytes;
	}
	
	public Message recMessage() {
		byte [] rec = recBytes();
		// Index 3 holds the length; data fills length - 10 bytes from index 8, after the sign at
		// index 7. For length 15 that is five bytes, indexes 8 to 12.
		int length = rec[3];
		char[] value = new char [length-10];
		for (int i=8; i<(8+length-10); i++)
			value[i-8] = (char)rec[i];
		return new Message(rec[1], rec[2], (char)rec[4], (char)rec[5],(char)rec[6], (char)rec[7], value);
	}
}
