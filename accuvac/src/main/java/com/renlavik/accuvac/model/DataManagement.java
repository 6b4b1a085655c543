package com.renlavik.accuvac.model;

import com.renlavik.accuvac.Configuration;
import com.renlavik.accuvac.connection.ConnectionException;
import com.renlavik.accuvac.connection.RS232Connection;
import com.renlavik.accuvac.control.UpdateFrameControl;
import com.renlavik.accuvac.control.WriteFrameControl;
import com.renlavik.accuvac.gui.MainFrame;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * The class DataManagement transfer all Data from the Software to the device and
 * from device to the Software.
 * 
 * It is connecting the UpdateFrameControl/WriteFrameControl with the
 * RS232Connection
 */
public class DataManagement {

	private final static Logger log = Logger.getLogger(DataManagement.class.getName());

	/**
	 * Set by detectPort and detectPortBoot. It is true only when the latest scan found a device in
	 * boot mode.
	 */
	boolean boot = false;
	MainFrame frameM = null;

	/**
	 * Constructor for UpdateFrameControl
	 * @param update Instance of the UpdateFrameControl.
	 * @param frame Instance of MainFrame
	 */
	public DataManagement(UpdateFrameControl update, MainFrame frame) {
		// frameM stays null when the WriteFrameControl constructor is used.
		frameM = frame;
	}

	/**
	 * Constructor for WriteFrameControl
	 * @param write Instance of the WriteFrameControl.
	 */
	public DataManagement(WriteFrameControl write) {
	}

	/**
	 * Loaded once when the class is initialised. A key missing from the bundle makes getString
	 * throw MissingResourceException.
	 */
	public static ResourceBundle guiLabels = ResourceBundle.getBundle("com.renlavik.accuvac.gui.UserInterface");

