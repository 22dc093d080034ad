/*
 * Home screen. Four buttons open the song creation, saved songs, grooves and about screens, and a
 * text link leads, behind a small multiplication question, to a prepared email. Each creation of
 * the screen also updates a counter in the app preferences, and a review prompt appears when the
 * stored count reads 5, 25 or 50. This continues until the user accepts the prompt or the count
 * passes 50.
 */
package com.talvato.sas.kids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvato.sas.generic.view.ViewUtil;
import com.talvato.sas.kids.util.UIUtil;

import java.util.Random;

public class HomeScreenActivity extends GenericActivity 
{     
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_screen);
        
        // Each button gets a listener that starts its screen with a plain intent.
        addStartActivityListener(findViewById(R.id.button_create_song), ChooseTemplateActivity.class);
        addStartActivityListener(findViewById(R.id.button_open_songs), MySongListActivity.class);
        addStartActivityListener(findViewById(R.id.button_open_grooves), GrooveListActivity.class);
        addStartActivityListener(findViewById(R.id.button_about), AboutActivity.class);
        
        Typeface customFont = UIUtil.getCustomFont(this);
        TextView musiQuestLink = (TextView)findViewById(R.id.musiquest_link);
        musiQuestLink.setTypeface(customFont);
        musiQuestLink.setOnClickListener(new View.OnClickListener() 
        {            
            @Override
            public void onClick(View v) 
            {
                handleMusiQuestLink();               
            }
        });

        adjustLayout();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceStates)
    {
        super.onPostCreate(savedInstanceStates);
        
        // Runs on every creation of this screen, so the stored count grows each time the screen is
        // created.
        suggestRating();
    }
    
    private void adjustLayout()
    {
        mLayoutTuner.adjustView(R.id.image_title, R.drawable.element_home_title);
        mLayoutTuner.adjustView(R.id.button_create_song, R.drawable.button_new_song);
        mLayoutTuner.adjustView(R.id.button_open_songs, R.drawable.button_my_songs);
        mLayoutTuner.adjustView(R.id.button_open_grooves, R.drawable.button_grooves);
        mLayoutTuner.adjustView(R.id.button_about, R.drawable.button_about);
    }
    
    /**
     * Both factors come from nextInt(9) plus 1, so each is 1 to 9 and the answer lies between 1
     * and 81. Only the exact product opens the email; for example, 7 x 4 needs 28.
     */
    private void handleMusiQuestLink()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Are you an adult?");
        
        Random random = new Random();
        final int val1 = random.nextInt(9)+1;
        final int val2 = random.nextInt(9)+1;

        builder.setMessage(String.format("What is %d x %d?", val1, val2));

        // Set up the input
        final EditText input = new EditText(this);

        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Enter", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {     
                // Starting at 0 makes unparsable input fail the check, since no product of two
                // factors of at least 1 is 0.
                int result = 0;
                
                try
                {
                    result = Integer.parseInt(input.getText().toString());
                }
                catch(NumberFormatException ignored)
                {
                    // Empty or invalid input counts as a wrong answer
                }

                if(result == val1*val2)
                {
                    sendMusiQuestEmail();
                }
                else
                {
                    final String WRONG_ANSWER = "Sorry, wrong answer.";
                    
                    AlertDialog.Builder messageBuilder = ViewUtil.buildAlert(HomeScreenActivity.this, WRONG_ANSWER);
                    messageBuilder.show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
            }
        });

        builder.show();
    }
    
    /**
     * Builds the recipient, subject and body, then calls run directly, so the runnable executes on
     * the UI thread inside the dialog's click handler.
     */
    private void sendMusiQuestEmail()
    {
        String mail = "contact@company.example";
        String title = "Learn More About MusiQuest";
        String message = "Example Studios, the makers of Sketch-a-Song, have just released an expanded educational app: MusiQuest!\n"
                + "MusiQuest expands on Sketch-a-Song in every way: incorporating scaffolded musical notation, guided style lessons, daily song challenges, and much much more.\n\n"
                + "If you'd like to learn more about MusiQuest just send this email and we'll be in touch ASAP.\n\n" 
                + "Thank you for your interest! We look forward to getting to know you better soon.";
        
        new StartMailActivityRunnable(this, mail, title, message).run();
    }
    
    private void suggestRating()
    {
        final SharedPreferences prefs = Settings.getApplicationPreferences(this);
        
        // Once review_status is true the method returns at once, so no more prompts appear and the
        // count stops growing.
        if(prefs.getBoolean("review_status", false))
        {
            return;
        }
        
        int sessionCount = prefs.getInt("session_count", 0);
        
        final SharedPreferences.Editor editor = prefs.edit();
        
        // Past 50 there are no more prompts, so the flag is set to skip all later checks.
        if(sessionCount > 50)
        {
            editor.putBoolean("review_status", true);
            editor.commit();
            
            return;
        }
        else if(sessionCount == 5 || sessionCount == 25 || sessionCount == 50)
        {
            // The dialog appears only on a count of 5, 25 or 50; only the accept button sets
            // review_status, so rejecting leaves the later prompts in place.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(getString(R.string.dialog_prompt_review_message));
            
            builder.setPositiveButton(getString(R.string.dialog_prompt_review_button_accept), new DialogInterface.OnClickListener() 
            {                
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    new GooglePlayAction(HomeScreenActivity.this).run();
                    
                    // This click runs later, after the count below has already been committed
                    // through the same editor; committing again writes the flag.
                    editor.putBoolean("review_status", true);
                    editor.commit();
                }
            });
            
            builder.setNegativeButton(getString(R.string.dialog_prompt_review_button_reject), null);
            builder.show();
        }
        
        // Stored as the value read plus one, so reading 5 shows the prompt and saves 6, and the
        // next prompt appears when 25 is read.
        editor.putInt("session_count", ++sessionCount);
        editor.commit();
    }
    
    private void addStartActivityListener(View view, final Class<? extends Activity> activityClass)
    {
        view.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                HomeScreenActivity.this.startActivity(new Intent(HomeScreenActivity.this, activityClass));
            }
        });
    }
}
