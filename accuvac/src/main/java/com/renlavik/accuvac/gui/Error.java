/*
 * Holds an error's number and message in JavaFX string properties; both start empty, and each
 * getter and setter reads or writes its property directly.
 */
package com.renlavik.accuvac.gui;

import javafx.beans.property.SimpleStringProperty;

public class Error {
	
	private final SimpleStringProperty number = new SimpleStringProperty("");
    private final SimpleStringProperty message = new SimpleStringProperty("");

    /**
     * Passes empty strings, which match the properties' initial values.
     */
    public Error() {
        this("", "");
    }

    public Error(String number, String message) {
    	this.setNumber(number);
    	this.setMessage(message);
    }

    public String getNumber() {
        return number.get();
    }

    public void setNumber(String nr) {
    	this.number.set(nr);
    }

    public String getMessage() {
        return message.get();
    }

    public void setMessage(String msg) {
    	this.message.set(msg);
    }
	
}
