/*
 * Sends a multipart/form-data POST to baseUrl plus a path on a background thread and returns the
 * response body to a ResultCallback on the main thread. Callers fill params before execute, and
 * each key carries a two-character prefix: "1-" marks a file upload whose value is a local path,
 * and any other prefix marks a text field. The static sessionCookie is shared by every instance;
 * it is sent when set and replaced from a 200 response's Set-Cookie header when one is present.
 * onPostExecute splits a JSON array reply into rows, and reports failure for a null, empty or
 * unparsable reply.
 */
package app.scan;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.PrefsHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class PostRequestTask extends AsyncTask<String, Void, String> {
    public String baseUrl;
    /**
     * Passed unchanged to both callback methods; nothing in this class sets it.
     */
    public String message="";
    /**
     * A LinkedHashMap so parts are written in insertion order, which also fixes the order of the
     * values that build mekey.
     */
    public Map<String, String> params;
    public ResultCallback callback;
    public static String sessionCookie= "";

    public PostRequestTask(String urlBase) {
        params = new LinkedHashMap<String, String>();
        baseUrl=urlBase+"APP/";
    }

    @Override
    public String doInBackground(String... urls) {
        String responseStr =null;
        // With no params no request is made and null is returned, which onPostExecute reports as
        // failure.
        if(params.size()!=0){
            HttpURLConnection conn = null;
            String postUrl = baseUrl + urls[0];
            try {
                String MULTIPART_FROM_DATA = "multipart/form-data";
                String BOUNDARY = UUID.randomUUID().toString();
                String PREFIX = "--";
                String LINE_END = "\r\n";
                URL url = new URL(postUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; BOUNDARY=" + BOUNDARY);
                conn.setConnectTimeout(5*1000); //设置超时时间为5秒
                conn.setReadTimeout(15*1000); //设置超时时间为15秒
                if (!TextUtils.isEmpty(sessionCookie)) {
                    conn.setRequestProperty("Cookie", sessionCookie);
                }
                conn.connect();
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                String fileKey=null;
                String filePath=null;
                String mekey="";
                // The app version is sent as field V on every request; put replaces any earlier
                // "0-V" entry and keeps its position.
                params.put("0-V",AppInfo.version);
                for (Iterator<String> it = params.keySet().iterator();it.hasNext();) {
                    String keyFull=it.next();
                    // Strips the two-character prefix, so "0-action" becomes the field name
                    // action.
                    String key = keyFull.substring(2);
                    String value = params.get(keyFull);
                    // Only one file part is kept, because a later "1-" key overwrites an earlier
                    // one.
                    if(keyFull.substring(0,2).equals("1-")){
                        fileKey=key;
                        filePath=value;
                    }else{
                        sb.append(PREFIX);
                        sb.append(BOUNDARY + LINE_END);
                        sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END);
                        sb.append("Content-Type: text/plain" + LINE_END);
                        sb.append("Content-Lenght: " + value.length() + LINE_END + LINE_END);
                        sb.append(value + LINE_END);
                        // mekey collects the first two characters of each text value, or the whole
                        // value when it is shorter, e.g. values "scanversion" then "android" give
                        // "scan".
                        if(value.length()>2){
                            mekey+=value.substring(0,2);
                        }else{
                            mekey+=value;
                        }
                    }
                }
                if(!mekey.equals("")){
                    // The joined prefixes are wrapped in fixed text, passed through
                    // PrefsHelper.encode, and sent as the field mekey after all other text fields.
                    String mekeyHash= PrefsHelper.encode("YOUR_KEY_PREFIX"+mekey+"YOUR_KEY_SUFFIX");
                    sb.append(PREFIX);
                    sb.append(BOUNDARY + LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"mekey" + "\"" + LINE_END);
                    sb.append("Content-Type: text/plain" + LINE_END);
                    sb.append("Content-Lenght: " + mekeyHash.length() + LINE_END + LINE_END);
                    sb.append(mekeyHash);
                }
                // Text parts go out before the file part, so the file is always the last part
                // before the closing boundary.
                ds.write(sb.toString().getBytes());
                if(fileKey!=null){
                    StringBuffer sb1 = new StringBuffer();
                    sb1.append(LINE_END);
                    sb1.append(PREFIX).append(BOUNDARY + LINE_END);
                    sb1.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + filePath + "\"" + LINE_END);
                    sb1.append("Content-Type: file/*" + LINE_END);
                    sb1.append("Content-Lenght: " + filePath.length() + LINE_END + LINE_END);
                    ds.write(sb1.toString().getBytes());
                    try (FileInputStream fs = new FileInputStream(filePath)) { //创建一个文件输入流对象，并且指定文件所在路径
                        byte[] bufferTmp = new byte[2048];
                        int len=-1;
                        while ((len=fs.read(bufferTmp)) !=-1) {
                            ds.write(bufferTmp,0,len);
                        }
                        ds.flush();
                    }
                }
                String endStr="\r\n" + PREFIX + BOUNDARY + PREFIX + LINE_END;
                ds.write(endStr.getBytes());
                ds.flush();
                ds.close();
                // Any status other than 200 leaves responseStr null, which is reported as failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in=conn.getInputStream();// 下面对获取到的输入流进行读取
                    StringBuilder response = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    do {
                        String lineTmp = reader.readLine();
                        if (lineTmp == null) {
                            // Once the body is fully read, keeps only the Set-Cookie text before
                            // the first ";", e.g. "sid=abc; Path=/" becomes "sid=abc".
                            String cookie = conn.getHeaderField("Set-Cookie");
                            if (cookie != null) {
                                sessionCookie = cookie.indexOf(";") < 0 ? cookie : cookie.substring(0, cookie.indexOf(";"));
                            }
                            reader.close();in.close();
                            responseStr=response.toString();
                            break;
                        }
                        response.append(lineTmp);
                    }while (true);
                }
            }catch (Exception e){;}
            finally {
                if(conn != null){
                    conn.disconnect();
                }
            }
        }
        return responseStr;
    }

    @Override
    public void onPostExecute(String result) {
        if(result != null && !result.equals("")){
            ArrayList<String[]> array=new ArrayList<>();
            try{
                JSONArray jsonArr = new JSONArray(result);
                for(int j=0;j<jsonArr.length();j++){
                    // Each array element becomes one row; a row is itself split into items when
                    // its element string begins with "[".
                    array.add(parseResult(jsonArr.getString(j)));
                }
            }catch (Exception e){callback.onFailure(this.message); return;}
            callback.onSuccess(array, this.message);
        }else{
            callback.onFailure(this.message);
        }
    }

    /**
     * A nested JSON array yields its items, an unparsable one yields a single empty string, and
     * plain text yields itself as the only item.
     */
    public String[] parseResult(String source){
        String[] results;
        if(source.startsWith("[")) {
            try {
                JSONArray jsonArr = new JSONArray(source);
                results = new String[jsonArr.length()];
                for(int j=0;j<jsonArr.length();j++){
                    results[j]=jsonArr.getString(j);
                }
            } catch (JSONException e) {
                results=new String[]{""};
            }
        }else{
            results=new String[]{source};
        }
        return results;
    }

    public interface ResultCallback {
        void onSuccess(ArrayList<String[]> result, String message);
        void onFailure(String message);
    }
}
