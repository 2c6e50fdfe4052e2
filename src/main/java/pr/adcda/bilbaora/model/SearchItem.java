/*
 * A single search result that is Serializable, so it can be passed in Bundles and Intents, as the
 * action dialog does.
 */
package pr.adcda.bilbaora.model;

import java.io.Serializable;

public final class SearchItem implements Serializable {
	public String title;
	public String size;
	public String category;
	public String leechers;
	public String date;
	public String magnet;
	public String seeders;
	/**
	 * ResultsFragment takes the provider id from the first item of a result list.
	 */
	public int providerId;
	/**
	 * When null or empty, the action dialog shows the default choice list.
	 */
	public String torrentLink;
	public String magnetPageParam;
	
	/**
	 * Note that the parameter order differs from the field order: torrentLink comes before seeders.
	 */
	public SearchItem(String title, String size, String category, String leechers, String date, String magnet, String torrentLink, String seeders, int providerId, String magnetPageParam)
	{
		this.title = title;
		this.size = size;
		this.category = category;
		this.leechers = leechers;
		this.date = date;
		this.magnet = magnet;
		this.seeders = seeders;
		this.providerId = providerId;
		this.torrentLink = torrentLink;
		this.magnetPageParam = magnetPageParam;
	}
}
