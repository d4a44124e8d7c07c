/*
 * Uploads one file to the server's upload endpoint as a multipart form POST on a new background
 * thread, and reports the outcome through the listener. Each public send method builds a request
 * body, either from a content Uri or from a file path, stores its per-call values in fields and
 * then hands off to send. send reads the client and station ids from the data store and adds form
 * fields according to the Type given at construction. The Type also supplies the form's "type"
 * value and the fallback media type. userId and email stay in fields between calls on the same
 * instance.
 */
package com.sollavo.core.requests;

import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesUploader extends ModelRequest {
    private static final String END_POINT = "/V2UploadFile.ashx";
    // Request arguments
    private static final String CLIENT_ID_KEY = "userid";
    private static final String STATION_ID_KEY = "stationid";
    private static final String FILE_TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String USER_ID_KEY = "user_id";
    private static final String USER_EMAIL_KEY = "email";
    private static final String USER_COMPLAINTS_KEY = "complaintDetails";
    private static final String FILE_KEY = "file";
    private static final String APP_DETAILS_KEY = "deviceDetails";

    /**
     * Each uploader owns its own OkHttpClient and uses it only for the background call in send.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private String stationId;
    private String clientId;
    private String userId;
    private String email;
    /**
     * Set once by the public constructor; it decides which optional form fields are added and the
     * default media type.
     */
    private Type fileType;
    private OnResponseListener listener;

    /**
     * Leaves fileType null, so it is only reached through the public constructor, which sets the
     * type right after.
     */
    private FilesUploader(OnResponseListener listener) {
        this.listener = listener;
    }

    public FilesUploader(Type type, OnResponseListener listener) {
        this(listener);
        this.fileType = type;
    }

    /**
     * Returns the named column of the first row for the Uri. It returns "" when the query gives no
     * cursor or no rows, and also when the column is missing or the query throws, because the
     * exception is caught. The result can be null if the cell itself is null.
     */
    private String getCursorFieldFromUri(Uri resourceUri, String fieldName) {
        String res = "";
        try (Cursor cursor = SollavoApplication.getAppContext().getContentResolver().query(resourceUri, null, null, null, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                return res;
            }
            int idx = cursor.getColumnIndexOrThrow(fieldName);
            cursor.moveToFirst();
            res = cursor.getString(idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Listener callbacks run on this new thread, not on the caller's. An IOException thrown from
     * onSuccess is caught below and then also leads to onFailure.
     */
    private void send(String title, String fileName, RequestBody reqFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Retrieve some required information for this request
                    ClientModel clientModel = SollavoDataStore.getInstance().getClientModel(false);
                    // Falls back to "" when there is no client model, so the userid part is still
                    // added.
                    clientId = clientModel != null ? clientModel.getClientId() : "";
                    stationId = SollavoDataStore.getInstance().getCurrentStationId();
                    // Form a multiPart form to be sent to server
                    MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(CLIENT_ID_KEY, clientId)
                            .addFormDataPart(STATION_ID_KEY, stationId)
                            .addFormDataPart(FILE_KEY, fileName, reqFile)
                            .addFormDataPart(FILE_TYPE_KEY, fileType.keyType);
                    // The text goes under complaintDetails for REPORT and under title for every
                    // other type. An empty title adds neither, so sendBitmap, which passes "",
                    // never sends a title.
                    if (!TextUtils.isEmpty(title)) {
                        if (fileType == Type.REPORT) {
                            requestBuilder.addFormDataPart(USER_COMPLAINTS_KEY, title);
                        } else {
                            requestBuilder.addFormDataPart(TITLE_KEY, title);
                        }
                    }
                    // EMAIL_IMAGE also sends the userId stored by sendBitmap. REPORT adds the
                    // email only if it is non-empty, and always adds device details from
                    // getRequestParams. RECORD adds nothing extra.
                    if (fileType == Type.EMAIL_IMAGE) {
                        requestBuilder.addFormDataPart(USER_ID_KEY, userId);
                    } else if (fileType == Type.REPORT) {
                        if (!TextUtils.isEmpty(email) ) {
                            requestBuilder.addFormDataPart(USER_EMAIL_KEY, email);
                        }
                        requestBuilder.addFormDataPart(APP_DETAILS_KEY, getRequestParams().toString());
                    }
                    RequestBody requestBody = requestBuilder.build();

                    // Create a new request to be send
                    Request request = new Request.Builder()
                            .url(SollavoClient.getAbsoluteUrl(END_POINT))
                            .post(requestBody).build();

                    // Send a new request
                    Logger.logD("REPORT_PROBLEM: OkHttp: newCall.execute()");
                    // Blocks this background thread until the server answers or the call throws.
                    Response response = httpClient.newCall(request).execute();
                    // Handle the response by its status code
                    if (response.code() == 200) {
                        Logger.logD("REPORT_PROBLEM: Status code 200. OK");
                        listener.onSuccess(response);
                    } else {
                        String message = response.message();
                        String body = response.body().string();
                        Logger.logD("REPORT_PROBLEM: Failed to send report." +
                                " Response code: " + response.code() + "\n" +
                                " RESPONSE MESSAGE: " + message + "\n" +
                                " RESPONSE BODY:" + body);
                        listener.onFailure();
                    }
                } catch (Exception e) {
                    Logger.logD("REPORT_PROBLEM: Failed to send report ERROR: " + e);
                    e.printStackTrace();
                    listener.onFailure();
                }
            }
        }).start();
    }

    /**
     * Sends bitmap image to server
     */
    public void sendBitmap(Uri uri, String userId) throws IOException {
        this.userId = userId;
        // If the resolver returns no stream, nothing is sent and no listener callback fires.
        final InputStream imageStream = SollavoApplication.getAppContext().getContentResolver().openInputStream(uri);
        if (imageStream != null) {
            // The whole stream is read, whatever available() reports: a provider's stream may
            // report less than the full size.
            byte[] buf = Okio.buffer(Okio.source(imageStream)).readByteArray();
            String mimeType = getCursorFieldFromUri(uri, MediaStore.Images.Media.MIME_TYPE);
            final MediaType type = TextUtils.isEmpty(mimeType) ? fileType.type : MediaType.parse(mimeType);
            RequestBody reqFile = RequestBody.create(type, buf, 0, buf.length);
            String fileName = getCursorFieldFromUri(uri, MediaStore.Images.ImageColumns.DISPLAY_NAME);
            // The image bytes are already fully in memory, so closing the stream after send starts
            // its thread does not affect the upload.
            send("", fileName, reqFile);
            imageStream.close();
        }
    }

    /**
     * Sends record file to server
     */
    public void sendRecord(String path, String shoutName) {
        File file = new File(path);
        // The body reads the file when the request is written on the background thread. The path
        // is not checked here.
        RequestBody reqFile = RequestBody.create(fileType.type, file);
        send(shoutName, file.getName(), reqFile);
    }

    /**
     * Sends report to server
     */
    public void sendReport(String path, String email, String collectedReports) {
        File file = new File(path);
        RequestBody reqFile = RequestBody.create(fileType.type, file);
        // Stored before send so that the background thread can read it when it adds the REPORT
        // fields.
        this.email = email;
        send(collectedReports, file.getName(), reqFile);
    }


    @Override
    protected String getRequestType() {
        // Returns the Type's keyType, for example "logReport" for REPORT.
        return fileType.keyType;
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }

    @Override
    public Model createModel(final JSONObject json) throws JSONException {
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        return null;
    }

    /**
     * Pairs the value sent in the "type" form field with the media type used when no better one is
     * known.
     */
    public enum Type {
        RECORD("shoutout", MediaType.parse("audio/mpeg")),
        EMAIL_IMAGE("profileImage", MediaType.parse("image/*")),
        REPORT("logReport", MediaType.parse("text/plain"));

        String keyType;
        MediaType type;

        Type(String keyType, MediaType mediaType) {
            this.keyType = keyType;
            this.type = mediaType;
        }
    }

    /**
     * Both callbacks are invoked on the uploader's background thread.
     */
    public interface OnResponseListener {
        void onSuccess(Response response) throws IOException;

        void onFailure();
    }
}
