/*
 * Holds the fields of an ID3 GEOB frame: MIME type, filename, description and the raw object
 * bytes, with value-based equals and hashCode over all four fields.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;
import androidx.media3.extractor.metadata.id3.Id3Frame;

/**
 * GEOB frame in a ID3 tag.
 */
public final class GeobFrame extends Id3Frame {

    public final String mimeType;
  public final String filename;
  public final String description;
  public final byte[] data;

  public GeobFrame(String mimeType, String filename, String description, byte[] data) {
    super("GEOB");
    this.mimeType = mimeType;
    this.filename = filename;
    this.description = description;
    this.data = data;
  }

  @Override
  public boolean equals( Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || GeobFrame.class != obj.getClass()) {
      return false;
    }
    GeobFrame geobFrame = (GeobFrame) obj;
    // mimeType is compared in a null-tolerant way, but filename and description are dereferenced
    // directly, so they are expected to be non-null.
    return Objects.equals(mimeType, geobFrame.mimeType) && filename.equals(geobFrame.filename) && description.equals(geobFrame.description) && Arrays.equals(data, geobFrame.data);
  }

  @Override
  public int hashCode() {
      String type = mimeType;
      // A null mimeType adds 0, which matches how equals treats it, and 527 is 17 * 31 as the
      // starting seed before the other fields are mixed in.
      return Arrays.hashCode(data) + StringFormat.mixHash(StringFormat.mixHash((527 + (type != null ? type.hashCode() : 0)) * 31, 31, filename), 31, description);
  }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(id);
      sb.append(": mimeType=");
      sb.append(mimeType);
      sb.append(", filename=");
      sb.append(filename);
      sb.append(", description=");
      sb.append(description);
      return sb.toString();
  }

}
