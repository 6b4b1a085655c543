package com.renlavik.accuvac.control;

import com.renlavik.accuvac.gui.MainFrame;
import com.renlavik.accuvac.gui.MyDialog;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainFrameControl extends Control {
	
	MainFrame frame;
	
	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");
	
	@FXML
    TabPane tabPane;
    @FXML
    private Tab serviceTab;
    @FXML
    Pane mainPane;
    
	@FXML private TableView<String> errorTable;
	
	@FXML
	protected void go(Event event) {
		// Acts only when the service tab is selected, because other tab events reach this handler
		// too.
		if (serviceTab.isSelected()) {
			MainFrame frame = new MainFrame();
			Stage myDialog = new MyDialog(frame.getPrimaryStage());
			myDialog.sizeToScene();
			myDialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
			      @Override
			  		public void handle(WindowEvent event) {
			    	  // Deferred to the FX queue so the switch to the first tab (index 0) runs
			    	  // after the close request has been handled.
			    	  Platform.runLater(new Runnable() {
				    		@Override
				    		public void run() {
				    			SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
				    			selectionModel.select(0);
				    		}
			    	  });
			      }
			});
			// Blocks until the dialog is closed.
			myDialog.showAndWait();
		}
	}
}
