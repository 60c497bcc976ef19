package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;

import java.util.UUID;

/**
 * Names the local file of a downloaded resource (dataset, image, document of the inbox).
 */
public final class FileNamer {

    private FileNamer() {
    }

    /**
     * Returns "<profileId>/resources/<guid>[.<extension>]", relative to the data directory
     * (MobiAuditApplication.getDataDirPath()), the same convention as AttachmentImage filenames.
     * Keeping resources inside the profile's folder means removing the profile deletes them too.
     * The guid keeps the name stable, so a newer version of a resource replaces the old file.
     */
    public static String buildFileName(Profile profile, Resource resource) {
        String base = resource.getGuid();
        if (base == null || base.length() == 0) {
            // Without a guid the name is random, so a later download of the same resource gets a
            // new file instead of replacing it.
            base = UUID.randomUUID().toString();
        }
        StringBuilder name = new StringBuilder();
        name.append(safe(profile.getId())).append("/resources/").append(safe(base));

        String extension = resource.getExtension();
        if (extension != null) {
            extension = extension.trim();
            // Example: an extension " .PDF" becomes "PDF", giving
            // "<profileId>/resources/<guid>.PDF".
            if (extension.startsWith(".")) {
                extension = extension.substring(1);
            }
            if (extension.length() > 0) {
                name.append('.').append(safe(extension));
            }
        }
        return name.toString();
    }

    /**
     * Replaces characters that are not safe in a file name component, including path separators.
     */
    private static String safe(String part) {
        // A "/" in the guid or profile id becomes "_", so no part can add a folder level.
        return part.replaceAll("[^A-Za-z0-9._{}-]", "_");
    }
}
