package com.renlavik.accuvac.gui;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class MainFrame extends Application {
	
	/**
	 * Loaded once when the class loads. If the bundle is missing, class initialisation fails.
	 */
	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");

    private Stage primaryStage;
    private Pane rootLayout;
    String pathInstall = "C:\\atmos\\Firmware";
    @FXML
    TableView<Error> tableView = new TableView<Error>();
    @FXML
    TableColumn<Error, String> numberColumn;
	@FXML
	TableColumn<Error, String> messageColumn;
	
    @Override
    public void start(Stage primaryStage) {
    	
    	setUserAgentStylesheet(STYLESHEET_MODENA);

    	
        this.primaryStage = primaryStage;
        // The version text is appended to the localised title, not read from the bundle.
        this.primaryStage.setTitle(guiLabels.getString("APP_MAINFRAME_TITLE_ATMOS") + " Version 1.0");

        initRootLayout();
    }

    public void initRootLayout() {
        try {
        	// Load root layout from fxml file.
            FXMLLoader loader = new FXMLLoader();
            // Must be set before load() so resource keys in the FXML resolve against the same
            // labels.
            loader.setResources(guiLabels);
            loader.setLocation(MainFrame.class.getResource("MainFrame.fxml"));
            
            // The FXML root must be a Pane subclass or this cast fails.
            rootLayout = (Pane) loader.load();
            
            // Show the scene containing the root layout.
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            primaryStage.show();

        } catch (IOException e) {
            // On a load failure the stage is never shown.
            e.printStackTrace();
        }
    }
    
    public void showProgressBar() {
    	// Owned by the main stage, so it stays tied to that window.
    	Stage progressBar = new ProgressBarDialog(primaryStage);
        progressBar.sizeToScene();
        // Blocks the caller until the dialog is closed.
        progressBar.showAndWait();
    	
    	
    }
    
    public void closeProgressBar() {
    }
    
    
    /**
     * Returns null when the user cancels the dialog.
     */
    public File showFileChooser() {
    	FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        fileChooser.setInitialDirectory(new File(pathInstall));
        
        File file = fileChooser.showOpenDialog(primaryStage);
        return file;
    }

    /**
     * Returns the main stage.
     * @return primaryStage
     */
    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void main(String[] args) {
    	
        launch(args);
    }
}
