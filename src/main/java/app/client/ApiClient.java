/*
 * Sends login and member-update requests to the server as multipart POSTs on a background thread,
 * and hands the parsed JSON reply to a callback the caller supplies. Each request method builds a
 * RequestTask. The task runs MultipartUploader off the main thread, then on the main thread cuts
 * the reply down to start at its first '{' and parses it. Every request from one ApiClient shares
 * the single apiCallback field. That field is read only when a reply arrives, so it must be set by
 * then; with no callback the reply is only logged.
 */
package app.client;

import app.util.AppUtil;

import android.content.ContentValues;
import android.util.Log;

import app.util.text.StringHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버 통신 API 모음.
 */
public class ApiClient
{
    /**
     * Receives either the parsed JSON object or an error text to show, and both calls come on the
     * main thread from RequestTask.onPostExecute.
     */
    public interface ApiCallback
    {
        void onSuccess(JSONObject result);
        void onError(String msgError);
    }

    public ApiCallback apiCallback = null;

    public void login(String id, String pw)
    {
        final String url = "https://server.example//ncard/req_member_login.php";
        ContentValues values = new ContentValues();
        values.put("user_id", id);
        values.put("user_pwd", pw);

        // No file parts are sent, because the constructor replaces the null file map with an empty
        // one.
        new RequestTask(url, values, null).start();
    }

    /**
     * 정보 수정 요청 처리.
     *
     * @param values    일반 값
     * @param fileMap   파일 값
     */
    public void updateMember(ContentValues values, ContentValues fileMap)
    {
        // fileMap values are file paths, and MultipartUploader reads each one from disk and sends
        // it as a binary part.
        final String url = "https://server.example//ncard/req_ncard_update.php";
        RequestTask requestTask = new RequestTask(url, values, fileMap);
        requestTask.start();
    }

    /**
     * API 서버와 통신
     */
    public class RequestTask extends AsyncCommand
    {
        public String url;
        public ContentValues values;
        public ContentValues fileValues;
        public String errorMessage;
        public int errorCode;

        @Override
        public String doInBackground()
        {
            String output = null;

            // If upload throws, the two status lines below are skipped and output stays null,
            // which onPostExecute reports through onError as no response.
            MultipartUploader multipart = new MultipartUploader();
            try
            {
                // Uploads the file to the server
                output = multipart.upload(url, values, fileValues);
                errorCode      = multipart.statusCode;
                errorMessage   = multipart.errorMessage;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            return output;
        }

        @Override
        public void onPostExecute(String result)
        {
            if (AppUtil.currentToast != null)
                AppUtil.currentToast.cancel();

            if (errorCode != HttpURLConnection.HTTP_OK)
            {
                Log.d("HttpCmd", StringHelper.newBuilder(">>> ***************** ERROR CODE[").append(errorCode).append("], MESG=").append(errorMessage).toString());
            }

            Log.d("HttpCmd", "<<< " + result);

            // result 의 처음부터 { 까지 값은 날린다.
            {
                // For a reply like ab{"RESULT":"OK"} the index is 2 and only {"RESULT":"OK"} is
                // parsed, while a reply that starts with '{' or has none is left as it is.
                int index = result != null ? result.indexOf('{') : -1;
                if (index > 0 && index < result.length())
                    result = result.substring(index);
            }

            if (apiCallback != null)
            {
                if (result==null)
                {
                    apiCallback.onError("서버에서 응답이 없습니다.");
                }
                else
                {
                    try
                    {
                        Log.d("HttpCmd", "<<< " + result);
                        // A reply that is not valid JSON, including one with no '{' at all, goes
                        // to onError instead of onSuccess.
                        JSONObject object = new JSONObject(result);
                        apiCallback.onSuccess(object);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        apiCallback.onError("서버 데이터 오류!.");
                    }
                }
            }
        }

        public RequestTask(String url, ContentValues values, ContentValues fileValues)
        {
            this.url       = url;
            this.values    = values;
            this.fileValues = fileValues;

            // Null maps become empty ones, so the size logging below and the uploader's loops can
            // run without null checks.
            if (fileValues==null)
                this.fileValues = new ContentValues();
            if (this.values==null)
                this.values = new ContentValues();

            // 비밀번호는 로그에 남기지 않는다.
            ContentValues loggedValues = new ContentValues(this.values);
            if (loggedValues.containsKey("user_pwd"))
                loggedValues.put("user_pwd", "****");

            Log.d("HttpCmd", ">>> url::" + url);
            Log.d("HttpCmd", ">>> [" + this.values.size() + "] values::" + loggedValues.toString());
            Log.d("HttpCmd", ">>> [" + this.fileValues.size() + "] values::" + this.fileValues.toString());
        }
    }
}
