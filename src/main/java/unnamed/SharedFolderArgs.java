package unnamed;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Arguments for sharing a folder.
 */
public class SharedFolderArgs {
    /**
     * The name of the new shared folder.
     */
    public final String name;

    /**
     * The path to share.
     */
    public final String path;

    /**
     * The current hash value of the content.
     */
    public final String contentHash;

    /**
     * The id of the parent shared folder. Must match the pattern
     * {@code "[-_0-9a-zA-Z:]+"} when not {@code null}.
     */
    public final String parentSharedFolderId;

    /**
     * Description for the new shared folder.
     */
    public final String description;

    /**
     * @param name
     *            The name of the new shared folder.
     * @param path
     *            The path to share.
     * @param contentHash
     *            The current hash value of the content.
     * @param parentSharedFolderId
     *            The id of the parent shared folder. May be {@code null}.
     *            Must match pattern {@code "[-_0-9a-zA-Z:]+"}.
     * @param description
     *            Description for the new shared folder.
     */
    public SharedFolderArgs(String name, String path, String contentHash, String parentSharedFolderId,
            String description) {
        this.name = name;
        this.path = path;
        this.contentHash = contentHash;
        // Null is accepted. Otherwise Pattern.matches needs the whole string to match, so an empty
        // id is rejected by the +.
        if (!(parentSharedFolderId == null || Pattern.matches("[-_0-9a-zA-Z:]+", parentSharedFolderId))) {
            ValidationErrors.reportError("String 'parentSharedFolderId' does not match pattern");
            throw null;
        }
        this.parentSharedFolderId = parentSharedFolderId;
        this.description = description;
    }

    /**
     * Returns a {@link String} representation of this object formatted for easy
     * readability.
     */
    public String toPrettyJson() {
        return DescriptorFormatter.instance.format(this, true);
    }

    @Override
    public boolean equals(Object obj) {
        // getClass equality means a subclass instance never equals a SharedFolderArgs instance or
        // the reverse.
        if (obj == this) {
            return true;
        } else if (obj == null || !obj.getClass().equals(this.getClass())) {
            return false;
        } else {
            SharedFolderArgs other = (SharedFolderArgs) obj;
            // path, contentHash, parentSharedFolderId and description treat two nulls as equal;
            // name is compared with equals directly.
            return (this.name == other.name || this.name.equals(other.name))
                && (this.path == other.path || (this.path != null && this.path.equals(other.path)))
                && (this.contentHash == other.contentHash || (this.contentHash != null && this.contentHash.equals(other.contentHash)))
                && (this.parentSharedFolderId == other.parentSharedFolderId || (this.parentSharedFolderId != null && this.parentSharedFolderId.equals(other.parentSharedFolderId)))
                && (this.description == other.description || (this.description != null && this.description.equals(other.description)));
        }
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[] { this.name, this.path, this.contentHash, this.parentSharedFolderId, this.description });
    }

    /**
     * Returns a {@link String} representation of this object.
     */
    @Override
    public String toString() {
        // Same formatter as toPrettyJson, with pretty printing turned off.
        return DescriptorFormatter.instance.format(this, false);
    }
}
