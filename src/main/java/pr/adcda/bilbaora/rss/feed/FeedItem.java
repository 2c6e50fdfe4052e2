/*
 * Holds one RSS item, parcels its text fields and publication date through a Bundle, and orders
 * items by date. The back reference to the owning Feed is not written, so an item rebuilt from a
 * parcel has feed set to null.
 */
package pr.adcda.bilbaora.rss.feed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class FeedItem implements Parcelable, Comparable {
	public String title, link;
	String description;
	String content;
	public Date pubDate;
	public Feed feed;
	
	public FeedItem() {}
	
	public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator() {
		public final Object createFromParcel(Parcel parcel) {
			return new FeedItem(parcel);
		}
		
		public final Object[] newArray(int size) {
			return new FeedItem[size];
		}
	};
	
	public FeedItem(Parcel in) {
		Bundle in2 = in.readBundle();
		
		title = in2.getString("title");
		link = in2.getString("link");
		pubDate = (Date)in2.getSerializable("pubDate");
		description = in2.getString("description");
		content = in2.getString("content");
		// The Feed is left out: its list holds the item again, so parcelling it would never end.
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		Bundle out2 = new Bundle();
		
		out2.putString("title", title);
		out2.putString("link", link);
		out2.putSerializable("pubDate", pubDate);
		out2.putString("description", description);
		out2.putString("content", content);
		
		out.writeBundle(out2);
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}
	
	@Override
	public final int compareTo(Object obj) {
		// Two items are ordered only when both carry a date, with the earlier date first; if
		// either date is null the result is 0, so the pair counts as equal.
		FeedItem item2 = (FeedItem)obj;
		if((pubDate != null) && (item2.pubDate != null))
			return pubDate.compareTo(item2.pubDate);
		else
			return 0;
	}
}
