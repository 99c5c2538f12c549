package com.jalvazo.camaliot;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Runnable in a separate thread and reports Start/Progress/Finish back to the main thread.
 * <p>
 * The caller supplies an Async.ResponseHandler, whose overridden methods
 * will contain the actions for Start/Progress/Finish - as required
 * <ul>
 *     <li>onStarted  - some UI blocking</li>
 *     <li>onProgess  - some (optional) information in case of protracted processing</li>
 *     <li>onEnded    - UI enabling again, status info, etc.</li>
 * </ul>
 * The running task reports through the Poster of Async.Background.
 */
public class Async {
  static private final String TAG = "RudisAsync";


  // Light Runnable execution in separate Thread with basic reporting back to main activity Handler,
  // which has implemented the method Async.ResponseHandler
  public static class Background {

    private final ResponseHandler mResponseHandler;
    private final OsHandler MyOsHandler;
    private final Background.Poster m_Poster;
    private final ExecutorService mExecutorBackground;

    /**
     * Called from the worker thread; each post becomes a Message, so the ResponseHandler callbacks
     * run on the OsHandler's thread instead.
     */
    private class Poster extends Async.Poster {
      public void postStart(String name) {
        Bundle aData = new Bundle();
        aData.putString(keyName, name);
        sendMyMessage(Reports.Start, aData);
      }
      public void postProgress(long numProcessed, long numTotal) {
        Bundle aData = new Bundle();
        aData.putLong(keyNumProcessed, numProcessed);
        aData.putLong(keyNumTotal, numTotal);
        sendMyMessage(Reports.Progress, aData);
      }
      public void postFinish(String name, boolean bSuccess, long numProcessed) {
        Bundle aData = new Bundle();
        aData.putString(keyName, name);
        aData.putBoolean(keySuccess, bSuccess);
        aData.putLong(keyNumProcessed, numProcessed);
        sendMyMessage(Reports.Finished, aData);
      }
    } // Poster

    public Background( ResponseHandler responseHandler) {
      mResponseHandler = responseHandler;
      // The no-argument Handler binds to the Looper of the constructing thread, so Background must
      // be created on the thread that is to receive the callbacks, usually the main thread.
      MyOsHandler = new OsHandler();
      m_Poster = new Poster();
      mExecutorBackground = Executors.newSingleThreadExecutor();
    }

    public Async.Poster getPoster() {
      return m_Poster;
    }

    /**
     * One task per instance: the executor is shut down right after the first call, so a second
     * execute() is rejected with RejectedExecutionException.
     */
    public void execute(Runnable cmd){
      mExecutorBackground.execute(cmd);
      mExecutorBackground.shutdown(); // the executor can accept no new Tasks, but will process the current single Task
    }

    private boolean sendMyMessage(Reports whatNr, Bundle data) {
      Message msg = Message.obtain(null, whatNr.ordinal());
      if (null != data) {
        msg.setData(data);
      } // if parameters need to send
      return MyOsHandler.sendMessage(msg);
    } // SendMyMessage


    /**
     * OsHandler reads mResponseHandler of its Background, so it stays an inner class, and the
     * HandlerLeak lint warning is suppressed.
     */
    @SuppressLint("HandlerLeak")
    private class OsHandler extends Handler {
      public void handleMessage(Message  msg) {
        super.handleMessage(msg);
        // msg.what is decoded against Zipper.Reports, while the sender uses Async.Reports
        // ordinals, so both enums must keep Start, Progress and Finished at the same positions. A
        // what outside that range throws ArrayIndexOutOfBoundsException.
        Zipper.Reports wh = Zipper.Reports.values()[msg.what];
        switch (wh) {
          case Start: {
            String name = msg.getData().getString(keyName);
            mResponseHandler.onStarted(name);
            break;
          }
          case Progress: {
            Bundle data = msg.getData();
            // A missing key reads as 0 here, and as false for the success flag.
            long numProcessed = data.getLong(keyNumProcessed, 0);
            long numTotal = data.getLong(keyNumTotal, 0);
            mResponseHandler.onProgress(numProcessed, numTotal);
            break;
          }
          case Finished: {
            Bundle data = msg.getData();
            String name = data.getString(keyName);
            boolean success = data.getBoolean(keySuccess);
            long numProcessed = data.getLong(keyNumProcessed, 0);
            mResponseHandler.onEnded(name, success, numProcessed);
            break;
          }
        } // switch
      } // handleMessage

    } // OsHandler

  } // Background


  // Light Runnable execution in separate Thread with basic reporting back to main activity Handler,
  // which has implemented the method Async.ResponseHandler
  public static class HandlerOld extends Handler {
    private ResponseHandler mResponseHandler;
    ExecutorService mExecutorBackground = Executors.newSingleThreadExecutor();

