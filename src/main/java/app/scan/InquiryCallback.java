/*
 * Handles the server reply to an Inquiry submission. A first row starting with "Y" shows its
 * message in one dialog style. Any other first row re-enables the submit button and shows its
 * message in another style, and failures re-enable the button with a generic failure dialog.
 */
package app.scan;

import app.util.PrefsHelper;

import com.example.magnifying.Inquiry;
import com.example.magnifying.R;

import java.util.ArrayList;

public class InquiryCallback implements PostRequestTask.ResultCallback {
    public final Inquiry inquiry;
    public InquiryCallback(Inquiry inquiry) { this.inquiry = inquiry; }
    @Override
    public void onSuccess(ArrayList<String[]> result, String message) {
        try{
            // An empty result shows no dialog and leaves the submit button unchanged.
            if(result.size()>0){
                if(result.get(0)[0].equals("Y")){
                    PrefsHelper.showDialog(inquiry, inquiry.getString(R.string.MessageTitle), result.get(0)[1], "", "", 2, "", 1);
                }else{
                    inquiry.submitButton.setEnabled(true);
                    PrefsHelper.showDialog(inquiry, inquiry.getString(R.string.MessageTitle), result.get(0)[1], "", "", 1, "", 0);
                }
            }
        }catch(Exception e) {onFailure(message);}
    }
    @Override
    public void onFailure(String message) {
        inquiry.submitButton.setEnabled(true);
        PrefsHelper.showDialog(inquiry, inquiry.getString(R.string.MessageTitle), inquiry.getString(R.string.submitfail), "", "", 1, "", 0);
    }
}
