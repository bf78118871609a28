package com.garrerel.cbis.job.mail;

/**
 * Class use to store all usefull information of a contact of Centreon.
 * 
 */
public class MailContact {
	/**
	 * Property that contains the mail of the contact.
	 */
	private final String	email;
	/**
	 * Property that indicates if the contact is an administrator of Centreon.
	 */
	private final boolean	isAdmin;
	/**
	 * Property that contains the md5 login of the contact.
	 */
	private final String	md5Login;
	/**
	 * Property that contains the id of the contact (centreon).
	 */
	private final long contactId;
	/**
	 * Property that contains the md5 password of the contact.
	 */
	private final String md5Password;

	private final String contactName;
	private final String contactAlias;
	
	public MailContact(
			long contactId, String email, 
			String md5Login, String md5Password,
			boolean isAdmin, String contactName, String contactAlias) {
		this.email			= email;
		this.isAdmin		= isAdmin;
		this.md5Login		= md5Login;
		this.contactId		= contactId;
		this.contactName	= contactName;
		this.md5Password	= md5Password;
		this.contactAlias	= contactAlias;
	}

	public String getContactAlias() {
		return this.contactAlias;
	}
	
	public long getContactId() {
		return this.contactId;
	}

	public String getContactName() {
		return this.contactName;
	}
	
	public String getEmail() {
		return this.email;
	}

	public String getMd5Login() {
		return this.md5Login;
	}
	
	public String getMd5Password() {
		return this.md5Password;
	}

	public boolean isAdmin() {
		return this.isAdmin;
	}
}
