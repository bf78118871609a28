package com.garrerel.cbis.job.publish;

/**
 * List of all publisher types
 *
 *
 */
public enum PublisherType {

	SFTP(1, "SFTP"),

	FTP(2, "FTP"),

	CIFS(3, "CIFS"),

	CP(4, "CP"),

	MAIL(5, "Mail"),

	DROPBOX(6, "DROPBOX"),

	/**
	 * Id -1 stands for a stored type id that no constant matches.
	 */
	UNKNOWN(-1, "UNKNOWN");

	private final int id;
	private final String label;

	/**
	 * Never returns null. The id comes from the publication_type_id column, and an unknown id
	 * yields UNKNOWN.
	 */
	public static PublisherType fromId(int id) {
		for (final PublisherType publisherType : PublisherType.values()) {
			if (publisherType.id == id) {
				return publisherType;
			}
		}
		return UNKNOWN;
	}

	private PublisherType(int id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * {@link PublisherType} unique identifier
	 *
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * {@link PublisherType} label (for user interface)
	 *
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

}
