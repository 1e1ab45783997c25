/*
 * Downloads a file from a URL on a background thread into saveDirectory, keeping the URL's last
 * path segment as the file name. On the main thread it hands an .apk result to
 * PrefsHelper.installApk, or shows a failure dialog when the download failed. The listener field
 * must be an ActivityHolder before the task runs, since onPostExecute casts it to reach the
 * Activity. AppInfo.updating is reset to false on every outcome except the install path.
 */
package app.scan;

import android.app.Activity;
import android.os.AsyncTask;

import app.util.PrefsHelper;

import com.example.magnifying.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
    public DownloadListener listener;
    public String saveDirectory;
    public ApkDownloadTask(String saveDir){
        saveDirectory=saveDir;
    }

    @Override
    public String doInBackground(String... url) {
        String path = null;
        try {
            path=saveDirectory+url[0].substring(url[0].lastIndexOf("/"));
            String subDir=path.substring(0, path.lastIndexOf("/"));
            File dir = new File(subDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
            File file=new File(path);
            // Removes any earlier copy so the download starts from an empty file.
            if (file.exists()) file.delete();

            URL fileUrl=new URL(url[0]);
            fileUrl.openConnection().getContentLength();
            try (InputStream is=fileUrl.openStream();
                 FileOutputStream output = new FileOutputStream(path,false)) {
                byte[] buffer = new byte[1024];
                int readlen;
                while((readlen=is.read(buffer)) > 0){
                    output.write(buffer, 0, readlen);
                }
            }
        } catch (IOException e){
            // A null path tells onPostExecute that the download failed.
            path=null;
            e.printStackTrace();
        }
        return path;
    }

    @Override
    public void onPostExecute(String path){
        if(path!=null){
            ActivityHolder holder = (ActivityHolder) listener;
            if(!path.equals("") && path.substring(path.length()-4).equals(".apk")){
                PrefsHelper.installApk(holder.activity, new File(path));
            }else{
                AppInfo.updating = false;
            }
        }else{
            ActivityHolder holder = (ActivityHolder) listener;
            Activity activity = holder.activity;
            PrefsHelper.showDialog(activity, activity.getString(R.string.MessageTitle), activity.getString(R.string.uploadfail), "", "", 1, "", 0);
            AppInfo.updating = false;
        }
    }

    public interface DownloadListener {
    }
}
