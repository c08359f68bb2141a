/*
 * Holds the fields of one Excel import log entry. Callers fill it through the setters, and
 * toString gives all of them back on a single line for logging.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of IMPORT_XLS_LOG: an Excel price import with its status.
 *
 */
public class ImportExcelLog implements Serializable {

	private int id;
	private String filename;
	private Date importDate;
	private Date updateDate;
	private int status;
	private String username;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Date getImportDate() {
		return importDate;
	}

	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Prints every field in a fixed order, for example ImportExcelLog: [id:7, filename:prices.xls,
	 * importDate:..., status:1, username:...]. Unset dates and strings print as null rather than
	 * failing.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ImportExcelLog: [id:").append(id).
		   append(", filename:").append(filename).
		   append(", importDate:").append(importDate).
		   append(", updateDate:").append(updateDate).
		   append(", status:").append(status).
		   append(", username:").append(username).append("]");
		return sb.toString();
	}
}
