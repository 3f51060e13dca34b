package com.soldevik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevik.R;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;
import com.soldevik.dao.ProjectAsset;
import com.soldevik.type.ProjectType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class SoldevikHelper {

  public static final String GROUP_ALL = "all";

  public static final String GROUP_IDEA = "idea";

  public static final String GROUP_PITCH = "pitch";

  public static final String GROUP_VIDEO = "video";

  public static final String WILDCARD_WINNING_SUBMISSION_CODE = "";

  public static final int DEFAULT_PAGE_SIZE = 10;

  public static final String AUTH_TOKEN_IS_NOT_VALID = "auth token is not valid";
  private static final String ALREADY_REGISTERED = "already registered";
  private static final String THE_STREAM_HAS_BEEN_CLOSED = "The stream has been closed.";

  private static final String TAG = SoldevikHelper.class.getSimpleName();

  private static final String STREAMING_CONTEST_TYPE = "streaming";

  private static final String UPCOMING = "UPCOMING";
  private static final String SUBMISSION = "SUBMISSION";
  private static final String SCREENING = "SCREENING";
  private static final String JUDGING = "JUDGING";
  private static final String VOTING = "VOTING";
  private static final String COMPLETE = "COMPLETE";

  /**
   * Millisecond units used by the countdown formatters.
   */
  private static final long S = 1000;

  private static final long M = 60 * S;

  private static final long H = 60 * M;

  private static final long D = 24 * H;

  private static DateFormat dateFormatForList =
      new SimpleDateFormat("MMM d", Locale.getDefault());

  private static DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

  /**
   * US locale keeps the "$" sign whatever the device locale is. With no fraction digits, 199.6
   * shows as "$200".
   */
  private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

  static {
    currencyFormat.setMaximumFractionDigits(0);
  }

  private SoldevikHelper() {
  }

  public static String formatDate(Date date) {
    return localDateFormat.format(date);
  }

  public static String formatDateForList(Date date) {
    return dateFormatForList.format(date);
  }

  public static String formatCurrency(double amount) {
    return currencyFormat.format(amount);
  }

  /**
   * Converts any numbers in the String to currency format.
   *
   * @return a String with amounts that are formatted as currency like
   *         "$200 + $300"
   */
  public static String convertAwardsString(String rawAwards) {
    // Each comma-separated piece is formatted as currency if it parses as a number, otherwise kept
    // as trimmed text. Double.parseDouble ignores surrounding whitespace, so "200, 300" gives
    // "$200 + $300". An empty input yields "".
    String[] prizesArray = rawAwards.split(",");
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < prizesArray.length; ++i) {
      String prizeStr = prizesArray[i];

      try {
        double prizeVal = Double.parseDouble(prizeStr);
        builder.append(currencyFormat.format(prizeVal));
      } catch (NumberFormatException ignore) {
        builder.append(prizeStr.trim());
      }

      if (i < prizesArray.length - 1) {
        builder.append(" + ");
      }
    }

    return builder.toString();
  }

  /**
   * Concatenates both prizes in the following way: "[$500 + ]award1, award2 ..."
   *
   * @param prizePurse the hard (cash) prize
   * @param softPrize the soft prizes
   * @return a String with cash and soft prizes, for display on list
   */
  public static String concatCashAndSoftPrizes(int prizePurse, String softPrize) {
    // No currency formatting is applied here: 1500 and "T-shirt" give "$1500 + T-shirt". A zero
    // purse with no soft prize gives "".
    String cashPrize = "";
    if (prizePurse != 0) {
      cashPrize = cashPrize + "$" + prizePurse;
    }
    if (!TextUtils.isEmpty(softPrize)) {
      if (!TextUtils.isEmpty(cashPrize)) {
        cashPrize = cashPrize + " + ";
      }
      cashPrize = cashPrize + softPrize;
    }
    return cashPrize;
  }

  /**
   * Transforms an API-supplied phase stage code into a localized phase name.
   *
   * @param phaseStage a stage of a phase as passed by the backend
   */
  public static String translateAwardPhaseName(Context context, String phaseStage) {
    String phaseName;

    // Every stage that is still in progress maps to the same "current phase" label. Unknown or
    // null stages give "".
    if (UPCOMING.equals(phaseStage)) {
      phaseName = context.getString(R.string.upcoming_phase_);
    } else if (SoldevikHelper.SUBMISSION.equals(phaseStage)
        || SCREENING.equals(phaseStage)
        || JUDGING.equals(phaseStage)
        || VOTING.equals(phaseStage)) {
      phaseName = context.getString(R.string.current_phase_);
    } else if (COMPLETE.equals(phaseStage)) {
      phaseName = context.getString(R.string.awarded);
    } else {
      phaseName = "";
    }
    return phaseName;
  }

  public static boolean isAwardedPhase(String phaseStage) {
    return COMPLETE.equals(phaseStage);
  }

  /**
   * The branch order matters. A missing or completed phase falls back to the project's end. While
   * submission is open but this user cannot submit, logged-in users see the submission deadline
   * and guests see the winner announcement.
   */
  public static Date phaseEndDateWithLoggedIn(Project project, boolean isLoggedIn) {
    Date phaseEndDate;

    if (project.getCurrentPhase() == null || project.getCurrentPhase().getPhaseCompleted()) {
      phaseEndDate = project.getEndDateTime();
    } else if (project.getCurrentPhase().getSubmissionActive()
        && !project.getCurrentPhase().getCanSubmit()) {

      phaseEndDate = isLoggedIn ? project.getCurrentPhase().getSubmissionDeadline()
          : project.getCurrentPhase().getWinnersAnnouncedDateTime();

    } else if (project.getCurrentPhase().getSubmissionActive()
        && project.getCurrentPhase().getCanSubmit()) {

      phaseEndDate = project.getCurrentPhase().getSubmissionDeadline();
    } else if (!project.getCurrentPhase().getPhaseCompleted()) {
      phaseEndDate = project.getCurrentPhase().getWinnersAnnouncedDateTime();
    } else {

      phaseEndDate = project.getCurrentPhase().getPlannedStartDateTime();
    }

    return phaseEndDate;
  }

  /**
   * Creates a plural version of a Noun string passed as input
   *
   * @param nounString a Noun String as we want it transformed into it's plural form
   * @return a plural version of the String passed as input
   */
  public static String convertNounToPlural(String nounString) {
    // Examples: "story" becomes "stories", "match" becomes "matches", "bus" becomes "buses",
    // "idea" becomes "ideas". Words already ending in "es" are returned unchanged.
    String pluralNounString = "";
    if (TextUtils.isEmpty(nounString)) {
      return pluralNounString;
    } else if (nounString.endsWith("y")) {
      pluralNounString = nounString.substring(0, nounString.length() - 1) + "ies";
    } else if (!nounString.endsWith("es")) {
      pluralNounString = nounString + (!nounString.endsWith("ch") && !nounString.endsWith("s") ? "s" : "es");
    } else {
      pluralNounString = nounString;
    }

    return pluralNounString;
  }

  /**
   * Prepares a string that guides user through submitting to a winning submission, for the Submit screen.
   *
   * @param context used to access resources
   * @param isBaseSubmissionWinner whether a parent submission was chosen
   * @param entityDisplayName type of entity user chose to be submitting to (e.g. 'idea' or 'pitch')
   * @return instructional String for the Submit screen, ready to display
   *
   * @see R.string#submit_select_a_different__
   * @see R.string#submit_select_a___to_start
   * @see R.string#submit_select_an___to_start
   */
  public static String prepareSelectEntityString(
      Context context, boolean isBaseSubmissionWinner, String entityDisplayName) {

    String selectEntityString;
    if (isBaseSubmissionWinner) {
      selectEntityString = context.getString(R.string.submit_select_a_different__,
          entityDisplayName.toLowerCase(Locale.US));
    } else {
      // Prepare the actual instructions
      final String vowels = "aeiouAEIOU";
      // The display name must be non-empty, since charAt(0) throws otherwise. The vowel test picks
      // the article: "idea" gets "an", "pitch" gets "a".
      final char firstChar = entityDisplayName.charAt(0);

      if (vowels.indexOf(firstChar) == -1) {
        selectEntityString = context.getString(R.string.submit_select_a___to_start,
            entityDisplayName.toLowerCase(Locale.US));
      } else {
        selectEntityString = context.getString(R.string.submit_select_an___to_start,
            entityDisplayName.toLowerCase(Locale.US));
      }
    }

    return selectEntityString;
  }

  /**
   * Maps field names received from backend API into corresponding string resources' IDs.
   */
  private static final HashMap<String, Integer> SETTING_NAMES_TRANSLATION = new HashMap<>();
  static {
    SETTING_NAMES_TRANSLATION.put("idea.phase.open", R.string.idea_phase_open);
    SETTING_NAMES_TRANSLATION.put("pitch.phase.open", R.string.pitch_phase_open);
    SETTING_NAMES_TRANSLATION.put("video.phase.open", R.string.video_phase_open);
    SETTING_NAMES_TRANSLATION.put("idea.phase.announced", R.string.idea_phase_announced);
    SETTING_NAMES_TRANSLATION.put("pitch.phase.announced", R.string.pitch_phase_announced);
    SETTING_NAMES_TRANSLATION.put("video.phase.announced", R.string.video_phase_announced);
    SETTING_NAMES_TRANSLATION.put("submission.won", R.string.submission_won);
  }

  public static String translateSettingsName(Context context, String name,
      String returnIfNoTranslation) {
    // Names without a mapping fall back to the caller's value, so new backend setting names still
    // show something.
    final Integer stringResId = SETTING_NAMES_TRANSLATION.get(name);
    return stringResId != null ? context.getString(stringResId) : returnIfNoTranslation;
  }

  /**
   * Checks whether a notification setting is for any awarded phase.
   *
   * @param originalValue name of a notification setting, received from backend
   * @return true if the setting is for any awarded phase, false otherwise
   */
  public static boolean isAwardedNotification(String originalValue) {
    return "idea.phase.announced".equals(originalValue) ||
        "pitch.phase.announced".equals(originalValue) ||
        "video.phase.announced".equals(originalValue) ||
        "submission.won".equals(originalValue);
  }

  public static boolean isCustomNotification(String originalValue) {
    return "custom".equals(originalValue);
  }

  /**
   * Backend messages are matched exactly and case-sensitively.
   */
  public static boolean isSessionExpired(String errorMessage) {
    return AUTH_TOKEN_IS_NOT_VALID.equals(errorMessage);
  }

  public static boolean isEmailAlreadyRegistered(String message) {
    return ALREADY_REGISTERED.equals(message);
  }

  public static boolean isChannelExpired(String message) {
    return THE_STREAM_HAS_BEEN_CLOSED.equals(message);
  }

  /**
   * @return true if submitting to the current phase is supported by the mobile app
   */
  public static boolean updateSubmitButton(
      View submitButton, boolean isAnnouncingWinnerSoon, Project project) {
    boolean shouldShow = false;
    CurrentPhase currentPhase = project.getCurrentPhase();
    // The button is disabled when winners are about to be announced, there is no phase, or the
    // user cannot submit; false is returned then. Otherwise it is enabled, and the activated state
    // marks whether the app itself supports that phase.
    if (isAnnouncingWinnerSoon || currentPhase == null || !currentPhase.getCanSubmit()) {
      submitButton.setEnabled(false);
    } else {
      submitButton.setEnabled(true);

      String currentPhaseCategory = currentPhase.getPhaseCategory();
      shouldShow = isSupportedByMobileApp(project.getProjectType(), currentPhaseCategory);

      submitButton.setActivated(shouldShow);
    }
    return shouldShow;
  }

  public static boolean isSupportedByMobileApp(String projectType, String currentPhaseCategory) {
    // valueOf needs the exact enum name and throws for anything else. The phase category must be
    // non-null and is compared case-insensitively.
    ProjectType type = ProjectType.valueOf(projectType);
    String category = currentPhaseCategory.toLowerCase(Locale.US);
    return (type == ProjectType.TLF && GROUP_IDEA.equals(category))
        || (type == ProjectType.GIG && GROUP_IDEA.equals(category))
        || (type == ProjectType.GIG && GROUP_PITCH.equals(category))
        || (type == ProjectType.GIG && GROUP_VIDEO.equals(category))
        || (type == ProjectType.REGULAR && GROUP_IDEA.equals(category))
        || (type == ProjectType.REGULAR && GROUP_PITCH.equals(category))
        || (type == ProjectType.REGULAR && GROUP_VIDEO.equals(category))
        || (type == ProjectType.SOLDEVIK_INSTANT && GROUP_VIDEO.equals(category));
  }

  public static boolean isStreamingProject(String contestType) {
    // A null contest type counts as not streaming instead of throwing.
    return contestType == null ? false
        : STREAMING_CONTEST_TYPE.equals(contestType.toLowerCase(Locale.ENGLISH));
  }

  public static boolean isIdeaPhase(String phaseCategory) {
    return GROUP_IDEA.equals(phaseCategory.toLowerCase(Locale.US));
  }

  public static boolean isPitchPhase(String phaseCategory) {
    return GROUP_PITCH.equals(phaseCategory.toLowerCase(Locale.US));
  }

  /**
   * Checks whether a winner of a project is to be announced shortly.
   *
   * @param isUserLoggedIn whether the current user is logged in
   * @return true if winner is announcing soon or false if it should be seen when phase ends
   */
  public static boolean isAnnouncingSoon(
      Context context, boolean isUserLoggedIn, Project project) {
    // This is true when the phase end has already passed (the formatter returns null), or when the
    // end is still ahead and is the winners-announced date. A null end date gives false.
    boolean anouncesSoon = false;
    Date phaseEndDate = phaseEndDateWithLoggedIn(project, isUserLoggedIn);
    if (phaseEndDate != null) {
      String preformatedDaysLeft =
          humanReadableTimeStringSinceDate(context, phaseEndDate);
      if (project.getCurrentPhase() != null
          && phaseEndDate.equals(
              project.getCurrentPhase().getWinnersAnnouncedDateTime())
              && preformatedDaysLeft != null) {
        anouncesSoon = true;
      } else if (preformatedDaysLeft == null) {
        anouncesSoon = true;
      } else {
        anouncesSoon = false;
      }
    }
    return anouncesSoon;
  }

  /**
   * Formats a time interval to account to 1 minute accuracy.
   *
   * @param context currently used to load resources
   * @param date until which measurement is done, e.g. the end of a contest phase
   * @return a formatted time interval or null if 'date' is a date in the past
   */
  private static String humanReadableTimeStringSinceDate(Context context, Date date) {
    String leftTimeString;
    long elapsedTime;
    // The end date is a deadline, so a negative difference means it has already passed and null is
    // returned. Callers rely on that null to mean "ended".
    if (date == null || (elapsedTime = date.getTime() - System.currentTimeMillis()) < 0) {
      leftTimeString = null;
    } else {
      // Splits the remaining milliseconds into whole days, then hours, then minutes. For example,
      // 30 h 10 min left gives days=1, hours=6, minutes=10.
      int days = (int) (elapsedTime / D);
      elapsedTime = elapsedTime % D;
      final int hours = (int) (elapsedTime / H);
      elapsedTime = elapsedTime % H;
      final int minutes = (int) (elapsedTime / M);

      // The bands are: more than 48 h shows days ("2 days" for 50 h), 36–48 h shows the "less than
      // 2 days" text, 1–36 h shows total hours (30 h shows "30 hours"), and under an hour shows
      // minutes. Under one minute shows the "few minutes" text.
      if (days > 1) {
        leftTimeString = context.getString(R.string.left_format___days, days);
      } else if (days == 1 && hours >= 12) {
        leftTimeString = context.getString(R.string.left_format_less_than_2_days);
      } else if (days == 1 && hours < 12 || days == 0 && hours > 0) {
        int resId;
        int totalHoursLeft = hours + days * 24;
        if (totalHoursLeft == 1) {
          resId = R.string.left_format___hour;
        } else {
          resId = R.string.left_format___hours;
        }
        leftTimeString = context.getString(resId, totalHoursLeft);
      } else if (minutes > 0) {
        int resId;
        if (minutes == 1) {
          resId = R.string.left_format___minut;
        } else {
          resId = R.string.left_format___minuts;
        }
        leftTimeString = context.getString(resId, minutes);
      } else {
        leftTimeString = context.getString(R.string.left_format_few_minutes);
      }
    }

    return leftTimeString;
  }

  /**
   * Formats a time interval to account to 1 second accuracy.
   *
   * @param context currently used to load resources
   * @param date until which measurement is done, e.g. the end of a contest phase
   * @return a formatted time interval or null if 'date' is a date in the past
   */
  private static CharSequence humanReadableTimeStringSinceDateForInstantAd(
      Context context, Date date, boolean showSeconds) {
    CharSequence leftTimeString;
    long elapsedTime;
    if (date == null || (elapsedTime = date.getTime() - System.currentTimeMillis()) < 0) {
      leftTimeString = null;
    } else {
      int days = (int) (elapsedTime / D);
      elapsedTime = elapsedTime % D;
      final int hours = (int) (elapsedTime / H);
      elapsedTime = elapsedTime % H;
      final int minutes = (int) (elapsedTime / M);
      elapsedTime = elapsedTime % M;
      final int seconds = (int) (elapsedTime / S);

      // Instant-ad projects show only days once a full day remains. Below that, an h/m or h/m/s
      // countdown is shown.
      if (days >= 1) {
        leftTimeString = context.getString(R.string.left_format___days, days);
      } else {
        if (showSeconds) {
          leftTimeString = context.getString(R.string.left_format_h_m_s,
              hours, minutes, seconds);
        } else {
          leftTimeString = context.getString(R.string.left_format_h_m, hours, minutes);
        }

        // Display text in red if there's less than 15 minutes left
        if (hours == 0 && minutes < 15) {
          Spannable redText = new SpannableString(leftTimeString);
          redText.setSpan(new ForegroundColorSpan(0xffff0000),
              0, redText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          leftTimeString = redText;
        }
      }
    }

    return leftTimeString;
  }

  private static CharSequence daysLeftStringWithLoggedIn(
      Context context, Project project, boolean isUserLoggedIn, boolean showSeconds) {
    CharSequence daysLeftString = null;

    Date phaseEndDate = phaseEndDateWithLoggedIn(project, isUserLoggedIn);

    if (phaseEndDate != null) {
      long endTime = phaseEndDate.getTime();

      // A phase end already in the past shows the "announcing winners soon" text instead of a
      // countdown.
      if (endTime - System.currentTimeMillis() < 0) {
        daysLeftString = context.getString(R.string.left_format_announcing_winners_soon);
      } else {
        String preformatedDaysLeft =
            humanReadableTimeStringSinceDate(context, phaseEndDate);

        // When the shown end is the winner announcement, the countdown is wrapped in the
        // "announcing winners in" text. Otherwise instant-ad projects get the finer countdown.
        if (project.getCurrentPhase() != null
            && phaseEndDate.equals(
                project.getCurrentPhase().getWinnersAnnouncedDateTime())) {

          daysLeftString = context.getString(R.string.left_format_announcing_winners_in,
              preformatedDaysLeft);
        } else {
          if (ProjectType.SOLDEVIK_INSTANT == ProjectType.valueOf(project.getProjectType())) {
            daysLeftString =
                humanReadableTimeStringSinceDateForInstantAd(context, phaseEndDate, showSeconds);
          } else {
            daysLeftString = preformatedDaysLeft;
          }
        }
      }
    }

    return daysLeftString;
  }

  /**
   * Updates the appropriate TextView with days left for current phase of the
   * provided project.
   *
   * @param context current context, used to access resources (Strings)
   * @param isLoggedIn whether a current user is logged in
   * @param textView the TextView to render/set the days/hours/minutes left
   * @param showSeconds whether seconds are shown for instant ad projects
   */
  public static void updateLeftDaysField(Context context, boolean isLoggedIn, TextView textView,
      Project project, boolean showSeconds) {
    final CharSequence daysLeftString =
        daysLeftStringWithLoggedIn(context, project, isLoggedIn, showSeconds);
    textView.setText(daysLeftString);
  }

  private static final String[] VIDEO_EXTENSIONS = {
      "mpg", "mpeg", "mpe", "mov", "mp4", "avi", "3gp", "flv", "mkv", "wmv"
  };

  private static final String[] IMAGE_EXTENSIONS = {
      "png", "jpg", "jpeg", "gif", "bmp", "tiff"
  };

  public static String prepareBrief(Context context, Project project) {
    InputStream is = null;
    String result;

    try {
      // Regular briefs fill five placeholders and then the assets node. Left-field briefs fill a
      // single placeholder from the left-field text.
      if (!project.getLeftField()) {
        is = context.getAssets().open("brief-V2.html");
        String briefHtml = Utils.inputStreamToString(is);
        briefHtml = briefHtml
            .replace("_text_0_", project.getSynopsis())
            .replace("_text_1_", project.getDescription())
            .replace("_text_2_", project.getObjectives())
            .replace("_text_3_", project.getDetails())
            .replace("_text_4_", project.getRequirements());

        // Set up a proper media preview
        result = prepareProjectAssets(context, project, briefHtml);

      } else {
        is = context.getAssets().open("brief-leftfield.html");
        result = Utils.inputStreamToString(is).replace("_text_0_", project.getLeftFieldText());
      }
    } catch (IOException e) {
      result = e.getLocalizedMessage();
    } finally {
      // The asset stream is closed on every path, and a failure to close is ignored.
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignore) { }
      }
    }
    return result;
  }

  /**
   * Inserts an HTML node with assets (links to videos, other files and pictures) into
   * the 'brief' page, or removes "_assets_placeholder_" if there are no assets for mobile.
   *
   * @param project a Soldevik project with details on it's assets
   * @return full HTML page, with "_assets_placeholder_" replaced
   */
  private static String prepareProjectAssets(Context context, Project project, String briefHtml) {
    String result;
    boolean hasAssetsForMobile = false;

    List<ProjectAsset> projectAssets = project.getProjectAssets();
    for (ProjectAsset asset : projectAssets) {
      if (asset.getForMobile()) {
        hasAssetsForMobile = true;
        break;
      }
    }

    // When no asset is for mobile, the placeholder is simply removed and the assets template is
    // never opened.
    if (!hasAssetsForMobile) {
      result = briefHtml.replace("_assets_placeholder_", "");
    } else {
      InputStream assetsInputStream = null;
      try {
        assetsInputStream = context.getAssets().open("assets_node.html");
        String assetsTemplate = Utils.inputStreamToString(assetsInputStream);

        // Each group starts and ends with its own wrapping paragraph tag. The output order is
        // mobile videos, then other files, then images.
        String videoLinksAndNames = "<p>";
        String nonVideoLinksAndNames = "<p>";
        String images = "";
        for (ProjectAsset asset : projectAssets) {
          final String assetUrl = asset.getUrl();
          if (TextUtils.isEmpty(assetUrl)) continue;

          String name = asset.getDescription();

          if (TextUtils.isEmpty(name)) {
            name = extractName(assetUrl);
          }

          // URL and name are HTML-encoded so characters like quotes or '<' cannot break out of the
          // attribute or link text.
          final String encodedUrl = TextUtils.htmlEncode(assetUrl);
          final String encodedName = TextUtils.htmlEncode(name);

          // Video links are added only for assets marked for mobile. A video without that flag
          // fails this test and is also skipped by the else branch, so it is left out entirely.
          // Images and other files are included whatever their flag.
          if (isVideoUrl(assetUrl) && asset.getForMobile()) {
            videoLinksAndNames += String.format("<p><a href=\"%s\">%s</a>", encodedUrl, encodedName) + "</p>";

          } else if (isImageUrl(assetUrl)) {
            final String imgFormat = "<p><img src=\"%s\" alt=\"%s\" style=\"width:%s\"/><a href=\"%s\">%s</a></p>";
            // "100%" is passed as an argument rather than written into the format string, where a
            // bare '%' would be read as a conversion.
            images += String.format(imgFormat, encodedUrl, encodedName, "100%", encodedUrl, encodedName);

          } else {
            if (!isVideoUrl(assetUrl)) {
              nonVideoLinksAndNames += String.format("<p><a href=\"%s\">%s</a>", encodedUrl, encodedName) + "</p>";
            }
          }
        }
        videoLinksAndNames += "</p>";
        nonVideoLinksAndNames += "</p>";
        assetsTemplate = assetsTemplate.replace("_text_5_", videoLinksAndNames + nonVideoLinksAndNames + images);

        result = briefHtml.replace("_assets_placeholder_", assetsTemplate);
      } catch (IOException e) {
        result = e.getLocalizedMessage();
      } finally {
        if (assetsInputStream != null) {
          try {
            assetsInputStream.close();
          } catch (IOException ignore) { }
        }
      }
    }

    return result;
  }

  /**
   * @return true if a given url is a web URL with a known video file extension
   */
  public static boolean isVideoUrl(String url) {
    boolean isVideo = false;

    // Unlike isImageUrl, a video also has to match the web URL pattern.
    if (isUrl(url)) {
      String extension = extractExtension(url);
      if (extension != null) {
        for (String video : VIDEO_EXTENSIONS) {
          if (video.equals(extension)) {
            isVideo = true;
            break;
          }
        }
      }
    }

    return isVideo;
  }

  /**
   * @return true if a given url has a known image file extension
   */
  public static boolean isImageUrl(String url) {
    boolean isImage = false;

    String extension = extractExtension(url);
    if (extension != null) {
      for (String image : IMAGE_EXTENSIONS) {
        if (image.equals(extension)) {
          isImage = true;
          break;
        }
      }
    }

    return isImage;
  }

  public static boolean isUrl(String url) {
    return url.matches(Patterns.WEB_URL.pattern());
  }

  public static String extractName(String url) {
    return url.substring(url.lastIndexOf('/') + 1);
  }

  public static String extractExtension(String url) {
    String extension = null;
    // The extension is whatever follows the last dot, lowercased: "a/b.MP4" gives "mp4". No dot,
    // or a trailing dot, gives null. A query string stays attached, so "b.mp4?x=1" gives
    // "mp4?x=1", which matches no known extension.
    final int extensionStarts = url.lastIndexOf('.');
    if (extensionStarts != -1 && extensionStarts != url.length() - 1) {
      extension = url.substring(extensionStarts + 1).toLowerCase(Locale.US);
    }
    return extension;
  }

  /**
   * @return a String that represents an asset on filesystem
   */
  public static String convertAssetUrlToLocalFilename(String assetUrl) {
    // The hash prefix keeps two different URLs that end in the same file name apart in most cases.
    // The hash may be negative, which yields a leading '-'.
    return String.valueOf(assetUrl.hashCode()) + "_" + extractName(assetUrl);
  }

  /**
   * @return the project's synopsis parsed from HTML
   */
  public static CharSequence getSynopsis(Project project) {
    return Html.fromHtml(project.getSynopsis());
  }

  public static void showLeftFieldSubmissionDialog(Context context, int numOfExistingIdeas,
      final DialogInterface.OnClickListener dialogListener) {

    AlertDialog dialog;

    // The count picks the message: 1 and 2 have their own texts, and any other count, including 0,
    // gets the final one.
    switch (numOfExistingIdeas) {
      case 1:
        dialog = new AlertDialog.Builder(context)
          .setTitle(R.string.thank_you_)
          .setMessage(R.string.thank_you_for_submitting_your_idea_now_give_us_your_best_idea_)
          .setPositiveButton(R.string.close, dialogListener)
          .create();
        break;

      case 2:
        dialog = new AlertDialog.Builder(context)
          .setTitle(R.string.great_)
          .setMessage(R.string.now_give_us_something_totally_off_the_wall_)
          .setPositiveButton(R.string.close, dialogListener)
          .create();
        break;

      default:
        dialog = new AlertDialog.Builder(context)
          .setTitle(R.string.thanks_)
          .setMessage(R.string.now_go_hit_the_showers_)
          .setPositiveButton(R.string.close, dialogListener)
          .create();
        break;
    }

    // Cancelling with back or an outside tap is reported to the listener as the positive button,
    // so both paths are handled the same way as Close.
    if (dialogListener != null) {
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dialogListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
      });
    }

    dialog.show();
  }

  public static void shareProject(Context context, String projectAlias) {
    final String url = context.getString(R.string.soldevik_project_link_, projectAlias);

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // The flag keeps the share target from staying in this app's task when it is reset from the
    // launcher.
    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    sendIntent.putExtra(Intent.EXTRA_TEXT, url);

    context.startActivity(Intent.createChooser(sendIntent,
        context.getString(R.string.share_project)));
  }

  public static void openDownloadedFileForUrl(Context context, String url) {
    File temp = getAssetFile(url, false);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extractExtension(url));
    // Any failure to start a viewer, such as no app handling the type, ends in a short toast
    // instead of propagating.
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(temp), type);
      intent.putExtra("com.android.browser.application_id",
          context.getPackageName());
      context.startActivity(intent);

    } catch (Throwable e) {
      final String message = "Can't open file " + temp.getName();
      Toast.makeText(context, R.string.submission_details_no_viewers, Toast.LENGTH_SHORT).show();
    }
  }

  public static File getAssetFile(String fileUrl, boolean tempFile) {
    // Only the last path segment is used, so URLs with the same file name map to the same file in
    // the public Downloads folder. Temporary files get ".tmp" appended.
    String filename = extractName(fileUrl);

    if (tempFile) {
      filename += ".tmp";
    }

    return new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS), filename);
  }

  private static final SimpleDateFormat FILE_NAME_TIME_FORMATTER =
      new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

  public static String generateFilenameWithTime(String originalFilename) {
    final String timestamp = FILE_NAME_TIME_FORMATTER.format(new Date());
    // Characters outside letters, digits and "._*-" are dropped, so "my clip(1).mov" becomes
    // "<stamp>-myclip1.mov". The '-' separator is what extractFilenameWithoutTime looks for.
    return timestamp + "-" + originalFilename.replaceAll("[^0-9a-zA-Z._*-]", "");
  }

  /**
   * The parse consumes the "yyyyMMdd_HHmmss" stamp, leaving the index just past it. The name is
   * stripped only if that index is non-zero, holds '-', and is followed by at least one character.
   * Otherwise the input comes back unchanged. The remainder is also URI-decoded.
   */
  public static String extractFilenameWithoutTime(String filenameWithTime) {
    ParsePosition timePos = new ParsePosition(0);
    FILE_NAME_TIME_FORMATTER.parse(filenameWithTime, timePos);
    if (timePos.getIndex() != 0
        && filenameWithTime.length() > timePos.getIndex() + 1
        && filenameWithTime.charAt(timePos.getIndex()) == '-') {
      return Uri.decode(filenameWithTime.substring(timePos.getIndex() + 1));
    }
    return filenameWithTime;
  }

}
