/*
 * Holds one parsed RSS channel and its items, and carries it across Android parcels by packing
 * every field into a single Bundle. The Parcel constructor reads back the same keys that
 * writeToParcel writes, so the two must change together. An empty list is created up front so
 * items can be appended as they are parsed.
 */
package pr.adcda.bilbaora.rss.feed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Feed implements Parcelable {
	String description, language;
	public String title, link;
	public ArrayList<FeedItem> items;
	
	public Feed() {
		items = new ArrayList<FeedItem>();
	}
	
	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator() {
		public final Object createFromParcel(Parcel parcel) {
			return new Feed(parcel);
		}
		
		public final Object[] newArray(int size) {
			return new Feed[size];
		}
	};
	
	public Feed(Parcel in) {
		// Passing Feed's class loader lets the Bundle rebuild the FeedItem objects stored under
		// "rssItems".
		Bundle in2 = in.readBundle(Feed.class.getClassLoader());
		
		title = in2.getString("title");
		link = in2.getString("link");
		description = in2.getString("description");
		language = in2.getString("language");
		
		items = in2.getParcelableArrayList("rssItems");
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		Bundle out2 = new Bundle();
		
		out2.putString("title", title);
		out2.putString("link", link);
		out2.putString("description", description);
		out2.putString("language", language);
		
		out2.putParcelableArrayList("rssItems", items);
		
		out.writeBundle(out2);
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}
}
