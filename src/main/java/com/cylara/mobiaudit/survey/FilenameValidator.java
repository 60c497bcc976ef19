package com.cylara.mobiaudit.survey;

/**
 * Checks the display name GetImage builds for a new attachment before the attachment is stored.
 */
public class FilenameValidator {

    /** Characters that are not allowed in an attachment name. */
    private static final String FORBIDDEN = "/\\:*?\"<>|";

    /**
     * Throws IllegalArgumentException when the name is empty or contains a path separator or
     * another character that is not allowed in a file name.
     */
    public void validate(String name) {
        // A name of only spaces counts as empty.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Empty attachment name");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters (below space) are rejected too; dots and inner spaces are
            // allowed.
            if (c < ' ' || FORBIDDEN.indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid attachment name: " + name);
            }
        }
    }
}
