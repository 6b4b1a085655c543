package com.renlavik.accuvac.control;

import com.renlavik.accuvac.gui.MainFrame;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

/**
 * Controller for the read view. The FXML loader fills the annotated fields by matching fx:id, so
 * they are null until loading completes.
 */
public class ReadFrameControl extends Control {
	@FXML
	Button redBTN;
	
	@FXML
	TextField tmpSensor;
	
	@FXML
	TextField tmpAccu;
	
	@FXML
	TextField volAccu;
	
	@FXML
	TextField capAccu;
	
	@FXML
	TextField remCapAccu;
	
	@FXML
	TextField opHoursDev;
	
	@FXML
	TextField opHoursPump;
	
	@FXML
	TextField cntCycles;
	
	@FXML
	TextField snAtmos;
	
	@FXML
	TextField snCustomer;
	
	@FXML
	TextField snFSM;
	
	@FXML
	TextField snAccu;
	
	@FXML
	TextField snPump;
	
	@FXML
	TextField hwVersion;
	
	@FXML
	TextField fwVersion;
	
	MainFrameControl mainControl;
	
	/**
	 * Fills every field with fixed sample values. No device is queried here.
	 */
	public void read(Event event) {
		tmpSensor.setText("120 °C");
		tmpAccu.setText("20 °C");
		volAccu.setText("3000 mV");
		capAccu.setText("800 mAh");
		remCapAccu.setText("50 %");
		opHoursDev.setText("120 h");
		opHoursPump.setText("80 h");
		cntCycles.setText("4");
		snAtmos.setText("12345");
		snCustomer.setText("12345");
		snFSM.setText("12345");
		snAccu.setText("12345");
		snPump.setText("12345");
		hwVersion.setText("1.5");
		fwVersion.setText("1.3");
	}
	
	/**
	 * The chooser opens in C:\atmos\CSV. Cancelling returns null, and then nothing is written.
	 */
	public void save(Event event) {
		String pathCSV = "C:\\atmos\\CSV";
		MainFrame frame = new MainFrame();
		FileChooser fileChooser = new FileChooser();
		
		fileChooser.setInitialDirectory(new File(pathCSV));
		fileChooser.setTitle("Save CSV-File"); 
		File file = fileChooser.showSaveDialog(frame.getPrimaryStage());
		if (file == null) {
			return;
		}
		
		// The path is reported only when the file was written.
		if (write(file)) {
			System.out.println(file.getAbsolutePath());
		}
	}
	
	/**
	 * Writes two "label ; value" lines, such as "Temperature sensor ; 120 °C". Any existing file
	 * is overwritten because the FileWriter does not append. The platform default charset decides
	 * how "°" is encoded. The writer is closed also when a write fails; an IOException is printed
	 * and false returned.
	 */
	public boolean write(File file) {
		String sensorLine = "";
		String accuLine = "";
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file.getAbsolutePath()))) {
			
			sensorLine = "Temperature sensor ; " + tmpSensor.getText();
			accuLine = "Temperature accu ; " + tmpAccu.getText();
			
			writer.write(sensorLine);
			writer.newLine();
			writer.write(accuLine);
			writer.newLine();
			return true;
		} catch (IOException e) {
			System.out.println("Fehler: " + e.toString());
			return false;
		}
	}
	
	/**
	 * Always targets the fixed delete.csv, not a chosen file. If the file is missing, delete()
	 * returns false and no error is raised.
	 */
	public void delete(Event event) {
		String pathCSV = "C:\\atmos\\CSV\\delete.csv";
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete file");
		alert.setHeaderText("Really delete?");
		alert.setContentText("Deleted file: " + pathCSV);

        if(alert.showAndWait().get() == ButtonType.OK){
            File remove = new File(pathCSV);
            remove.delete();
        }
	}
	
	/**
	 * Captures the whole primary screen to a fixed GIF file, then reads that same file back to
	 * print it as GIF. The capture must therefore finish before the stream is opened.
	 */
	public void print(Event event) {
		Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		
		try {
			// Screenshot
		    Robot robot = new Robot();
		    BufferedImage capture = robot.createScreenCapture(screenRect);
		    File newFile = new File("C:\\atmos\\CSV\\image.gif");
		    ImageIO.write(capture, "gif", newFile);
		    
		    // Print
		    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		    DocFlavor flavor = DocFlavor.INPUT_STREAM.GIF;
		    PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		    PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
		    // The dialog opens at screen position 200,200. It returns null when the user cancels,
		    // and then nothing is printed.
		    PrintService service = ServiceUI.printDialog(null, 200, 200, printService, defaultService, DocFlavor.INPUT_STREAM.GIF, pras);
		    
		    if (service != null) {
		        DocPrintJob job = service.createPrintJob();
		    
		        
		        PrintJobListener listener = new PrintJobAdapter() {
		            @Override
		            public void printDataTransferCompleted(PrintJobEvent e) {
		                // The print data has been transferred; the application keeps running.
		        }};
		        // Registered before print() so that the transfer-completed event is not missed.
		        job.addPrintJobListener(listener);
		        
		        
		        // The stream is closed after the wait below, also when printing fails.
		        try (FileInputStream fis = new FileInputStream("C:\\atmos\\CSV\\image.gif")) {
		            DocAttributeSet das = new HashDocAttributeSet();
		            Doc doc = new SimpleDoc(fis, flavor, das);
		            job.print(doc, pras);
		            
		            // Holds this method for 10 s, here 10 * 1000 ms, while the data transfers. When
		            // called from an FX event handler, the UI stays unresponsive for that time.
		            Thread.sleep(10 * 1000);      
		        }
		    }
		} catch (AWTException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PrintException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
