/*
 * Holds a snapshot of player settings and flattens it into a Parcel so it can pass between Android
 * components. Nullable Integer, Boolean and Locale fields go through writeSerializable, so a null
 * stays distinct from a value. Primitive ints use writeInt and the two strings use writeString,
 * which accepts null. Unmarshalling goes through CREATOR, which has to read the values back in
 * exactly the order writeToParcel writes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class PlayerSettings implements Parcelable {
    /**
     * Android looks this static field up by name when unparcelling; it is built with mode byte 5.
     */
    public static final Parcelable.Creator<PlayerSettings> CREATOR = new PlayerSettingsCreator((byte) 5);
    public int version;
    public Integer primaryTrack;
    public Integer secondaryTrack;
    public Integer audioTrack;
    public Integer subtitleTrack;
    public Integer videoTrack;
    public Integer volume;
    public Integer speed;
    public int position;
    public String sourceName;
    public int repeatCount;
    public int widthHint;
    public int heightHint;
    public String language;
    public String country;
    public int orientation;
    public Integer brightness;
    public Integer bufferSize;
    public Integer bufferLimit;
    public Integer seekOffset;
    public Integer loopStart;
    public Integer loopEnd;
    public Integer zoomLevel;
    public Integer aspectMode;
    public Integer timeoutMillis;
    public Integer pitch;
    public Integer rotation;
    public Boolean autoPlay;
    public Locale locale;
    public Boolean muted;
    public int flags;

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The write order here is the parcel layout: rotation is written last, after muted, not in
        // its declared position. The flags parameter shadows the field of the same name.
        out.writeInt(this.version);
        out.writeSerializable(this.primaryTrack);
        out.writeSerializable(this.secondaryTrack);
        out.writeSerializable(this.audioTrack);
        out.writeSerializable(this.subtitleTrack);
        out.writeSerializable(this.videoTrack);
        out.writeSerializable(this.volume);
        out.writeSerializable(this.speed);
        out.writeInt(this.position);
        out.writeString(this.sourceName);
        out.writeInt(this.repeatCount);
        out.writeInt(this.widthHint);
        out.writeInt(this.heightHint);
        String langStr = this.language;
        // Calling toString on a String returns the same string, so this passes the value or null
        // straight through.
        out.writeString(langStr != null ? langStr.toString() : null);
        String countryStr = this.country;
        out.writeString(countryStr != null ? countryStr.toString() : null);
        out.writeInt(this.orientation);
        out.writeSerializable(this.brightness);
        out.writeSerializable(this.bufferSize);
        out.writeSerializable(this.bufferLimit);
        out.writeSerializable(this.seekOffset);
        out.writeSerializable(this.loopStart);
        out.writeSerializable(this.loopEnd);
        out.writeSerializable(this.zoomLevel);
        out.writeSerializable(this.aspectMode);
        out.writeSerializable(this.timeoutMillis);
        out.writeSerializable(this.pitch);
        out.writeSerializable(this.autoPlay);
        out.writeSerializable(this.locale);
        out.writeSerializable(this.muted);
        out.writeSerializable(this.rotation);
    }
}
