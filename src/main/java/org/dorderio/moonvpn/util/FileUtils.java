/*
 * Small I/O helpers for the app's cache directory and bundled assets: writing strings to cache
 * files, reading an asset as text, and copying an asset into the cache byte for byte.
 */
package org.dorderio.moonvpn.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件操作.
 */
public class FileUtils {

    /**
     * 获取cache目录路径，不带尾部的斜杠.
     * 
     * @param context ctx.
     * @return 路径.
     */
    public static String getCachePath(Context context) {
        String path = context.getCacheDir().getAbsolutePath();
        // Removing the trailing slash keeps paths built from this value free of a double
        // separator.
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * 将字符串写入到cache目录的一个文件中.
     * 
     * @param ctx ctx.
     * @param fileName 文件名.
     * @param content 字符串内容.
     * @return File对象.
     */
    public static File writeCacheFile(Context ctx, String fileName, String content) throws IOException {
        // Replaces any existing file of that name and writes with the default charset.
        File file = new File(getCachePath(ctx), fileName);
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    /**
     * 读取asset中的文件成为字符串.
     * 
     * @param context ctx.
     * @param filePath 路径.
     * @return 内容.
     */
    public static String readAsset(Context context, String filePath) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath), "UTF-8"));
            String line;
            // Every line gets "\n", including the last, so CRLF input comes out as LF. A missing
            // asset or a read error is swallowed and returns whatever was read, possibly an empty
            // string, never an exception.
            while ((line = br.readLine()) != null)
                sb.append(line).append("\n");
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return sb.toString();
    }

    /**
     * 将asset文件复制到缓存目录中.
     * 
     * @param context ctx.
     * @param assetFile asset中的文件名.
     * @param newFile 缓存目录中的文件名.
     * @return 复制完成后的文件File对象.
     */
    public static File copyAsset(Context context, String assetFile, String newFile) throws IOException {
        File file = new File(getCachePath(context), newFile);
        InputStream in = context.getAssets().open(assetFile);
        FileOutputStream out = new FileOutputStream(file);

        // Copies in 4 KB chunks until read stops returning a positive count, replacing any
        // existing cache file of that name.
        byte[] buffer = new byte[4096];
        int readLength = in.read(buffer);
        while (readLength > 0) {
            out.write(buffer, 0, readLength);
            readLength = in.read(buffer);
        }
        out.close();
        in.close();

        return file;
    }
}
