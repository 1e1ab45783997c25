/*
 * Shows the update-check status in the first item of the Setting screen's list. Code 1 sets an
 * update title with the new version and flag "1", code 2 sets the up-to-date text, and code 3 sets
 * the updating text. Any other code clears the text, and every code other than 1 sets the flag to
 * "0". Each case refreshes the adapter.
 */
package app.scan;

import com.example.magnifying.R;
import com.example.magnifying.Setting;

public class UpdateStatusListener implements UpdateChecker.UpdateListener {
    public final Setting setting;
    public UpdateStatusListener(Setting setting) {
        this.setting = setting;
    }
    @Override
    public void onStatus(int code, String newVersion) {
        if (code == 1) { // new version
            if(setting.items.size() <= 0) return;
            // For version "2.1" the text becomes the upload_titletxt string followed by " V2.1".
            setting.items.get(0).values[0] = setting.getString(R.string.upload_titletxt)+" V"+newVersion;
            setting.items.get(0).values[1] = "1";

            setting.adapter.notifyDataSetChanged();

        }else if(code == 2){  //already newest
            if(setting.items.size()<=0) return;
            setting.items.get(0).values[0] = setting.getString(R.string.noupload);
            setting.items.get(0).values[1] = "0";
            setting.adapter.notifyDataSetChanged();

        }else if(code == 3){
            setting.items.get(0).values[0] = setting.getString(R.string.updating);
            setting.items.get(0).values[1] = "0";
            setting.adapter.notifyDataSetChanged();

        }else{
            if(setting.items.size()>0){
                setting.items.get(0).values[0] = "";
                setting.items.get(0).values[1] = "0";
                setting.adapter.notifyDataSetChanged();
            }
        }
    }
}