    /**
     * As with Background, super() binds to the constructing thread's Looper; this object posts to
     * itself and handles its own messages.
     */
    public HandlerOld( ResponseHandler responseHandler) {
      super();
      mResponseHandler = responseHandler;
    }


    public void execute(Runnable cmd){
      mExecutorBackground.execute(cmd);
      mExecutorBackground.shutdown(); // the executor can accept no new Tasks, but will process the current single Task
    }


    private boolean sendMessage(Reports whatNr, Bundle data) {
      Message msg = Message.obtain(null, whatNr.ordinal());
      if (null != data) {
        msg.setData(data);
      } // if parameters need to send
      // The argument is a Message, so this resolves to the inherited Handler.sendMessage(Message),
      // not this private overload.
      return sendMessage(msg);
    } // SendMyMessage


    public void postStart(String name) {
      Bundle aData = new Bundle();
      aData.putString(keyName, name);
      sendMessage(Reports.Start,aData);
    }

    public void postProgress(long numProcessed, long numTotal) {
      Bundle aData = new Bundle();
      aData.putLong(keyNumProcessed, numProcessed);
      aData.putLong(keyNumTotal, numTotal);
      sendMessage(Reports.Progress, aData);
    }

    public void postFinish(String name, boolean bSuccess, long numProcessed) {
      Bundle aData = new Bundle();
      aData.putString(keyName, name);
      aData.putBoolean(keySuccess, bSuccess);
      aData.putLong(keyNumProcessed, numProcessed);
      sendMessage(Reports.Finished, aData);
    }


    public void handleMessage(Message  msg) {
      super.handleMessage(msg);
      Zipper.Reports wh = Zipper.Reports.values()[msg.what];
      switch (wh) {
        case Start: {
          String name = msg.getData().getString(keyName);
          mResponseHandler.onStarted(name);
          break;
        }
        case Progress: {
          Bundle data = msg.getData();
          long numProcessed = data.getLong(keyNumProcessed, 0);
          long numTotal = data.getLong(keyNumTotal, 0);
          mResponseHandler.onProgress(numProcessed, numTotal);
          break;
        }
        case Finished: {
          Bundle data = msg.getData();
          String name = data.getString(keyName);
          boolean success = data.getBoolean(keySuccess);
          long numProcessed = data.getLong(keyNumProcessed, 0);
          mResponseHandler.onEnded(name, success, numProcessed);
          break;
        }
      } // switch
    } // handleMessage

  } // HandlerOld


  /*
  Reports:
    0 _  on Started execution
    1 _  on Progess of execution (i.e. for timer shown to user)
    2 _  on Finished execution (= termination, success, error, abort, which ever)
 */
  public enum Reports {
      Start
    , Progress
    , Finished
  } // Reports

  /**
   * Bundle keys shared by the posting and the handling side; both must use the same names.
   */
  private static final String keySuccess = "Success";
  private static final String keyNumProcessed = "NumProcessed";
  private static final String keyNumTotal = "NumTotal";
  private static final String keyName = "Name";


  /**
   * All three methods run on the handler's thread, in the order the task posted them.
   */
  static public abstract class  ResponseHandler {
    protected abstract void onStarted(String name);
    protected abstract void onProgress(long numProcessed, long numTotal);
    protected abstract void onEnded(String name, boolean bSuccess, long numProcessed);
  }


  static public abstract class  Poster {
    /**
     * Each Poster has its own 100 ms timer, started when the Poster is created; a task can check
     * isTimerOver() to limit how often it calls postProgress.
     */
    private SpanTimer m_Timer = new SpanTimer(100);
    public boolean isTimerOver() {
      return m_Timer.over();
    }
    public abstract void postStart(String name);
    public abstract void postProgress(long numProcessed, long numTotal);
    public abstract void postFinish(String name, boolean bSuccess, long numProcessed);
  }



  /**
   * very simple timer for updating the elapsed time during a (long) process
   */
  static public class SpanTimer {
    final long span;
    long next;

    public SpanTimer(int Span_ms) {
      span = Span_ms;
      next = System.currentTimeMillis() + span;
    }
    @SuppressWarnings("unused")
    public boolean over() {
      long actual = System.currentTimeMillis();
      // Strictly greater, so the first true comes more than span ms after construction.
      if (actual > next) {
        // Example: span 100, next 1000, called at 1350, sets next to 1450 rather than 1100, so a
        // long gap is not followed by a burst of true results.
        next = actual + span; // in case over() was not called several spans ago
        return true;
      }
      return false;
    }
  } // SpanTimer

}
