/*
 * Table row holding an error number and message as JavaFX string properties. The fields are final,
 * so each entry keeps the same property objects for its lifetime, and the setters only change
 * their values. The no-argument form starts both values as empty strings.
 */
package com.renlavik.accuvac.model;

import javafx.beans.property.SimpleStringProperty;

public class ErrorEntry {

	//	--------------------------------------------------------------------------------------------
	//	P R I V A T E
	//	--------------------------------------------------------------------------------------------
	private final SimpleStringProperty number = new SimpleStringProperty(""); //$NON-NLS-1$
	private final SimpleStringProperty message = new SimpleStringProperty(""); //$NON-NLS-1$

	//	--------------------------------------------------------------------------------------------
	//	P U B L I C
	//	--------------------------------------------------------------------------------------------
	public ErrorEntry (){
		// Delegates so both properties begin empty rather than null.
		this("",""); //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * A null argument is stored as is, and the matching getter then returns null.
	 */
	public ErrorEntry(String number, String message){
		setNumber(number);
		setMessage(message);
	}

	public String getNumber(){
		return this.number.get();
	}
	
	public void setNumber(String nr){
		this.number.set(nr);
	}
	
	public String getMessage(){
		return this.message.get();
	}
	
	public void setMessage(String msg){
		this.message.set(msg);
	}
}
