/*
 * Holds one uploaded file as a name, a MIME type and its raw bytes in a BSON Binary. It is a plain
 * bean with no checks, so every field stays null until it is set.
 */
package drasatro.portal.entities;

import java.io.Serializable;

import org.bson.types.Binary;

/**
 * A document uploaded for a buyer, embedded in the buyer.
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 2190476631857035524L;
	private String fileName = null;
	private String mimeType = null;
	private Binary content = null;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Binary getContent() {
		return content;
	}

	public void setContent(Binary content) {
		this.content = content;
	}
}
