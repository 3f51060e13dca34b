/*
 * Sends a submission's title, text, video URL, base submission and attribute map to the server,
 * then writes the returned PhaseSubmission into the DataManager cache and removes the phase's
 * draft. onRun clears the error slot in ResultKeeper and then runs postSubmission, whose
 * NetworkRequest reads the client Data. On a FailedTaskException, onRun stores the message and
 * rethrows. A CanceledTaskException passes through without touching ResultKeeper.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;

import java.util.HashMap;

/**
 * Posts a new submission to a phase (phaseCode set) or updates an existing one (submissionCode
 * set). The failure message is also kept in ResultKeeper for a screen that was paused meanwhile.
 */
public class SubmissionCommand extends NetworkCommand<SubmissionCommand.Data> {

    /**
     * Client data of the command, parcelled field by field; attrMap travels as a Serializable
     * HashMap and may be null.
     */
    public static class Data implements Parcelable {
        public String phaseCode;
        public String submissionCode;
        public String title;
        public String text;
        public String videoUrl;
        public String baseSubmissionCode;
        public HashMap<String, String> attrMap;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order of writes must match Data(Parcel); changing one side without the other shifts
         * every field that follows.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.phaseCode);
            dest.writeString(this.submissionCode);
            dest.writeString(this.title);
            dest.writeString(this.text);
            dest.writeString(this.videoUrl);
            dest.writeString(this.baseSubmissionCode);
            dest.writeSerializable(this.attrMap);
        }

        public Data() {
        }

        /**
         * The unchecked cast holds because writeToParcel wrote attrMap as a HashMap<String,
         * String>.
         */
        @SuppressWarnings("unchecked")
        protected Data(Parcel in) {
            this.phaseCode = in.readString();
            this.submissionCode = in.readString();
            this.title = in.readString();
            this.text = in.readString();
            this.videoUrl = in.readString();
            this.baseSubmissionCode = in.readString();
            this.attrMap = (HashMap<String, String>) in.readSerializable();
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

    public SubmissionCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        ResultKeeper resultKeeper = ResultKeeper.getInstance();
        // Cleared first, so ResultKeeper only holds a failure of this run.
        resultKeeper.resetSubmissionErrorMessage();
        try {
            // Read before the request so that phaseCode is at hand for the draft step once the
            // server has answered.
            Data data = getClientData();
            PhaseSubmission phaseSubmission = postSubmission();

            // The server has taken the submission, so the cache follows even if canceled now.
            DataManager manager = SoldevikApplication.getInstance().getDataManager();
            manager.updateSubmission(phaseSubmission);
            // Drafts exist only for new submissions, keyed by phase.
            if (data.phaseCode != null) {
                manager.deleteSubmissionDraft(data.phaseCode);
            }
        } catch (FailedTaskException e) {
            resultKeeper.saveSubmissionErrorMessage(e.getMessage());
            throw e;
        }
    }

    /**
     * Both codes and every other field are passed as they are, null or not; the result is the
     * server's copy of the submission, which refreshes the cache.
     */
    private PhaseSubmission postSubmission() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<PhaseSubmission>() {
            @Override
            protected PhaseSubmission invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                return endPoint.postSubmission(data.phaseCode, data.submissionCode, data.title, data.text,
                        data.videoUrl, data.baseSubmissionCode, data.attrMap);
            }
        }.invokeNetworkRequest();
    }
}
