package com.renlavik.accuvac.gui;

import com.renlavik.accuvac.Configuration;
import com.renlavik.accuvac.model.ErrorEntry;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Main class to conjure up the application.
 *
 */
public class MainFrame extends Application{
	
	// ---------------
	// PRIVATE members
	// --------------- 
	/**
	 * Branding flag
	 */
	public static final boolean ATMOS = false;
	/**
	 * Private logger for debugging
	 */
	private static final Logger log = Logger.getLogger(MainFrame.class.getName());

	
	// ---------------
	// MUTABLE members
	// ---------------
	/**
	 * Path to the icon shown in the title bar
	 */
	public static String pathIcon;
	/**
	 * global Message Bundle
	 */
	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");
	/**
	 * Boolean if you are logged in as a service or not
	 */
	public static boolean service = false;
	/**
	 * Selected COM port
	 */
	public static CommPortIdentifier COM=null;
	/**
	 * Filename of the CSV File
	 */
	public static String CSVFile = ""; //$NON-NLS-1$
	/**
	 * Version of the program<br>
	 * Will be used in the Title of the Window
	 */
	private String versionTool = "Version 1.4";
	/**
	 * Main Window of the program
	 */
	private Stage primaryStage;
	/**
	 * Root layout loaded from MainFrame.fxml
	 */
	private Pane rootLayout;
	/**
	 * Folder the firmware file chooser opens in, taken from the configured firmware folder
	 */
	String pathInstall;
	
	//FXML Stuff
	/**
	 * Table of Messages Panel
	 */
	@FXML TableView<ErrorEntry> tableView = new TableView<ErrorEntry>();
	/**
	 * Column of Error Numbers
	 */
	@FXML TableColumn<ErrorEntry, String> numberColumn;
	/**
	 * Column of Error messages
	 */
	@FXML TableColumn<ErrorEntry, String> messageColumn;
	
	Stage fwStage = null;
	Stage sfStage = null;
		
	// ------
	// PUBLIC
	// ------	
	@Override
	public void start(Stage primaryStage){
		try {
			// An empty path resolves to the working directory. A missing file is only printed, and
			// start-up continues with the calls below.
			Configuration.init(Paths.get(""));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} 
		 //Check if the ServiceFile folder is configured
		
		try {
			// If the key is absent, a "ServiceFile" folder is created in the working directory and
			// its absolute path is stored. mkdir failing because the folder already exists is
			// ignored.
			String sf = Configuration.getInstance().readPropFile(Configuration.FOLDER_SERVICEFILE);
			if(sf==null){
				File serviceDir = new File("ServiceFile"); //$NON-NLS-1$
				serviceDir.mkdir();
				Configuration.getInstance().setString(Configuration.FOLDER_SERVICEFILE, serviceDir.getAbsolutePath());
				Configuration.getInstance().store();
			}
		} catch (Exception e) {
			//Create ServiceFile Folder
			File serviceDir = new File("ServiceFile"); //$NON-NLS-1$
			// Any failure while reading the key takes the same route: the folder is created and
			// its path is stored.
			serviceDir.mkdir();
			Configuration.getInstance().setString(Configuration.FOLDER_SERVICEFILE, serviceDir.getAbsolutePath());
			Configuration.getInstance().store();
		}
		// The firmware folder is created and stored the same way when its key is missing.
		if (Configuration.getInstance().getString(Configuration.FOLDER_FIRMWARE) == null) {
			File firmwareDir = new File("Firmware"); //$NON-NLS-1$
			firmwareDir.mkdir();
			Configuration.getInstance().setString(Configuration.FOLDER_FIRMWARE, firmwareDir.getAbsolutePath());
			Configuration.getInstance().store();
		}
		String title = ""; //$NON-NLS-1$

		// A relative name, resolved against the MainFrame package by getResourceAsStream. The
		// password dialog reuses it, so it must be set before any window opens.
		pathIcon = "img/wmLogo.png"; //$NON-NLS-1$
		title = guiLabels.getString("APP_MAINFRAME_TITLE_WEINMANN");
		// Applies to every scene in the application, so it is set before the first scene is built.
		setUserAgentStylesheet(STYLESHEET_MODENA);
		
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle(title + " " + versionTool); //$NON-NLS-1$
		initRootLayout();		
	}
	
	/**
	 * Loads the main window layout and shows it
	 */
	public void initRootLayout(){
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class.getResource("MainFrame.fxml")); //$NON-NLS-1$
			// The FXML root must be a Pane, or the cast fails.
			rootLayout = (Pane) loader.load();
			Scene scene = new Scene(rootLayout);	
			primaryStage.setScene(scene);
			primaryStage.getIcons().add(new Image(getClass().getResourceAsStream(MainFrame.pathIcon)));
			primaryStage.show();
		} catch (IOException e){
			
			// On a load failure the main window is never shown, so the application ends.
			e.printStackTrace();
			Platform.exit();
		}
	}
    public void showProgressBar() {
    	// Owned by the main stage, so it stays tied to that window.
    	fwStage = new ProgressBarDialog(primaryStage);
    	fwStage.sizeToScene();
        // Blocks the caller until closeProgressBar closes the dialog.
    	fwStage.showAndWait();
    }
    
    public void closeProgressBar() {
    	if (fwStage != null) {
    		fwStage.close();
    	}
    }
    
    /**
     * Returns null when the user cancels the dialog.
     */
    public File showFileChooser() {
    	pathInstall = Configuration.getInstance().getString(Configuration.FOLDER_FIRMWARE);
    	FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        fileChooser.setInitialDirectory(new File(pathInstall));
        
        return fileChooser.showOpenDialog(primaryStage);
    }

	public Stage getPrimaryStage(){
		return primaryStage;
	}
	
	/**Main method to start the application
	 * @param args
	 */
	public static void main(String[] args) {
		launch(args);
	}
}
