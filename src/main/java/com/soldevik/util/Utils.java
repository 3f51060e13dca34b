/*
 * Static helpers shared across the app, built around one Gson instance that stores dates as epoch
 * milliseconds. The parse methods read JSON from a string, or from a stream drained by
 * inputStreamToString, into Project, Phase and PhaseSubmission models. They then post-process each
 * result: every Phase gets a JSON copy of itself in its json field, and every PhaseSubmission's
 * attributes are moved into attributesString. The remaining helpers cover UI tasks: placing list
 * indicators, converting dp to pixels, hiding the keyboard, error toasts and dialogs that skip
 * session-expired messages, and clickable text. Two reflection helpers copy values between objects
 * whose members share names.
 */
package com.soldevik.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.soldevik.R;
import com.soldevik.model.Phase;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.model.Project;
import com.soldevik.ui.fragment.dialog.ErrorDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Utils {

    public static final String UTF_8_CHARSET = "UTF-8";
    public static final String TAG = Utils.class.getSimpleName();

    private Utils() {
        // no op
    }

    /**
     * Built once in the static block below and shared by every parse and serialize call here, so
     * all of them use the same date format.
     */
    private static Gson gsonWithDateDeserializer;
    static {
        // Reads a Date from a JSON number of milliseconds since the epoch, so 0 becomes the epoch
        // itself; a non-primitive element such as an object fails in getAsJsonPrimitive.
        JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {

            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        };

        // Mirror of the deserializer: writes a Date as its millisecond count, so a parsed model
        // serializes back to the same numeric form.
        JsonSerializer<Date> dateSerializer = new JsonSerializer<Date>() {

            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.getTime());
            }
        };
        
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, dateDeserializer);
        gsonBuilder.registerTypeAdapter(Date.class, dateSerializer);
        gsonWithDateDeserializer = gsonBuilder.create();
    }

    public static Gson getGsonWithDateDeserializer() {
        return gsonWithDateDeserializer;
    }
    
    public static PhaseSubmission parsePhaseSubmission(InputStream is) throws IOException {
        return parsePhaseSubmission(inputStreamToString(is));
    }
    
    public static Project parseProject(InputStream is) throws IOException {
        return parseProject(inputStreamToString(is));
    }
    
    public static Project parseProject(String jsonProject) {
        // Phases are copied to JSON after Gson has filled them, because phasesToString serializes
        // each phase as parsed.
        Project project = gsonWithDateDeserializer.fromJson(jsonProject, Project.class);
        phasesToString(project);
        return project;
    }
    
    public static List<Project> parseProjects(String jsonProjects) {
        // The anonymous TypeToken subclass keeps the generic List<Project> type, which Gson needs
        // to build Project elements instead of generic maps.
        Type typeOfCollectionOfProject = new TypeToken<List<Project>>(){}.getType();
        List<Project> projects = gsonWithDateDeserializer.fromJson(jsonProjects, typeOfCollectionOfProject);
        for (Project project : projects) {
            phasesToString(project);
        }
        return projects;
    }
    
    public static Phase parsePhase(InputStream is) throws IOException {
        String jsonPhase = inputStreamToString(is);
        Phase phase = gsonWithDateDeserializer.fromJson(jsonPhase, Phase.class);
        phaseToString(phase);
        return phase;
    }
    
    private static void phasesToString(Project project) {
        // A project whose JSON has no phases leaves the list null, and this check skips it.
        if(project.phases != null) {
            for (Phase ph : project.phases) {
                phaseToString(ph);
            }
        }
    }
    
    private static void phaseToString(Phase phase) {
        // Serializes the whole phase with the shared Gson and stores the text on the phase itself,
        // so callers can keep or pass the phase as a string.
        phase.json = gsonWithDateDeserializer.toJson(phase);
    }
    
    /**
     * PhaseSubmission with attributesString(json version attributes) parser
     */
    public static PhaseSubmission parsePhaseSubmission(String jsonPhaseSubmission) {
        PhaseSubmission phaseSubmission = gsonWithDateDeserializer.fromJson(jsonPhaseSubmission,
                PhaseSubmission.class);
        phaseSubmissionAttributesToString(phaseSubmission);
        return phaseSubmission;
    }

    public static List<PhaseSubmission> parsePhaseSubmissionList(InputStream is) throws IOException {
        return parsePhaseSubmissionList(inputStreamToString(is));
    }
    
    public static List<PhaseSubmission> parsePhaseSubmissionList(String jsonPhaseSubmissionList) {
        Type typeOfCollectionOfPhaseSubmission = new TypeToken<List<PhaseSubmission>>(){}.getType();
        List<PhaseSubmission> phaseSubmissions = gsonWithDateDeserializer.fromJson(jsonPhaseSubmissionList, typeOfCollectionOfPhaseSubmission);
        for (PhaseSubmission ps : phaseSubmissions) {
            phaseSubmissionAttributesToString(ps);            
        }
        return phaseSubmissions;
    }

    private static void phaseSubmissionAttributesToString(PhaseSubmission phaseSubmission) {
        // The attributes are serialized before they are cleared; swapping these two steps would
        // store the JSON of null. Afterwards only the string form remains on the model.
        phaseSubmission.attributesString = gsonWithDateDeserializer.toJson(phaseSubmission.attributes);
        phaseSubmission.attributes = null;
    }
    
    @SuppressLint("NewApi")
    public static void setGroupIndicatorToRight(ExpandableListView listView, int groupIndicator) {

        Context context = listView.getContext();
        Drawable groupIndicatorDrawable = context.getResources().getDrawable(groupIndicator);
        listView.setGroupIndicator(groupIndicatorDrawable);

        /* get the screen width */
        int width = context.getResources().getDisplayMetrics().widthPixels;

        // Below API 18 the absolute setIndicatorBounds is used, from 18 the
        // layout-direction-relative variant; both get the same offsets from the right screen edge.
        if (Build.VERSION.SDK_INT < 18)
        {
            // Offsets are measured from the full screen width, not the list width. For example,
            // width 1080 px at density 3 gives bounds 1080 - 120 = 960 to 1080 - 15 = 1065.
            listView.setIndicatorBounds(width - pixelFromDips(context, 40), width - pixelFromDips(context, 5));
        }
        else
        {
            listView.setIndicatorBoundsRelative(width - pixelFromDips(context, 40), width - pixelFromDips(context, 5));
        }

    }

    /**
     * The parameter holds dp values despite its name. Adding 0.5 before the int cast rounds to the
     * nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5 = 8 px, and 40 dp at density 2 is 80.5,
     * which truncates to 80.
     */
    public static int pixelFromDips(Context context, float pixels) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels*scale + 0.5f);
    }
    
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (focusedView != null) {
            inputMgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
    
    public static Toast showCommonErrorToast(Context context, String errorMessage) {
        Toast toast = null;
        // Empty or null messages and those SoldevikHelper classes as session expired produce no
        // toast, and the method returns null. Callers must allow for a null result.
        if (!TextUtils.isEmpty(errorMessage) && !SoldevikHelper.isSessionExpired(errorMessage)) {
            toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
        return toast;
    }
    
    public static ErrorDialogFragment showCommonErrorDialog(FragmentManager fragmentManager, String errorMessage, String title, final String tag) {
        ErrorDialogFragment fragment = null;
        // Same filter as the toast: no dialog is shown and null is returned for empty or
        // session-expired messages.
        if (!TextUtils.isEmpty(errorMessage) && !SoldevikHelper.isSessionExpired(errorMessage)) {
            fragment = ErrorDialogFragment.newInstance(title, errorMessage, null);
            fragment.show(fragmentManager, tag);
        }
        return fragment;
    }

    public static String inputStreamToString(final InputStream is) throws IOException {
        try {

            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop going.
            // Bytes are decoded only after the whole stream is collected, so a UTF-8 character
            // split across two 8192-byte reads is still decoded whole.
            while ((bytesRead = is.read(buffer)) >= 0) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toString(UTF_8_CHARSET);
        } finally {
            // The caller's stream is always closed here, on success or on an IOException, so it
            // cannot be reused after this call.
            is.close();
        }
    }
    
    /**
     * Epoch milliseconds count in UTC, so dropping the remainder of a whole day gives UTC midnight
     * of the current day, not local midnight. For example, 90,000,000 ms becomes 90,000,000 -
     * 3,600,000 = 86,400,000.
     */
    public static long getTodayTimeMillis() {
        long currentMillis = System.currentTimeMillis();
        return currentMillis - currentMillis % DateUtils.DAY_IN_MILLIS;
    }

    public static String getAbsolutePath(Context context, Uri uri) {

        // Content URIs are resolved through the MediaStore DATA column. The result is null when
        // the query returns no cursor or no rows, and getColumnIndexOrThrow throws if the provider
        // lacks that column.
        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex);
                    }
                }
            } finally {
                // The cursor is closed on every path, including the early return from inside the
                // try block.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        } else if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        } else {
            // Schemes other than content and file are returned as the full URI string, not as a
            // path.
            return uri.toString();
        }
    }
    
    /**
     * Copies the public fields of src into the matching setters of the entity,
     * creating a new entity if none is given.
     */
    public static <T, J> T fillEntity(Class<T> entityClass, T entity, J src) {
        // When no target is passed, one is created through the public no-argument constructor. If
        // that fails, the method returns null instead of throwing.
        if (entity == null) {
            try {
                entity = entityClass.newInstance();
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
            if (entity == null)
                return null;
        }
        // getFields sees only the public fields of src, inherited ones included.
        Field[] fields = src.getClass().getFields();
        for (Field field : fields) {
            try {
                String fName = field.getName();
                // A field named title maps to setTitle, and getMethod requires a public setter
                // whose parameter type is exactly the field type, so an int field does not match
                // setTitle(Integer). Fields without such a setter, and setters that throw, are
                // skipped one by one without stopping the copy.
                fName = fName.substring(0, 1).toUpperCase(Locale.US) + fName.substring(1);
                Method md = entity.getClass().getMethod("set" + fName, field.getType());
                md.invoke(entity, field.get(src));
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return entity;

    }
    
    /**
     * Creates a model and copies the values of the getters of src into its
     * matching public fields.
     */
    @SuppressWarnings("unchecked")
    public static <T, J> T fillModel(Class<T> modelClass, J src) throws Exception {
        // Unlike fillEntity, a failed instantiation here is reported by throwing a plain Exception
        // instead of returning null.
        Object model = null;
        try {
            model = modelClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        if (model == null)
            throw new Exception();
        Method[] methods = src.getClass().getMethods();
        for (Method method : methods) {
            try {
                String fName = method.getName();
                // Every public getter counts, inherited ones included; getClass maps to the name
                // class, which no field can have, so it is always skipped. Getters that need
                // arguments fail in invoke with IllegalArgumentException and are skipped too.
                if (fName.startsWith("get")) {
                    fName = fName.substring(3);
                    // getTitle maps to the public field title; getters with no matching public
                    // field, or whose value the field cannot hold, leave the model unchanged for
                    // that name.
                    fName = fName.substring(0, 1).toLowerCase(Locale.US) + fName.substring(1);
                    java.lang.reflect.Field field = model.getClass().getField(fName);
                    field.set(model, method.invoke(src));
                }
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return (T) model;
    }
    
    public static CharSequence getContestRulesClickableText(Context context, View.OnClickListener contestRulesClickListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        CharSequence contestRules = getClickableText(context, R.string.contest_rules, contestRulesClickListener);
        // Produces the i_have_read_ text, a space, then the contest_rules text, with only the
        // contest_rules part clickable.
        ssb.append(context.getString(R.string.i_have_read_)).append(' ')
        .append(contestRules);
        return ssb;
    }
    
    public static CharSequence getClickableText(Context context, int resId, View.OnClickListener listener) {
        return getClickableText(context.getString(resId), listener);
    }

    public static CharSequence getClickableText(String text, View.OnClickListener listener) {
        SpannableString spannableString = new SpannableString(text);
        // The span covers the whole text, and the exclusive flags keep text appended at either
        // edge outside it. The hosting TextView needs a link movement method for the span to
        // receive clicks.
        spannableString.setSpan(new InternalURLSpan(listener), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Routes a click on the spanned text to an ordinary View.OnClickListener, which receives the
     * widget that was clicked.
     */
    public static class InternalURLSpan extends ClickableSpan {
        View.OnClickListener mListener;

        public InternalURLSpan(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }

    }
}
