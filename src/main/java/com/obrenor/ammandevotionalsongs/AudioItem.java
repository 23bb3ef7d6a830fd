/*
 * An immutable track record that travels as a Parcel in field order. AudioService uses isAsset to
 * choose between an asset descriptor and a URL, and isSame to decide whether a play request
 * restarts the track.
 */
package com.obrenor.ammandevotionalsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file relative to the playlist's folder, a remote file, or a
 * live stream. Its description is the first of the three details the screen shows.
 */
public class AudioItem implements Parcelable {
	/**
	 * Kind of track, named in the playlist's track types array.
	 */
	public enum Type {
		FILE, LIVE;

		boolean isLive() {
			return this == LIVE;
		}
	}

	private final String uri;
	private final String title;
	private final String description;
	private final Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getFirstDetail() {
		return description;
	}

	/**
	 * Always empty; only the first detail carries text.
	 */
	String getSecondDetail() {
		return "";
	}

	String getThirdDetail() {
		return "";
	}

	Type getType() {
		return type;
	}

	// A live stream has no fixed track, so its address is shown and shared with its title.
	boolean showsUri() {
		return type.isLive();
	}

	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	// Anything that is not remote is a path relative to the playlist's folder in the assets.
	boolean isAsset() {
		return !isRemote();
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// The description is not compared, so two items that differ only there count as the same
		// track; TextUtils.equals treats two null fields as equal.
		return a == b || (a != null && b != null && TextUtils.equals(a.uri, b.uri)
				&& TextUtils.equals(a.title, b.title) && a.type == b.type);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in the order createFromParcel reads them; the type travels by its name
	 * and comes back through valueOf.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
