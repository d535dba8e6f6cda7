package cz.calvetia.weathergraph;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implementation of a headless Fragment that runs an AsyncTask to
 * fetch data from the network.
 */
public class NetworkFragment extends Fragment {
  public static final String TAG = "NetworkFragment";

  private static final String URL_KEY = "UrlKey";

  private DownloadCallback mCallback;
  private DownloadTask mDownloadTask;

  /**
   * Static initializer for NetworkFragment that sets the URL of the host it will be downloading
   * from.
   */
  public static NetworkFragment getInstance(FragmentManager fragmentManager, String url) {
    // Recover the NetworkFragment if it already exists.
    NetworkFragment networkFragment = (NetworkFragment) fragmentManager.findFragmentByTag(NetworkFragment.TAG);

    // No retained reference to the fragment, create it.
    if (networkFragment == null) {
      // The url is stored only when a new fragment is created; a fragment that already exists
      // keeps its earlier arguments.
      networkFragment = new NetworkFragment();

      Bundle args = new Bundle();
      args.putString(URL_KEY, url);
      networkFragment.setArguments(args);

      // commit() runs later, so a lookup before it executes still misses this fragment.
      fragmentManager.beginTransaction().add(networkFragment, TAG).commit();
    }

    return networkFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retain this Fragment across configuration changes in the host Activity.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement DownloadCallback or this cast throws ClassCastException. Reattaching
    // after a configuration change binds the callback to the new Activity.
    mCallback = (DownloadCallback) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clear reference to host Activity to avoid memory leak.
    mCallback = null;
  }

  @Override
  public void onDestroy() {
    // Cancel tasks to avoid memory leaks.
    cancelDownload();

    super.onDestroy();
  }

  /**
   * Start non-blocking execution of DownloadTask.
   */
  public void startDownload(String url) {
    // Only one task runs at a time. An AsyncTask can execute only once, so each download gets a
    // new one.
    cancelDownload();
    mDownloadTask = new DownloadTask();
    mDownloadTask.execute(url);
  }

  /**
   * Cancel (and interrupt if necessary) any ongoing DownloadTask execution.
   */
  public void cancelDownload() {
    if (mDownloadTask != null) {
      // true lets the running background thread be interrupted.
      mDownloadTask.cancel(true);
      mDownloadTask = null;
    }
  }

  /**
   * Implementation of AsyncTask that runs a network operation on a background thread.
   */
  private class DownloadTask extends AsyncTask<String, Integer, DownloadTask.Result> {

    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before doInBackground. Only Wi-Fi and mobile connections are
      // accepted. Otherwise the callback gets null and the task is cancelled, so onCancelled runs
      // instead of onPostExecute and calls finishDownloading.
      if (mCallback != null) {
        NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()
                || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
          // If no connectivity, cancel task and update Callback with null data.
          mCallback.updateFromDownload(null);
          cancel(true);
        }
      }
    }

    @Override
    protected Result doInBackground(String... urls) {
      // Stays null when no URL is given, and then onPostExecute does nothing, not even
      // finishDownloading.
      Result result = null;
      if (!isCancelled() && urls != null && urls.length > 0) {
        String urlString = urls[0];
        try {
          URL url = new URL(urlString);
          String resultString = downloadUrl(url);
          if (resultString == null) {
            throw new IOException("No response received.");
          }
          result = new Result(resultString);
        } catch(Exception e) {
          // Any failure, including a malformed URL or an HTTP error, is carried in Result rather
          // than thrown.
          result = new Result(e);
        }
      }
      return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      // Publish the progress of the download process to the Callback.
      if (values.length >= 2 && mCallback != null) {
        mCallback.onProgressUpdate(values[0], values[1]);
      }
    }

    @Override
    protected void onPostExecute(Result result) {
      // An error message goes through updateFromDownload just like a body, so the receiver gets
      // the message text in place of data. finishDownloading follows in both cases.
      if (result != null && mCallback != null) {
        if (result.mException != null) {
          // Update the download status.
          mCallback.updateFromDownload(result.mException.getMessage());
        } else if (result.mResultValue != null) {
          // Update the response.
          mCallback.updateFromDownload(result.mResultValue);
        }
        // Finish the download process.
        mCallback.finishDownloading();
      }
    }

    /**
     * Called instead of onPostExecute after a cancel; finishes the download so that the next one
     * can start.
     */
    @Override
    protected void onCancelled(Result result) {
      if (mCallback != null) {
        mCallback.finishDownloading();
      }
    }

    /**
     * Defines work to perform on the background thread.
     *
     * @param url The URL to download from.
     * @return The response body as a String.
     */
    private String downloadUrl(URL url) throws IOException {
      InputStream stream = null;
      HttpURLConnection connection = null;
      String result = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
        // Timeout for read and connect is in milliseconds.
        connection.setReadTimeout(30 * 1000);
        connection.setConnectTimeout(30 * 1000);
        // HTTP method to use
        connection.setRequestMethod("GET");
        // Establish a connection
        connection.setDoInput(true);
        connection.connect();

        publishProgress(DownloadCallback.Progress.CONNECT_SUCCESS);
        int responseCode = connection.getResponseCode();
        // Any status other than 200, including 204, becomes an IOException.
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP error code: " + responseCode);
        }

        // Retrieve the response body as an InputStream
        stream = connection.getInputStream();
        publishProgress(DownloadCallback.Progress.GET_INPUT_STREAM_SUCCESS, 0);

        if (stream != null) {
          // Converts Stream to String.
          result = readStream(stream, 16 * 1024 * 1024);
          publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_SUCCESS, 0);
        }
      } finally {
        // Close Stream and disconnect HTTP connection.
        if (stream != null) {
          stream.close();
        }
        if (connection != null) {
          connection.disconnect();
        }
      }
      // Null only when getInputStream returned null; doInBackground turns that into an error.
      return result;
    }

    /**
     * Converts the contents of an InputStream to a String.
     */
    private String readStream(InputStream stream, int maxReadSize)
            throws IOException {
      Reader reader = null;
      // Decodes as UTF-8 whatever the response charset. Reads until end of stream or maxReadSize
      // chars, whichever comes first, so a longer body is cut off. The full buffer, 32 MiB for 16
      // Mi chars, is allocated before reading.
      reader = new InputStreamReader(stream, "UTF-8");
      char[] rawBuffer = new char[maxReadSize];
      int readSize = 0;
      int readBytes = 0;
      while (readSize < maxReadSize && readBytes != -1)
      {
        // Adds the previous read's count before the next read, so the -1 at end of stream is never
        // added.
        readSize += readBytes;
        readBytes = reader.read(rawBuffer, readSize, maxReadSize - readSize);

        // Publish the progress to the Callback.
        int percentCompleted = (int)Math.min(100L * readSize / maxReadSize, 100);
        publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_IN_PROGRESS, percentCompleted);
      }
      String result = null;
      if (readSize != -1) {
        int finalSize = Math.min(readSize, maxReadSize);
        result = new String(rawBuffer, 0, finalSize);
      }

      return result;
    }

    /**
     * Wrapper class that serves as a union of a result value and an exception. When the download
     * task has completed, either the result value or exception can be a non-null value.
     * This allows you to pass exceptions to the UI thread that were thrown during doInBackground().
     */
    class Result {
      public String mResultValue;
      public Exception mException;
      /**
       * Each constructor sets only its own field; the other stays null.
       */
      public Result(String resultValue) {
        mResultValue = resultValue;
      }
      public Result(Exception exception) {
        mException = exception;
      }
    }
  }
}
