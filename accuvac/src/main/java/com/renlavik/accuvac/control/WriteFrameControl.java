/*
 * Runs a form for one device on a serial port. Each button handler builds a modal progress dialog
 * from FXML and starts a daemon Task. The Task runs a worker method that finds the port at 19200
 * baud, opens an RS232Connection, exchanges ASCII commands with fixed pauses and closes the port.
 * Read results pass through plain String fields and the rows of tableView, and the FX-thread
 * completion handlers copy them into the text fields; the write workers push their read-back value
 * with setTextLater instead. The worker's Integer result selects the alert shown, and an exception
 * in the worker ends in the onFailed handler as a general error. The validators and converters
 * turn typed dates, serial numbers and hours into the exact byte layouts the write commands send.
 */
package com.renlavik.accuvac.control;

import com.renlavik.accuvac.Configuration;
import com.renlavik.accuvac.connection.ConnectionException;
import com.renlavik.accuvac.connection.RS232Connection;
import com.renlavik.accuvac.gui.MainFrame;
import com.renlavik.accuvac.model.DataManagement;
import com.renlavik.accuvac.model.ErrorEntry;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller for the write frame. Each user action pairs a handler that opens a modal progress
 * dialog with a worker method that talks to the device on a background thread. The worker returns
 * a status code: 1 success, 2 no device found, 3 invalid input, 4 boot mode, 5 device answering
 * only at 9600 baud.
 */
public class WriteFrameControl extends Control {

	/**
	 * Loaded once when the class is initialized and shared by all instances. Every dialog title
	 * and alert text below is looked up here by key, and getString throws MissingResourceException
	 * for a key the bundle does not contain.
	 */
	public static ResourceBundle guiLabels = ResourceBundle
			.getBundle("com.renlavik.accuvac.gui.UserInterface");

	/**
	 * Workers log their start at INFO level; resetCounter also logs each counter it reads.
	 */
	private static final Logger log = Logger
			.getLogger(WriteFrameControl.class.getName());

	/**
	 * Null until readFields has run once.
	 */
	ObservableList<ErrorEntry> data = null;

	@FXML
	Button redBTN;

	/**
	 * These fields are filled on the FX thread from the matching String fields. sn, snPump,
	 * manDate, opHoursDev and opHoursPump are also input: the change workers read their text,
	 * validate it, send it to the device and then replace it with the value read back.
	 */
	@FXML
	TextField deviceType, tmpSensor, fwVersion, sn, snPump, counterPass,
			counterFail, counterOn, counter1, counter2, counter5, counter8,
			counterTest, manDate, hwVersion, opHoursDev, opHoursPump, snFSM,
			tmpAccu, volAccu, capAccu, snAccu, remCapAccu, cntCycles, soh;

	/**
	 * Read only by write(File), which puts its text on the SN Customer line; no worker sends it to
	 * the device.
	 */
	@FXML
	TextField snCustomer;

	@FXML
	AnchorPane writeFrame;

	@FXML
	GridPane writePane;

	/**
	 * Every access below indexes rows 0 to 7 and column 1 directly, so the FXML or its items must
	 * provide at least eight ErrorEntry rows and two columns, or an IndexOutOfBoundsException
	 * follows.
	 */
	@FXML
	TableView<ErrorEntry> tableView;

	/**
	 * Created in initialize with this controller. It supplies port detection, the individual read
	 * commands, the error erase, the CSV target and writer, and printing.
	 */
	DataManagement management;

	/**
	 * Each handler stores a fresh Stage here before starting its worker. The completion handlers
	 * close the Stage the field holds when they run, which is their own handler's Stage as long as
	 * no other action started in between.
	 */
	private Stage progressStage;


	/**
	 * The FXML loader calls this after injecting the fields. DataManagement receives this
	 * controller.
	 */
	public void initialize() {
		// Every worker and several handlers go through management, so this assignment is what
		// makes them usable; nothing here reads the injected controls.
		management = new DataManagement(this);
	}

