package app.dab2;

import java.io.File;

/** One entry of a zip that FileUtils.zipEntries writes: its name, and the file it holds (none: empty). */
public class ZipItem {
    public String name;
    public File file;
}
