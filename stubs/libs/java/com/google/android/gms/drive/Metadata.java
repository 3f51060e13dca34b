// Stand-in for Google Drive of Play services (com.google.android.gms.drive): a file's name and size.
package com.google.android.gms.drive;

public final class Metadata {

    private final String originalFilename;
    private final long fileSize;

    Metadata(String originalFilename, long fileSize) {
        this.originalFilename = originalFilename;
        this.fileSize = fileSize;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public long getFileSize() {
        return fileSize;
    }
}
