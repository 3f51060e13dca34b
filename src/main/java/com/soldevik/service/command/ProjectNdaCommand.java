/*
 * Either sends the NDA acceptance for a project or asks the server for its current NDA state,
 * depending on acceptNda in the client data. Both paths end the same way: after a cancel check,
 * the state is written to the cached project and then to ndaAccepted, the output field the caller
 * reads. A failed or canceled request throws out of onRun first, so neither the cache nor
 * ndaAccepted changes. For example, acceptNda true leads to a successful post, the cache marked
 * accepted and ndaAccepted true.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.ProjectNdaResponse;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

/**
 * Accepts a project's NDA (acceptNda set) or asks the server whether it was accepted already. The
 * outcome goes to the cached project and to ndaAccepted.
 */
public class ProjectNdaCommand extends NetworkCommand<ProjectNdaCommand.Data> {

    /**
     * Client data shared by caller and command: projectAlias and acceptNda are inputs, and
     * ndaAccepted is set by onRun.
     */
    public static class Data implements Parcelable {
        public String projectAlias;
        public boolean acceptNda;
        /**
         * Output field: whether the NDA is accepted after the run.
         */
        public boolean ndaAccepted;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the alias, then both booleans as 1 or 0 bytes, in the order the Parcel
         * constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.projectAlias);
            dest.writeByte(this.acceptNda ? (byte) 1 : (byte) 0);
            dest.writeByte(this.ndaAccepted ? (byte) 1 : (byte) 0);
        }

        public Data() {
        }

        protected Data(Parcel in) {
            this.projectAlias = in.readString();
            this.acceptNda = in.readByte() != 0;
            this.ndaAccepted = in.readByte() != 0;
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

    public ProjectNdaCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        Data data = getClientData();
        boolean accepted;
        // Acceptance counts as done once the post returns without throwing; the reply's content is
        // not examined.
        if (data.acceptNda) {
            postProjectNda();
            accepted = true;
        } else {
            // The query path takes the server's result as the state.
            accepted = getProjectNda().result;
        }
        // A canceled run leaves the cached project as it was.
        checkCanceled();
        // The cache is updated before the output field, and both only after the cancel check.
        SoldevikApplication.getInstance().getDataManager().setNdaAccepted(data.projectAlias, accepted);
        data.ndaAccepted = accepted;
    }

    private Response postProjectNda() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The alias is read from the client data when the request runs.
                return endPoint.postProjectNda(getClientData().projectAlias);
            }
        }.invokeNetworkRequest();
    }

    private ProjectNdaResponse getProjectNda() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<ProjectNdaResponse>() {
            @Override
            protected ProjectNdaResponse invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // Same alias source as the post, so both paths address the same project.
                return endPoint.getProjectNda(getClientData().projectAlias);
            }
        }.invokeNetworkRequest();
    }
}
