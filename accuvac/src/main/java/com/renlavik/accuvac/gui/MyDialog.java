/*
 * Builds a 250 by 100 password window owned by the given stage, laid out as a padded grid with a
 * label and password field in row 1 and a right-aligned log-in button in row 3. A wrong or empty
 * entry leaves the window open and shows no message.
 */
package com.renlavik.accuvac.gui;

import com.renlavik.accuvac.Configuration;

import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class MyDialog extends Stage {

    public MyDialog(Stage owner) {
  
      super();
      // initOwner must run before the stage is shown, so it comes first in the constructor.
      initOwner(owner);
      setTitle("Enter password");
      Group root = new Group();
      Scene scene = new Scene(root, 250, 100, Color.WHITE);
      setScene(scene);
      GridPane gridpane = new GridPane();
      gridpane.setPadding(new Insets(5));
      gridpane.setHgap(5);
      gridpane.setVgap(5);
      
      Label passwordLbl = new Label("Password: ");
      gridpane.add(passwordLbl, 0, 1);
      final PasswordField passwordFld = new PasswordField();
      passwordFld.setText("");
      gridpane.add(passwordFld, 1, 1);
      
      Button login = new Button("Log in");
      login.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public
            void handle(ActionEvent event) {
              // The dialog only closes once a password listed, comma-separated, in the settings is
              // entered
              String passwords = Configuration.getInstance().getString(Configuration.SERVICE_PASSWORDS);
              // Entries must match exactly: with a setting of "a, b" the second entry is " b", so
              // typing "b" keeps the dialog open.
              if (!passwordFld.getText().isEmpty() && passwords != null
                      && Arrays.asList(passwords.split(",")).contains(passwordFld.getText()))
            	  close();
            }
      });
      gridpane.add(login, 1, 3);
      GridPane.setHalignment(login, HPos.RIGHT);
      
      root.getChildren().add(gridpane);
      
    }
}
