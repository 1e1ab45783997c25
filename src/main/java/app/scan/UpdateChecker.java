/*
 * Asks the server whether a newer app version exists and reports the outcome through the static
 * UpdateListener as a status code. The codes are 1 for a newer version, 2 for up to date, 3 for a
 * download in progress, 4 for a check already running, and -1 for offline or failed.
 * AppInfo.checking blocks overlapping checks and is cleared when the reply arrives. On a "Y" reply
 * with a newer version, the update details go into AppInfo fields.
 */
package app.scan;

import android.app.Activity;

import app.util.PrefsHelper;

import com.example.magnifying.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UpdateChecker{
    public PostRequestTask task = null;

    public void checkUpdate(final Activity activity){
        // Without a listener the check is not started at all.
        if(listener == null) return;

        if(AppInfo.updating){
            listener.onStatus(3, null);
            return;
        }
        if(AppInfo.checking){
            listener.onStatus(4, null);
            return;
        }else if(PrefsHelper.getNetworkState(activity) < 0){
            listener.onStatus(-1, null);
            return;
        }

        AppInfo.checking = true;
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("0-action", "scanversion");
        params.put("0-DeviceSystem", "android");
        params.put("0-Tag", "Magnifying");
        task = new PostRequestTask(activity.getString(R.string.app_url));
        task.callback = new PostRequestTask.ResultCallback() {
            @Override
            public void onSuccess(ArrayList<String[]> result, String message) {
                try {
                    if (result.size() > 0) {
                        if(result.get(0)[0].equals("Y")){
                            String newVersion = result.get(0)[1];
                            // Versions compare as floats, so "1.10" reads as 1.1 and counts as
                            // lower than "1.9".
                            if (Float.valueOf(newVersion) > Float.valueOf(AppInfo.version)) {
                                AppInfo.updateTitle = result.get(0)[2];
                                AppInfo.updateNotes = result.get(0)[3];
                                AppInfo.downloadPath = result.get(0)[9];
                                AppInfo.updatePageUrl = result.get(0)[10];
                                listener.onStatus(1, newVersion);
                            } else {
                                listener.onStatus(2,null);
                            }
                            // Fields 4 to 6 are wrapped in fixed text and passed through
                            // PrefsHelper.encode. Fields 4, 5, 6 and 8 are saved only when the
                            // result equals field 7.
                            String judgeStr = PrefsHelper.encode("YOUR_SALT_PREFIX"+result.get(0)[4]+result.get(0)[5]+result.get(0)[6]+"YOUR_SALT_SUFFIX");
                            if (judgeStr.equals(result.get(0)[7])) {
                                PrefsHelper.saveValue(result.get(0)[4], 5);
                                PrefsHelper.saveValue(result.get(0)[5], 6);
                                PrefsHelper.saveValue(result.get(0)[6], 7);
                                PrefsHelper.saveValue(result.get(0)[8], 8);
                            }
                            // Returns before the -1 report, and the finally block still clears
                            // checking.
                            return;
                        }
                    }
                }catch(Exception e){;}
                finally {
                    AppInfo.checking = false;
                }
                // Reached for an empty result, for a first row not starting with "Y", or after an
                // exception such as a short row.
                listener.onStatus(-1, null);
            }

            @Override
            public void onFailure(String message) {
                listener.onStatus(-1, null);
                AppInfo.checking = false;
            }
        };

        task.params = params;
        task.execute("updateprogram.php");

    }

    public interface UpdateListener {
        void onStatus(int code, String newVersion);
    }

    public static UpdateListener listener = null;
}
