/*
 * Runs one HTTP GET or POST through OkHttp on its own thread and reports status, length and body
 * chunks to native code through the handle passed to the constructor. The constructor records the
 * handle, URL and timeout, reports STARTING and creates the thread without starting it, so
 * setIsPost, setMethodBody and setUserAgent must be called before start(). The worker sends the
 * request, reports the length and IN_PROGRESS, pushes 4096-byte chunks through supplyData until
 * end of stream or cancel, then reports COMPLETE or ERROR. cancel() zeroes the handle and raises
 * the flag the read loop checks.
 */
package com.talnelix;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Download
{

    private static final int BUFFER_SIZE = 4096;
    /**
     * Status codes handed to the native setStatus: 0 starting, 1 in progress, 2 error or
     * cancelled, 3 complete.
     */
    private static final int DOWNLOAD_COMPLETE = 3;
    private static final int DOWNLOAD_ERROR = 2;
    private static final int DOWNLOAD_INPROGRESS = 1;
    private static final int DOWNLOAD_STARTING = 0;
    private static final OkHttpClient mClient = new OkHttpClient();
    /**
     * Volatile because cancel() writes it from another thread while the worker reads it.
     */
    private volatile long mAndroidDownloadPtr;
    private volatile boolean mCancel;
    private byte mMethodBody[];
    private boolean mIsPost;
    private Runnable mWorker;
    private int mTimeout;
    private String mUrl;
    private String mUserAgent;
    private Thread mThread;
    public Download(long androidDownloadPtr, int timeout, String url)
    {
        mAndroidDownloadPtr = 0L;
        mCancel = false;
        mThread = null;
        mUserAgent = null;
        mIsPost = false;
        mMethodBody = null;
        mWorker = new Runnable() {

            public void run()
            {
                try
                {
                    Request.Builder builder=new Request.Builder();
                    builder.url(mUrl);
                    if (mIsPost)
                        builder.post(RequestBody.create(MediaType.get("application/octet-stream"), mMethodBody));
                    if (mUserAgent != null) {
                        builder.addHeader("User-Agent", mUserAgent);
                    }

                    Request request=builder.build();
                    // newBuilder derives a client with this download's connect timeout in seconds
                    // while sharing the static client's connection pool and dispatcher.
                    Response response= FirebasePerfOkHttpClient.execute(mClient.newBuilder()
                            .connectTimeout(mTimeout, TimeUnit.SECONDS).build().newCall(request));

                    Log.e("OKH","Request with protocol: " +response.protocol().toString()+" : "+mUrl);
                    // When response.isSuccessful() is false, no length or data is sent, only the error
                    // status.
                    if (!response.isSuccessful()) {
                        response.close();
                        onError();
                        return;
                    }
                    long contentLength = response.body().contentLength();
                    // A negative (unknown) content length is reported as 9999999.
                    setLength(mAndroidDownloadPtr, contentLength >= 0L ? contentLength : 9999999L);
                    setStatus(mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);
                    InputStream inputStream = response.body().byteStream();
                    byte buffer[] = new byte[BUFFER_SIZE];
                    int read;
                    // The cancel flag is checked before every read, so cancelling stops after at
                    // most one more 4096-byte chunk; native calls made after cancel() receive the
                    // zeroed handle.
                    while (!mCancel && (read = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                        supplyData(mAndroidDownloadPtr, buffer, read);
                    if (mCancel)
                        setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
                    else
                        setStatus(mAndroidDownloadPtr, DOWNLOAD_COMPLETE);

                    inputStream.close();
                }
                catch(Exception e)
                {

                    // String.valueOf keeps a null exception message from failing the log call.
                    Log.e("Download Error",String.valueOf(e.getMessage()));
                    Log.e("Download Error",e.toString());
                    onError();
                    return;
                }
            }

        };
        mAndroidDownloadPtr = androidDownloadPtr;
        mUrl = url;
        mTimeout = timeout;
        setStatus(mAndroidDownloadPtr, DOWNLOAD_STARTING);
        mThread = new Thread(mWorker);
    }

    public void cancel()
    {
        mAndroidDownloadPtr = 0L;
        mCancel = true;
    }

    public void onError()
    {
        setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
    }
    private native void setLength(long downloadPtr, long length);

    public void setIsPost(boolean isPost)
    {
        mIsPost = isPost;
    }

    public void setMethodBody(byte methodBody[])
    {
        mMethodBody = methodBody;
    }

    public native void setStatus(long downloadPtr, int status);

    public void setUserAgent(String userAgent)
    {
        mUserAgent = userAgent;
    }

    public void start()
    {
        // A Thread can be started only once, so a second start() throws
        // IllegalThreadStateException.
        mThread.start();
    }

    private native void supplyData(long downloadPtr, byte data[], long length);

}
