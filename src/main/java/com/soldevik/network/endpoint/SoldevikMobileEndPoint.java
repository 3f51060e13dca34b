/*
 * Wraps each backend API call in one typed Java method on a single shared instance. Every method
 * builds a Request through newRequest, which pins the base URL picked once at class load. It then
 * adds form parameters, a pagination window, authentication or a JSON body, and hands the request
 * to the inherited invokeAndParse with a parser. The invoke override adds the platform parameter
 * to each request it sends. Single objects are read with one of the two Gson instances or a Utils
 * helper, and lists go through CommonListParser, which also turns an error body into a response
 * check.
 */
package com.soldevik.network.endpoint;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.soldevik.BuildConfig;
import com.soldevik.model.CityArrayResponse;
import com.soldevik.model.CountryArrayResponse;
import com.soldevik.model.CustomPage;
import com.soldevik.model.Event;
import com.soldevik.model.LiveStream;
import com.soldevik.model.LoginResponse;
import com.soldevik.model.Notification;
import com.soldevik.model.NotificationSubscription;
import com.soldevik.model.NotificationType;
import com.soldevik.model.PasswordRecoveryAnswerResponse;
import com.soldevik.model.PasswordRecoveryResponse;
import com.soldevik.model.Phase;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.model.Project;
import com.soldevik.model.ProjectNdaResponse;
import com.soldevik.model.S3AuthorizationHeader;
import com.soldevik.model.StateProvinceArrayResponse;
import com.soldevik.model.UserResponse;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.HttpMethod;
import com.soldevik.network.core.Request;
import com.soldevik.network.core.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.type.ProjectGroup;
import com.soldevik.type.SocialNetwork;
import com.soldevik.util.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Calls to the backend API, wrapped in POJO request/response classes.
 * All calls will throw {@link CommunicationException} if there is a network error
 * and {@link ErrorResponseException} if they fail on backend side.
 * <p/>
 * All calls are synchronous and must therefore NEVER be executed in Main (UI) thread,
 * because they block execution until servers give a response.
 */
public final class SoldevikMobileEndPoint extends AbstractEndPoint {

    /**
     * Set once by the static block below: the build's CUSTOM_BASE_URL wins when TextUtils.isEmpty
     * reports it as neither null nor empty, otherwise the fixed default is used. Every request
     * from newRequest reads it when the request asks for its base URL.
     */
    private static String BASE_URL;
    static {
        if (!TextUtils.isEmpty(BuildConfig.CUSTOM_BASE_URL)) {
            BASE_URL = BuildConfig.CUSTOM_BASE_URL;
        } else {
            BASE_URL = "https://platform.example/api";
        }
    }
    /**
     * Used where responses carry dates (login, register, user, address, notifications) and to
     * serialize the event list in postLogEvents; built by Utils, so its date handling lives there.
     */
    private final Gson gsonWithDateDeserializer;  // gson parser with date deserializer
    /**
     * Plain Gson with default settings, used for the base Response, autocomplete, password
     * recovery, NDA, S3, custom pages, notification types and subscriptions, and live stream.
     */
    private final Gson gsonRegular;  // regular gson parser
    /**
     * Created eagerly in the second static block; static initializers run in source order, so
     * BASE_URL is already assigned when the instance exists.
     */
    private final static SoldevikMobileEndPoint instance;

    static {
        instance = new SoldevikMobileEndPoint();
    }
    /**
     * Private so getInstance is the only way in; both Gson fields are final and built here once,
     * so all callers share the same parsers.
     */
    private SoldevikMobileEndPoint() {
        super();
        gsonWithDateDeserializer = Utils.getGsonWithDateDeserializer();
        gsonRegular = new Gson();
    }

    public static SoldevikMobileEndPoint getInstance() {
        return instance;
    }

    /**
     * Adds the platform parameter to each request on its way through, then defers to the base
     * class for the actual network call; callers therefore never add it themselves.
     */
    @Override
    protected Response invoke(Request request, OnProgressListener onProgressListener) throws CommunicationException {
        request.addParameter("platform", getPlatformString());
        return super.invoke(request, onProgressListener);
    }

