/*
 * Fetches place-name suggestions for a search text from the mobile endpoint and stores them as a
 * list in the client data. The constructor reads the text, the lookup kind and an optional limit
 * from the Intent. onRun then sends one request whose endpoint call is chosen by the kind:
 * state/province, country, or city for anything else. The returned array is wrapped as a list
 * before the cancellation check, so a canceled run may already have assigned its result.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.model.ParcelableArrayResponse;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.command.data.ParcelableListContainer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class AutocompleteCommand extends NetworkCommand<ParcelableListContainer<Parcelable>> {

    public static final int CITY_TYPE = 0;
    public static final int STATE_PROVINCE_TYPE = 1;
    public static final int COUNTRY_TYPE = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
    }

    public static final String EXTRA_PARAM_TEXT = "com.soldevik.extra.PARAM_TEXT";
    public static final String EXTRA_PARAM_TYPE = "com.soldevik.extra.PARAM_TYPE";
    public static final String EXTRA_PARAM_LIMIT = "com.soldevik.extra.PARAM_LIMIT";

    private String text;
    private int type;
    /**
     * Boxed so that null can mean no limit extra was sent; null is passed on to the endpoint as
     * is.
     */
    private Integer limit;

    public AutocompleteCommand(Context context, Intent intent) {
        super(context, intent);
        text = intent.getStringExtra(EXTRA_PARAM_TEXT);
        // A missing extra gives 0, which equals CITY_TYPE, so an Intent without a type gets a city
        // lookup.
        type = intent.getIntExtra(EXTRA_PARAM_TYPE, 0);
        // Without this check an absent limit would become 0 instead of null, and the two cases
        // could not be told apart.
        if (intent.hasExtra(EXTRA_PARAM_LIMIT)) {
            limit = intent.getIntExtra(EXTRA_PARAM_LIMIT, 0);
        }
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        final ParcelableArrayResponse response = getAutocomplete(text, limit);
        // Arrays.asList gives a fixed-size list view over the response array, so add or remove on
        // parcelableList would throw.
        getClientData().parcelableList = Arrays.asList(response.getResult());
        checkCanceled();
    }

    private ParcelableArrayResponse getAutocomplete(final String text, final Integer limit) throws
        FailedTaskException, CanceledTaskException {
        return new NetworkRequest<ParcelableArrayResponse>() {
            @Override
            protected ParcelableArrayResponse invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                // Switches on the type field, not on a parameter. Any value other than 1 or 2
                // falls through to the city lookup; for example, 7 gives a city lookup.
                switch (type) {
                    case STATE_PROVINCE_TYPE: {
                        return endPoint.getAutocompleteStateProvince(text, limit);
                    }
                    case COUNTRY_TYPE: {
                        return endPoint.getAutocompleteCountry(text, limit);
                    }
                    case CITY_TYPE:
                    default: {
                        return endPoint.getAutocompleteCity(text, limit);
                    }
                }
            }
        }.invokeNetworkRequest();
    }
}
