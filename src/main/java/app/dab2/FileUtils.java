/*
 * Static file helpers rooted in the app's private files directory. They write an incoming stream
 * to a fixed logo.zip under a tmp subdirectory and delete that file again, reduce names to a small
 * character set, and pack a list of ZipItems into one zip archive. writeLogoZip and deleteLogoZip
 * share one path, so each write overwrites the last one. Both directory paths are resolved when
 * the class loads.
 */
package app.dab2;

import com.privilia.garberel.DabsterApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import util.AppLog;

/**
 * All static file handling stuff
 */
public abstract class FileUtils {

    /**
     * Resolved once during class initialization. DabsterApp.instance must already be set by then,
     * or loading this class fails.
     */
    public static final String filesDir = DabsterApp.instance.getApplicationContext().getFilesDir().getAbsolutePath();
    public static final String tmpDir = filesDir + File.separator + "tmp";

    public static File writeLogoZip(InputStream content)
    {
        File tmp = new File(tmpDir);
        if (!tmp.exists())
        {
            // The mkdirs result is ignored. If the directory cannot be made, opening the stream
            // below throws and is handled by the catch.
            tmp.mkdirs();
        }

        File zip = new File(tmp, "logo.zip");
        // The try-with-resources closes only the output file. The content stream is left open for
        // the caller to close.
        try (OutputStream output = new FileOutputStream(zip))
        {
            byte[] bytes = new byte[4096];
            int read;
            while ((read = content.read(bytes)) > 0)
            {
                output.write(bytes, 0, read);
            }
            output.flush();
            return zip;
        }
        catch (Exception e)
        {
            // Any failure is logged and gives null. A partly written logo.zip can stay on disk.
            AppLog.log(e.toString());
        }
        return null;
    }

    public static void deleteLogoZip() {

        File zip = new File(tmpDir, "logo.zip");
        if (zip.exists())
        {
            // The result of delete is ignored, so a failed delete goes unnoticed.
            zip.delete();
        }

    }

    /**
     * Keeps ASCII letters, digits, space, '-' and '_', and writes each '+' as "plus".
     * Everything else is dropped, including both halves of surrogate pairs. Null gives an empty
     * string.
     */
    public static String sanitizeName(String input)
    {
        String name = new String();
        if (input == null)
        {
            return name;
        }
        // For example, "a+b-c!" becomes "aplusb-c". The '!' fails every test and is dropped.
        for (int i=0;i<input.length();i++)
        {
            int codePoint = input.codePointAt(i);
            if (codePoint >= 'a' && codePoint <= 'z'
                    || codePoint >= '0' && codePoint <= '9'
                    || codePoint >= 'A' && codePoint <= 'Z'
                    || codePoint == ' '
                    || codePoint == '-'
                    || codePoint == '_'
            )
            {
                // %c turns the int code point back into its character.
                name += String.format("%c", codePoint);
            }
            else if (codePoint == '+')
            {
                name = name + "plus";
            }
        }
        return name;
    }

    /**
     * Each ZipItem becomes one entry named after its name field, in list order. An item whose file
     * is null gives an entry with no data.
     */
    public static void zipEntries(ArrayList<ZipItem> list, File output) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
        try
        {
            byte[] data = new byte[2048];
            for (ZipItem zipItem : list)
            {
                BufferedInputStream input = null;
                if (zipItem.file != null)
                {
                    // The file is opened before the inner try. If opening throws, there is nothing
                    // to close yet, and the outer finally still closes the archive.
                    FileInputStream instream = new FileInputStream(zipItem.file);
                    input = new BufferedInputStream(instream, 2048);
                }
                try
                {
                    ZipEntry entry = new ZipEntry(zipItem.name);
                    // putNextEntry closes the previous entry. A repeated name makes
                    // ZipOutputStream throw a ZipException.
                    out.putNextEntry(entry);

                    if (input != null)
                    {
                        int count;
                        while ((count = input.read(data, 0, 2048)) != -1)
                        {
                            out.write(data, 0, count);
                        }
                    }
                }
                finally
                {
                    if (input != null)
                    {
                        input.close();
                    }
                }

            }
        }
        finally
        {
            // Closing finishes the archive and closes the file stream beneath it. After an
            // exception the output file is left incomplete.
            out.close();
        }
    }

}
