/*
 * Fetches one page of the user's submissions for one submission mode and imports it into the data
 * manager. Runs for the same mode are serialized by a fair per-mode lock. Inside the lock, a
 * loading placeholder is added first, then the page is fetched through a NetworkRequest,
 * cancellation is checked, and the page is imported. The finally block removes the placeholder
 * unless the import finished, then releases the lock. The parcelable Data carries the request
 * parameters in and the otherGroupsAffected flag back out.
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
import com.soldevik.type.SubmissionMode;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UserSubmissionsCommand extends NetworkCommand<UserSubmissionsCommand.Data> {
    /**
     * The static block fills this with one fair lock per SubmissionMode constant, so the map is
     * complete before any command runs and is only read afterwards.
     */
    private static final HashMap<SubmissionMode, ReentrantLock> LOCKS =
            new HashMap<SubmissionMode, ReentrantLock>();
    
    static {
        for (SubmissionMode mode : SubmissionMode.values()) {
            LOCKS.put(mode, new ReentrantLock(true));
        }
    }

    public UserSubmissionsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        // the loading placeholder is only removed here when the request fails
        boolean unmarkLoading = true;
        
        Data data = getClientData();
        // data.mode must be non-null, because only the enum constants have locks.
        ReentrantLock lock = LOCKS.get(data.mode);
        
        try {
            // The lock is fair, so commands for the same mode import one at a time in the order
            // they asked for the lock. Commands for different modes do not block each other.
            lock.lock();
            if (manager
                    .addFakeLoadingUserSubmission(
                        data.mode, getRequestId(),
                        data.revision)) {
                // The raw result code 1 with no payload is posted only when
                // addFakeLoadingUserSubmission reports true.
                postRawResult(1, null);
            }

            List<PhaseSubmission> submissions = getSubmissions();
            // A page counts as full when exactly pageSize items came back. For example, pageSize
            // 20 gives true for 20 items and false for 13.
            boolean isFullPage = submissions.size() == data.pageSize;

            // This runs after the network call and before the import, so a canceled command never
            // writes fetched data. The finally block then removes the placeholder.
            checkCanceled();

            // The import's return value is written back into the shared client Data object.
            data.otherGroupsAffected = manager.importUserSubmissions(
                    submissions,
                    data.mode,
                    data.page,
                    data.pageSize,
                    isFullPage,
                    getRequestId(),
                    data.revision);

            // This is cleared only after the import returns. Any exception thrown earlier, from
            // the placeholder, the fetch, the cancel check or the import, leaves it true.
            unmarkLoading = false;
        } finally {
            if (unmarkLoading) {
                manager.unmarkLoadingSubmission(
                        getRequestId(),
                        data.revision);
            }
            // This is unlocked last, so the placeholder cleanup above also happens while the mode
            // is still locked.
            lock.unlock();
        }
    }
    
    private List<PhaseSubmission> getSubmissions() throws FailedTaskException,
            CanceledTaskException {
        return new NetworkRequest<List<PhaseSubmission>>() {
            @Override
            protected List<PhaseSubmission> invoke(SoldevikMobileEndPoint endPoint)
                    throws CommunicationException, ErrorResponseException,
                    CanceledTaskException, AuthenticationException {
                Data data = getClientData();
                // The mode is sent as its string value, not its ordinal.
                return endPoint.getSubmissions(data.group,
                        data.mode.getValue(), data.page, data.pageSize,
                        data.includeLeftField);
            }
        }.invokeNetworkRequest();
    }

    /**
     * Request parameters plus one output flag. The parcel layout must stay in the same field order
     * in writeToParcel and in the Parcel constructor.
     */
    public static class Data implements Parcelable {
        public String group;
        public SubmissionMode mode;
        public int page;
        public int pageSize;
        public int includeLeftField;
        public int revision;
        public boolean otherGroupsAffected;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.group);
            // mode is stored as its enum ordinal, with -1 standing for null. Reordering
            // SubmissionMode constants therefore changes what a stored ordinal maps to.
            dest.writeInt(mode == null ? -1 : this.mode.ordinal());
            dest.writeInt(this.page);
            dest.writeInt(this.pageSize);
            dest.writeInt(this.includeLeftField);
            dest.writeInt(this.revision);
            // The boolean is written as a single byte, 1 or 0. The reader treats any nonzero byte
            // as true.
            dest.writeByte(otherGroupsAffected ? (byte) 1 : (byte) 0);
        }

        public Data() {
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them. Any mismatch shifts every
         * later field.
         */
        protected Data(Parcel in) {
            this.group = in.readString();
            int tmpMode = in.readInt();
            // Maps the ordinal back through values(), so -1 restores null and 1 restores PAST.
            this.mode = tmpMode == -1 ? null : SubmissionMode.values()[tmpMode];
            this.page = in.readInt();
            this.pageSize = in.readInt();
            this.includeLeftField = in.readInt();
            this.revision = in.readInt();
            this.otherGroupsAffected = in.readByte() != 0;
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

}
