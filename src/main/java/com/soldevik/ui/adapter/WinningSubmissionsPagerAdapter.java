/*
 * Supplies ViewPager pages, one per winning submission, each built from a layout with a title, a
 * text, an attribute list and an optional author line. The constructor copies the given array into
 * a list. When wildcards are enabled it appends one extra entry with an empty code and a title and
 * text taken from string resources, so the wildcard is the last page. instantiateItem builds a
 * page and returns its root view as the page key, which isViewFromObject matches by identity and
 * destroyItem removes. Asset links in the attribute list report taps through the OnAssetListener
 * set with setOnAssetListener.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.R;
import com.soldevik.model.WinningSubmission;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WinningSubmissionsPagerAdapter extends PagerAdapter {
  private final LayoutInflater inflater;
  /**
   * Mutable copy of the constructor's array, so the wildcard entry can be added; getCount and
   * positions follow this list.
   */
  private List<WinningSubmission> winningSubmissions;
  private String displayPhaseName;
  private Context context;
  /**
   * May stay null, and then taps are ignored. It is read at tap time, so it can be set after pages
   * exist.
   */
  private OnAssetListener onAssetListener;

  public WinningSubmissionsPagerAdapter(Context context, WinningSubmission[] winningSubmissions,
                                        boolean wildcardsEnabled, String displayPhaseName) {
    this.context = context;
    // Arrays.asList returns a fixed-size view, so wrapping it in an ArrayList is what allows the
    // add below.
    this.winningSubmissions = new ArrayList<>(Arrays.asList(winningSubmissions));
    this.displayPhaseName = displayPhaseName;
    inflater = LayoutInflater.from(context);
    if (wildcardsEnabled) {
      WinningSubmission winningSubmission = new WinningSubmission();
      winningSubmission.code = "";
      winningSubmission.title = context.getString(R.string.select_submission_wildcard_title);
      winningSubmission.textContent = context.getString(R.string.select_submission_wildcard_text);
      this.winningSubmissions.add(winningSubmission);
    }
  }

  @Override
  public int getCount() {
    return winningSubmissions.size();
  }

  public WinningSubmission getItem(int position) {
    return winningSubmissions.get(position);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    WinningSubmission item = getItem(position);
    View root = inflater.inflate(R.layout.winning_submission_item, container, false);

    TextView textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
    FontHelper.setTypeface(context, textViewTitle, FontHelper.NORMAL);
    // The title is parsed as HTML, while the text below is set as plain text.
    textViewTitle.setText(Html.fromHtml(item.title));

    TextView textViewText = (TextView) root.findViewById(R.id.textViewText);
    FontHelper.setTypeface(context, textViewText, FontHelper.NORMAL);
    textViewText.setText(item.textContent);

    ViewGroup attributesContainer = (ViewGroup) root.findViewById(R.id.attributesContainer);
    populateAttributes(attributesContainer, item);

    if (item.authorName != null) {
      TextView textViewAuthor = (TextView) root.findViewById(R.id.textViewAuthor);
      FontHelper.setTypeface(context, textViewAuthor, FontHelper.NORMAL);
      String author = context.getString(R.string.submission_author_, displayPhaseName, item.authorName);
      SpannableString spannable = new SpannableString(author);
      // The span covers only the last authorName.length() characters of the formatted line, so it
      // colors just the name when the format puts the name last; for example, "By Ann" (6 chars)
      // with "Ann" (3 chars) colors chars 3 to 6.
      spannable.setSpan(
        new ForegroundColorSpan(context.getResources().getColor(R.color.blue_highlighted)),
        author.length() - item.authorName.length(),
        author.length(),
        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      textViewAuthor.setText(spannable);
    }

    // The root is added to the container and also returned as the page key.
    container.addView(root);
    return root;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  public void setOnAssetListener(OnAssetListener onAssetListener) {
    this.onAssetListener = onAssetListener;
  }

  /**
   * Adds one text view per attribute, plus an image view above it for image URLs, in list order
   * until an attribute whose name contains "previous work" is placed. Every later view is inserted
   * just before the last child, which keeps that previous-work text view at the end: A, P, B, C
   * ends as A, B, C, P. Control types other than the five handled still add an empty text view.
   */
  private void populateAttributes(final ViewGroup attributesContainer, WinningSubmission item) {
    if (item.submissionAttributes == null) {
      return;
    }

    boolean previousWorkAdded = false;
    for (final WinningSubmission.SubmissionAttribute attribute : item.submissionAttributes) {
      final TextView textView = new TextView(context);
      textView.setTextColor(Color.WHITE);
      // LinkMovementMethod lets the clickable spans set below respond to taps.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      ImageView imageView = null;

      if ("TEXT".equals(attribute.controlType)
        || "COMBO".equals(attribute.controlType)) {
        textView.setAutoLinkMask(Linkify.ALL);
        SpannableString spannable = new SpannableString(attribute.name + "\n" + attribute.value);
        spannable.setSpan(
          new ForegroundColorSpan(
            context.getResources().getColor(R.color.blue_highlighted)),
          0,
          attribute.name.length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannable);
      } else if ("IMAGE".equals(attribute.controlType)
        || "VIDEO".equals(attribute.controlType)
        || "FILE".equals(attribute.controlType)) {
        String fileExtension = SoldevikHelper.extractExtension(attribute.valueUrl);
        String attributeName;
        // The label is the attribute name plus the extension, or an unknown-extension wording when
        // none is found.
        if (!TextUtils.isEmpty(fileExtension)) {
          attributeName = context.getString(R.string.submission_details_attribute_with_s_file_extension,
            attribute.name, fileExtension);
        } else {
          attributeName = context.getString(
            R.string.submission_details_attribute_with_unknown_file_extension, attribute.name);
        }
        SpannableString spannable = new SpannableString(attributeName);
        // The clickable span covers the first name.length() characters of the label and the gray
        // span covers the rest, so both rely on the resource string starting with the attribute
        // name.
        View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (onAssetListener != null) {
              onAssetListener.onAssetClick(attribute.valueUrl);
            }
          }
        };
        spannable.setSpan(
          new Utils.InternalURLSpan(listener),
          0,
          attribute.name.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(
          new ForegroundColorSpan(Color.GRAY),
          attribute.name.length(),
          attributeName.length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannable);

        if (SoldevikHelper.isImageUrl(attribute.valueUrl)) {
          imageView = new ImageView(context);
          imageView.setScaleType(ImageView.ScaleType.FIT_START);
          // Picasso loads asynchronously into the view with loading and error placeholders, scaled
          // inside a square of profile_image_size.
          Picasso.with(context)
            .load(attribute.valueUrl)
            .placeholder(R.drawable.placeholder_loading)
            .resizeDimen(R.dimen.profile_image_size, R.dimen.profile_image_size)
            .centerInside()
            .error(R.drawable.placeholder_error)
            .into(imageView);
        }
      }

      if (previousWorkAdded) {
        LinearLayout.LayoutParams layoutParams = createLayoutParams();
        // The image gets a fixed height and goes before its text. The text then gets fresh params
        // with no top margin, so it sits directly under the image.
        if (imageView != null) {
          layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.profile_image_size);
          attributesContainer.addView(imageView, attributesContainer.getChildCount() - 1, layoutParams);
          layoutParams = createLayoutParams();
          layoutParams.topMargin = 0;
        }
        attributesContainer.addView(textView, attributesContainer.getChildCount() - 1, layoutParams);
      } else {
        LinearLayout.LayoutParams layoutParams = createLayoutParams();
        if (attribute.name != null && attribute.name.contains("previous work")) {
          // checking if it is previous work field
          previousWorkAdded = true;
          // The previous-work block is set apart by the larger block margin. If it has an image,
          // the margin lands on the image and its text gets none.
          layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.submission_attribute_block_margin);
        }
        if (imageView != null) {
          layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.profile_image_size);
          attributesContainer.addView(imageView, layoutParams);
          layoutParams = createLayoutParams();
          layoutParams.topMargin = 0;
        }
        attributesContainer.addView(textView, layoutParams);
      }

      FontHelper.setTypeface(context, textView, FontHelper.NORMAL);
    }

    // Replaces the first child's params so the list starts with the block margin; this also resets
    // an image's fixed height to WRAP_CONTENT.
    if (attributesContainer.getChildCount() > 0) {
      View child = attributesContainer.getChildAt(0);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.submission_attribute_block_margin);
      child.setLayoutParams(layoutParams);
    }
  }

  private LinearLayout.LayoutParams createLayoutParams() {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.submission_attribute_margin);
    return layoutParams;
  }

  /**
   * Receives the valueUrl of an IMAGE, VIDEO or FILE attribute when its name link is tapped.
   */
  public interface OnAssetListener {
    public void onAssetClick(String url);
  }
}
