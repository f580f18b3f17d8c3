/*
 * Small file helpers: the path of a file in the app's private files folder (the icon.jpg path
 * that AppPreferences also uses as its cipher key), existence and removal by path, a file's
 * extension, a file's bytes as Base64 text for the log upload, and the day log files in the log
 * folder.
 */
package files;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AppFiles {

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /** The name's part from its last dot, dot included: "2024-01-05.txt" gives ".txt", no dot gives "". */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The whole file as one line of Base64. */
    public static String encodeFile(String path) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
        }
        return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
    }

    /** The .txt log files in directory, none when it is missing. */
    public static ArrayList<File> listLogFiles(Context context, String directory) {
        ArrayList<File> logs = new ArrayList<>();
        File[] files = new File(directory).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && getExtension(file).equalsIgnoreCase(".txt")) {
                    logs.add(file);
                }
            }
        }
        return logs;
    }
}