	/**
	 * Gets the Device Type.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Device Type.
	 * @throws ConnectionException ConnectionException
	 */
	public String readDeviceType(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'X', ' ' }, "", false);
	}

	/**
	 * Gets the Temperatur of the Sensor.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Temperature.
	 * @throws ConnectionException ConnectionException
	 */
	public String readTempSensor(RS232Connection connection) throws ConnectionException {
		return connection.readValueTemp(new byte[] { 'R', 'T', '1' }, " °C", true);
	}

	/**
	 * Gets the Temperatur of the accu pack.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Temperature.
	 * @throws ConnectionException ConnectionException
	 */
	public String readTempAccu(RS232Connection connection) throws ConnectionException {
		return connection.readValueTemp(new byte[] { 'R', 'T', 'a' }, " °C", true);
	}

	/**
	 * Gets the voltage of the accu.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Voltage.
	 * @throws ConnectionException ConnectionException
	 */
	public String readVolAccu(RS232Connection connection) throws ConnectionException {
		// Measured values pass their unit suffix and true, while identifiers and counters pass ""
		// and false.
		return connection.readValue(new byte[] { 'R', 'U', 'a' }, " mV", true);
	}

	/**
	 * Gets the actual accu Capacity.
	 * @param connection Instance of RS232Connection.
	 * @return String with the accu Capacity.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCapAccu(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'K', 'F' }, " mAh", true);
	}

	/**
	 * Gets the actual State Of Health of the accu.
	 * @param connection Instance of RS232Connection.
	 * @return String with the accu State Of Health.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSOHAccu(RS232Connection connection) throws ConnectionException {
		// Both values are read without a unit so they can be parsed as numbers. A non-numeric
		// answer throws NumberFormatException, which is unchecked and not covered by the throws
		// clause.
		String capacity = connection.readValue(new byte[] { 'R', 'K', 'F' }, "", true);
		String designCapacity = connection.readValue(new byte[] { 'R', 'K', 'D' }, "", true);
		// Example: capacity 1800 and design capacity 2000 give 0.9, which becomes 90.0 and then
		// "90.0 %". A design capacity of 0 gives "Infinity %", or "NaN %" when both are 0.
		double soh = Double.valueOf(capacity) / Double.valueOf(designCapacity);
		soh = soh * 100;
		String sohText = String.format("%.1f", soh) + " %";
		// String.format uses the default locale, which may write a decimal comma. Replacing it
		// keeps the dot form, so "90,0 %" becomes "90.0 %".
		sohText = sohText.replace(',', '.');
		return sohText;
	}

	/**
	 * Gets the remaining Capacity.
	 * @param connection Instance of RS232Connection.
	 * @return String with the accu remaining Capacity.
	 * @throws ConnectionException ConnectionException
	 */
	public String readRemCapAccu(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'K', 'P' }, " %", true);
	}

	/**
	 * Gets the OP hours of the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the OP.
	 * @throws ConnectionException ConnectionException
	 */
	public String readOpHoursDevice(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'O', '2' }, " h", true);
	}

	/**
	 * Gets the OP hours of the pump.
	 * @param connection Instance of RS232Connection.
	 * @return String with the OP.
	 * @throws ConnectionException ConnectionException
	 */
	public String readOpHoursPump(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'O', '3' }, " h", true);
	}

	/**
	 * Gets the count of Charge cycles.
	 * @param connection Instance of RS232Connection.
	 * @return String with the count of charge cycles.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCntCycles(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'Z', '1' }, " cycles", true);
	}

	/**
	 * Gets the serial number of the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the serial number.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSN(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'B', '1' }, "", false);
	}

	/**
	 * Gets the counter of passed Regulation or Tests.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of passed Regulation or Tests.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounterPass(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '1' }, "", false);
	}

	/**
	 * Gets the counter of Regulation or Test Errors.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Regulation or Test Errors.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounterFail(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '2' }, "", false);
	}

	/**
	 * Gets the on/off counter.
	 * @param connection Instance of RS232Connection.
	 * @return String with the on/off counter.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounterONOFF(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '3' }, "", false);
	}

	/**
	 * Gets the counter of Setup 1.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Setup 1.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounter1(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '4' }, "", false);
	}

	/**
	 * Gets the counter of Setup 2.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Setup 2.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounter2(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '5' }, "", false);
	}

	/**
	 * Gets the counter of Setup 5.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Setup 5.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounter5(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '6' }, "", false);
	}

	/**
	 * Gets the counter of Setup 8.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Setup 8.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounter8(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '7' }, "", false);
	}

	/**
	 * Gets the counter of Test Mode.
	 * @param connection Instance of RS232Connection.
	 * @return String with counter of Test Mode.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCounterTest(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'J', '8' }, "", false);
	}

	/**
	 * Gets the Serial number of the FSM hardware.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Serial number of the FSM hardware.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSnFSM(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'B', '9' }, "", false);
	}

	/**
	 * Gets the Serial number of the Accu pack.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Serial number of the accu pack.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSnAccu(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'B', 'A' }, "", false);
	}

	/**
	 * Gets the Serial number of the pump.
	 * @param connection Instance of RS232Connection.
	 * @return String with the Serial number of the pump.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSnPump(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'B', 'P' }, "", false);
	}

	/**
	 * Gets the Hardware version of the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the hardware version.
	 * @throws ConnectionException ConnectionException
	 */
	public String readHwVers(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'V', '0' }, "", false);
	}

	/**
	 * Gets the firmware version of the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the firmware version.
	 * @throws ConnectionException ConnectionException
	 */
	public String readFwVers(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'V', '1' }, "", false);
	}

	/**
	 * Gets the manufacture date.
	 * @param connection Instance of RS232Connection.
	 * @return String with the manufacture date.
	 * @throws ConnectionException ConnectionException
	 */
	public String readManDate(RS232Connection connection) throws ConnectionException {
		return connection.readValueDate(new byte[] { 'R', 'D', ' ' });
	}

	/**
	 * Set Bootmode in the device.
	 * @param connection Instance of RS232Connection.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean setBootMode(RS232Connection connection) throws ConnectionException {
		return connection.sendCommand(new byte[] { 'W', 'C', ' ', ' ', '4', '7', '1', '1' }, 3000);
	}

	/**
	 * Erases the error history in the device.
	 * @param connection Instance of RS232Connection.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean eraseErrorHistory(RS232Connection connection) throws ConnectionException {
		return connection.sendCommand(new byte[] { 'W', 'E', '0' }, 3000);
	}

	/**
	 * Erases the flash in the device.
	 * @param connection Instance of RS232Connection.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean eraseFlash(RS232Connection connection) throws ConnectionException {
		return connection.sendCommand(new byte[] { 'W', 'e', ' ' }, 3000);
	}

	/**
	 * Sets a page address in the device.
	 * @param connection Instance of RS232Connection.
	 * @param bytes byte array with the page address.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean setPageAdress(RS232Connection connection, byte[] bytes) throws ConnectionException {
		// Only bytes[0] to bytes[2] are sent after the fixed prefix. A shorter array throws
		// ArrayIndexOutOfBoundsException, and further bytes are ignored. This command passes 300
		// where most commands pass 3000.
		return connection.sendCommand(new byte[] { 'W', 'p', ' ', ' ', bytes[0], bytes[1], bytes[2] }, 300);
	}

	/**
	 * Gets the size of the application in the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the size of the application.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSizeApplicationStorage(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'a', '0' }, "", false);
	}

	/**
	 * Gets the number of pages of the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with number of pages.
	 * @throws ConnectionException ConnectionException
	 */
	public String readCountPages(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'a', '1' }, "", false);
	}

	/**
	 * Gets the size of a page in the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the size of a page.
	 * @throws ConnectionException ConnectionException
	 */
	public String readSizePages(RS232Connection connection) throws ConnectionException {
		return connection.readValue(new byte[] { 'R', 'a', '2' }, "", false);
	}

	/**
	 * Sending some bytes to the device.
	 * @param connection Instance of RS232Connection.
	 * @param bytes byte array with the command.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean sendBytes(RS232Connection connection, byte[] bytes) throws ConnectionException {
		return connection.sendCommand(bytes, 3000);
	}

	/**
	 * Gets a value without sending a new command to the device.
	 * @param connection Instance of RS232Connection.
	 * @return String with the value.
	 * @throws ConnectionException ConnectionException
	 */
	public String readVWithoutCommand(RS232Connection connection) throws ConnectionException {
		// Reads the next answer without sending a query, so a command must already have been sent
		// on this connection.
		return connection.readValueWithoutCommand();
	}

	/**
	 * Gets the CRC of the application flash.
	 * @param connection Instance of RS232Connection.
	 * @return String with the CRC of the application flash.
	 * @throws ConnectionException ConnectionException
	 */
	public String getCrcAppFlash(RS232Connection connection) throws ConnectionException {
		return connection.readCRCAppFlash(new byte[] { 'R', 'c', ' ' });
	}

	/**
	 * Sending the CRC to the device.
	 * @param connection Instance of RS232Connection.
	 * @param bytes byte array with the CRC data.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean sendCRC(RS232Connection connection, byte[] bytes) throws ConnectionException {
		// Only bytes[0] and bytes[1] are sent; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		return connection.sendCommand(new byte[] { 'W', 'c', ' ', ' ', bytes[0], bytes[1] }, 300);
	}

	/**
	 * Leave the bootmode of the device.
	 * @param connection Instance of RS232Connection.
	 * @return true if the command was sent successfully.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean leaveBootMode(RS232Connection connection) throws ConnectionException {
		return connection.sendCommand(new byte[] { 'W', 'l', ' ' }, 3000);
	}

	/**
	 * Checking the bootmode of the device.
	 * @param connection Instance of RS232Connection.
	 * @return true if the device answers in bootmode.
	 * @throws ConnectionException ConnectionException
	 */
	public boolean checkBootMode(RS232Connection connection) throws ConnectionException {
		// Sends the same query as readSizePages, but through sendCommand, so only its boolean
		// result counts. It passes 500 instead of 3000.
		return connection.sendCommand(new byte[] { 'R', 'a', '2' }, 500);
	}

	/**
	 * The method gets all values from the device and store them in a 2D array.
	 * @return 2D array.
	 */
	public String[][] getTextCSV() {
		// Only the 19200 baud scan is tried. If it returns null, UpdateFrameControl.error is set
		// to 2 and null is returned. Null is also returned after any ConnectionException.
		CommPortIdentifier cpi = detectPort(Configuration.baudrate19200);
		if (cpi == null) {
			UpdateFrameControl.error = 2;
		}
		if (cpi != null) {
			RS232Connection connection = new RS232Connection(cpi);
			try {
				connection.open(Configuration.baudrate19200);
			} catch (ConnectionException | PortInUseException e2) {
				e2.printStackTrace();
			}
			try {
				// Each row is {label, value}, and the row order is the order in which the device
				// is queried. readSOHAccu queries RKF again after readCapAccu.
				String[][] strings = { { guiLabels.getString("APP_READFRAME_LBL_DEVICE_TYPE"), readDeviceType(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN"), readSN(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_MANUFACTURE_DATE"), readManDate(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_FSM"), readSnFSM(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_FW_VERSION"), readFwVers(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_HW_VERSION"), readHwVers(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_TEMPSENSOR"), readTempSensor(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_DEVICE"), readOpHoursDevice(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_PUMP"), readSnPump(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_MOTOR"), readOpHoursPump(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_ACCU"), readSnAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_TEMP"), readTempAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_VOLTAGE"), readVolAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY"), readCapAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY_REST"), readRemCapAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_CNT_CYCLES"), readCntCycles(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SOH"), readSOHAccu(connection) } };

				connection.close();
				return strings;
			} catch (ConnectionException e1) {
				connection.close();
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The method determines the folder for the service file. If no folder is
	 * configured, the user chooses one and it is stored in the configuration.
	 * @return File with the folder of the service file.
	 */
	public File writeCSV() {
		boolean store = false;
		String serviceFile = null;
		File defaultFolder = null;
		File file = null;
		try {
			serviceFile = Configuration.getInstance().readPropFile(Configuration.FOLDER_SERVICEFILE);
			defaultFolder = new File(serviceFile);
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
		}
		// The fallback folder "ServiceFile" is relative to the working directory. mkdir does
		// nothing if it already exists.
		if (serviceFile == null || serviceFile.equals("") || !defaultFolder.exists()) {
			store = true;
			defaultFolder = new File("ServiceFile");
			defaultFolder.mkdir();
		}
		// The primary stage of this new MainFrame owns the chooser dialog.
		MainFrame frame = new MainFrame();
		// A configured path that no longer exists is still not empty. In that case the
		// "ServiceFile" fallback is returned without a chooser, and the configuration stays
		// unchanged. Only an empty or missing setting opens the chooser.
		if (!(serviceFile == null || serviceFile.equals(""))) {
			file = defaultFolder;
		} else {
			DirectoryChooser folderChooser = new DirectoryChooser();
			folderChooser.setInitialDirectory(defaultFolder);
			folderChooser.setTitle(guiLabels.getString("APP_FILECHOOSER_SERVICE_FILE_TITLE"));
			// showDialog returns null when the user cancels. Null is then returned, nothing is
			// stored, and writeFile skips its work.
			file = folderChooser.showDialog(frame.getPrimaryStage());
			if (store && file != null) {
				String path = file.getAbsolutePath();
				if (path != null && !path.equals("")) {
					File folderFile = new File(path);
					// The chosen path is put into the configuration and stored only if it exists
					// or can be created.
					if (folderFile.exists()) {
						Configuration.getInstance().setString(Configuration.FOLDER_SERVICEFILE, folderFile.getAbsolutePath());
						Configuration.getInstance().store();
					} else {
						if (file.mkdirs()) {
							Configuration.getInstance().setString(Configuration.FOLDER_SERVICEFILE, folderFile.getAbsolutePath());
							Configuration.getInstance().store();
							log.log(Level.INFO, "Service file path path was created!");
						} else {
							log.log(Level.WARNING, "Couldn't create path for Service file!");
						}
					}
				}
			}
		}
		return file;
	}

	/**
	 * The method reads all information from the device and writes it in to a
	 * file (service file) in the given folder.
	 * @param file Folder for the service file.
	 * @return 2 if no device was found, 5 if the device answers only with 9600 baud, 0 if reading
	 * the device or writing the file failed, otherwise 1.
	 */
	public Integer writeFile(File file) {
		// A null folder skips the device scan completely.
		if (file != null) {
			// The first scan runs at 19200 baud. If it returns null (no device, boot mode or an "A
			// " answer), a second full port scan runs at 9600 baud. A device found there yields 5,
			// and no file is written.
			CommPortIdentifier cpi = detectPort(Configuration.baudrate19200);
			if (cpi == null) {
				cpi = detectPort(Configuration.baudrate9600);
				if (cpi != null) {
					return 5;
				} else {
					return 2;
				}
			}
			RS232Connection connection = new RS232Connection(cpi);
			try {
				// A failed open is only printed; the first read below then fails and 0 is returned.
				connection.open(Configuration.baudrate19200);
			} catch (ConnectionException | PortInUseException e2) {
				e2.printStackTrace();
			}
			try {
				// The error history is read first, before any other value of the device.
				String errorResponse = connection.readValue(new byte[] { 'R', 'E', '0' }, "", false);
				// The reply to RE0 is read as eight two-digit codes, each followed by one
				// separator character, at positions 0-1, 3-4, and so on up to 21-22. A reply
				// shorter than 23 characters throws StringIndexOutOfBoundsException, and a pair
				// that is not digits throws NumberFormatException. Either closes the connection
				// below and is passed on.
				// Example: "01 00 14 ..." gives the codes 1, 0 and 14.
				String errorCode = errorResponse.substring(0, 2);
				// Each nonzero code makes setErrorMessage send a further counter query. All of
				// these device reads happen before the table reads below.
				String message1 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(3, 5);
				String message2 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(6, 8);
				String message3 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(9, 11);
				String message4 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(12, 14);
				String message5 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(15, 17);
				String message6 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(18, 20);
				String message7 = setErrorMessage(Integer.valueOf(errorCode), connection);
				errorCode = errorResponse.substring(21, 23);
				String message8 = setErrorMessage(Integer.valueOf(errorCode), connection);
				String[][] strings = { { guiLabels.getString("APP_READFRAME_LBL_DEVICE_TYPE"), readDeviceType(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN"), readSN(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_MANUFACTURE_DATE"), readManDate(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_FSM"), readSnFSM(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_FW_VERSION"), readFwVers(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_HW_VERSION"), readHwVers(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_TEMPSENSOR"), readTempSensor(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_DEVICE"), readOpHoursDevice(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_PUMP"), readSnPump(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_OP_HOURS_MOTOR"), readOpHoursPump(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SN_ACCU"), readSnAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_TEMP"), readTempAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_VOLTAGE"), readVolAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY"), readCapAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_ACCU_CAPACITY_REST"), readRemCapAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_CNT_CYCLES"), readCntCycles(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_SOH"), readSOHAccu(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_Passed"), readCounterPass(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_Failed"), readCounterFail(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_On"), readCounterONOFF(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_1"), readCounter1(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_2"), readCounter2(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_5"), readCounter5(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_8"), readCounter8(connection) },
						{ guiLabels.getString("APP_READFRAME_LBL_Counter_Test"), readCounterTest(connection) },
						{ "Error1: ", message1 },
						{ "Error2: ", message2 },
						{ "Error3: ", message3 },
						{ "Error4: ", message4 },
						{ "Error5: ", message5 },
						{ "Error6: ", message6 },
						{ "Error7: ", message7 },
						{ "Error8: ", message8 } };
				String filenameSN = readSN(connection);
				// The name takes exactly the first nine characters of the serial number, so a
				// shorter answer throws StringIndexOutOfBoundsException. Folder and name are
				// joined with the platform's separator.
				String filename = file.getAbsolutePath() + File.separator + "SN" + filenameSN.charAt(0) + filenameSN.charAt(1) + filenameSN.charAt(2) + filenameSN.charAt(3)
						+ filenameSN.charAt(4) + filenameSN.charAt(5) + filenameSN.charAt(6) + filenameSN.charAt(7) + filenameSN.charAt(8) + "_status_ATMOS_S341_"
						+ getDateTime() + ".atm";
				// Name pattern: folder, "SN", nine serial characters, a fixed middle part,
				// getDateTime() and ".wm".
				filename = file.getAbsolutePath() + File.separator + "SN" + filenameSN.charAt(0) + filenameSN.charAt(1) + filenameSN.charAt(2) + filenameSN.charAt(3)
						+ filenameSN.charAt(4) + filenameSN.charAt(5) + filenameSN.charAt(6) + filenameSN.charAt(7) + filenameSN.charAt(8) + "_status_ACCUVAC_Pro_"
						+ getDateTime() + ".wm";

				// The port is closed before the file is written, so a failing write leaves no port
				// open.
				connection.close();
				if (strings != null) {
					File newFile = new File(filename);
					// The writer is closed also when a write fails.
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(newFile.getAbsolutePath()))) {
						for (int i = 0; i < strings.length; i++) {
							String line = "";
							for (int k = 0; k < strings[i].length; k++) {
								line = line + strings[i][k] + " ; ";
							}
							// Each cell is followed by " ; " and the last two characters are cut off.
							// Example: {"A", "B"} becomes "A ; B " with one trailing space.
							line = line.substring(0, line.length() - 2);
							writer.write(line);
							writer.newLine();
						}
					}
					// Set only after the writer was closed without an IOException. Otherwise
					// MainFrame.CSVFile keeps its previous value.
					MainFrame.CSVFile = newFile.getAbsolutePath();
				}
			} catch (ConnectionException e) {
				connection.close();
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			} catch (RuntimeException e) {
				connection.close();
				throw e;
			}
		}
		// 1 is returned for a null folder and on success. Only 2 and 5 report that no device was
		// used.
		return 1;
	}

	/**
	 * The method receives the date and time of the actual system.
	 * @return String with the information of datum and time.
	 */
	public String getDateTime() {
		try {
			// The pattern holds only digits and underscores, so it fits into a file name, and
			// names built from it sort by time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			return sdf.format(new Date());
		} catch (Exception e) {
			// An empty string here leaves the file name without a time part.
			return "";
		}
	}

	/**
	 * The method returns the value of boot.
	 * @return true if boot.
	 */
	public boolean getBoot() {
		return boot;
	}

	/**
	 * The method sets the error message for an error code.
	 * @param error An int with the error code.
	 * @param connection Instance of RS232Connection.
	 * @return String with the error message.
	 */
	public String setErrorMessage(int error, RS232Connection connection) {
		String errorStr = "";
		// Codes outside 0 to 17 match no case and return an empty string.
		switch (error) {
		case 0:
			errorStr = "No error";
			break;

		case 1:
			errorStr = "Overtemperature cell charging";
			try {
				// For codes 1 to 17 the counter query is "RF" followed by the ASCII character '0'
				// + code, for example 1 gives '1', 10 gives ':' and 17 gives 'A'. A failed counter
				// read is only printed, and the text is returned without a count.
				String count = connection.readValue(new byte[] { 'R', 'F', '1' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 2:
			errorStr = "Undertemperature cell charging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '2' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 3:
			errorStr = "Overtemperature transistor charging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '3' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 4:
			errorStr = "Overtemperature cell discharging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '4' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 5:
			errorStr = "Undertemperature cell discharging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '5' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 6:
			errorStr = "Overtemperature transistor discharging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '6' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 7:
			errorStr = "Cell Overvoltage";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '7' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 8:
			errorStr = "Cell Undervoltage";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '8' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 9:
			errorStr = "Charge current error";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '9' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 10:
			// Codes 9 and 10 produce the same text and differ only in the counter that is read.
			errorStr = "Charge current error";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', ':' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 11:
			errorStr = "Discharge current error level 2";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', ';' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 12:
			errorStr = "Discharge current error level 1";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '<' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 13:
			errorStr = "Cell Low Voltage prevents charging";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '=' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 14:
			errorStr = "Cell disbalance";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '>' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 15:
			errorStr = "Battery Pack Overvoltage";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '?' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 16:
			errorStr = "Charging Supply Overvoltage";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', '@' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;

		case 17:
			errorStr = "Overtemperature internal chargeregulator";
			try {
				String count = connection.readValue(new byte[] { 'R', 'F', 'A' }, "", false);
				errorStr = errorStr + ". Count: " + count;
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			break;
		}

		return errorStr;
	}

	/**
	 * The method search the connection to the device. Returns null if the
	 * device is in bootmode.
	 * @param baudrate Integer for the baudrate.
	 * @return the Identifier of the com port.
	 */
	@SuppressWarnings("unchecked")
	public CommPortIdentifier detectPort(int baudrate) {
		// Reset on every scan, so getBoot reflects only the latest call of detectPort or
		// detectPortBoot.
		boot = false;
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<CommPortIdentifier> list1 = new ArrayList<CommPortIdentifier>();
		ArrayList<CommPortIdentifier> listNew = new ArrayList<CommPortIdentifier>();

		while (ports.hasMoreElements()) {
			list1.add(ports.nextElement());
		}
		// The port found by the last successful scan (MainFrame.COM) is probed first. It stays in
		// the full list as well, so if it fails it is probed a second time.
		if (list1.contains(MainFrame.COM)) {
			listNew.add(MainFrame.COM);
			listNew.addAll(list1);
		} else {
			listNew.addAll(list1);
		}
		Enumeration<CommPortIdentifier> sortedPorts = Collections.enumeration(listNew);

		while (sortedPorts.hasMoreElements()) {
			CommPortIdentifier cpi = sortedPorts.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					log.log(Level.INFO, "Open Port " + cpi.getName());
					connection.open(baudrate);
					// Probe order is: open at the given baud rate, Enq, a 30 ms pause, then the
					// boot-mode query.
					connection.Enq();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// An answer to the boot-mode query ends the scan with null and boot set to
					// true. Callers have to check getBoot to tell boot mode apart from no device.
					boolean bootMode = checkBootMode(connection);
					if (bootMode) {
						log.log(Level.INFO, "Device is in BootMode");
						boot = true;
						connection.close();
						return null;
					} else {
						log.log(Level.INFO, "Device is not in BootMode");
						String ans = connection.readValue(new byte[] { 'R', 'V', '0' }, "",
								false);
						connection.close();
						// The hardware version answer decides the outcome. An answer ending in "A
						// " stops the scan with null and boot false. An answer ending in "B "
						// accepts this port and stores it in MainFrame.COM. Any other answer moves
						// on to the next port.
						if (ans.endsWith("A ")) {
							log.log(Level.INFO, "Software is Weinmann and Controller is Atmos!");

							log.log(Level.WARNING, "Device detected on " + cpi.getName() + ", but couln't connect. Wrong variant!");
							return null;
						} else if (ans.endsWith("B ")) {
							MainFrame.COM = cpi;
							log.log(Level.INFO, "Software is Weinmann and Controller is Weinmann!");
							log.log(Level.INFO, "Device detected on " + cpi.getName());
							return cpi;
						} else {
							log.log(Level.INFO, "Variant of controller is unknown!");
						}
					}
				} catch (ConnectionException e) {
					log.log(Level.WARNING, "Error on detecting port " + cpi.getName() + ". Reason: " + e.getReason(), e);
					e.printStackTrace();
					connection.close();
				} catch (IOException | UnsupportedCommOperationException e) {
					log.log(Level.WARNING, "Error on detecting port " + cpi.getName(), e);
					e.printStackTrace();
					connection.close();
				} catch (PortInUseException e) {
					log.log(Level.WARNING, "Port " + cpi.getName() + " is in use. ", e);
					e.printStackTrace();
				}
			}
		}
		log.log(Level.WARNING, "No device detected!");
		return null;
	}

	/**
	 * The method is used to connect to the BootMode.
	 * @param baudrate Integer for the baudrate.
	 * @return the Identifier of the com port.
	 */
	@SuppressWarnings("unchecked")
	public CommPortIdentifier detectPortBoot(int baudrate) {
		boot = false;
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<CommPortIdentifier> list1 = new ArrayList<CommPortIdentifier>();
		ArrayList<CommPortIdentifier> listNew = new ArrayList<CommPortIdentifier>();

		while (ports.hasMoreElements()) {
			list1.add(ports.nextElement());
		}
		if (list1.contains(MainFrame.COM)) {
			listNew.add(MainFrame.COM);
			listNew.addAll(list1);
		} else {
			listNew.addAll(list1);
		}
		Enumeration<CommPortIdentifier> sortedPorts = Collections.enumeration(listNew);

		while (sortedPorts.hasMoreElements()) {
			CommPortIdentifier cpi = sortedPorts.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				RS232Connection connection = new RS232Connection(cpi);
				try {
					log.log(Level.INFO, "Open Port " + cpi.getName());
					connection.open(baudrate);
					connection.Enq();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Unlike detectPort, a device in boot mode is accepted here. Its port is
					// returned with boot set to true but is not stored in MainFrame.COM.
					boolean bootMode = checkBootMode(connection);
					if (bootMode) {
						log.log(Level.INFO, "Device is in BootMode");
						boot = true;
						connection.close();
						return cpi;
					} else {
						log.log(Level.INFO, "Device is not in BootMode");
						String ans = connection.readValue(new byte[] { 'R', 'V', '0' }, "",
								false);
						connection.close();
						if (ans.endsWith("A ")) {
							log.log(Level.INFO, "Software is Atmos and Controller is Weinmann!");

							log.log(Level.WARNING, "Device detected on " + cpi.getName() + ", but couln't connect. Wrong variant!");
							return null;
						} else if (ans.endsWith("B ")) {
							// Only a "B " answer stores the port in MainFrame.COM for the next
							// scan.
							MainFrame.COM = cpi;
							log.log(Level.INFO, "Software is Weinmann and Controller is Weinmann!");
							log.log(Level.INFO, "Device detected on " + cpi.getName());
							return cpi;
						} else {
							log.log(Level.INFO, "Variant of controller is unknown!");
						}
					}
				} catch (ConnectionException e) {
					log.log(Level.WARNING, "Error on detecting port " + cpi.getName() + ". Reason: " + e.getReason(), e);
					e.printStackTrace();
					connection.close();
				} catch (IOException | UnsupportedCommOperationException e) {
					log.log(Level.WARNING, "Error on detecting port " + cpi.getName(), e);
					e.printStackTrace();
					connection.close();
				} catch (PortInUseException e) {
					log.log(Level.WARNING, "Port " + cpi.getName() + " is in use. ", e);
					e.printStackTrace();
				}
			}
		}
		log.log(Level.WARNING, "No device detected!");
		return null;
	}

	/**
	 * The method creates a new message window.
	 * @param type
	 * AlertType instance.
	 * @param title
	 * String with the titel.
	 * @param text
	 * String with the text.
	 * @param wait
	 * true to wait until the alert is closed.
	 */
	public void showMessage(AlertType type, String title, String text, boolean wait) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		Stage st = (Stage) alert.getDialogPane().getScene().getWindow();
		// Every alert gets the application icon loaded from MainFrame.pathIcon.
		st.getIcons().add(new Image(MainFrame.class.getResourceAsStream(MainFrame.pathIcon)));
		alert.setHeaderText(text);
		// showAndWait blocks the caller until the alert is closed; show returns at once.
		if (wait) {
			alert.showAndWait();
		} else {
			alert.show();
		}
	}

	/**
	 * The method creates a new message window.
	 * @param title
	 * String with the titel.
	 * @param text
	 * String with the text.
	 */
	public void showMessage(String title, String text) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle(title);
		Stage st = (Stage) alert.getDialogPane().getScene().getWindow();
		st.getIcons().add(new Image(MainFrame.class.getResourceAsStream(MainFrame.pathIcon)));
		alert.setHeaderText(text);
		alert.show();

	}

	/**
	 * The method prints all informations.
	 * @param strings
	 * The 2D array with all information from the device.
	 */
	public void print(String[][] strings) {
		try {
			String text = "";
			if (strings != null) {
				for (int i = 0; i < strings.length; i++) {
					String line = "";
					for (int k = 0; k < strings[i].length; k++) {
						line = line + strings[i][k] + " ; ";
					}

					// Same row format as in writeFile, with one row per line.
					line = line.substring(0, line.length() - 2);
					text = text + line + "\n";
				}
			}
			TextArea textar = new TextArea(text);
			// createPrinterJob returns null when no printer is installed. The resulting exception,
			// like any other in this block, ends in the error message below.
			PrinterJob job = PrinterJob.createPrinterJob();
			if (job.showPrintDialog(null)) {
				boolean success = job.printPage(textar);
				// endJob is called only after printPage reports success.
				if (success) {
					job.endJob();
				}
			}
		} catch (Exception e) {
			showMessage(AlertType.ERROR, "Error", "Could not print the service file!", false);
		}
	}
}
