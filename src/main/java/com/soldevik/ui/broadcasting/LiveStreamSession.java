/*
 * Creates a live stream on the server through the application's ServiceHelper, keeps it, pings it
 * to check it is still alive, and deletes it on close. requestSession and pingSession each store
 * the one shared callback, register the one result listener and start a request. The listener
 * matches each result by request id, clears that id and the callback, reports to the callback it
 * captured beforehand and then unregisters itself. Only the four request strings and the created
 * LiveStream are parcelled, so a restored session has no pending request ids and no callback.
 */
package com.soldevik.ui.broadcasting;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.LiveStream;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.LiveStreamCommand;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.util.SoldevikHelper;

public class LiveStreamSession implements Parcelable {

  private transient int liveStreamRequestId = 0;
  private transient int pingRequestId = 0;
  private LiveStream liveStream;
  private final transient ServiceHelper serviceHelper;
  private final String projectAlias;
  private final String title;
  private final String description;
  private final String participationCode;
  private transient LiveStreamCallback liveStreamCallback;
  /**
   * Status 0 is success and -1 is an error; any other status clears the id and the callback
   * without calling back. The callback is read before the field is nulled, so the result still
   * reaches the caller, with the no-op callback used when none is set.
   */
  private BaseServiceHelper.OnServiceResultListener listener = new BaseServiceHelper.OnServiceResultListener() {
    @Override
    public void onServiceResult(Request req, int status, Result result) {
      final LiveStreamCallback liveStreamCallback = LiveStreamSession.this.liveStreamCallback != null ?
        LiveStreamSession.this.liveStreamCallback : preventingNPECallback;
      if (req.forCommand(LiveStreamCommand.class) && req.requestId == liveStreamRequestId) {
        LiveStreamSession.this.liveStreamCallback = null;
        liveStreamRequestId = 0;
        if (status == 0) {
          LiveStreamCommand.Data data = (LiveStreamCommand.Data) result.clientData;
          liveStream = data.liveStream;
          liveStreamCallback.onLiveStreamCreated(liveStream);
        } else if (status == -1) {
          liveStreamCallback.onLiveStreamCreatingError(result.errorMessage);
        }
        serviceHelper.removeListener(listener);
      } else if (req.forCommand(LiveStreamCommand.class) && req.requestId == pingRequestId) {
        LiveStreamSession.this.liveStreamCallback = null;
        pingRequestId = 0;
        if (status == 0) {
          liveStreamCallback.onLiveStreamAlive(liveStream);
        } else if (status == -1) {
          // An expired channel also drops the stored stream, so a later closeSession sends no
          // delete for it.
          if (SoldevikHelper.isChannelExpired(result.errorMessage)) {
            liveStream = null;
            liveStreamCallback.onLiveStreamExpired(result.errorMessage);
          } else {
            liveStreamCallback.onLiveStreamPingError(result.errorMessage);
          }
        }
        serviceHelper.removeListener(listener);
      }
    }
  };

  /**
   * Does nothing on every event; used when a result arrives after the callback was cleared.
   */
  private LiveStreamCallback preventingNPECallback = new LiveStreamCallback() {
    @Override
    public void onLiveStreamCreated(LiveStream liveStream) {
    }

    @Override
    public void onLiveStreamAlive(LiveStream liveStream) {
    }

    @Override
    public void onLiveStreamExpired(String errorMessage) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onLiveStreamCreatingError(String errorMessage) {
    }

    @Override
    public void onLiveStreamPingError(String errorMessage) {
    }
  };

  public static final Parcelable.Creator<LiveStreamSession> CREATOR
    = new Parcelable.Creator<LiveStreamSession>() {
    public LiveStreamSession createFromParcel(Parcel in) {
      return new LiveStreamSession(in);
    }

    public LiveStreamSession[] newArray(int size) {
      return new LiveStreamSession[size];
    }
  };

  /**
   * Reads the fields in the same order writeToParcel writes them. The service helper is not
   * parcelled and is fetched from the application again.
   */
  protected LiveStreamSession(Parcel in) {
    projectAlias = in.readString();
    title = in.readString();
    description = in.readString();
    participationCode = in.readString();
    liveStream = in.readParcelable(LiveStream.class.getClassLoader());
    serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
  }

  public LiveStreamSession(String projectAlias, String title, String description, String participationCode) {
    this.projectAlias = projectAlias;
    this.title = title;
    this.description = description;
    this.participationCode = participationCode;
    serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
  }

  public LiveStream getLiveStream() {
    return liveStream;
  }

  public boolean isLiveStreamRequestPending() {
    // A zero id means no create request has been started.
    return liveStreamRequestId != 0 && serviceHelper.isPending(liveStreamRequestId);
  }

  public void requestSession(Context context,
                             FragmentManager fragmentManager,
                             LiveStreamCallback liveStreamCallback) {
    this.liveStreamCallback = liveStreamCallback;
    serviceHelper.addListener(listener);
    // The returned id is what the listener compares results against, and it is also passed to the
    // progress dialog.
    liveStreamRequestId = serviceHelper.getLiveStream(projectAlias, title, description, participationCode);
    // A null FragmentManager starts the request without a progress dialog.
    if (fragmentManager != null) {
      ProgressDialogFragment.newInstance(
        liveStreamRequestId,
        null,
        context.getString(R.string.please_wait_),
        true,
        true
      ).show(fragmentManager, null);
    }
  }

  /**
   * Cancels the request, unregisters the listener and drops the callback without calling onCancel,
   * so the caller receives no further events.
   */
  public void cancelLiveSessionRequest() {
    if (liveStreamRequestId != 0) {
      serviceHelper.cancelRequest(liveStreamRequestId);
      serviceHelper.removeListener(listener);
      this.liveStreamCallback = null;
    }
  }

  /**
   * A pending create request is cancelled rather than followed by a delete. In every case the
   * stored stream is then cleared, so a second call sends no delete for the same stream.
   */
  public void closeSession() {
    if (isLiveStreamRequestPending()) {
      cancelLiveSessionRequest();
    } else if (liveStream != null) {
      serviceHelper.deleteLiveStream(liveStream.data.id);
    }

    this.liveStream = null;
  }

  /**
   * The callback is replaced even when there is no stream; in that case no ping is sent and the
   * callback is never called.
   */
  public void pingSession(LiveStreamCallback liveStreamCallback) {
    this.liveStreamCallback = liveStreamCallback;
    if (liveStream != null) {
      pingRequestId = serviceHelper.pingLiveStream(liveStream.data.id);
      serviceHelper.addListener(listener);
    }
  }

  public void cancelPingLiveSession() {
    if (pingRequestId != 0) {
      serviceHelper.cancelRequest(pingRequestId);
      serviceHelper.removeListener(listener);
      this.liveStreamCallback = null;
    }
  }

  /**
   * No file descriptors are written into the parcel.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(projectAlias);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(participationCode);
    // A null stream is written, and read back, as null.
    dest.writeParcelable(liveStream, 0);
  }

  /**
   * Receives create and ping outcomes; onCancel is never called within this class.
   */
  public interface LiveStreamCallback {
    public void onLiveStreamCreated(LiveStream liveStream);

    public void onLiveStreamAlive(LiveStream liveStream);

    public void onLiveStreamExpired(String errorMessage);

    public void onCancel();

    public void onLiveStreamCreatingError(String errorMessage);

    public void onLiveStreamPingError(String errorMessage);
  }
}
