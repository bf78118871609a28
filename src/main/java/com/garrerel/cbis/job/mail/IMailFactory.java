package com.garrerel.cbis.job.mail;

/**
 * Factory interface for Mail.
 * 
 */
public interface IMailFactory {
	/**
	 * Create a Mail.
	 */
	public IMail getMail();
}
