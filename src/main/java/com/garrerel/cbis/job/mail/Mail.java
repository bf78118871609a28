package com.garrerel.cbis.job.mail;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class {Mail} that configure basic object for mailing.
 */
public class Mail implements IMail {
	/**
	 * Property that contains the header HTML format.
	 */
	private static String html = "text/html; charset=UTF-8";
	
	/**
	 * Property that contains the Session of the mail.
	 */
	private Session session = null;
	
	/**
	 * Property that contains the '@mail' from.
	 */
	protected InternetAddress addressFrom = null;
	
	/**
	 * Property that contains the Internet Address for `to` mails.
	 */
	protected InternetAddress[]	addressTo = null;
	
	/**
	 * Property that contains the Internet Address for `cc` mails.
	 */
	protected InternetAddress[]	addressCc = null;
	
	/**
	 * Property that contains the Internet Address for `bcc` mails.
	 */
	protected InternetAddress[]	addressBcc = null;
	
	/**
	 * Property that contains the `Header` of the mail.
	 */
	protected MimeBodyPart header = null;
	
	/**
	 * Property that contains the `Body` of the mail.
	 */
	protected MimeBodyPart body = null;
	
	/**
	 * Property that contains the `Footer` of the mail.
	 */
	protected MimeBodyPart footer = null;
	
	/**
	 * Property that contains the list of the attachments.
	 */
	protected List<MimeBodyPart> listAttachment = null;
	
	/**
	 * Property that contains the title of the mail.
	 */
	protected String title = "";
	
	/**
	 * Constructor of the mail object.
	 * 
	 * @param session	Open mail session.
	 */
	public Mail(Session session) {
		this.session	= session;
		listAttachment	= new LinkedList<MimeBodyPart>();
	}

	/**
	 * Add a file to attach to the mail.
	 * The name is the name of the file.
	 * 
	 * @param file	File to add.
	 * @throws IOException
	 * @throws MessagingException
	 */
	@Override
	public void addAttachement(File file) throws IOException, MessagingException {
		MimeBodyPart bodypart = new MimeBodyPart();
		bodypart.attachFile(file);
		listAttachment.add(bodypart);
	}

	/**
	 * Add a file to attach to the mail.
	 * 
	 * @param file	File to add.
	 * @param fileName	Name of the file.
	 * @throws IOException
	 * @throws MessagingException 
	 */
	@Override
	public void addAttachement(File file, String fileName) throws IOException, MessagingException {
		MimeBodyPart bodypart = new MimeBodyPart();
		bodypart.attachFile(file);
		bodypart.setFileName(fileName);
		listAttachment.add(bodypart);
	}

	@Override
	public String getBody() {
		return this.body.toString();
	}

	@Override
	public InternetAddress getCopyMailFrom() {
		return (InternetAddress) this.addressFrom.clone();
	}

	@Override
	public InternetAddress[] getCopyMailTo() {
		return this.addressTo.clone();
	}

	@Override
	public InternetAddress[] getCopySentBcc() {
		return this.addressBcc.clone();
	}

	@Override
	public InternetAddress[] getCopySentCc() {
		return this.addressCc.clone();
	}

	@Override
	public String getFooter() {
		return this.footer.toString();
	}

	@Override
	public String getHeader() {
		return this.header.toString();
	}

	@Override
	public String getTitle() {
		return new String(this.title);
	}
	
	/**
	 * Execute the sending He call the send method.
	 */
	@Override
	public void run() {
		try {
			sendMail();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setMailBody(String body) throws MessagingException {
		// An empty part has no content and could not be sent, so it is left out.
		this.body = null;
		if (body == null || body.length() == 0) {
			return ;
		}
		this.body = new MimeBodyPart();
		this.body.setContent(body.replaceAll("\n", "<br>"), html);
	}

	@Override
	public void setMailFooter(String footer) throws MessagingException {
		// An empty part has no content and could not be sent, so it is left out.
		this.footer = null;
		if (footer == null || footer.length() == 0) {
			return ;
		}
		this.footer = new MimeBodyPart();
		this.footer.setContent(footer.replaceAll("\n", "<br>"), html);
	}

	@Override
	public void setMailHeader(String header) throws MessagingException {
		// An empty part has no content and could not be sent, so it is left out.
		this.header = null;
		if (header == null || header.length() == 0) {
			return ;
		}
		this.header = new MimeBodyPart();
		this.header.setContent(header.replaceAll("\n", "<br>"), html);
	}
	
	@Override
	public void setMailTitle(String title) {
		this.title = (title == null) ? new String() : title;
	}

	@Override
	public void setSentBcc(Collection<String> sentBcc) throws AddressException {
		setSentBcc(sentBcc.toArray(new String[0]));
	}

	@Override
	public void setSentBcc(String... sentBcc) throws AddressException {
		this.addressBcc = new InternetAddress[sentBcc.length];
		for (int i = 0 ; i < sentBcc.length ; i++) {
			this.addressBcc[i] = new InternetAddress(sentBcc[i]);
		}
	}
	
	@Override
	public void setSentCc(Collection<String> sentCc) throws AddressException {
		setSentCc(sentCc.toArray(new String[0]));
	}

	@Override
	public void setSentCc(String... sentCc) throws AddressException {
		this.addressCc = new InternetAddress[sentCc.length];
		for (int i = 0 ; i < sentCc.length ; i++) {
			this.addressCc[i] = new InternetAddress(sentCc[i]);
		}
	}

	@Override
	public void setSentFrom(String sentFrom) throws AddressException {
		this.addressFrom = new InternetAddress(sentFrom);
	}

	@Override
	public void setSentTo(List<String> sentTo) throws AddressException {
		setSentTo(sentTo.toArray(new String[0]));
	}

	@Override
	public void setSentTo(String... sentTo) throws AddressException {
		addressTo = new InternetAddress[sentTo.length];
		for (int i = 0 ; i < sentTo.length ; i++) {
			addressTo[i] = new InternetAddress(sentTo[i]);
		}
	}
	
	/**
	 * Send the mail with all values.
	 * @throws MessagingException 
	 */
	protected void sendMail() throws MessagingException {
		Message msg = new MimeMessage(session);
		
		msg.setSubject(this.title);
		
		msg.setFrom(this.addressFrom);
		if (this.addressTo != null) {
			msg.setRecipients(Message.RecipientType.TO, this.addressTo);
		}
		if (this.addressCc != null) {
			msg.setRecipients(Message.RecipientType.CC, this.addressCc);
		}
		if (this.addressBcc != null) {
			msg.setRecipients(Message.RecipientType.BCC, this.addressBcc);
		}
		
		//Create the mail part
		Multipart mp = new MimeMultipart();
		if (this.header != null) {
			mp.addBodyPart(this.header);
		}
		if (this.body != null) {
			mp.addBodyPart(this.body);
		}
		if (this.footer != null) {
			mp.addBodyPart(this.footer);
		}
		for (MimeBodyPart part : this.listAttachment) {
			mp.addBodyPart(part);
		}
		msg.setContent(mp, html);
		
		// Send mail
		Transport.send(msg);
	}
}
