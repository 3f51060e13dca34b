/*
 * Drives one of three live stream requests from a parcelable request object. onRun picks the
 * request from the client data. With no stream ID, it asks the endpoint for a live stream using
 * the project alias, title, description and participation code, and writes the result back into
 * that same object. With a stream ID, it pings or deletes that stream, depending on justPing. Each
 * request is an anonymous NetworkRequest whose invoke reads the client data, and a cancel check
 * runs just before each one.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.model.LiveStream;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

public class LiveStreamCommand extends NetworkCommand<LiveStreamCommand.Data> {

    /**
     * Carries the input fields for a request and, after a fetch, the returned live stream; as the
     * command's type parameter it is what getClientData returns here.
     */
    public static class Data implements Parcelable {
        public LiveStream liveStream;
        public String streamId;

        public boolean justPing;
        public String projectAlias;
        public String title;
        public String description;
        public String participationCode;

        public Data() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor field for
            // field, so a new field has to be added at the same position in both.
            dest.writeParcelable(this.liveStream, 0);
            dest.writeString(this.streamId);
            // The flag is stored as one byte, 1 for true and 0 for false, and the reader treats
            // any non-zero byte as true.
            dest.writeByte(this.justPing ? (byte) 1 : (byte) 0);
            dest.writeString(this.projectAlias);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeString(this.participationCode);
        }

        protected Data(Parcel in) {
            // LiveStream's own class loader is passed so the nested parcelable can be rebuilt when
            // this object is unparceled.
            this.liveStream = in.readParcelable(LiveStream.class.getClassLoader());
            this.streamId = in.readString();
            this.justPing = in.readByte() != 0;
            this.projectAlias = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.participationCode = in.readString();
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    public LiveStreamCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // TextUtils.isEmpty treats null and "" alike, so both go to the fetch branch; justPing is
        // read only when a stream ID is present, so justPing set with no ID still fetches.
        if (TextUtils.isEmpty(getClientData().streamId)) {
            checkCanceled();
            // Only the fetch branch stores its result; the Response from a ping or delete is
            // discarded, so success there shows only as the absence of an exception.
            getClientData().liveStream = getLiveStream();
        } else {
            if (getClientData().justPing) {
                checkCanceled();
                pingLiveStream();
            } else {
                checkCanceled();
                deleteLiveStream();
            }
        }
    }

    private LiveStream getLiveStream() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<LiveStream>() {
            @Override
            protected LiveStream invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                return endPoint.getLiveStream(data.projectAlias, data.title, data.description, data.participationCode);
            }
        }.invokeNetworkRequest();
    }

    private Response deleteLiveStream() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.deleteLiveStream(getClientData().streamId);
            }
        }.invokeNetworkRequest();
    }

    private Response pingLiveStream() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getLiveStreamPing(getClientData().streamId);
            }
        }.invokeNetworkRequest();
    }
}
