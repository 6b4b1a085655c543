package com.renlavik.accuvac;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Configuration {
	
	//configuration property keys
	public static final String FOLDER_SETTINGS				= "folder.settings";
	public static final String FOLDER_FIRMWARE				= "folder.firmware";
	public static final String FOLDER_FIRMWARE_LAST			= "folder.firmwareLast";
	public static final String FOLDER_SERVICEFILE			= "folder.serviceFile";
	public static final String COM_LAST						= "com.port";
	public static final String SERVICE_PASSWORDS			= "service.passwords";

	private static final String FILE_CONFIG = "Accuvac.properties";
	
	protected Properties properties = new Properties();
	
	private Path configFilePath = null;
	
	private static Configuration instance = null;
	
	public static int baudrate19200 = 19200;
	public static int baudrate9600	= 9600;
	
	/**
	 * Only the first call creates the instance; later calls, even with another folder, are
	 * ignored. Until then getInstance returns null.
	 */
	public static void init (Path file) throws FileNotFoundException {
		if (instance == null) {
			instance = new Configuration(file);
		}
	}

	/**
	 * The file path is resolved before the folder is checked. An existing file is loaded, so
	 * store keeps the keys of earlier runs.
	 */
	private Configuration (Path file) throws FileNotFoundException {
		// construct a Path object which references the configuration file
		configFilePath = file.resolve(FILE_CONFIG);
		
		// the folder holding the configuration file must exist
		if (!Files.exists(file)) {
			throw new FileNotFoundException("Path does not exist " + file.toString());
		}
		if (Files.exists(configFilePath)) {
			try (BufferedReader in = Files.newBufferedReader(configFilePath, Charset.forName("UTF-8"))) {
				properties.load(in);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Replaces the file with the current properties under a minute-resolution timestamp; write
	 * failures are printed, not rethrown.
	 */
	public void store () {
		
	    Charset charset = Charset.forName("UTF-8");
	    
	    // the current date is written as the header comment of the file
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();

		if (configFilePath != null) {

			// store the Properties file using UTF-8 encoding
			try (BufferedWriter out = Files.newBufferedWriter(configFilePath, charset)) {
				properties.store(out, df.format(date));
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	public static Configuration getInstance () {
		return instance;
	}
	
	/**
	 * Returns the key's previous value, or null if it had none.
	 */
	public Object setString(final String section, final String option) {
		return properties.setProperty(section, option);
	}
	
	public String getString(final String section) {
		return properties.getProperty(section);
	}

    /**
     * Reads FILE_CONFIG from the working directory, not the init folder, on every call; returns
     * null if the key is absent.
     */
    public String readPropFile(String configSection) throws IOException {
        File propFile = new File(FILE_CONFIG);
        BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(propFile),"UTF8"));
        Properties serviceProp = new Properties();
        serviceProp.load(fileReader);
        fileReader.close();
        return serviceProp.getProperty(configSection);
    }

}
