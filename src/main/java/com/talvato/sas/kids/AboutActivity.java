/*
 * Shows the About screen: a title, one long styled and partly clickable text, and a back button
 * that finishes the activity. onCreate sets the layout, tunes decorative and button views through
 * the inherited mLayoutTuner, applies the custom font and builds the text with getAboutText. That
 * method appends resource strings in a fixed order and marks pieces through addTitleSpan and
 * addClickableSpan. Both rely on addSpans to cover exactly the text just appended. The clickable
 * pieces run the rate-us action or start a mail activity for the support and contact addresses.
 */
package com.talvato.sas.kids;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.talvato.sas.kids.util.UIUtil;

/**
 * About activity
 */
public class AboutActivity
extends GenericPaperSoundActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_about);

        adjustLayout ();

        Typeface customFont = UIUtil.getCustomFont (AboutActivity.this);
        ((TextView) findViewById (R.id.text_title))
            .setTypeface (customFont);
        TextView text = (TextView) findViewById (R.id.text_about);
        text.setTypeface (customFont);
        text.setTextColor (Color.BLACK);
        // Without LinkMovementMethod the ClickableSpans would still render, but taps would not
        // reach their onClick.
        text.setMovementMethod (new LinkMovementMethod ());
        text.setText (getAboutText ());

        findViewById (R.id.button_back).setOnClickListener (
            new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    finish ();
                }
            }
        );
    }

    private void adjustLayout ()
    {
        mLayoutTuner.adjustView (R.id.image_top_left,
            R.drawable.element_paper_top_left);
        mLayoutTuner.adjustView (R.id.image_top_right,
            R.drawable.element_paper_top_right);

        mLayoutTuner.adjustView (R.id.button_back, R.drawable.button_back);
        // The placeholder is tuned with the back button's drawable, so both views are adjusted
        // against the same image.
        mLayoutTuner.adjustView (R.id.view_placeholder, R.drawable.button_back);
    }

    private SpannableStringBuilder getAboutText ()
    {
        SpannableStringBuilder text = new SpannableStringBuilder ();

        addTitleSpan (text,
            getString (R.string.about_text_title),
            getResources ().getColor (R.color.text_about_title));

        text.append (getString (R.string.about_text_prefix));
        // The appended space separates each prefix from the clickable text that follows it.
        text.append (getString (R.string.about_text_rate_us_prefix) + " ");

        final GooglePlayAction rateUsAction = new GooglePlayAction (this);
        // The visible link text is the URL itself, and tapping it runs rateUsAction.
        addClickableSpan (text, rateUsAction.getGooglePlayUrl(), new Runnable ()
        {
            @Override
            public void run ()
            {
                rateUsAction.run ();
            }
        });

        text.append (getString (R.string.about_text_rate_us_suffix));
        text.append (getString (R.string.about_text_support_prefix) + " ");

        String supportMail = getString (R.string.about_text_support_mail);
        // The address is both the link text and the first argument to StartMailActivityRunnable,
        // whose other two arguments are null.
        addClickableSpan (text, supportMail,
            new StartMailActivityRunnable (this, supportMail, null, null));

        text.append (getString (R.string.about_text_support_suffix));

        // Later titles start with two newlines, which fall inside the bold colored span because
        // addSpans covers the whole string it appends.
        addTitleSpan (text,
            "\n\n" + getString (R.string.about_text_privacy_title),
            getResources ().getColor (R.color.text_about_privacy_title));

        // Html.fromHtml returns styled text whose spans are kept when it is appended to the
        // builder.
        text.append (Html.fromHtml (getString (R.string.about_text_privacy)));

        text.append (getString (R.string.about_text_contact_us_prefix) + " ");

        String contactUsMail = getString (R.string.about_text_contact_us_mail);
        addClickableSpan (text, contactUsMail,
            new StartMailActivityRunnable (this, contactUsMail, null, null));

        text.append (Html.fromHtml (getString (R.string.about_text_suffix)));

        addTitleSpan (text,
            "\n\n" + getString (R.string.about_text_sound_attribution_title),
            getResources ().getColor (R.color.text_about_sound_title));

        text.append (Html.fromHtml (
            getString (R.string.about_text_sound_attribution)));

        addTitleSpan (text,
            "\n\n" + getString (R.string.about_text_thanks_title),
            getResources ().getColor (R.color.text_about_thanks_title));

        text.append (getString (R.string.about_text_thanks));

        return text;
    }

    private void addTitleSpan (SpannableStringBuilder text, String title,
        int color)
    {
        // The colon is added here, after the title and inside the styled range.
        addSpans (text, title + ":",
            new StyleSpan (Typeface.BOLD),
            new ForegroundColorSpan (color));
    }

    private void addClickableSpan (SpannableStringBuilder text, String content,
        final Runnable action)
    {
        addSpans (text, content, new ClickableSpan ()
        {
            @Override
            public void onClick (View textView)
            {
                action.run ();
            }
        });
    }

    private void addSpans (SpannableStringBuilder text, String content,
        Object... spans)
    {
        // The start offset is taken before appending. For example, a builder of length 40 and
        // content Rate of length 4 give spans over offsets 40 to 44.
        int resumePos = text.length ();
        text.append (content);

        for (Object span : spans)
        {
            // EXCLUSIVE_EXCLUSIVE keeps a span from growing over text appended right after it, so
            // the next plain string stays unstyled and unclickable.
            text.setSpan (
                span, resumePos, resumePos + content.length (),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
