/*
 * Contract for the pluggable HTTP layer: AbstractEndPoint hands it a Request and an optional
 * progress listener and gets back a Response. AbstractEndPoint maps the IOExceptions itself.
 */
package com.soldevik.network.core.wrapper;

import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.Request;
import com.soldevik.network.core.Response;
import com.soldevik.network.core.exception.CommunicationException;

import java.io.IOException;

public interface HttpClientWrapper {

    public Response execute(Request request, AbstractEndPoint.OnProgressListener onProgressListener) throws CommunicationException, IOException;

}