	/**
	 * Handler for the read button. It loads the progress dialog, wires readFields into a Task,
	 * clears the form and starts the worker, then returns at once; results reach the form only
	 * through the completion handlers. If loading the dialog throws an IOException, the trace is
	 * printed and the method continues with scene still null.
	 */
	public void read(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			// The FXML file is resolved relative to the package of MainFrame, not of this class.
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogRead.fxml"));
			// The title is looked up before the FXML is loaded; the same bundle is also handed to
			// the loader for the dialog's own text.
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_READ_TITLE"));
			progressStage.setResizable(false);
			// The dialog is application-modal, so no second action can start while a worker is
			// running. This matters because every action reuses the single progressStage field.
			progressStage.initModality(Modality.APPLICATION_MODAL);
			// The icon is found through MainFrame.pathIcon relative to MainFrame; each dialog and
			// alert in this class adds it the same way.
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			// The cast requires the dialog's root element to be a GridPane; any other root throws
			// ClassCastException, which the IOException catch does not handle.
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// call() runs on the thread started at the end of this method, not on the FX thread, so
		// readFields stores its results in String fields instead of setting the text fields.
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return readFields();
			}
		};
		// JavaFX runs onSucceeded on the FX thread after call() returns normally, which is why the
		// String fields can be copied into the text fields here.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// The Integer from readFields is unboxed. readFields returns only 1, 2, 4 or 5 or
				// throws, and a code matching none of the branches shows nothing.
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					// Success copies all 25 String fields into their text fields in one pass,
					// replacing the blanks set by setAllFieldsNull before the worker started.
					deviceType.setText(deviceTypeStr);
					sn.setText(snStr);
					manDate.setText(manDateStr);
					snFSM.setText(snFSMStr);
					fwVersion.setText(fwVersStr);
					hwVersion.setText(hwVersStr);
					tmpSensor.setText(tempSensor);
					snPump.setText(snPumpStr);
					opHoursDev.setText(opHoursDevStr);
					opHoursPump.setText(opHoursPumpStr);
					counterPass.setText(counterPassStr);
					counterFail.setText(counterFailStr);
					counterOn.setText(counterOnStr);
					counter1.setText(counter1Str);
					counter2.setText(counter2Str);
					counter5.setText(counter5Str);
					counter8.setText(counter8Str);
					counterTest.setText(counterTestStr);
					tmpAccu.setText(tmpAccuStr);
					volAccu.setText(volAccuStr);
					capAccu.setText(capAccuStr);
					remCapAccu.setText(remCapAccuStr);
					cntCycles.setText(cntCyclesStr);
					soh.setText(sohStr);
					snAccu.setText(snAccuStr);
					// Hiding and reshowing column 1 makes the table rebuild its cells, so messages
					// set on the worker thread appear. This needs at least two columns.
					tableView.getColumns().get(1).setVisible(false);
					tableView.getColumns().get(1).setVisible(true);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				}else if(result == 4){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BOOTMODE_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		// JavaFX calls onFailed on the FX thread when call() throws, for example with the
		// RuntimeException that readFields passes on after a malformed error reply. The branches
		// after the general error repeat those of onSucceeded.
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					deviceType.setText(deviceTypeStr);
					sn.setText(snStr);
					manDate.setText(manDateStr);
					snFSM.setText(snFSMStr);
					fwVersion.setText(fwVersStr);
					hwVersion.setText(hwVersStr);
					tmpSensor.setText(tempSensor);
					snPump.setText(snPumpStr);
					opHoursDev.setText(opHoursDevStr);
					opHoursPump.setText(opHoursPumpStr);
					counterPass.setText(counterPassStr);
					counterFail.setText(counterFailStr);
					counterOn.setText(counterOnStr);
					counter1.setText(counter1Str);
					counter2.setText(counter2Str);
					counter5.setText(counter5Str);
					counter8.setText(counter8Str);
					counterTest.setText(counterTestStr);
					tmpAccu.setText(tmpAccuStr);
					volAccu.setText(volAccuStr);
					capAccu.setText(capAccuStr);
					remCapAccu.setText(remCapAccuStr);
					cntCycles.setText(cntCyclesStr);
					soh.setText(sohStr);
					snAccu.setText(snAccuStr);
					tableView.getColumns().get(1).setVisible(false);
					tableView.getColumns().get(1).setVisible(true);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				}else if(result == 4){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BOOTMODE_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		// The Stage is shown with show(), not showAndWait(), so this method returns while the
		// dialog is up; a completion handler closes it later.
		progressStage.setScene(scene);
		progressStage.show();
		// Runs on the FX thread before the worker starts, so stale values from an earlier read are
		// gone while the dialog is shown.
		setAllFieldsNull();
		Thread th = new Thread(task);
		// A daemon thread does not keep the application alive if it closes during a serial
		// exchange.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Filled by the worker thread and copied into the text fields by the completion handlers.
	 * These run on the FX thread after call() has returned. The empty defaults mean an unread
	 * value shows as blank.
	 */
	String deviceTypeStr = "";
	String manDateStr = "";
	String snFSMStr = "";
	String opHoursDevStr = "";
	String opHoursPumpStr = "";
	String snStr = "";
	String snPumpStr = "";
	String fwVersStr = "";
	String hwVersStr = "";
	String tempSensor = "";
	String counterPassStr = "";
	String counterFailStr = "";
	String counterOnStr = "";
	String counter1Str = "";
	String counter2Str = "";
	String counter5Str = "";
	String counter8Str = "";
	String counterTestStr = "";
	String tmpAccuStr = "";
	String volAccuStr = "";
	String capAccuStr = "";
	String remCapAccuStr = "";
	String cntCyclesStr = "";
	String snAccuStr = "";
	String sohStr = "";

	/**
	 * Worker for read. It finds the device at 19200 baud, opens one connection and sends the 25
	 * read commands in a fixed order, storing each reply in its String field, then reads and
	 * decodes the error codes. It returns 1 after a full read. A ConnectionException while
	 * reading, or a device found by neither detection while getBoot() is false, leads to 2.
	 */
	public Integer readFields() {
		log.log(Level.INFO, "Start Reading Values in WriteFrame!");
		// detectPort returns null when no port answers at this rate, which sends the method to the
		// boot and baud checks in the else branch.
		CommPortIdentifier cpi = management
				.detectPort(Configuration.baudrate19200);
		// Every request in this sequence is a separate command on the same line. The 21 ms pauses
		// space them apart.
		waitMs(21);
		if (cpi != null) {
			RS232Connection connection = new RS232Connection(cpi);
			try {
				// If opening fails, the trace is printed and the read commands still run on this
				// connection; whatever they then throw decides the result.
				connection.open(Configuration.baudrate19200);
			} catch (ConnectionException | PortInUseException e2) {
				e2.printStackTrace();
			}
			try {
				log.log(Level.INFO, "Start reading values!");
				// Each reply goes into a String field rather than a text field, since this code
				// runs on the worker thread; read's success handler copies them over afterwards.
				deviceTypeStr = management.readDeviceType(connection);
				waitMs(21);
				snStr = management.readSN(connection);
				waitMs(21);
				manDateStr = management.readManDate(connection);
				waitMs(21);
				snFSMStr = management.readSnFSM(connection);
				waitMs(21);
				fwVersStr = management.readFwVers(connection);
				waitMs(21);
				hwVersStr = management.readHwVers(connection);
				waitMs(21);
				tempSensor = management.readTempSensor(connection);
				waitMs(21);
				opHoursDevStr = management.readOpHoursDevice(connection);
				waitMs(21);
				snPumpStr = management.readSnPump(connection);
				waitMs(21);
				opHoursPumpStr = management.readOpHoursPump(connection);
				waitMs(21);
				counterPassStr = management.readCounterPass(connection);
				waitMs(21);
				counterFailStr = management.readCounterFail(connection);
				waitMs(21);
				counterOnStr = management.readCounterONOFF(connection);
				waitMs(21);
				counter1Str = management.readCounter1(connection);
				waitMs(21);
				counter2Str = management.readCounter2(connection);
				waitMs(21);
				counter5Str = management.readCounter5(connection);
				waitMs(21);
				counter8Str = management.readCounter8(connection);
				waitMs(21);
				counterTestStr = management.readCounterTest(connection);
				waitMs(21);
				tmpAccuStr = management.readTempAccu(connection);
				waitMs(21);
				volAccuStr = management.readVolAccu(connection);
				waitMs(21);
				capAccuStr = management.readCapAccu(connection);
				waitMs(21);
				remCapAccuStr = management.readRemCapAccu(connection);
				waitMs(21);
				cntCyclesStr = management.readCntCycles(connection);
				waitMs(21);
				sohStr = management.readSOHAccu(connection);
				waitMs(21);
				snAccuStr = management.readSnAccu(connection);
				waitMs(21);
				// One RE0 request returns all eight stored error codes in a single reply, which
				// the slices below decode.
				String error = connection.readValue(
						new byte[] { 'R', 'E', '0' }, "", false);
				// The table must hold at least eight ErrorEntry rows, one per slice below. This
				// assignment is the only place the field data is set, and print() relies on it.
				data = tableView.getItems();
				waitMs(21);
				// The "RE0" reply is read as eight two-digit codes, each followed by one separator
				// character. The slices are 0-2, 3-5, … 21-23, so the reply must be at least 23
				// characters long. For example, "03 00 11 …" gives codes 3, 0 and 11 for rows 0 to
				// 2.
				String error2 = error.substring(0, 2);
				// Integer.valueOf throws NumberFormatException on a non-numeric pair. Such a reply
				// closes the connection below and ends the task by exception instead of returning
				// a code.
				data.get(0).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				// setErrorMessage sends its own RF request on this same connection for each code
				// from 1 to 17, so the rows are filled strictly one after another. A reply with
				// eight known nonzero codes costs eight more exchanges before the port is closed.
				error2 = error.substring(3, 5);
				data.get(1).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(6, 8);
				data.get(2).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(9, 11);
				data.get(3).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(12, 14);
				data.get(4).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(15, 17);
				data.get(5).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(18, 20);
				data.get(6).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(21, 23);
				data.get(7).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				// Closed before returning, so the next action can open the port again.
				connection.close();
				return 1;
			} catch (ConnectionException e1) {
				// A ConnectionException while reading is not turned into 0: after closing and
				// printing, control leaves the if branch and reaches the final return 2, so read
				// shows the connection-failure message.
				connection.close();
				e1.printStackTrace();
			} catch (RuntimeException e1) {
				// Catches the NumberFormatException or StringIndexOutOfBoundsException from
				// decoding a short or malformed error reply. The port is closed first, so the next
				// action can open it, and then the exception is passed on and the task ends in
				// onFailed.
				connection.close();
				throw e1;
			}
		} else {
			// The device was not found at 19200 baud. Finding it with the boot detection at 9600
			// is reported as 5, and the boot flag alone as 4.
			cpi = management.detectPortBoot(Configuration.baudrate9600);
			if (cpi != null) {
				return 5;
			}
			// Consulted only after neither detection found the device, so code 4 means getBoot()
			// is true while no port answered.
			if(management.getBoot()){
				return 4;
			}
		}
		return 2;
	}

	/**
	 * Sets each of the 25 text fields and the messages of table rows 0 to 7 to the empty string.
	 * It touches controls, so it must run on the FX thread; read calls it there before starting
	 * the worker.
	 */
	public void setAllFieldsNull() {
		deviceType.setText("");
		sn.setText("");
		manDate.setText("");
		snFSM.setText("");
		fwVersion.setText("");
		hwVersion.setText("");
		tmpSensor.setText("");
		snPump.setText("");
		opHoursDev.setText("");
		opHoursPump.setText("");
		counterPass.setText("");
		counterFail.setText("");
		counterOn.setText("");
		counter1.setText("");
		counter2.setText("");
		counter5.setText("");
		counter8.setText("");
		counterTest.setText("");
		tmpAccu.setText("");
		volAccu.setText("");
		capAccu.setText("");
		remCapAccu.setText("");
		cntCycles.setText("");
		soh.setText("");
		snAccu.setText("");
		// This local variable shadows the field data, so clearing the form leaves the field as it
		// was. Before the first successful read it is still null, and print still reports no data.
		ObservableList<ErrorEntry> data = tableView.getItems();
		data.get(0).setMessage("");
		data.get(1).setMessage("");
		data.get(2).setMessage("");
		data.get(3).setMessage("");
		data.get(4).setMessage("");
		data.get(5).setMessage("");
		data.get(6).setMessage("");
		data.get(7).setMessage("");
		tableView.getColumns().get(1).setVisible(false);
		tableView.getColumns().get(1).setVisible(true);

	}

	/**
	 * Sets the text of a field from a worker thread: the field itself is changed on the FX thread.
	 */
	void setTextLater(final TextField field, final String text) {
		// The text is captured when setTextLater is called, and Platform.runLater queues the
		// update for the FX thread, so the worker continues at once without waiting for the field
		// to change.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				field.setText(text);
			}
		});
	}

	/**
	 * An interruption is printed and the wait ends early. It is not passed on.
	 */
	public void waitMs(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt status when it throws, and nothing sets it again,
			// so later waits on the same thread sleep their full time.
			e.printStackTrace();
		}
	}

	/**
	 * A null file from writeCSV means no target could be created, so no worker is started.
	 */
	@FXML
	public void save(Event event) {
		// writeCSV decides the target file; only a non-null result leads to the background write.
		File file = management.writeCSV();
		if (file != null) {
			createCSV(file);
		} else {
			showMessage(Alert.AlertType.ERROR,
					guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
					guiLabels.getString("APP_MAINFRAME_MESSAGE_FILECREATE_ERROR"), false);
		}
	}

	/**
	 * Writes the file on a background thread behind a modal progress dialog. writeFile returns the
	 * same status codes as the device workers.
	 */
	public void createCSV(File file) {
		// The dialog is set up as in read, with the file dialog's FXML and title. The file
		// parameter is captured by the Task below, so the worker writes to exactly the file passed
		// in.
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogFile.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_FILECREATE_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// writeFile runs on the worker thread. A returned 4 matches no branch in the
				// handlers below, so it would close the dialog with no message.
				return management.writeFile(file);
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					showMessage(Alert.AlertType.INFORMATION,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_SUCCESS_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_FILECREATE_SUCCESS"),
							false);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					showMessage(Alert.AlertType.INFORMATION,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_SUCCESS_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_FILECREATE_SUCCESS"),
							false);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});

		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Sends one request and shows the reply with the unit appended in the given field.
	 */
	public void readValue(RS232Connection con, byte[] bytes, String unit,
			TextField field) throws ConnectionException {
		// The reply is shown by calling setText directly, so this overload must be called on the
		// FX thread, unlike the change workers, which go through setTextLater.
		con.write(bytes);
		// read() returns the reply as a list of bytes, and getString turns it into text before the
		// unit is appended; for example, a reply of 42 with unit " h" shows as 42 h.
		ArrayList<Byte> list = con.read();
		field.setText(con.getString(list) + unit);
	}

	/**
	 * Like readValue, but the reply is reformatted by getDate before it is shown.
	 */
	public void readValueDate(RS232Connection con, byte[] bytes,
			TextField field) throws ConnectionException {
		con.write(bytes);
		ArrayList<Byte> list = con.read();
		String dateStr = con.getString(list);
		// getDate turns a YYMMDD reply into MM/DD/YY and throws StringIndexOutOfBoundsException
		// when the reply is shorter than six characters.
		String newStr = getDate(dateStr);
		field.setText(newStr);
	}

	public void readValue(RS232Connection con, byte[] bytes)
			throws ConnectionException {
		// The reply is read and discarded, so it is not taken as the answer to the next request.
		// The write commands in this class are sent this way.
		con.write(bytes);
		con.read();
	}

	/**
	 * Sends without reading any reply.
	 */
	public void writeValue(RS232Connection con, byte[] bytes)
			throws ConnectionException {
		con.write(bytes);
	}

	/**
	 * Only the customer and pump serial numbers are written, for example "SN Customer ; 12345".
	 * Any existing file is overwritten, and an IOException is only printed. The writer is closed
	 * also when a write fails.
	 */
	public void write(File file) {
		// Both lines are built inside the try, so their values come from the text fields at the
		// moment of writing.
		String customerLine = "";
		String pumpLine = "";
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file.getAbsolutePath()))) {
			
			customerLine = "SN Customer ; " + snCustomer.getText();
			pumpLine = "SN Pump ; " + snPump.getText();
			
			// newLine writes the platform line separator, and FileWriter encodes with the platform
			// default charset, so line endings and encoding follow the machine running the
			// program.
			writer.write(customerLine);
			writer.newLine();
			writer.write(pumpLine);
			writer.newLine();
		} catch (IOException e) {
			// The failure is reported on standard output only; write returns normally either way.
			System.out.println("Fehler: " + e.toString());
		}
	}

	/**
	 * Worker for the counter reset. It sends the WC command with its four-character argument and
	 * then WJ, discarding both replies, and reads back the eight counters into their String fields
	 * for the success handler. It returns 0 on a ConnectionException, 1 when all reads finished,
	 * and 5, 4 or 2 from the same fallback as readFields.
	 */
	public Integer resetCounter() {
		log.log(Level.INFO, "Start deleting error messages!");
		CommPortIdentifier cpi = management
				.detectPort(Configuration.baudrate19200);
		waitMs(50);
		if (cpi != null) {
			RS232Connection connection = new RS232Connection(cpi);
			try {
				connection.open(Configuration.baudrate19200);
			} catch (ConnectionException | PortInUseException e2) {
				e2.printStackTrace();
			}
			try {
				// The same "WC" command with a four-character argument comes before the counter
				// reset and before the date and hours writes. A different argument precedes the
				// error erase in delete().
				readValue(connection, new byte[] { 'W', 'C', ' ', ' ', '0',
						'8', '1', '5' });
				// Both commands are followed by 300 ms pauses, longer than the 50 ms used between
				// the counter reads that follow.
				waitMs(300);
				readValue(connection, new byte[] { 'W', 'J', ' ' });
				waitMs(300);
				// The eight counters are read back after the command, so the form shows the values
				// the device now reports.
				counterPassStr = management.readCounterPass(connection);
				log.log(Level.INFO, "CounterPass is read!");
				waitMs(50);
				counterFailStr = management.readCounterFail(connection);
				log.log(Level.INFO, "CounterFail is read!");
				waitMs(50);
				counterOnStr = management.readCounterONOFF(connection);
				log.log(Level.INFO, "CounterON is read!");
				waitMs(50);
				counter1Str = management.readCounter1(connection);
				log.log(Level.INFO, "Counter1 is read!");
				waitMs(50);
				counter2Str = management.readCounter2(connection);
				log.log(Level.INFO, "Counter2 is read!");
				waitMs(50);
				counter5Str = management.readCounter5(connection);
				log.log(Level.INFO, "Counter5 is read!");
				waitMs(50);
				counter8Str = management.readCounter8(connection);
				log.log(Level.INFO, "Counter8 is read!");
				waitMs(50);
				counterTestStr = management.readCounterTest(connection);
				log.log(Level.INFO, "CounterTest is read!");
				waitMs(50);
				connection.close();
			} catch (ConnectionException e1) {
				connection.close();
				e1.printStackTrace();
				return 0;
			}
			return 1;
		} else {
			cpi = management.detectPortBoot(Configuration.baudrate9600);
			if (cpi != null) {
				return 5;
			}
			if(management.getBoot()){
				return 4;
			}
		}
		return 2;
	}

	/**
	 * Handler for the counter reset button, overloading the no-argument worker of the same name.
	 * Only the dialog title and FXML set it apart from the other write handlers.
	 */
	@FXML
	public void resetCounter(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// With no argument this call resolves to the worker overload, not to this handler,
				// so there is no recursion.
				return resetCounter();
			}
		};
		// As in read, the success handler runs on the FX thread and can set the counter fields
		// directly.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					// Only the eight counter fields are refreshed; the other values on the form
					// keep what the last read showed.
					counterPass.setText(counterPassStr);
					counterFail.setText(counterFailStr);
					counterOn.setText(counterOnStr);
					counter1.setText(counter1Str);
					counter2.setText(counter2Str);
					counter5.setText(counter5Str);
					counter8.setText(counter8Str);
					counterTest.setText(counterTestStr);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}else if(result == 4){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BOOTMODE_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					counterPass.setText(counterPassStr);
					counterFail.setText(counterFailStr);
					counterOn.setText(counterOnStr);
					counter1.setText(counter1Str);
					counter2.setText(counter2Str);
					counter5.setText(counter5Str);
					counter8.setText(counter8Str);
					counterTest.setText(counterTestStr);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Worker for the error erase. It sends the WC command with a different argument, then WF, lets
	 * management erase the error history and finally reads RE0 back into table rows 0 to 7. It
	 * returns 0 on a ConnectionException, 1 on success and 5, 4 or 2 when the device was not found
	 * at 19200, and passes on a decoding failure.
	 */
	public Integer delete() {
		log.log(Level.INFO, "Start deleting error messages!");
		CommPortIdentifier cpi = management
				.detectPort(Configuration.baudrate19200);
		// A 50 ms pause follows detection before the port is opened, as in resetCounter.
		waitMs(50);
		if (cpi != null) {
			RS232Connection connection = new RS232Connection(cpi);
			try {
				connection.open(Configuration.baudrate19200);
			} catch (ConnectionException | PortInUseException e2) {
				e2.printStackTrace();
			}
			try {
				readValue(connection, new byte[] { 'W', 'C', ' ', ' ', '1',
						'9', '8', '9' });
				waitMs(20);
				// WF follows the WC preface with its reply discarded; the error history itself is
				// then erased through management.
				readValue(connection, new byte[] { 'W', 'F', ' ' });
				waitMs(20);
				// The error history is erased first, then "RE0" is read back, so the table shows
				// the codes the device reports after the erase.
				management.eraseErrorHistory(connection);
				waitMs(20);
				String error = connection.readValue(new byte[] { 'R', 'E', '0' },
						"", false);
				// A local variable: the field data is not assigned here, so a delete before any
				// read still leaves print without data.
				ObservableList<ErrorEntry> data = tableView.getItems();
				waitMs(50);
				// Decoded exactly as in readFields: row k takes the two characters starting at
				// index 3k, so row 4 uses characters 12 and 13.
				String error2 = error.substring(0, 2);
				data.get(0).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(3, 5);
				data.get(1).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(6, 8);
				data.get(2).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(9, 11);
				data.get(3).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(12, 14);
				data.get(4).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(15, 17);
				data.get(5).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(18, 20);
				data.get(6).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				error2 = error.substring(21, 23);
				data.get(7).setMessage(
						setErrorMessage(Integer.valueOf(error2), connection));
				connection.close();
			} catch (ConnectionException e1) {
				connection.close();
				e1.printStackTrace();
				return 0;
			} catch (RuntimeException e1) {
				// A malformed "RE0" reply: the port is freed and the task fails.
				connection.close();
				throw e1;
			}
			return 1;
		} else {
			cpi = management.detectPortBoot(Configuration.baudrate9600);
			if (cpi != null) {
				return 5;
			}
			if(management.getBoot()){
				return 4;
			}
		}
		return 2;
	}

	/**
	 * Maps an error code to its name and, for codes 1 to 17, appends the count fetched with one
	 * extra "RF" request on the same connection. Code 0 gives "No error" without a request. Any
	 * other code gives "". If the count request fails, only the name is returned.
	 */
	public String setErrorMessage(int error, RS232Connection connection) {
		// Stays empty for a code outside 0 to 17, so such a row shows a blank message.
		String errorStr = "";
		switch (error) {
		case 0:
			errorStr = "No error";
			break;
		case 1:
			errorStr = "ERROR_NR_OVER_TEMP_LADEN_ZELLEN";
			// For each code from 1 to 17 the request is RF followed by one character, and the
			// reply is appended unchanged; for example, code 7 with a reply of 3 gives
			// ERROR_NR_OVER_VOLTAGE. Count: 3.
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '1' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			errorStr = "ERROR_NR_UNDER_TEMP_LADEN_ZELLEN";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '2' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			errorStr = "ERROR_NR_OVER_TEMP_LADEN_FET";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '3' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			errorStr = "ERROR_NR_OVER_TEMP_ENTLADEN_ZELLEN";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '4' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			errorStr = "ERROR_NR_UNDER_TEMP_ENTLADEN_ZELLEN";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '5' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			errorStr = "ERROR_NR_OVER_TEMP_ENTLADEN_FET";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '6' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 7:
			errorStr = "ERROR_NR_OVER_VOLTAGE";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '7' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 8:
			errorStr = "ERROR_NR_UNDER_VOLTAGE";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '8' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 9:
			errorStr = "ERROR_NR_I_CHARGE_CURRENT";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '9' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		// Codes 10 to 17 continue the count requests with the ASCII characters after '9' (':' is
		// 58, up to 'A' at 65). So the third byte is always '0' + code: code 10 sends "RF:" and
		// code 17 sends "RFA".
		case 10:
			errorStr = "ERROR_NR_I_MAX_SCD_CURRENT";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', ':' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 11:
			errorStr = "ERROR_NR_I_MAX_OCD_CURRENT";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', ';' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 12:
			errorStr = "ERROR_NR_I_ANST_CURRENT";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '<' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 13:
			errorStr = "ERROR_NR_DEEP_LOW_VOLTAGE";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '=' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 14:
			errorStr = "ERROR_NR_CELL_DISBALANCE";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '>' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 15:
			errorStr = "ERROR_NR_AKKU_POWER_SPN_MAX_ALARM";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '?' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 16:
			errorStr = "ERROR_NR_NETZ_SPN_MAX_ALARM";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', '@' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		case 17:
			errorStr = "ERROR_NR_OVER_TEMP_LADEREGLER";
			try {
				String count = connection.readValue(
						new byte[] { 'R', 'F', 'A' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		}
		return errorStr;
	}

	/**
	 * Handler for the error erase button, built like the other write handlers; its Task resolves
	 * delete() to the worker overload rather than to this handler.
	 */
	@FXML
	public void delete(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return delete();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					// Only the table needs refreshing here. delete() has already set the new
					// messages on the rows.
					tableView.getColumns().get(1).setVisible(false);
					tableView.getColumns().get(1).setVisible(true);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}else if(result == 4){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BOOTMODE_ERROR"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
					tableView.getColumns().get(1).setVisible(false);
					tableView.getColumns().get(1).setVisible(true);
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Prints the labelled field values and the eight error messages in display order. It needs a
	 * completed read, because data is only set there.
	 */
	public void print(Event event) {
		// The 33 label and value rows, 25 fields followed by the eight error messages, are taken
		// from the form as it stands, so text typed into a field since the last read is printed as
		// typed. The first data.get throws NullPointerException while data is still null.
		try {
			String[][] strings = { {guiLabels.getString("APP_READFRAME_LBL_DEVICE_TYPE"),deviceType.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_SN"),sn.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_MANUFACTURE_DATE"),manDate.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_SN_FSM"),snFSM.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_FW_VERSION"),fwVersion.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_HW_VERSION"),hwVersion.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_TEMPSENSOR"),tmpSensor.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_DEVICE"),opHoursDev.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_SN_PUMP"),snPump.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_MOTOR"),opHoursPump.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_SN_ACCU"),snAccu.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_TEMP"),tmpAccu.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_ACCU_VOLTAGE"),volAccu.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY"),capAccu.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY_REST"),remCapAccu.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_CNT_CYCLES"),cntCycles.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_SOH"),soh.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_Passed"),counterPass.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_Failed"),counterFail.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_On"),counterOn.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_1"),counter1.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_2"),counter2.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_5"),counter5.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_8"),counter8.getText()},
					{guiLabels.getString("APP_READFRAME_LBL_Counter_Test"),counterTest.getText()},
					{"Error1: ",data.get(0).getMessage()},
					{"Error2: ",data.get(1).getMessage()},
					{"Error3: ",data.get(2).getMessage()},
					{"Error4: ",data.get(3).getMessage()},
					{"Error5: ",data.get(4).getMessage()},
					{"Error6: ",data.get(5).getMessage()},
					{"Error7: ",data.get(6).getMessage()},
					{"Error8: ",data.get(7).getMessage()}};
			management.print(strings);
		} catch (NullPointerException e) {
			// Reached when print runs before any read has set data, since data starts as null.
			e.printStackTrace();
			// With wait set to true the alert blocks until it is closed. Title and text here are
			// fixed English strings, not bundle keys.
			showMessage(Alert.AlertType.ERROR, "No data", "No data to print!",
					true);
		}
	}

	/**
	 * Validates the serial number before opening the port, so invalid input returns 3 without
	 * touching the device.
	 */
	public Integer changeSn() {
		// The typed serial number is trimmed here and again inside checkInputSerialNumber, so
		// surrounding spaces never reach the device.
		String newSN = sn.getText().trim();
		if (checkInputSerialNumber(newSN) == true) {
			CommPortIdentifier cpi = management
					.detectPort(Configuration.baudrate19200);
			if (cpi != null) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					connection.open(Configuration.baudrate19200);
				} catch (ConnectionException | PortInUseException e2) {
					e2.printStackTrace();
				}
				try {
					// getDateByte is used for any ASCII text, not only dates; here it turns the
					// nine-digit serial number into the bytes that follow the command.
					byte[] bytes = connection.getDateByte(newSN);
					// "WB1 " is followed by exactly nine bytes. This relies on
					// checkInputSerialNumber having accepted nine digits.
					readValue(connection, new byte[] { 'W', 'B', '1', ' ',
							bytes[0], bytes[1], bytes[2], bytes[3], bytes[4],
							bytes[5], bytes[6], bytes[7], bytes[8] });
					waitMs(300);
					// The read-back reaches the field through setTextLater because this runs on
					// the worker thread.
					setTextLater(sn, connection.readValue(
							new byte[] { 'R', 'B', '1' }, "", false));
					// The new serial number is shown as read back from the device, not as typed.
					connection.close();
				} catch (ConnectionException e1) {
					connection.close();
					e1.printStackTrace();
					return 0;
				}
				return 1;
			} else {
				cpi = management.detectPortBoot(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				}
				// This fallback has no getBoot() check, so it returns 5 or 2 and never 4.
				return 2;
			}
		} else {
			return 3;
		}
	}

	/**
	 * Handler for the serial number write. Its name differs from the worker changeSn only in
	 * letter case, which Java treats as a different method.
	 */
	@FXML
	void changeSN(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// changeSn reads sn.getText() on this worker thread, once at its start, before any port
		// access.
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return changeSn();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A success shows no alert, because changeSn has already queued the read-back
				// value for the sn field.
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					// Invalid input clears the field before the alert, so the rejected text is not
					// left on the form.
					sn.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					sn.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * The 200 ms pauses surround the write and the read-back of the pump serial number.
	 */
	public Integer changeSnPump() {
		// Same flow as changeSn for the pump serial number: it reads the snPump field and uses WBP
		// to write and RBP to read back.
		String newSN = snPump.getText().trim();
		// The trimmed text must pass the same nine-digit rule as the device serial number.
		if (checkInputSerialNumber(newSN) == true) {
			CommPortIdentifier cpi = management
					.detectPort(Configuration.baudrate19200);
			if (cpi != null) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					connection.open(Configuration.baudrate19200);
				} catch (ConnectionException | PortInUseException e2) {
					e2.printStackTrace();
				}
				try {
					waitMs(200);
					byte[] bytes = connection.getDateByte(newSN);
					// Same layout as the serial number write, with "WBP" addressing the pump
					// serial number.
					readValue(connection, new byte[] { 'W', 'B', 'P', ' ',
							bytes[0], bytes[1], bytes[2], bytes[3], bytes[4],
							bytes[5], bytes[6], bytes[7], bytes[8] });
					waitMs(200);
					setTextLater(snPump, connection.readValue(new byte[] { 'R', 'B',
							'P' }, "", false));
					waitMs(200);
					connection.close();
				} catch (ConnectionException e1) {
					connection.close();
					e1.printStackTrace();
					return 0;
				}
				return 1;
			} else {
				cpi = management.detectPortBoot(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				}
				return 2;
			}
		} else {
			return 3;
		}
	}

	/**
	 * Handler for the pump serial number write; it differs from changeSN only in the worker it
	 * runs and the field it clears on code 3.
	 */
	@FXML
	void changeSNPump(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return changeSnPump();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					snPump.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					snPump.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_SN"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	public void getComPort() {
	}

	/**
	 * Converts the device date YYMMDD to MM/DD/YY; for example, "240315" becomes "03/15/24". The
	 * input needs at least six characters.
	 */
	public String getDate(String date) {
		// Characters 2 and 3 form the month, 4 and 5 the day and 0 and 1 the year; anything after
		// the sixth character is ignored.
		String month = String.valueOf(date.charAt(2))
				+ String.valueOf(date.charAt(3)) + "/";
		String day = String.valueOf(date.charAt(4))
				+ String.valueOf(date.charAt(5)) + "/";
		String year = String.valueOf(date.charAt(0))
				+ String.valueOf(date.charAt(1)) + "";
		return month + day + year;
	}

	/**
	 * Inverse of getDate. "03/15/24" and "03/15/2024" both give "240315". A year part of any other
	 * length gives an empty year and a four-character result. Only input accepted by
	 * checkInputDate reaches this.
	 */
	public String getDateReverse(String date) {
		String month = "";
		String day = "";
		String year = "";
		// Fixed positions skip the separators at indexes 2 and 5: in 03/15/2024 the month is 03,
		// the day 15 and the rest 2024, of which only 24 is kept.
		month = date.substring(0, 2);
		day = date.substring(3, 5);
		String rest = date.substring(6);
		// A two-character year is kept as it is, and a four-character one keeps its last two, so
		// 2024 and 24 give the device the same six characters.
		if (rest.length() == 2) {
			year = rest;
		} else if (rest.length() == 4) {
			year = rest.substring(2, 4);
		}
		return year + month + day;
	}

	/**
	 * Accepts exactly nine ASCII digits after trimming. For example, " 123456789 " passes and
	 * "12345678" fails. A null argument throws.
	 */
	public boolean checkInputSerialNumber(String sn) {
		String newStr = sn.trim();
		if (newStr.length() != 9) {
			return false;
		} else {
			// matches requires the whole string to be digits, and [0-9] admits only ASCII digits,
			// so other Unicode digits fail.
			if (newStr.matches("[0-9]+")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns whether the day fits the month. A month outside 1 to 12 gives a limit of 0, so any
	 * positive day fails. The day is not checked against a lower bound here.
	 */
	public boolean isExistingDate(int month, int day, int year) {
		int limit = 0;
		switch (month) {
		case 1:
			limit = 31;
			break;
		case 2:
			limit = 28;
			// Every year divisible by 4 counts as a leap year. This is exact for the 2000 to 2099
			// range produced from two-digit years.
			if (year % 4 == 0) {
				limit = 29;
			}
			break;
		case 3:
			limit = 31;
			break;
		case 4:
			limit = 30;
			break;
		case 5:
			limit = 31;
			break;
		case 6:
			limit = 30;
			break;
		case 7:
			limit = 31;
			break;
		case 8:
			limit = 31;
			break;
		case 9:
			limit = 30;
			break;
		case 10:
			limit = 31;
			break;
		case 11:
			limit = 30;
			break;
		case 12:
			limit = 31;
			break;
		}
		// Days up to the limit pass; for example, day 29 of month 2 passes with year 2024 and
		// fails with 2023.
		if(day > limit){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Accepts MM?DD?YY or MM?DD?YYYY, with '/' or '.' as separators. Two-digit years are read as
	 * 20YY. Short strings and non-numeric parts raise exceptions that the catch below turns into
	 * false.
	 */
	public boolean checkInputDate(String date) {
		try{
		if (date == null || date.equals("")) {
			return false;
		}
		String month = "";
		String day = "";
		String year = "";
		// A string shorter than two characters throws here, and one shorter than six throws at a
		// later substring; the catch turns both into false.
		month = date.substring(0, 2);
		// parseInt accepts a sign, which is why the digit pattern is also checked. "+1" parses but
		// fails the pattern.
		int monthInt2 = Integer.parseInt(month);
		if (!month.matches("[0-9]+") || monthInt2 < 1 || monthInt2 > 12) {
			return false;
		}
		// Each separator is checked on its own, so mixed forms such as 03/15.24 are accepted too.
		String separator = date.substring(2, 3);
		if (separator.equals("/") || separator.equals(".")) {
		} else {
			return false;
		}
		day = date.substring(3, 5);
		separator = date.substring(5, 6);
		if (separator.equals("/") || separator.equals(".")) {
		} else {
			return false;
		}
		// Days outside 1 to 31 are rejected for any month before the month-specific limit is
		// applied.
		if (Integer.parseInt(day) < 1 || Integer.parseInt(day) > 31) {
			return false;
		}
		String rest = date.substring(6);
		// The two-digit and four-digit forms differ only in how the year is built. Both go through
		// the same day-of-month check.
		if (rest.length() == 2) {
			// A two-digit year is taken as 20YY, so 24 becomes 2024 for the leap-year test.
			year = "20"+rest;
			
			int monthInteger = Integer.parseInt(month);
			int dayInteger = Integer.parseInt(day);
			int yearInteger = Integer.parseInt(year);
			
			if(!isExistingDate(monthInteger, dayInteger, yearInteger)){
				return false;
			}
		} else if (rest.length() == 4) {
			// A four-digit year is used as written, so 03/15/1999 is accepted and later sent as
			// 990315.
			year = rest;
			
			int monthInteger = Integer.parseInt(month);
			int dayInteger = Integer.parseInt(day);
			int yearInteger = Integer.parseInt(year);
			
			if(!isExistingDate(monthInteger, dayInteger, yearInteger)){
				return false;
			}
		}else{
			return false;
		}

		Calendar myCal1=Calendar.getInstance();
	    myCal1.setLenient(false);
	    int yearInt = Integer.valueOf(year).intValue();
	    int monthInt = Integer.valueOf(month).intValue();
	    int dayInt = Integer.valueOf(day).intValue();
	    myCal1.set(yearInt, monthInt, dayInt);
		// Reaching this return means the month, both separators, the day, the year form and the
		// day-of-month limit have all passed.
		return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Takes the text before the first space and accepts one to five digits with a value of at most
	 * 65534. For example, "1234 h" passes and "70000" fails.
	 */
	public boolean checkInputHours(String opHours) {
		// Text after the first space is ignored, so a displayed value with its unit, such as 1234
		// h, is checked as 1234; an empty field fails the digit pattern. A null argument throws at
		// indexOf.
		String hours = opHours;
		int spaceIndex = hours.indexOf(" ");
		if (spaceIndex != -1) {
			hours = hours.substring(0, spaceIndex);
		}
		if (hours.matches("[0-9]+")) {
			// The length test comes before Integer.valueOf, so at most 99999 is parsed and the int
			// cannot overflow; 65535 and above are then rejected.
			if (hours.length() > 5) {
				return false;
			}
			if (Integer.valueOf(hours).intValue() > 65534) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strips anything from the first space on and left-pads with zeros to five characters: "42 h"
	 * becomes "00042". Longer text is kept as is.
	 */
	public String fillWithZeros(String str) {
		// Callers pass text already accepted by checkInputHours, so after the cut there are one to
		// five digits.
		String newStr = str;
		int spaceIndex = newStr.indexOf(" ");
		if (spaceIndex != -1) {
			newStr = newStr.substring(0, spaceIndex);
		}
		if (newStr.length() < 5) {
			// The length is taken once before the loop because newStr grows inside it; for 42 the
			// loop runs three times and gives 00042.
			int len = newStr.length();
			for (int i = 0; i < 5 - len; i++) {
				newStr = "0" + newStr;
			}
		}
		return newStr;
	}

	/**
	 * The date is validated and converted before any port detection, so invalid input returns 3
	 * without a connection.
	 */
	public Integer changeManDate() {
		// The text is used untrimmed, so a leading or trailing space makes checkInputDate fail at
		// its fixed positions and the result is 3.
		String newDate = manDate.getText();
		if (checkInputDate(newDate)) {
			// getDateReverse turns the accepted date into YYMMDD; for example, 03/15/2024 becomes
			// 240315.
			String writeStr = getDateReverse(newDate);
			CommPortIdentifier cpi = management
					.detectPort(Configuration.baudrate19200);
			if (cpi != null) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					connection.open(Configuration.baudrate19200);
				} catch (ConnectionException | PortInUseException e2) {
					e2.printStackTrace();
				}
				try {
					readValue(connection, new byte[] { 'W', 'C', ' ', ' ', '0',
							'8', '1', '5' });
					// Sleeps directly rather than through waitMs, with the same handling: an
					// interruption is printed and the wait ends early.
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// writeStr is the six-character YYMMDD form from getDateReverse. Its six bytes
					// follow "WD" and two spaces.
					byte[] bytes = connection.getDateByte(writeStr);
					readValue(connection, new byte[] { 'W', 'D', ' ', ' ',
							bytes[0], bytes[1], bytes[2], bytes[3], bytes[4],
							bytes[5] });
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Reading back after the write shows the date as the device now reports it.
					setTextLater(manDate, connection.readValueDate(new byte[] { 'R',
							'D', ' ' }));
					connection.close();
				} catch (ConnectionException e1) {
					connection.close();
					e1.printStackTrace();
					return 0;
				}
				return 1;
			} else {
				cpi = management.detectPortBoot(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				}
				// As in changeSn, there is no getBoot() check here, so the fallback codes are 5 or
				// 2.
				return 2;
			}
		} else {
			return 3;
		}
	}

	/**
	 * Handler for the manufacture date write; on code 3 it clears manDate and shows the
	 * date-specific input message.
	 */
	@FXML
	void changeManDate(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return changeManDate();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					manDate.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_DATE"),
							false);
				} else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					manDate.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_DATE"),
							false);
				} else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Worker for the device operating hours. Invalid text returns 3 before any port is detected.
	 * Otherwise the padded five digits follow the WC preface, and the value read back with RO2
	 * replaces the field.
	 */
	public Integer opHDev() {
		String newOpHDev = opHoursDev.getText();
		// The field may hold the displayed form "1234 h". Both the check and the padding use only
		// the text before the first space.
		if(checkInputHours(newOpHDev)){
			// For example, 1234 h becomes 01234, the five characters sent after WO2.
			newOpHDev = fillWithZeros(newOpHDev);
			CommPortIdentifier cpi = management
					.detectPort(Configuration.baudrate19200);
			if (cpi != null) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					connection.open(Configuration.baudrate19200);
				} catch (ConnectionException | PortInUseException e2) {
					e2.printStackTrace();
				}
				try {
					readValue(connection, new byte[] { 'W', 'C', ' ', ' ', '0',
							'8', '1', '5' });
					waitMs(200);
					byte[] bytes = connection.getDateByte(newOpHDev);
					// Exactly five bytes are sent. checkInputHours limits the text to five digits
					// and fillWithZeros pads it up to five, so bytes[0..4] always exist.
					readValue(connection, new byte[] { 'W', 'O', '2', ' ', bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]});
					waitMs(200);
					// Reading back after the write shows the stored hours with the " h" unit.
					setTextLater(opHoursDev, connection.readValue(new byte[] { 'R',
							'O', '2' }, " h", true));
					waitMs(200);
					connection.close();
				} catch (ConnectionException e1) {
					connection.close();
					e1.printStackTrace();
					return 0;
				}
				return 1;
			} else {
				cpi = management.detectPortBoot(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				}
				return 2;
			}
		} else{
			return 3;
		}
	}

	/**
	 * Handler for the device hours write; on code 3 it clears opHoursDev and shows the
	 * hours-specific input message.
	 */
	@FXML
	void opHDev(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class
					.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return opHDev();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					opHoursDev.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					opHoursDev.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}		
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Same flow as opHDev for the pump operating hours: it reads opHoursPump and uses WO3 to write
	 * and RO3 to read back.
	 */
	public Integer opHMotor() {
		String newOpHMotor = opHoursPump.getText();
		if(checkInputHours(newOpHMotor)){
			newOpHMotor = fillWithZeros(newOpHMotor);
			CommPortIdentifier cpi = management
					.detectPort(Configuration.baudrate19200);
			if (cpi != null) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					connection.open(Configuration.baudrate19200);
				} catch (ConnectionException | PortInUseException e2) {
					e2.printStackTrace();
				}
				try {
					readValue(connection, new byte[] { 'W', 'C', ' ', ' ', '0',
							'8', '1', '5' });
					waitMs(200);
					byte[] bytes = connection.getDateByte(newOpHMotor);
					// "WO3" writes the pump hours in the same five-digit form as "WO2" for the
					// device.
					readValue(connection, new byte[] { 'W', 'O', '3', ' ', bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]});
					waitMs(200);
					setTextLater(opHoursPump, connection.readValue(new byte[] { 'R',
							'O', '3' }, " h", true));
					waitMs(200);
					connection.close();
				} catch (ConnectionException e1) {
					connection.close();
					e1.printStackTrace();
					return 0;
				}
				return 1;
			} else {
				cpi = management.detectPortBoot(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				}
				return 2;
			}
		} else {
			return 3;
		}
		
	}

	/**
	 * Handler for the pump hours write. As with the other change handlers, success shows no alert
	 * because the field was already updated with the read-back value.
	 */
	@FXML
	void opHMotor(Event event) {
		Scene scene = null;
		try {
			progressStage = new Stage();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(guiLabels);
			loader.setLocation(MainFrame.class.getResource("ProgressDialogWrite.fxml"));
			progressStage.setTitle(guiLabels.getString("APP_MAINFRAME_MESSAGE_TRANSFER_TITLE"));
			progressStage.setResizable(false);
			progressStage.initModality(Modality.APPLICATION_MODAL);
			progressStage.getIcons().add(
					new Image(MainFrame.class
							.getResourceAsStream(MainFrame.pathIcon)));
			scene = new Scene((GridPane) loader.load());
		} catch (IOException e) {
			e.printStackTrace();
		}

		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return opHMotor();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				int result = (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					opHoursPump.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS"),
							false);
				}else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.close();
				// A failed task has no value: it is shown as the general error.
				int result = t.getSource().getValue() == null ? 0 : (int) t.getSource().getValue();
				if (result == 0) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_GENERAL_ERROR"),
							false);
				} else if (result == 1) {
				} else if (result == 2) {
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_ERROR_CONNECTION_FAIL"),
							false);
				} else if (result == 3) {
					opHoursPump.setText("");
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_INPUT_ERROR_HOURS"),
							false);
				}	else if(result == 5){
					showMessage(Alert.AlertType.ERROR,
							guiLabels.getString("APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
							guiLabels.getString("APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR"),
							false);
				}		
			}
		});
		progressStage.setScene(scene);
		progressStage.show();
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();

	}

	/**
	 * Must be called on the FX thread, since it creates an Alert. With wait set, the call blocks
	 * until the alert is closed.
	 */
	public void showMessage(Alert.AlertType type, String title, String text,
			boolean wait) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		// The dialog pane's window is a Stage, which is how the application icon can be added to
		// the alert.
		Stage st = (Stage) alert.getDialogPane().getScene().getWindow();
		st.getIcons().add(
				new Image(MainFrame.class.getResourceAsStream(MainFrame.pathIcon)));
		// The message goes into the header text; the content text keeps its Alert default.
		alert.setHeaderText(text);
		if (wait) {
			alert.showAndWait();
		} else {
			alert.show();
		}
	}
}
