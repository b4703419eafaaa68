/*
 * Holds one changelog entry: a version label, its date, an optional commit id, and the commit
 * subjects that belong to it. getVersion renders the label for output, dropping a leading v and
 * adding the Debian revision once one is set.
 */
package dpkg.changelog;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.eclipse.jgit.lib.ObjectId;

public class Version {

    private final String version;
    private final ObjectId id;
    private final Date date;
    /**
     * Kept in insertion order, which is log order, newest first.
     */
    private final Collection<String> changes;
    private String debianRevision;

    public Version(String version, Date date, ObjectId id) {
        this.changes = new LinkedList<>();
        this.version = version;
        this.id = id;
        this.date = date;
    }

    public boolean isEqual(ObjectId objectId) {
        // Always false for the timestamped entry, which has no id.
        return id != null && id.equals(objectId);
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public void addChange(String change) {
        changes.add(change);
    }

    public Collection<String> getChanges() {
        return changes;
    }

    /**
     * A tag "v1.2.0" with revision "1" gives "1.2.0-1": the Debian revision follows the last
     * hyphen.
     */
    public String getVersion() {
        String v = version;
        // Only one leading v is removed, so "vv1" gives "v1"; the timestamped label passes through
        // unchanged.
        if (version.startsWith("v")) {
            v = v.substring(1);
        }
        if (debianRevision != null) {
            v += "-" + debianRevision;
        }
        return v;
    }

    public Date getDate() {
        return date;
    }

    public void setDebianRevision(String debianRevision) {
        this.debianRevision = debianRevision;
    }

}
