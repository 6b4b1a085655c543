/*
 * Models one protocol frame with start and end markers, two addresses, a length, a read/write
 * byte, two command bytes and an optional sign plus data. Constructors narrow chars to bytes,
 * getBytesMessage serializes the fields in that order, and getData turns sign and data back into
 * text.
 */
package com.renlavik.accuvac.model;

import java.util.ArrayList;
import java.util.List;

public class Message {
	
	byte start;
	byte recAdr;
	byte sendAdr;
	byte length;
	byte readWrite;
	byte command;
	byte command2;
	byte sign;
	byte[] data;
	byte crc;
	byte end;
	
	public Message(byte recAdr, byte sendAdr, char readWrite, char command,char command2) {
		start = (byte)0xFE;
		this.recAdr = recAdr;
		this.sendAdr = sendAdr;
		// Nine counts the bytes sent without sign or data; data stays null, so getBytesMessage
		// leaves both out.
		length = 9;
		this.readWrite = (byte)readWrite;
		this.command = (byte)command;
		this.command2 = (byte)command2;
		crc = 20;
		end = (byte)0xFD;
	}
	
	public Message(byte recAdr, byte sendAdr, char readWrite, char command,char command2, char sign, char[] data) {
		this.data = new byte[data.length];
		start = (byte)0xFE;
		this.recAdr =recAdr;
		this.sendAdr = sendAdr;
		// Includes the sign byte: three data chars give 10 + 3 = 13; the byte cast wraps totals
		// above 127 to negative values.
		length = (byte) (10 +data.length);
		this.readWrite = (byte)readWrite;
		this.command = (byte)command;
		this.command2 = (byte)command2;
		this.sign = (byte)sign;
		for (int i=0; i<data.length; i++) {
		this.data[i] = (byte) data[i];
		}
		crc = 20;
		end = (byte)0xFD;
	}
	
	/**
	 * Order: start, receiver, sender, length, read/write, command, command2, [sign, data], crc,
	 * end. Sign and data follow only for a message built with them.
	 */
	public byte[] getBytesMessage() {
		List<Byte> list = new ArrayList<Byte>();
		byte[] temp;
		list.add(start);
		list.add(this.recAdr);
		list.add(this.sendAdr);
		list.add(this.length);
		list.add(readWrite);
		list.add(command);
		list.add(this.command2);
		if (data != null) {
			list.add(sign);
			for (byte b : data)
				list.add(b);
		}
		list.add(crc);
		list.add(end);
		temp = new byte[list.size()];
		for (int i=0;i<temp.length;i++)
			temp[i] = list.get(i);
		return temp;
	}
	
	/**
	 * Needs a message built with data, because data is read without a null check.
	 */
	public String getData() {
		String string = Character.toString((char)sign);
		for (int i=0;i<data.length;i++)
			string += Character.toString((char)data[i]);
		return string;
	}
	
	
}
