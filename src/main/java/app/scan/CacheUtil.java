/*
 * Measures and deletes cache directories by recursive walks over the file tree. getCacheSizeInfo
 * sums the internal cache and, when external storage is mounted, the external cache, then formats
 * the byte total. The static cancelled flag lets a caller stop dirSize or deleteRecursive. The
 * walk that sees the flag resets it to false, so one cancellation stops only one walk.
 */
package app.scan;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtil {
    public static boolean cancelled = false;
    public static String[] getCacheSizeInfo(Context context) {
        long size= dirSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size+= dirSize(context.getExternalCacheDir());
        }
        String sizeText;

        if (size == 0) {
            sizeText = "0B";
        } else if (size < 1024) {
            sizeText = (double) size + "B";
        } else {
            double kb = (double) size / 1024;
            double mb = kb / 1024;
            double gb = mb / 1024;
            double tb = gb / 1024;
            // Picks the largest unit whose value is at least 1 and rounds half up: 1536 bytes
            // gives kb 1.5 with mb below 1, so "1.5KB"; GB and TB keep two decimals.
            if (mb < 1) {
                BigDecimal bd = new BigDecimal(Double.toString(kb));
                sizeText = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else if (gb < 1) {
                BigDecimal bd = new BigDecimal(Double.toString(mb));
                sizeText = bd.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
            } else if (tb < 1) {
                BigDecimal bd = new BigDecimal(Double.toString(gb));
                sizeText = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
            } else {
                sizeText = new BigDecimal(tb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
            }
        }
        // Element 0 is the raw byte count and element 1 is the readable text.
        return new String[]{String.valueOf(size), sizeText};
    }


    public static boolean deleteRecursive(File dir) {
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (cancelled) {
                    cancelled = false;
                    return false;
                }
                // Stops at the first child that fails to delete, leaving the remaining children in
                // place.
                if(!deleteRecursive(new File(dir, children[i]))){
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static long dirSize(File dir) {
        long result = 0;
        File[] fileList;
        try {
            fileList=dir.listFiles();
            for (int i = 0; i < fileList.length ; i++) {
                if (cancelled) {
                    cancelled = false;
                    return 0;
                }
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    result += fileList[i].length();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

}