    /**
     * Anonymous Request subclass whose getBaseUrl returns BASE_URL; the given method name is the
     * path part (for example "/signin") that Request combines with it.
     */
    private Request newRequest(final String methodMame, HttpMethod httpMethod) {
        return new Request(methodMame, httpMethod) {
            @Override
            protected String getBaseUrl() {
                return BASE_URL;
            }
        };
    }

    /**
     * Shared by every call whose reply is only the generic model Response: the body stream is
     * decoded as UTF-8 and mapped onto com.soldevik.model.Response with the regular parser.
     */
    private com.soldevik.model.Response invokeAndParseBaseResponse(Request request) throws CommunicationException, ErrorResponseException {
        return invokeAndParse(request, new ResponseParser<com.soldevik.model.Response>() {
            @Override
            public com.soldevik.model.Response parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), com.soldevik.model.Response.class);
            }
        });
    }

    /**
     * Returns properly signed URL to open a "Custom page".
     * @param customWebCommandUrl URL of the custom command
     * @param anchor Extra query parameters to append to the custom URL
     * @return Signed URL for a custom page.
     * @throws AuthenticationException If user is not logged in
     */
    public String prepareCustomPageUrl(final String customWebCommandUrl, final String anchor) throws AuthenticationException {
        // Builds a Request only to produce its URL and never invokes it: the custom command URL
        // stands in as base URL, the method name is empty, and addAuthenticationMandatory adds the
        // authentication before getUrl renders it.
        String url = new Request("", HttpMethod.GET) {
            @Override
            protected String getBaseUrl() {
                return customWebCommandUrl;
            }
        }.addAuthenticationMandatory().getUrl();
        // The anchor is joined with "&" rather than "?", so it assumes getUrl already produced a
        // query string; for anchor "tab=2" the result ends in "&tab=2", and a null or empty anchor
        // leaves the URL untouched.
        if (!TextUtils.isEmpty(anchor)) {
            url += "&" + anchor;
        }
        return url;
    }

    /**
     * POST /signin with email and password as parameters and no authentication; the LoginResponse
     * is parsed with the date-aware parser.
     */
    public LoginResponse postLogin(String email, String password) throws ErrorResponseException, CommunicationException {
        Request request = newRequest("/signin", HttpMethod.POST)
                .addParameter("email", email)
                .addParameter("password", password);

        return invokeAndParse(request, new ResponseParser<LoginResponse>() {
            @Override
            public LoginResponse parse(Response response) throws IOException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"),
                        LoginResponse.class);
            }
        });
    }

    /**
     * birthCalendar must be non-null here, since it is read without a check. Calendar.MONTH counts
     * from zero, hence the +1: a calendar set to 5 March 1990 sends birthMonth 3, birthDay 5,
     * birthYear 1990.
     */
    public LoginResponse postRegister(String firstName, String lastName, String email, String password,
                                      Calendar birthCalendar, String gender) throws ErrorResponseException, CommunicationException {
        Request request = newRequest("/register", HttpMethod.POST)
                .addParameter("firstName", firstName)
                .addParameter("lastName", lastName)
                .addParameter("email", email)
                .addParameter("password", password)
                .addParameter("birthMonth", birthCalendar.get(Calendar.MONTH)+1)
                .addParameter("birthDay", birthCalendar.get(Calendar.DAY_OF_MONTH))
                .addParameter("birthYear", birthCalendar.get(Calendar.YEAR))
                .addParameter("gender", gender);

        return invokeAndParse(request, new ResponseParser<LoginResponse>() {
            @Override
            public LoginResponse parse(Response response) throws IOException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"),
                        LoginResponse.class);
            }
        });
    }

    /**
     * socialNetwork.service names the provider. The secret is sent only when tokenSecret is
     * neither null nor empty, so a token without a secret produces a request with just service and
     * accessToken.
     */
    public LoginResponse postSocialSignin(SocialNetwork socialNetwork, String accessToken, String tokenSecret) throws ErrorResponseException, CommunicationException {
        Request request = newRequest("/socialSignin", HttpMethod.POST)
                .addParameter("service", socialNetwork.service)
                .addParameter("accessToken", accessToken);
        if (!TextUtils.isEmpty(tokenSecret)) {
            request.addParameter("secret", tokenSecret);
        }

        return invokeAndParse(request, new ResponseParser<LoginResponse>() {
            @Override
            public LoginResponse parse(Response response) throws IOException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), LoginResponse.class);
            }
        });
    }

    /**
     * Authentication is mandatory and is added first, so a logged-out user gets
     * AuthenticationException before any parameter work. Each field is optional: a null or empty
     * email is skipped, and a null calendar skips all three birth parameters, with the month again
     * shifted from zero-based to one-based.
     */
    public LoginResponse postUser(String email, Calendar birthCalendar) throws ErrorResponseException, CommunicationException, AuthenticationException {
        final Request request = newRequest("/user", HttpMethod.POST).addAuthenticationMandatory();
        if (!TextUtils.isEmpty(email)) {
            request.addParameter("email", email);
        }
        if (birthCalendar != null) {
            request.addParameter("birthMonth", birthCalendar.get(Calendar.MONTH) + 1)
                    .addParameter("birthDay", birthCalendar.get(Calendar.DAY_OF_MONTH))
                    .addParameter("birthYear", birthCalendar.get(Calendar.YEAR));
        }

        return invokeAndParse(request, new ResponseParser<LoginResponse>() {
            @Override
            public LoginResponse parse(Response response) throws IOException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), LoginResponse.class);
            }
        });
    }

    /**
     * GET /user for the logged-in user; the reply is read with the date-aware parser.
     */
    public UserResponse getUser() throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/user", HttpMethod.GET)
                .addAuthenticationMandatory();

        return invokeAndParse(request, new ResponseParser<UserResponse>() {
            @Override
            public UserResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), UserResponse.class);
            }
        });
    }

    /**
     * The optional parts (address1 to address3, zipPostalCode) are skipped only when null, so an
     * empty string is still sent; city, stateProvince and country are always added, even when
     * null.
     */
    public UserResponse postAddress(String address1, String address2, String address3, String city, String stateProvince, String country, String zipPostalCode) throws AuthenticationException, CommunicationException, ErrorResponseException {
        final Request request = newRequest("/address", HttpMethod.POST).addAuthenticationMandatory();
        if (address1 != null) {
            request.addParameter("address1", address1);
        }
        if (address2 != null) {
            request.addParameter("address2", address2);
        }
        if (address3 != null) {
            request.addParameter("address3", address3);
        }
        request.addParameter("city", city);
        request.addParameter("stateProvince",stateProvince);
        request.addParameter("country", country);
        if (zipPostalCode != null) {
            request.addParameter("zipPostalCode", zipPostalCode);
        }

        return invokeAndParse(request, new ResponseParser<UserResponse>() {
            @Override
            public UserResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonWithDateDeserializer.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), UserResponse.class);
            }
        });
    }

    /**
     * The query goes out as "text"; a null limit leaves the parameter off entirely, while a
     * non-null one is unboxed with intValue before being added.
     */
    public CountryArrayResponse getAutocompleteCountry(String query, Integer limit) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/autocompleteCountry", HttpMethod.GET)
                .addParameter("text", query);
        if (limit != null) {
            request.addParameter("limit", limit.intValue());
        }

        return invokeAndParse(request, new ResponseParser<CountryArrayResponse>() {
            @Override
            public CountryArrayResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), CountryArrayResponse.class);
            }
        });
    }

    /**
     * Same request shape as getAutocompleteCountry (text plus optional limit), answered with a
     * StateProvinceArrayResponse.
     */
    public StateProvinceArrayResponse getAutocompleteStateProvince(String query, Integer limit) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/autocompleteStateProvince", HttpMethod.GET)
                .addParameter("text", query);
        if (limit != null) {
            request.addParameter("limit", limit.intValue());
        }

        return invokeAndParse(request, new ResponseParser<StateProvinceArrayResponse>() {
            @Override
            public StateProvinceArrayResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), StateProvinceArrayResponse.class);
            }
        });
    }

    /**
     * Same request shape as the other autocomplete calls, answered with a CityArrayResponse.
     */
    public CityArrayResponse getAutocompleteCity(String query, Integer limit) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/autocompleteCity", HttpMethod.GET)
                .addParameter("text", query);
        if (limit != null) {
            request.addParameter("limit", limit.intValue());
        }

        return invokeAndParse(request, new ResponseParser<CityArrayResponse>() {
            @Override
            public CityArrayResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), CityArrayResponse.class);
            }
        });
    }

    /**
     * emailType selects the reset mode sent as resetType: true sends "email", false sends
     * "question".
     */
    public PasswordRecoveryResponse postPasswordRecovery(String email, boolean emailType) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/passwordRecovery", HttpMethod.POST)
                .addParameter("email", email)
                .addParameter("resetType", emailType ? "email" : "question");

        return invokeAndParse(request, new ResponseParser<PasswordRecoveryResponse>() {
            @Override
            public PasswordRecoveryResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), PasswordRecoveryResponse.class);
            }
        });
    }

    /**
     * Sends the answer for the given email without authentication; the reply is read with the
     * regular parser.
     */
    public PasswordRecoveryAnswerResponse postPasswordRecoveryAnswer(String email, String answer) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/passwordRecoveryAnswer", HttpMethod.POST)
                .addParameter("email", email)
                .addParameter("answer", answer);

        return invokeAndParse(request, new ResponseParser<PasswordRecoveryAnswerResponse>() {
            @Override
            public PasswordRecoveryAnswerResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), PasswordRecoveryAnswerResponse.class);
            }
        });
    }

    /**
     * The boolean goes out as the literal strings "true" or "false" rather than relying on how
     * addParameter renders a boolean.
     */
    public com.soldevik.model.Response postPushNotificationsRegistration(String regId, boolean pushEnabled) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/pushNotificationsRegistration", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("deviceId", regId)
                .addParameter("enabled", pushEnabled ? "true" : "false");

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Authentication is optional, so the list is fetched for logged-out users too. Pagination is
     * fixed at page 0 with -1 as the items-per-page value, and the body is turned into projects by
     * Utils.parseProjects inside CommonListParser.
     */
    public List<Project> getProjects(ProjectGroup projectGroup) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/projects", HttpMethod.GET)
                .addParameter("group", projectGroup.getGroup())
                .addParameter("projectType", projectGroup.getProjectType().paramName)
                .addPagination(0, -1)
                .addAuthenticationOptional();

        return invokeAndParse(request, new CommonListParser<Project>() {
            List<Project> onParse(String json) {
                return Utils.parseProjects(json);
            }
        });
    }

    /**
     * The alias is sent twice: once in the path ("/project/" + alias) and once as the alias
     * parameter. The single project is parsed by Utils.parseProject straight from the stream.
     */
    public Project getProject(final String projectAlias) throws CommunicationException, ErrorResponseException {
        Request request = newRequest("/project/" + projectAlias, HttpMethod.GET)
                .addParameter("alias", projectAlias)
                .addAuthenticationOptional();

        return invokeAndParse(request, new ResponseParser<Project>() {
            @Override
            public Project parse(Response response) throws IOException, ErrorResponseException {
                return Utils.parseProject(response.getInputStream());
            }
        });
    }

    /**
     * Returns project information for each comma-separated project code parameter.
     * @param comaSeparatedProjectAliases A list of comma-separated project codes.
     * @return Parsed JSON.
     * @throws CommunicationException If communication with the server failed for some reason.
     * @throws ErrorResponseException If the request was not successfully handled by the server.
     */
    public List<Project> getProjectdetails(String comaSeparatedProjectAliases) throws CommunicationException, ErrorResponseException {
        // Authentication is optional; the aliases travel as one projectCodes string exactly as
        // passed, with no splitting or checking here, and the list is parsed by
        // Utils.parseProjects.
        Request request = newRequest("/projectdetails", HttpMethod.GET)
                .addAuthenticationOptional()
                .addParameter("projectCodes", comaSeparatedProjectAliases);

        return invokeAndParse(request, new CommonListParser<Project>() {
            @Override
            List<Project> onParse(String json) {
                TypeToken<List<Project>> typeToken = new TypeToken<List<Project>>(){};
                return Utils.parseProjects(json);
            }
        });
    }

    /**
     * POST to /projectNda for the logged-in user; only the generic Response comes back.
     */
    public com.soldevik.model.Response postProjectNda(String projectAlias) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/projectNda", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("projectAlias", projectAlias);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * GET form of /projectNda, same parameter as postProjectNda; the reply is read as
     * ProjectNdaResponse.
     */
    public ProjectNdaResponse getProjectNda(String projectAlias) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/projectNda", HttpMethod.GET)
                .addAuthenticationMandatory()
                .addParameter("projectAlias", projectAlias);

        return invokeAndParse(request, new ResponseParser<ProjectNdaResponse>() {
            @Override
            public ProjectNdaResponse parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), ProjectNdaResponse.class);
            }
        });
    }

    /**
     * The content-type parameter comes from getContentType applied to the same filename.
     * Authentication is optional here, yet the method still declares AuthenticationException.
     */
    public S3AuthorizationHeader getS3AuthorizationHeader(String filename) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/s3UploadAuthorization", HttpMethod.GET)
                .addParameter("filename", filename)
                .addParameter("content-type", getContentType(filename))
                .addAuthenticationOptional();

        return invokeAndParse(request, new ResponseParser<S3AuthorizationHeader>() {
            @Override
            public S3AuthorizationHeader parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), S3AuthorizationHeader.class);
            }
        });
    }

    /**
     * TypeToken keeps the List<CustomPage> element type that erasure would otherwise drop, so Gson
     * builds CustomPage objects rather than generic maps.
     */
    public List<CustomPage> getCustomWebCommands() throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/customWebCommand", HttpMethod.GET)
                .addAuthenticationMandatory();

        return invokeAndParse(request, new CommonListParser<CustomPage>() {
            @Override
            List<CustomPage> onParse(String json) {
                Type customPageCollectionType = new TypeToken<List<CustomPage>>() {}.getType();
                return gsonRegular.fromJson(json, customPageCollectionType);
            }
        });
    }

    /**
     * The phase code is sent only in the path, with no matching parameter; Utils.parsePhase reads
     * the stream directly.
     */
    public Phase getPhase(String phaseCode) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/phase/" + phaseCode, HttpMethod.GET)
                .addAuthenticationMandatory();

        return invokeAndParse(request, new ResponseParser<Phase>() {
            @Override
            public Phase parse(Response response) throws IOException, ErrorResponseException {
                return Utils.parsePhase(response.getInputStream());
            }
        });
    }

    /**
     * Authentication is mandatory and there is no pagination; compare getAllSubmissions, which is
     * paged and allows anonymous callers.
     */
    public List<PhaseSubmission> getPhaseSubmissions(String phaseCode) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/phaseSubmissions", HttpMethod.GET)
                .addAuthenticationMandatory()
                .addParameter("phaseCode", phaseCode);

        return invokeAndParse(request, new CommonListParser<PhaseSubmission>() {
            @Override
            List<PhaseSubmission> onParse(String json) {
                return Utils.parsePhaseSubmissionList(json);
            }
        });
    }

    /**
     * The optional-authentication, paged form of the submission list; page and size go through
     * addPagination as given.
     */
    public List<PhaseSubmission> getAllSubmissions(String phaseCode, int page, int itemsPerPageOrMinusOneToFetchAll) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/allSubmissions", HttpMethod.GET)
                .addAuthenticationOptional()
                .addParameter("phaseCode", phaseCode)
                .addPagination(page, itemsPerPageOrMinusOneToFetchAll);

        return invokeAndParse(request, new CommonListParser<PhaseSubmission>() {
            @Override
            List<PhaseSubmission> onParse(String json) {
                return Utils.parsePhaseSubmissionList(json);
            }
        });
    }

    /**
     * The view is sent as "group" and the sort order as "mode"; includeLeftField is passed as an
     * int and not checked here.
     */
    public List<PhaseSubmission> getSubmissions(String view, String sortOrderCommaSeparatedFields, int page, int itemsPerPageOrMinusOneToFetchAll, int includeLeftField) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/submissions", HttpMethod.GET)
                .addAuthenticationMandatory()
                .addParameter("group", view)
                .addParameter("mode", sortOrderCommaSeparatedFields)
                .addPagination(page, itemsPerPageOrMinusOneToFetchAll)
                .addParameter("includeLeftField", includeLeftField);

        return invokeAndParse(request, new CommonListParser<PhaseSubmission>() {
            @Override
            List<PhaseSubmission> onParse(String json) {
                return Utils.parsePhaseSubmissionList(json);
            }
        });
    }

    /**
     * Authentication is mandatory and the title is always sent, while text, videoUrl and basedOn
     * are added only when neither null nor empty.
     */
    public PhaseSubmission postSubmission(String phaseCode, String submissionCode, String title, String text, String videoUrl, String basedOn, Map<String, String> customParameters) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/submission", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("title", title);
        if (!TextUtils.isEmpty(text)) {
            request.addParameter("text", text);
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            request.addParameter("videoUrl", videoUrl);
        }

        // customParameters must be non-null, since its entries are read without a check; every
        // entry is added as a parameter under its own key.
        for (Map.Entry<String, String> entry : customParameters.entrySet()) {
            request.addParameter(entry.getKey(), entry.getValue());
        }

        // Only one identifier is sent: any non-null submissionCode, even an empty one, is sent and
        // phaseCode is dropped; only a null submissionCode sends phaseCode instead.
        if (submissionCode != null) {
            request.addParameter("submissionCode", submissionCode);
        } else {
            request.addParameter("phaseCode", phaseCode);
        }

        if (!TextUtils.isEmpty(basedOn)) {
            request.addParameter("basedOn", basedOn);
        }

        // The saved submission is parsed by Utils.parsePhaseSubmission from the stream, not by
        // Gson.
        return invokeAndParse(request, new ResponseParser<PhaseSubmission>() {
            @Override
            public PhaseSubmission parse(Response response) throws IOException, ErrorResponseException {
                return Utils.parsePhaseSubmission(response.getInputStream());
            }
        });
    }

    /**
     * POST /restoreSubmission with the submission code; only the generic Response comes back.
     */
    public com.soldevik.model.Response postRestoreSubmission(String submissionCode) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/restoreSubmission", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("submissionCode", submissionCode);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Same path as postSubmission but with DELETE, keyed by submissionCode alone.
     */
    public com.soldevik.model.Response deleteSubmission(String submissionCode) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/submission", HttpMethod.DELETE)
                .addAuthenticationMandatory()
                .addParameter("submissionCode", submissionCode);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * POST and DELETE on /subscription form a pair keyed by projectAlias; both need a logged-in
     * user.
     */
    public com.soldevik.model.Response postSubscription(String projectAlias) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/subscription", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("projectAlias", projectAlias);

        return invokeAndParseBaseResponse(request);
    }

    public com.soldevik.model.Response deleteSubscription(String projectAlias) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/subscription", HttpMethod.DELETE)
                .addAuthenticationMandatory()
                .addParameter("projectAlias", projectAlias);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Uses the date-aware parser because notifications carry dates; the TypeToken keeps the
     * element type.
     */
    public List<Notification> getNotifications(int page, int itemsPerPage) throws AuthenticationException, CommunicationException, ErrorResponseException {
        Request request = newRequest("/notifications", HttpMethod.GET)
                .addAuthenticationMandatory()
                .addPagination(page, itemsPerPage);

        return invokeAndParse(request, new CommonListParser<Notification>() {
            @Override
            List<Notification> onParse(String json) {
                Type listType = new TypeToken<List<Notification>>(){}.getType();
                return gsonWithDateDeserializer.fromJson(json,listType);
            }
        });
    }

    /**
     * mute true sends action "mute", false sends "unmute".
     */
    public com.soldevik.model.Response postNotificationType(String notificationTypeCode, boolean mute) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/notificationType", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("notificationTypeCode", notificationTypeCode)
                .addParameter("action", mute ? "mute" : "unmute");

        return invokeAndParseBaseResponse(request);
    }

    /**
     * A full list with no pagination, read with the regular parser through a TypeToken.
     */
    public List<NotificationType> getNotificationTypes() throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/notificationTypes", HttpMethod.GET)
                .addAuthenticationMandatory();

        return invokeAndParse(request, new CommonListParser<NotificationType>() {
            @Override
            List<NotificationType> onParse(String json) {
                Type listType = new TypeToken<List<NotificationType>>(){}.getType();
                return gsonRegular.fromJson(json, listType);
            }
        });
    }

    /**
     * Same pattern as getNotificationTypes, for the user's subscriptions.
     */
    public List<NotificationSubscription> getNotificationSubscriptions() throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/notificationSubscriptions", HttpMethod.GET)
                .addAuthenticationMandatory();

        return invokeAndParse(request, new CommonListParser<NotificationSubscription>() {
            @Override
            List<NotificationSubscription> onParse(String json) {
                Type listType = new TypeToken<List<NotificationSubscription>>(){}.getType();
                return gsonRegular.fromJson(json, listType);
            }
        });
    }

    /**
     * markAsRead true sends action "markAsRead", false sends "clearFreshFlag".
     */
    public com.soldevik.model.Response postNotification(String notificationCode, boolean markAsRead) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/notification", HttpMethod.POST)
                .addAuthenticationMandatory()
                .addParameter("notificationCode", notificationCode)
                .addParameter("action", markAsRead ? "markAsRead" : "clearFreshFlag");

        return invokeAndParseBaseResponse(request);
    }

    /**
     * DELETE on /notification with the notification code; only the generic Response comes back.
     */
    public com.soldevik.model.Response deleteNotification(String notificationCode) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/notification", HttpMethod.DELETE)
                .addAuthenticationMandatory()
                .addParameter("notificationCode", notificationCode);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Authentication is optional, matching getS3AuthorizationHeader, which issues the upload this
     * call refers to.
     */
    public com.soldevik.model.Response postMakeUploadFilePublic(String fileName) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/makeUploadFilePublic", HttpMethod.POST)
                .addAuthenticationOptional()
                .addParameter("filename", fileName);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * The events go as a JSON body, serialized by the same date-aware Gson used for date-bearing
     * replies, so dates are written the way that instance writes them; no authentication is added.
     */
    public com.soldevik.model.Response postLogEvents(ArrayList<Event> events)
            throws CommunicationException, ErrorResponseException {

        Request request = newRequest("/logEvents", HttpMethod.POST)
                .postJSON(gsonWithDateDeserializer.toJson(events));

        return invokeAndParseBaseResponse(request);
    }

    /**
     * The who argument is sent as "title". description and participationCode are optional and
     * skipped when null or empty.
     */
    public LiveStream getLiveStream(String projectAlias, String who, String description, String participationCode) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/liveStream", HttpMethod.GET)
                .addAuthenticationMandatory()
                .addParameter("projectAlias", projectAlias)
                .addParameter("title", who);

        if (!TextUtils.isEmpty(description)) {
            request.addParameter("description", description);
        }
        if (!TextUtils.isEmpty(participationCode)) {
            request.addParameter("participationCode", participationCode);
        }

        return invokeAndParse(request, new ResponseParser<LiveStream>() {
            @Override
            public LiveStream parse(Response response) throws IOException, ErrorResponseException {
                return gsonRegular.fromJson(new InputStreamReader(response.getInputStream(), "UTF-8"), LiveStream.class);
            }
        });
    }

    /**
     * DELETE and the ping below both identify the stream only by streamId, so the id from the
     * LiveStream reply must be kept by the caller.
     */
    public com.soldevik.model.Response deleteLiveStream(String streamId) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/liveStream", HttpMethod.DELETE)
                .addAuthenticationMandatory()
                .addParameter("streamId", streamId);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Unlike every other call, this one sets a request timeout of 3 through setRequestTimeout
     * before adding authentication.
     */
    public com.soldevik.model.Response getLiveStreamPing(String streamId) throws CommunicationException, ErrorResponseException, AuthenticationException {
        Request request = newRequest("/liveStreamPing", HttpMethod.GET)
                .setRequestTimeout(3)
                .addAuthenticationMandatory()
                .addParameter("streamId", streamId);

        return invokeAndParseBaseResponse(request);
    }

    /**
     * Inner (non-static) class, so it reaches the outer gsonRegular. Each list endpoint supplies
     * only onParse; parse reads the whole body into a String first so the same text can be parsed
     * a second time if the list parse fails.
     */
    private abstract class CommonListParser<T> implements ResponseListParser<T> {
        abstract List<T> onParse(String json);

        @Override
        public List<T> parse(Response response) throws IOException, ErrorResponseException {
            String json = response.getString();
            List<T> list = null;
            try {
                // A JsonSyntaxException usually means the body is an object, such as an error
                // reply, rather than a list. It is then re-read as the generic Response and handed
                // to checkResponse so an error status can surface as ErrorResponseException. If
                // checkResponse returns normally, list stays null and null is returned; a second
                // syntax error is not caught and leaves parse.
                list = onParse(json);
            } catch (JsonSyntaxException e) {
                // On error, react correctly when Response indicates that the request was not successful
                com.soldevik.model.Response resp = gsonRegular.fromJson(json, com.soldevik.model.Response.class);
                checkResponse(resp);
            }
            return list;
        }
    }
}
