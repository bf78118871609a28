package com.garrerel.cbis.config;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * This Enum contains application configuration. This enumeration implements
 * singleton, which means you can access singleton with : Configuration.INSTANCE
 *
 */
public enum Configuration {
	
	/**
	 * This constant is singleton of this enumeration. The singleton contains
	 * application configuration properties.
	 */
	INSTANCE;
	
	/**
	 * The JDK properties contains the configuration, the list of key/values.
	 */
	private Properties properties = null;
	
	/**
	 * Constructor.
	 */
	private Configuration() {
		// The first access to INSTANCE runs this. A missing CONFIG system property, a missing file
		// or a missing required key ends the process here.
		try {
			// Load the configuration file given by the CONFIG system property
			load(System.getProperty("CONFIG"));
			
			// Check if all properties are configured 
			validateProperties();
		} catch (Exception e) {
			System.out.println("[FATAL] Invalid configuration file. Shutdown engine.");
			e.printStackTrace();
			// The process exits with status 0 even on this failure.
			System.exit(0);
		}
	}
	
	/**
	 * Load configuration parameters from file.
	 * @param configFile File containing the configuration parameters.
	 * @throws Exception raises when configuration file doesnt exist. 
	 */
	@SuppressWarnings("resource")
	private void load(final String configFile) throws Exception {
		// Open the configuration file
		System.out.println("[Configuration] Load configuration from file : " + configFile);
		File file = new File(configFile);
		if (file.exists() == false) {
			throw new Exception("File does not exist : " + configFile);
		}
		
		// Load all properties
		FileInputStream in = new FileInputStream(file);
		properties = new Properties();
		properties.load(in);
		in.close();
	}
	
	/**
	 * Get property.
	 * @param key Key of property.
	 * @return A String which contains property.
	 */
	public String getProperty(final String key) {
		// Returns null for an absent key. Only PropertiesList keys are guaranteed to be present.
		return properties.getProperty(key);
	}
	
	/**
	 * Validate properties.
	 * @throws Exception Throws when one of properties are missing.
	 */
	private void validateProperties() throws Exception {
		// Get all fields in the PropertiesList interface
		Field[] fields = PropertiesList.class.getFields();
		
		// for each field, check if it is defined in properties
		for (Field field : fields) {
			// get key in field
			String key = (String) field.get(null);
			
			// check
			if (properties.containsKey(key) == false) {
				// Every public constant in PropertiesList is checked here, so adding one there
				// makes that key mandatory in the file.
				throw new Exception("Missing property : " + key);
			}
		}
	}
}
