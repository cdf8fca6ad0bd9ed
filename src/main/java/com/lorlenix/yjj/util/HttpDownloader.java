/*
 * Downloads a URL into a named file inside a folder with HttpURLConnection, returning 0 on success
 * and -1 on any failure.
 */
package com.lorlenix.yjj.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    /**
     * 下载文件到指定目录（目录不存在时创建）
     *
     * @return 0 成功，-1 失败
     */
    public int downloadFiles(String url, String folder, String fileName) {
        try {
            File dir = new File(folder);
            // The result is ignored: a folder that already exists is fine, and one that cannot be
            // made fails later when the file is opened.
            dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns before the output file is created, so a 404 leaves
            // no file behind.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return -1;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[4096];
                int n;
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
