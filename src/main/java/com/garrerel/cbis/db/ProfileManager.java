package com.garrerel.cbis.db;

import com.garrerel.cbis.config.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * A class that encapsulate the different opening of the profile file. And
 * provide the getter around the different profile found in the XML file.
 * 
 */
public class ProfileManager {
	private final static Logger logger = LogManager.getLogger(ProfileManager.class);
	private final Map<String, Profile> profiles = new HashMap<String, Profile>();
	private Document documentEngine, documentReport;
	private Element rootEngine, rootReport;

	/**
	 * Constructor of the ProfileManager based on the profile files found in
	 * the configured etc path.
	 */
	public ProfileManager() {
		// Profiles are loaded eagerly, and a bad file ends the process before construction
		// returns.
		load();
	}

	/**
	 * Return the requested profile based on its ID. Look for a profile
	 * descriptor with the specified ID. Note that the <pre>reporting-db</pre>
	 * profiles shall use the following IDs :
	 * <lu>
	 * <li> {@link com.garrerel.cbis.db.IProfile#dbReportCentreon}
	 * <li> {@link com.garrerel.cbis.db.IProfile#dbReportCentStorage}
	 * </lu> <br>
	 * The Engine profile Ids must then be :
	 * <lu>
	 * <li> {@link com.garrerel.cbis.db.IProfile#dbEngineCentreon}
	 * <li> {@link com.garrerel.cbis.db.IProfile#dbEngineCentStorage}
	 * </lu>
	 * 
	 * @param ID
	 *            The profile id of type String used to find the corresponding
	 *            Db profile from the configuration file
	 * @return a {@link com.garrerel.cbis.db.Profile} corresponding to the
	 *         requested ID from the configuration file.
	 */
	public Profile getProfile(String ID) {
		// Returns null for an unknown id. ConnectionPool then fails with NullPointerException.
		return profiles.get(ID);
	}

	/**
	 * Method called at instantiation of the class, i.e. in the constructor.
	 * Shuts the application down if a profile file cannot be read properly.
	 */
	private void load() {
		SAXBuilder sxb = new SAXBuilder();
		// Entity expansion is turned off for both profile files.
		sxb.setExpandEntities(false);
		try {
			// The engine file is read first. If it fails, the JVM exits with status 1 and the
			// report file is never read.
			File fileEngine = new File(Configuration.INSTANCE.getProperty("cbis_etc_path") + "/cbis-profile.xml");
			logger.info("Reading engine file from " + fileEngine.getAbsolutePath());
			documentEngine = sxb.build(fileEngine);
			rootEngine = documentEngine.getRootElement();
			parse(rootEngine);
		}
		catch(Exception e)
		{
			logger.error("[Profile] Loading KO. Error in engine profile. Shuting down",e);
			System.exit(1);
		}
		try {
			File fileReport = new File(Configuration.INSTANCE.getProperty("cbis_etc_path") + "/reports-profile.xml");
			logger.info("Reading report file from " + fileReport.getAbsolutePath());
			documentReport = sxb.build(fileReport);
			rootReport = documentReport.getRootElement();
			parse(rootReport);
		}
		catch(Exception e)
		{
			logger.error("[Profile] Loading KO. Error in report profile. Shuting down",e);
			System.exit(1);
		}
	}

	private void parse(Element parent) throws Exception {
		// Any element named profile, in any case and at any depth, is parsed. Its own children are
		// not walked further.
		if (parent.getName().equalsIgnoreCase("profile")) {
			parseProfile(parent);
		} else {
			for (Element child : parent.getChildren()) {
				parse(child);
			}
		}
	}

	private void parseProfile(Element profileXml) throws Exception {
		// A missing autoconnect attribute or baseproperties child throws NullPointerException, and
		// load turns that into a shutdown.
		boolean autoConnect = profileXml.getAttributeValue("autoconnect")
				.equalsIgnoreCase("Yes");
		String desc = profileXml.getAttributeValue("desc");
		String id = profileXml.getAttributeValue("id");
		String name = profileXml.getAttributeValue("name");
		String providerID = profileXml.getAttributeValue("providerID");

		Properties properties = new Properties();
		Element baseProperties = profileXml.getChild("baseproperties");
		for (Element child : baseProperties.getChildren()) {
			// Children other than property are ignored. A property with no name or value makes
			// Properties.put throw NullPointerException.
			if (child.getName().equalsIgnoreCase("property")) {
				properties.put(child.getAttributeValue("name"),
						child.getAttributeValue("value"));
			}
		}

		// A repeated id overwrites the earlier profile. Since the report file is parsed second,
		// its profiles replace engine profiles with the same id.
		profiles.put(id, new Profile(id, name, desc, providerID, autoConnect,
				properties));
	}
}
