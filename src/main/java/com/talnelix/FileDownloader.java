/*
 * Downloads a URL into a file on a background thread that the constructor starts at once,
 * reporting status changes and percent progress to an optional listener. Status is 0 initially, 1
 * while streaming, 2 on error or cancel and 3 on completion. The worker creates the destination
 * file, connects, requires HTTP 200, records the content length and copies 4096-byte chunks,
 * updating mRead and progress after each one. Both the finishing path and onError run the optional
 * completion callback, and isFileError tells a FileNotFoundException apart from other failures.
 */
package com.talnelix;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader
{

    private static final int BUFFER_SIZE = 4096;
    private volatile boolean mCancel;
    private int mTimeout;
    private String mDestinationFilename;
    private FileDownloaderListener mListener;
    private Runnable mOnComplete;
    private long mRead;
    private Runnable mWorker;
    protected String mUrl;
    private Thread mThread;
    private long mLength;
    private int mStatus;
    private boolean mIsFileError;

    public FileDownloader(String url, String destinationFilename, FileDownloaderListener listener, Runnable onComplete)
    {
        mThread = null;
        mCancel = false;
        mUrl = null;
        // Connect timeout in seconds; multiplied by 1000 before use, so the default is 10000 ms.
        mTimeout = 10;
        // A placeholder divisor for progress when the server gives no usable length, keeping
        // getProgressPercent from dividing by zero.
        mLength = 9999999L;
        mDestinationFilename = null;
        mRead = 0L;
        mListener = null;
        mStatus = 0;
        mOnComplete = null;
        mIsFileError = false;
        mWorker = new Runnable() {

            public void run()
            {
                try
                {
                    File file = new File(mDestinationFilename);
                    OutputStream outputStream = new FileOutputStream(file);
                    URLConnection urlConnection = FirebasePerfUrlConnection.instrument(new URL(mUrl).openConnection());
                    // Assumes an http or https URL; any other scheme fails this cast and reaches
                    // the general catch, which reports an error.
                    HttpURLConnection httpUrlConnection = (HttpURLConnection)urlConnection;
                    httpUrlConnection.setConnectTimeout(1000 * mTimeout);
                    // Any code other than 200, including other 2xx codes, is an error, and the
                    // destination file has already been created empty or truncated.
                    if (httpUrlConnection.getResponseCode() != 200) {
                        outputStream.close();
                        onError();
                        return;
                    }
                    mLength = httpUrlConnection.getContentLength();
                    // Unknown (-1) or zero lengths use the placeholder, so 500000 bytes read then
                    // reports 5 percent.
                    if (mLength <= 0L)
                        mLength = 9999999L;
                    setStatus(1);
                    InputStream inputStream = urlConnection.getInputStream();
                    byte buffer[] = new byte[BUFFER_SIZE];
                    int read;
                    while (!mCancel && (read = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                    {
                        mRead += read;
                        outputStream.write(buffer, 0, read);
                        updateProgress();
                    }
                    outputStream.flush();
                    outputStream.close();
                    // Status is set after the file is closed, and the completion callback then
                    // runs on this worker thread.
                    setStatus(mCancel ? 2 : 3);
                    if (mOnComplete != null)
                        mOnComplete.run();
                    inputStream.close();

                }
                catch(FileNotFoundException e)
                {
                    // Marks a failure to open a file as opposed to a network or protocol error;
                    // onError then reports status 2 and runs the callback.
                    mIsFileError=true;
                    onError();
                }
                catch(Exception exception)
                {
                    mIsFileError=false;
                    exception.printStackTrace();
                    onError();
                    return;
                }
            }

        };
        mDestinationFilename = destinationFilename;
        mListener = listener;
        mOnComplete = onComplete;
        mUrl = url;
        mThread = new Thread(mWorker);
        // The worker starts here, so a listener passed to the constructor sees every status change
        // from 1 onward.
        mThread.start();
    }

    private void onError()
    {
        setStatus(2);
        if (mOnComplete != null)
            mOnComplete.run();
    }

    private void setStatus(int status)
    {
        mStatus = status;
        if (mListener != null)
            mListener.onDownloadStatusChange(status, this);
    }

    private void updateProgress()
    {
        if (mListener != null)
            mListener.onProgressUpdate(getProgressPercent(), this);
    }

    public void cancel()
    {
        mCancel = true;
    }

    public int getProgressPercent()
    {
        // Integer percent of bytes read over length, e.g. 2048 of 4096 gives 50; multiplying by
        // 100 first keeps precision.
        return (int)((mRead * 100L) / mLength);
    }

    public int getStatus()
    {
        return mStatus;
    }

    public boolean isFileError()
    {
        return mIsFileError;
    }

    public void setListener(FileDownloaderListener listener)
    {
        mListener = listener;
    }
}
