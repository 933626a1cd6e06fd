package rs.lib.mp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DirectoryUtils {

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean deleteDir(File file) {
        // listFiles is null for a plain file or an unreadable directory, so such a file is deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    /**
     * Copies each relative path, a file or a whole directory, from src to the same place under dst.
     * True when every copy succeeded.
     */
    public static boolean copyFiles(File src, File dst, String[] relativePaths) {
        boolean ok = true;
        for (String path : relativePaths) {
            // The &= keeps copying after a failure, so one bad path does not stop the rest.
            ok &= copy(new File(src, path), new File(dst, path));
        }
        return ok;
    }

    private static boolean copy(File from, File to) {
        if (from.isDirectory()) {
            // An existing directory is merged into, not replaced.
            boolean ok = to.isDirectory() || to.mkdirs();
            String[] names = from.list();
            for (String name : names == null ? new String[0] : names) {
                ok &= copy(new File(from, name), new File(to, name));
            }
            return ok;
        }
        to.getParentFile().mkdirs();
        // An existing file at the target is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
