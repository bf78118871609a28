package com.garrerel.cbis.job.mail;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Basic interface for mail.
 * 
 */
public interface IMail extends Runnable {
	/**
	 * Execute the sending He call the send method.
	 */
	@Override
	public void run();
	
	/**
	 * Add a file to attach to the mail.
	 * The name is the name of the file.
	 * 
	 * @param file	File to add.
	 * @throws IOException
	 * @throws MessagingException
	 */
	public void addAttachement(File file) throws IOException, MessagingException;
	
	/**
	 * Add a file to attach to the mail.
	 * 
	 * @param file	File to add.
	 * @param fileName	Name of the file.
	 * @throws IOException
	 * @throws MessagingException 
	 */
	public void addAttachement(File file, String fileName) throws IOException, MessagingException;
	
	/**
	 * Get the body of the mail.
	 * @return
	 */
	public String getBody();
	
	/**
	 * Get the InternetAddress of the sender.
	 * @return
	 */
	public InternetAddress getCopyMailFrom();
	
	/**
	 * Get the InternetAddress list of the sent To.
	 * @return
	 */
	public InternetAddress[] getCopyMailTo();
	
	/**
	 * Get the InternetAddress list of the sent Bcc.
	 * @return
	 */
	public InternetAddress[] getCopySentBcc();
	
	/**
	 * Get the InternetAddress list of the sent Cc.
	 * @return
	 */
	public InternetAddress[] getCopySentCc();
	
	/**
	 * Get the footer of the mail.
	 * @return
	 */
	public String getFooter();
	
	/**
	 * Get the header of the mail.
	 * @return
	 */
	public String getHeader();
	
	/**
	 * Get the title of the mail.
	 * @return
	 */
	public String getTitle();
	
	/**
	 * Set the content of body of the mail.
	 * The End of line will be replaced by a HTML break `<br>`.
	 * 
	 * @param body Content of the body.
	 * @throws MessagingException
	 */
	public void setMailBody(String body) throws MessagingException;
	
	/**
	 * Set the content of footer of the mail.
	 * The End of line will be replaced by a HTML break `<br>`.
	 * 
	 * @param footer Content of the footer.
	 * @throws MessagingException
	 */
	public void setMailFooter(String footer)  throws MessagingException;
	
	/**
	 * Set the content of header of the mail.
	 * The End of line will be replaced by a HTML break `<br>`.
	 * 
	 * @param header Content of the header.
	 * @throws MessagingException
	 */
	public void setMailHeader(String header) throws MessagingException;
	
	/**
	 * Set the title of the mail.
	 * 
	 * @param title Title of the mail.
	 */
	public void setMailTitle(String title);
	
	/**
	 * Set the Set of the bcc. 
	 * 
	 * @param sentBcc	Set of bcc.
	 * @throws AddressException
	 */
	public void setSentBcc(Collection<String> sentBcc) throws AddressException;

	/**
	 * Set the table of the bcc.
	 * 
	 * @param sentBcc	Table of bcc.
	 * @throws AddressException
	 */
	public void setSentBcc(String... sentBcc) throws AddressException;
	
	/**
	 * Set the Set of the Cc. 
	 * 
	 * @param sentCc Set of cc.
	 * @throws AddressException
	 */
	public void setSentCc(Collection<String> sentCc) throws AddressException;
	
	/**
	 * Set the table of the Cc.
	 * 
	 * @param sentCc Table of cc.
	 * @throws AddressException
	 */
	public void setSentCc(String... sentCc) throws AddressException;
	
	/**
	 * Set the '@mail' of the sender.
	 * 
	 * @param sentFrom '@mail' of the sender.
	 * @throws AddressException
	 */
	public void setSentFrom(String sentFrom) throws AddressException;
	
	/**
	 * Set the list of the To.
	 * 
	 * @param sentTo
	 * @throws AddressException
	 */
	public void setSentTo(List<String> sentTo) throws AddressException;
	
	/**
	 * Set the table of the To.
	 * 
	 * @param sentTo Table of to.
	 * @throws AddressException
	 */
	public void setSentTo(String... sentTo) throws AddressException;
}
