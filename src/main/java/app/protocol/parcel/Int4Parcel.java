/*
 * Carries four public ints across Android Parcels: writeToParcel writes int1 to int4 in order, and
 * the private constructor, reached through CREATOR, reads them back in the same order.
 */
package app.protocol.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Int4Parcel implements Parcelable {

	@Override
	public String toString() {
		return "CInt4Pracel [mInt1=" + int1 + ", mInt2=" + int2 + ", mInt3=" + int3
				+ ", mInt4=" + int4 + "]";
	}

	public static final Parcelable.Creator<Int4Parcel> CREATOR = new Parcelable.Creator() {
		@Override
		public Int4Parcel createFromParcel(Parcel parcel) {
			return new Int4Parcel(parcel);
		}

		@Override
		public Int4Parcel[] newArray(int size) {
			return new Int4Parcel[size];
		}
	};

	public int int1;

	public int int2;

	public int int3;

	public int int4;

	// Used for creating from parcels
	private Int4Parcel(Parcel source) {
		// The read order must match writeToParcel exactly, because Parcel values are positional
		// and have no names.
		int1 = source.readInt();
		int2 = source.readInt();
		int3 = source.readInt();
		int4 = source.readInt();
	}

	@Override
	public int describeContents() {
		// Zero means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(int1);
		parcel.writeInt(int2);
		parcel.writeInt(int3);
		parcel.writeInt(int4);
	}

}
