package com.garrerel.cbis.job.mail;

import com.garrerel.cbis.utility.UnitConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Class use to render and creates files url for mail body.
 * 
 */
public class FileUrlUtils {
	private static Map<String, Integer> FILE_EXTENSION = new HashMap<String, Integer>(11);
	
	static {
		FILE_EXTENSION.put("pdf"	,1);
		FILE_EXTENSION.put("html"	,2);
		FILE_EXTENSION.put("doc"	,3);
		FILE_EXTENSION.put("xls"	,4);
		FILE_EXTENSION.put("ppt"	,5);
		FILE_EXTENSION.put("csv"	,6);
		FILE_EXTENSION.put("log"	,7);
		FILE_EXTENSION.put("docx"	,8);
		FILE_EXTENSION.put("pptx"	,9);
		FILE_EXTENSION.put("odt"	,10);
		FILE_EXTENSION.put("ods"	,11);
		FILE_EXTENSION.put("odp"	,12);
	}
	
	/**
	 * Create the download link of a file for the mail body.
	 * 
	 * @param contact	Contact object use to redirect on good account (by giving login/password).
	 * @param file		File use for creating the Url.
	 * @param size		Size of the file.
	 * @param archiveId	ArchiveId of the file.
	 * @param serverProtocol	Server protocol (http or https).
	 * @param serverHost	Server address.
	 * @param centreonPath	Web directory of Centreon.
	 * @param taskName    Name of the job, used as the link text.
	 * @return The HTML link, or an empty string if the file extension is not supported.
	 */
	public static String createUrl(MailContact contact, File file, long size, long archiveId, String serverProtocol, String serverHost, String centreonPath, String taskName) {
		String hardPath = "/modules/centreon-bi-server/views/archives/download_archive.php?p=30201&o=dl";

		serverHost = serverHost.replaceFirst("^https?://", "").replaceFirst("/+$", "");       
		String urlPart = serverHost + "/" + centreonPath + "/" + hardPath;
		
		urlPart = urlPart + "&aid=" + archiveId;
		urlPart = urlPart + "&min=&autologin=1";
		urlPart = urlPart + "&useralias=" + contact.getMd5Login();
		urlPart = urlPart + "&password=" + contact.getMd5Password();
		
		int lastIndex = file.getName().lastIndexOf('.');
		if (lastIndex < 0) {
			return "";
		}
		String ext = file.getName().substring(lastIndex + 1);
		
		// Test extension
		if (FILE_EXTENSION.containsKey(ext)) {
			urlPart = urlPart + "&format=" + FILE_EXTENSION.get(ext);
		}
		else {
			return "";
		}
		
		urlPart = urlPart.replaceAll("/{2,}", "/");
        String fullUrl = serverProtocol + "://" + urlPart;
        
		return "<a href=\"" + 
					StringEscapeUtils.escapeHtml4(fullUrl) + "\">" + StringEscapeUtils.escapeHtml4(taskName) + 
				"</a> ("+ ext + ") (" + UnitConverter.getSizeWithUnit(size) + ")<br>";
	}
	
	/**
	 * Private contructor.
	 * Util class must be not instanciable.
	 */
	private FileUrlUtils() {}
}
