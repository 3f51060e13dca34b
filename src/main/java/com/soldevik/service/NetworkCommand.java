/*
 * Base for commands that make calls against the shared SoldevikMobileEndPoint and turn network
 * errors into the task framework's exceptions. A subclass creates a NetworkRequest, puts the
 * actual call in invoke, and calls invokeNetworkRequest. That method maps server error responses,
 * communication failures and authentication failures to FailedTaskException with a message, and
 * interrupted transfers to CanceledTaskException.
 */
package com.soldevik.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.quadetix.yacose.handler.CommonCommand;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.core.exception.InterruptedCommunicationException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;

public abstract class NetworkCommand<T extends Parcelable> extends CommonCommand<T> {

	public NetworkCommand(Context context, Intent intent) {
		super(context, intent);
	}

	private SoldevikMobileEndPoint endPoint = SoldevikMobileEndPoint.getInstance();

	public abstract class NetworkRequest<K> {
		protected abstract K invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException,
				CanceledTaskException, AuthenticationException;

		public K invokeNetworkRequest() throws FailedTaskException, CanceledTaskException {
			try {
				return invoke(endPoint);

			} catch (ErrorResponseException e) {
				String errorMessage = e.extractErrorMessage();
				throw new FailedTaskException(errorMessage, e);
			} catch (InterruptedCommunicationException e) {
				throw new CanceledTaskException(e);
			} catch (CommunicationException e) {
				// The failure message is the localized string for the exception's resource id,
				// looked up through the command's context.
				throw new FailedTaskException(NetworkCommand.this.getContext().getString(e.getErrorMessageId()), e);
			} catch (AuthenticationException e) {
				throw new FailedTaskException("auth token is not valid", e);
			}
		}
	}


}
