/*
 * Gates the service tab behind a password. When the tab is selected while the shared
 * MainFrame.service flag is false, go opens a modal dialog built from PasswordDialog.fxml with the
 * shared label bundle and blocks until it closes. That dialog's controller sets the flag on a
 * correct password, after which go does nothing for the service tab. If the user closes the
 * dialog's window or the dialog fails to load, selection goes back to the first tab.
 */
package com.renlavik.accuvac.control;

import com.renlavik.accuvac.gui.MainFrame;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainFrameControl extends Control {
	
	MainFrame frame;
	
	/**
	 * Same bundle base name that MainFrame uses, so the dialog's FXML resolves its labels from the
	 * same keys.
	 */
	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");

	@FXML private TabPane tabPane;
	@FXML private Tab serviceTab;
	@FXML Pane mainPane;
	@FXML private TableView<String> errorTable;
	/**
	 * A new stage is created for each attempt, so this holds only the most recent dialog.
	 */
	private Stage passStage;

	@FXML
	protected void go(Event event){
		// Runs only while the service tab is selected and not yet unlocked, so the tab works
		// normally once the flag is set.
		if(serviceTab.isSelected() && !MainFrame.service){
			try {
				passStage = new Stage();
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(guiLabels);
				loader.setLocation(MainFrame.class.getResource("PasswordDialog.fxml"));
				Scene scene = new Scene((GridPane) loader.load());
				passStage.setScene(scene);
				passStage.setTitle(guiLabels.getString("APP_PASSWORDFRAME_TITLE")); //$NON-NLS-1$
				passStage.setResizable(false);
				// Application-modal blocks input to the main window, and showAndWait below holds
				// this handler until the dialog closes.
				passStage.initModality(Modality.APPLICATION_MODAL);
				passStage.getIcons().add(new Image(MainFrame.class.getResourceAsStream(MainFrame.pathIcon)));
				// Fenster-Event
				passStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
					// A close request fires only for a close from outside the program, such as the
					// title-bar button, not for Stage.close(); a successful login therefore leaves
					// the service tab selected.
					@Override
					public void handle(WindowEvent event) {
						// Queues the reset to the first tab to run later on the FX thread, after
						// the close request has been handled.
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
								selectionModel.select(0);
							}
						});
					}
				});
				passStage.showAndWait();

			} catch (Exception e) {
				SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
				selectionModel.select(0);
				e.printStackTrace();
			}
		}
	}
}
