/*
 * Controller for the password dialog. Enter in the field and the button both run login. A match
 * sets the shared service flag and closes the window. A mismatch clears the field and refocuses it
 * for another try.
 */
package com.renlavik.accuvac.control;

import com.renlavik.accuvac.gui.MainFrame;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class PasswordDialogControl extends Control{

	@FXML PasswordField pwdFLD;
	@FXML Button pwdBTN;
	
	@FXML
	public void login(Event event){
		String pwd =""; //$NON-NLS-1$
		pwd = "SERVICE_PASSWORD";
		if(this.pwdFLD.getText().equals(pwd)){
			MainFrame.service=true;
			//Window schliessen
			Stage stage = (Stage) pwdBTN.getScene().getWindow();
			stage.close();
		}else{
			pwdFLD.setText(""); //$NON-NLS-1$
			pwdFLD.requestFocus();
		}
	}
	
	@FXML
    public void keyPressed (KeyEvent event)
    {
        // Other keys are ignored; Enter submits like the button.
        if (event.getCode() == KeyCode.ENTER)
        {
        	login(event);
        }
    }
	
}
