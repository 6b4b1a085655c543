package com.renlavik.accuvac.control;

import com.renlavik.accuvac.Configuration;
import com.renlavik.accuvac.connection.ConnectionException;
import com.renlavik.accuvac.connection.RS232Connection;
import com.renlavik.accuvac.gui.MainFrame;
import com.renlavik.accuvac.model.DataManagement;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;

/**
 * Controller for the first tab: shows the basic device values and runs the firmware update. The
 * update worker returns 0 on an error, also when the device does not switch to boot mode, 1 on
 * success, 2 when no device is found, 3 when the firmware file is refused and 5 when the device
 * answers only at 9600 baud. Code 4, in WriteFrameControl a device already in boot mode, is not
 * returned here.
 */
public class UpdateFrameControl extends Control {

	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");

	private static final Logger log = Logger.getLogger(UpdateFrameControl.class.getName());

	/**
	 * Set to 2 by DataManagement.getTextCSV when no device answers.
	 */
	public static int error = 0;

	@FXML
	TextArea infoArea;

	MainFrame frame;

	DataManagement management;

	public void initialize() {
		frame = new MainFrame();
		management = new DataManagement(this, frame);
	}

	/**
	 * Reads the basic device values on a worker thread and lists them as "label ; value" rows.
	 */
	@FXML
	public void readInfo(Event event) {
		infoArea.setText("");
		error = 0;
		Task<String[][]> task = new Task<String[][]>() {
			@Override
			protected String[][] call() throws Exception {
				return management.getTextCSV();
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				String[][] rows = task.getValue();
				if (rows == null) {
					showResult(error == 2 ? 2 : 0);
					return;
				}
				StringBuilder text = new StringBuilder();
				for (String[] row : rows) {
					text.append(row[0]).append(" ; ").append(row[1]).append('\n');
				}
				infoArea.setText(text.toString());
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				showResult(0);
			}
		});
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Lets the user pick a firmware image and writes it on a worker thread while the progress
	 * dialog is shown. A cancelled chooser does nothing.
	 */
	@FXML
	public void update(Event event) {
		File file = frame.showFileChooser();
		if (file == null) {
			return;
		}
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return updateFirmware(file);
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				frame.closeProgressBar();
				showResult(task.getValue());
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				frame.closeProgressBar();
				showResult(0);
			}
		});
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
		// Blocks until the worker's handler closes the dialog.
		frame.showProgressBar();
	}

	/**
	 * Brings the device into boot mode, erases the flash, writes the image page by page and checks
	 * the checksum the device computes over what it stored.
	 * @param file raw binary firmware image
	 * @return status code
	 */
	public Integer updateFirmware(File file) {
		CommPortIdentifier cpi = management.detectPortBoot(Configuration.baudrate19200);
		if (cpi == null) {
			return management.detectPortBoot(Configuration.baudrate9600) != null ? 5 : 2;
		}
		RS232Connection connection = new RS232Connection(cpi);
		try {
			if (!management.getBoot()) {
				connection.open(Configuration.baudrate19200);
				boolean switched = management.setBootMode(connection);
				connection.close();
				cpi = switched ? management.detectPortBoot(Configuration.baudrate19200) : null;
				if (cpi == null || !management.getBoot()) {
					return 0;
				}
				connection = new RS232Connection(cpi);
			}
			connection.open(Configuration.baudrate19200);
			int appSize = Integer.parseInt(management.readSizeApplicationStorage(connection).trim());
			int pageCount = Integer.parseInt(management.readCountPages(connection).trim());
			int pageSize = Integer.parseInt(management.readSizePages(connection).trim());
			byte[] image = Files.readAllBytes(file.toPath());
			if (image.length == 0 || image.length > appSize || image.length > pageCount * pageSize) {
				management.leaveBootMode(connection);
				connection.close();
				return 3;
			}
			boolean ok = management.eraseFlash(connection);
			for (int page = 0; ok && page * pageSize < image.length; page++) {
				byte[] address = connection.getByteArrayOfAsciiString(String.format("%03X", page));
				byte[] bytes = Arrays.copyOfRange(image, page * pageSize, Math.min(image.length, (page + 1) * pageSize));
				ok = management.setPageAdress(connection, address) && management.sendBytes(connection, bytes);
			}
			byte[] crc = connection.getByteArrayOfAsciiString(String.format("%02X", connection.getCRC(image) & 0xFF));
			ok = ok && management.sendCRC(connection, crc) && new String(crc).equals(management.getCrcAppFlash(connection));
			ok = ok && management.leaveBootMode(connection);
			connection.close();
			return ok ? 1 : 0;
		} catch (ConnectionException | PortInUseException | IOException | NumberFormatException e) {
			log.log(Level.WARNING, "Firmware update failed", e);
			connection.close();
			return 0;
		}
	}

	void showResult(int result) {
		String[] keys = { "APP_MAINFRAME_MESSAGE_GENERAL_ERROR", "APP_MAINFRAME_MESSAGE_FIRMWARE_SUCCESS",
				"APP_MAINFRAME_ERROR_CONNECTION_FAIL", "APP_MAINFRAME_MESSAGE_FIRMWARE_FILE_ERROR",
				"APP_MAINFRAME_MESSAGE_BOOTMODE_ERROR", "APP_MAINFRAME_MESSAGE_BAUDRATE_ERROR" };
		management.showMessage(result == 1 ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
				guiLabels.getString(result == 1 ? "APP_MAINFRAME_MESSAGE_SUCCESS_TITLE" : "APP_MAINFRAME_MESSAGE_ERROR_TITLE"),
				guiLabels.getString(keys[result]), false);
	}
}
