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
 * Controller for the write view. The FXML loader fills the annotated fields by matching fx:id, so
 * they are null until loading completes.
 */
public class WriteFrameControl extends Control {
	
	@FXML
	Button redBTN;
	
	@FXML
	TextField snCustomer;
	
	@FXML
	TextField snPump;
	
	@FXML
	TextField manDate;
	
	@FXML
	TextField opHoursDev;
	
	@FXML
	TextField opHoursPump;
	
	/**
	 * Fills the fields with fixed sample values. The date uses day.month.year form.
	 */
	public void read(Event event) {
		snCustomer.setText("12345");
		snPump.setText("12345");
		manDate.setText("17.03.2015");
		opHoursDev.setText("120 h");
		opHoursPump.setText("80 h");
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
		
		write(file);
		System.out.println(file.getAbsolutePath());
	}
	
	/**
	 * Only the customer and pump serial numbers are written, for example "SN Customer ; 12345".
	 * Any existing file is overwritten, and an IOException is only printed.
	 */
	public void write(File file) {
		BufferedWriter writer;
		String customerLine = "";
		String pumpLine = "";
		try {
			writer = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
			
			customerLine = "SN Customer ; " + snCustomer.getText();
			pumpLine = "SN Pump ; " + snPump.getText();
			
			writer.write(customerLine);
			writer.newLine();
			writer.write(pumpLine);
			writer.newLine();
			writer.close();
		} catch (IOException e) {
			System.out.println("Fehler: " + e.toString());
		}
	}
	
	/**
	 * Always targets the fixed delete.csv. If the file is missing, delete() returns false and no
	 * error is raised.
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
	 * The screen capture is written to the fixed BMP path before it is reopened for printing, so
	 * the order matters.
	 */
	public void print(Event event) {
		Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		
		try {
			// Screenshot
		    Robot robot = new Robot();
		    BufferedImage capture = robot.createScreenCapture(screenRect);
		    File newFile = new File("C:\\atmos\\CSV\\image.bmp");
		    ImageIO.write(capture, "bmp", newFile);
		    
		    // Print
		    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		    DocFlavor flavor = DocFlavor.INPUT_STREAM.GIF;
		    PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		    PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
		    // Returns null when the user cancels, and then no job is created.
		    PrintService service = ServiceUI.printDialog(null, 200, 200, printService, defaultService, DocFlavor.INPUT_STREAM.GIF, pras);
		    
		    if (service != null) {
		        DocPrintJob job = service.createPrintJob();
		    
		        
		        PrintJobListener listener = new PrintJobAdapter() {
		            @Override
		            public void printDataTransferCompleted(PrintJobEvent e) {
		                // Exit the application once the print data has been transferred.
		                System.exit(0);
		        }};
		        // Must be registered before print() so that the transfer-completed event is seen.
		        job.addPrintJobListener(listener);
		        
		        
		        FileInputStream fis = new FileInputStream("C:\\atmos\\CSV\\image.bmp");
		        DocAttributeSet das = new HashDocAttributeSet();
		        Doc doc = new SimpleDoc(fis, flavor, das);
		        job.print(doc, pras);
		        
		        // Keeps this method waiting 10 s while the data transfers. On the FX thread this
		        // freezes the UI for that time.
		        Thread.sleep(10 * 1000);      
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
