/*
 * Parses dotted version strings into numeric parts plus an optional trailing suffix. Versions are
 * ordered by parts compared as numbers, then by part count, then by suffix. Equality, compareTo
 * and toString all follow that parsed form.
 */
package de.lanbera.airiddriverandroid.ota;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Version implements Comparable<Version> {
    private final List<Integer> parts = new ArrayList<>();
    private final String suffix;

    public Version() {
        this("");
    }

    /**
     * Reads runs of digits separated by dots, and the first other character starts a suffix that
     * runs to the end. For example, "1.2.3-beta" gives [1,2,3] and "-beta", "v1.2" gives no parts
     * and the suffix "v1.2", and "" gives neither. Repeated dots add nothing, so "1..2" equals
     * "1.2", and a digit run too large for an int makes parseInt throw.
     */
    public Version(String versionString) {
        int pos = 0;
        while (pos < versionString.length()) {
            StringBuilder number = new StringBuilder();
            while (pos < versionString.length() && Character.isDigit(versionString.charAt(pos))) {
                number.append(versionString.charAt(pos++));
            }
            if (number.length() > 0) parts.add(Integer.parseInt(number.toString()));
            if (pos < versionString.length()) {
                if (versionString.charAt(pos) == '.') {
                    pos += 1;
                } else {
                    suffix = versionString.substring(pos);
                    return;
                }
            }
        }
        suffix = null;
    }

    /**
     * Null counts as older. Once the shared parts tie, a longer part list wins, so 1.2.0 is later
     * than 1.2. With equal parts, no suffix beats a suffix (1.2 over 1.2-rc), and two suffixes
     * compare as strings.
     */
    public boolean isLaterThan(Version other) {
        if (other == null) {
            return true;
        }
        for (int i = 0; i < Math.min(parts.size(), other.parts.size()); i++) {
            if (parts.get(i) > other.parts.get(i)) {
                return true;
            } else if (parts.get(i) < other.parts.get(i)) {
                return false;
            }
        }
        if (parts.size() > other.parts.size()) {
            return true;
        } else if (parts.size() < other.parts.size()) {
            return false;
        } else if (suffix == null && other.suffix == null) {
            return false;
        } else if (suffix == null) {
            return true;
        } else if (other.suffix == null) {
            return false;
        } else {
            return suffix.compareTo(other.suffix) > 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Version
                && Objects.equals(parts, ((Version) o).parts)
                && Objects.equals(suffix, ((Version) o).suffix));
    }

    /**
     * Leading zeros are not kept, so a version parsed from "1.02" prints as "1.2".
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Integer part : parts) {
            if (!first) {
                builder.append(".");
            }
            builder.append(part);
            first = false;
        }
        if (suffix != null) {
            builder.append(suffix);
        }
        return builder.toString();
    }

    /**
     * Returns 1 for null, since equals fails and isLaterThan treats null as older.
     */
    @Override
    public int compareTo(Version o) {
        if (equals(o)) {
            return 0;
        } else if (isLaterThan(o)) {
            return 1;
        } else {
            return -1;
        }
    }
}
