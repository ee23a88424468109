package app.dab2;

import java.io.File;

/**
 * One entry of a zip that FileUtils.zipEntries writes: the entry's name and the file whose bytes
 * it holds (null gives an empty entry).
 */
public final class ZipItem {
    public final String name;
    public final File file;

    public ZipItem(String name, File file) {
        this.name = name;
        this.file = file;
    }
}
