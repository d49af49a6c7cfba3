/*
 * Gives the install a stable ID: a random UUID written once to a file in the app's files
 * directory, then cached in a static field after the first read. The method is synchronized, so
 * concurrent calls within the process don't race on creating the file.
 */
package com.renravia.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Util {
    /**
     * 安装标识：首次使用时生成，保存在文件中
     */
    public static class Installation {
        static final String INSTALLATION = "INSTALLATION";
        static String sID = null;

        public synchronized static String id(Context context) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // When the file is missing, a new UUID is written and the cached value dropped, so
                // a deleted file yields a new ID on the next call.
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                    sID = null;
                }
                if (sID == null) {
                    RandomAccessFile f = new RandomAccessFile(installation, "r");
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    f.close();
                    sID = new String(bytes, "UTF-8");
                }
            } catch (IOException e) {
                // Any read or write failure is rethrown unchecked, so callers never handle
                // IOException.
                throw new RuntimeException(e);
            }
            return sID;
        }
    }
}
