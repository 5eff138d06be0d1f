/*
 * Rebuilds a PlayerSettings from a parcel one field at a time, in a fixed reading order, and
 * returns it. newArray gives the typed array that Android's Parcelable machinery asks for.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Reads a PlayerSettings back from a parcel, in the order PlayerSettings.writeToParcel writes it.
 */
public final class PlayerSettingsCreator implements Parcelable.Creator<PlayerSettings> {
    public final byte kind;

    public PlayerSettingsCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final PlayerSettings createFromParcel(Parcel in) {
        // A parcel stores no field names. Reading one value early or late shifts every later field
        // into the wrong slot, so the order below must match the writer exactly.
        PlayerSettings settings = new PlayerSettings();
        settings.version = in.readInt();
        // The boxed values come through readSerializable so that a null comes back as null. The
        // cast throws a ClassCastException if another type sits at this position.
        settings.primaryTrack = (Integer) in.readSerializable();
        settings.secondaryTrack = (Integer) in.readSerializable();
        settings.audioTrack = (Integer) in.readSerializable();
        settings.subtitleTrack = (Integer) in.readSerializable();
        settings.videoTrack = (Integer) in.readSerializable();
        settings.volume = (Integer) in.readSerializable();
        settings.speed = (Integer) in.readSerializable();
        // Plain ints and strings are read directly. An int read this way cannot come back null.
        settings.position = in.readInt();
        settings.sourceName = in.readString();
        settings.repeatCount = in.readInt();
        settings.widthHint = in.readInt();
        settings.heightHint = in.readInt();
        settings.language = in.readString();
        settings.country = in.readString();
        settings.orientation = in.readInt();
        settings.brightness = (Integer) in.readSerializable();
        settings.bufferSize = (Integer) in.readSerializable();
        settings.bufferLimit = (Integer) in.readSerializable();
        settings.seekOffset = (Integer) in.readSerializable();
        settings.loopStart = (Integer) in.readSerializable();
        settings.loopEnd = (Integer) in.readSerializable();
        settings.zoomLevel = (Integer) in.readSerializable();
        settings.aspectMode = (Integer) in.readSerializable();
        settings.timeoutMillis = (Integer) in.readSerializable();
        settings.pitch = (Integer) in.readSerializable();
        settings.autoPlay = (Boolean) in.readSerializable();
        settings.locale = (Locale) in.readSerializable();
        settings.muted = (Boolean) in.readSerializable();
        settings.rotation = (Integer) in.readSerializable();
        return settings;
    }

    @Override
    public final PlayerSettings[] newArray(int size) {
        // The array's elements start out null and are for the caller to fill.
        return new PlayerSettings[size];
    }
}
