/*
 * Extracts the zip at filePath into destination, creating folders as needed and rejecting any
 * entry whose resolved path falls outside destination. Set both fields before calling unzip; an
 * I/O error ends extraction, is only logged, and keeps the files already written.
 */
package tj.agroinform.vineyard;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipFile {

    public String filePath, destination;

    public void unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(filePath))) {
            byte[] buffer = new byte[4096];
            // The trailing separator stops a sibling folder whose name merely begins with
            // destination's name from passing the prefix test.
            String folder = new File(destination).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(folder)) {
                    throw new IOException("entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file before its folder entry, or without one, so parent
                // folders are made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("Vineyard TAG", "unzip " + filePath + ": " + e.getMessage());
        }
    }
}
