package cz.calvetia.weathergraph;

import android.net.NetworkInfo;

/**
 * Implemented by the host Activity. NetworkFragment casts its context to this and calls these
 * methods from AsyncTask's UI-thread callbacks.
 */
public interface DownloadCallback {
  /* Used to update the UI of data received. */
  void updateFromDownload(String result);

  /* Used to obtain information about the current network. */
  NetworkInfo getActiveNetworkInfo();

  /* Used to update UI to provide user feedback. */
  void onProgressUpdate(int progressCode, int percentComplete);

  /* Used to notify the Activity that the Download is finished. */
  void finishDownloading();

  /** Indicates the type of progress update that occurred.
   *
   * <p>One of ERROR{@value ERROR}, CONNECT_SUCCESS{@value CONNECT_SUCCESS},
   * GET_INPUT_STREAM_SUCCESS{@value GET_INPUT_STREAM_SUCCESS},
   * PROCESS_INPUT_STREAM_IN_PROGRESS{@value PROCESS_INPUT_STREAM_IN_PROGRESS},
   * PROCESS_INPUT_STREAM_SUCCESS{@value PROCESS_INPUT_STREAM_SUCCESS}
   */
  interface Progress {
    /**
     * Codes follow the download stages in ascending order.
     */
    int ERROR = -1;
    int CONNECT_SUCCESS = 0;
    int GET_INPUT_STREAM_SUCCESS = 1;
    int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
    int PROCESS_INPUT_STREAM_SUCCESS = 3;
  }
}
