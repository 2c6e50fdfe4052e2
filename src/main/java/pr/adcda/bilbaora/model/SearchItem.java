package pr.adcda.bilbaora.model;

import java.io.Serializable;

/**
 * Serializable so it can be passed in Bundles and Intents by the dialog and result code.
 */
public final class SearchItem implements Serializable {
	public String title;
	public String detailUrl;
	public String category;
	public String uploadDate;
	public String size;
	public String author;
	public String hash;
	public int id;
	public String torrentLink;
	public String description;
	
	/**
	 * Note that the parameter order differs from the field order: torrentLink comes before hash.
	 */
	public SearchItem(String title, String detailUrl, String category, String uploadDate, String size, String author, String torrentLink, String hash, int id, String description)
	{
		this.title = title;
		this.detailUrl = detailUrl;
		this.category = category;
		this.uploadDate = uploadDate;
		this.size = size;
		this.author = author;
		this.hash = hash;
		this.id = id;
		this.torrentLink = torrentLink;
		this.description = description;
	}
}
