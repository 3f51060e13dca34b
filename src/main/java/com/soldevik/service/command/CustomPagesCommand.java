/*
 * Requests the list of custom pages from the mobile endpoint and puts the returned list into the
 * client data's parcelableList.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.model.CustomPage;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.command.data.ParcelableListContainer;

import java.util.List;

public class CustomPagesCommand extends NetworkCommand<ParcelableListContainer> {

    public CustomPagesCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // The list is assigned as returned, with no cancellation check after the request.
        getClientData().parcelableList = getCustomPages();
    }

    /**
     * Returns what getCustomWebCommands yields, run through NetworkRequest so that endpoint errors
     * surface as the declared task exceptions.
     */
    public List<CustomPage> getCustomPages() throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<List<CustomPage>>() {
            @Override
            protected List<CustomPage> invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException,
                CanceledTaskException, AuthenticationException {
                return endPoint.getCustomWebCommands();
            }
        }.invokeNetworkRequest();
    }

}
