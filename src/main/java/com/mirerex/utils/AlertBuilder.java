/*
 * Builds and shows the app's dialogs for bug reports, the tutorial, a review prompt, help and
 * about. Each static method makes a fresh AlertDialog.Builder on the caller's Context, fills it
 * with a vertical LinearLayout of styled TextViews and images, a lone TextView, or a plain
 * message, adds buttons, and calls show at once. Because of this, the Context must be able to host
 * a window, such as an Activity. Button handlers either start another activity or write one flag
 * (showTutorial or noReview) into the "data" SharedPreferences file. The only thing the methods
 * share is the PREFS_NAME constant.
 */
package com.mirerex.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirerex.alarmweather.R;

public class AlertBuilder {

    /**
     * Name of the SharedPreferences file that the tutorial and review buttons write to. It is
     * opened with mode 0, which is MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "data";


    /**
     * Shows a bug-report prompt. OK opens a chooser for a text/plain ACTION_SEND intent with a
     * fixed recipient and subject, and Cancel only closes the dialog.
     */
    public static void doBugReportAlert(final Context ctx) {
        int blu_dark_blue = Color.parseColor("#33b5e5");


        /*SET PARAMS*/
        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        // paramsLine is full width and 3 px tall. With these 7/3 px margins, an empty colored
        // TextView placed with it shows as a divider inset 7 px on each side.
        paramsLine.setMargins(7, 3, 7, 3);

        LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        paramsImage.setMargins(17, 3, 17, 3);


        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);


        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);


        //TYPEFACE
        Typeface type = Typeface.create("sans-serif-condensed", Typeface.BOLD);


        /*TITLE*/
        TextView txtTitleView = new TextView(ctx);
        txtTitleView.setText(ctx.getString(R.string.alert_bug_title));
        // The one-argument setTextSize uses sp units, so text scales with the user's font-size
        // setting. The padding values here are raw pixels.
        txtTitleView.setTextSize(20);
        txtTitleView.setTypeface(type);
        txtTitleView.setPadding(15, 15, 15, 15);
        txtTitleView.setTextColor(blu_dark_blue);


        /*LINE*/
        TextView line = new TextView(ctx);
        // The divider is an empty TextView. Only this background color and the 3 px height from
        // paramsLine make it visible.
        line.setBackgroundColor(blu_dark_blue);


        /*DESC*/
        String desc =
                ctx.getString(R.string.alert_bug_desc_1) + "<br/><br/>" +
                        "<font color='#92c22e'><b>" + ctx.getString(R.string.alert_bug_desc_2) + "</b>, " + ctx.getString(R.string.alert_bug_desc_3) + "</font><br/><br/>" +
                        ctx.getString(R.string.alert_bug_desc_4);
        // Html.fromHtml turns the br, b and font tags into line breaks and styled spans. The
        // resource strings are inserted without escaping, so any markup characters in them are
        // parsed as HTML too.
        Spanned text1 = Html.fromHtml(desc);
        TextView txtDescView = new TextView(ctx);
        txtDescView.setText(text1);
        txtDescView.setTextSize(20);
        txtDescView.setPadding(15, 15, 15, 15);


        /*BUTTONS OF ALERT*/
        alert.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // createChooser below makes the user pick the handling app each time instead of a
                // remembered default.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"team@studio.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Alarm Weather - Bug reporting");
                ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.alert_bug_activity)));
            }
        });

        // Builder buttons dismiss the dialog on their own, so this empty handler just closes it.
        alert.setNegativeButton(ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Canceled.
            }
        });


        /*ADAPT THE VIEW*/
        //HEADER
        linearLayout.addView(txtTitleView);
        // The order of addView calls is the on-screen order: title, divider, description.
        linearLayout.addView(line, paramsLine);
        //DESC
        linearLayout.addView(txtDescView);


        // setView puts the custom layout where the builder's message would go. show builds and
        // displays the dialog in one step, and the AlertDialog is not returned to the caller.
        alert.setView(linearLayout);
        alert.show();
    }

    /**
     * Shows a scrollable tutorial made of four HTML text blocks and three figures. title is
     * displayed as given and also decides whether the first block is included. askToShowAgain adds
     * a button that stores showTutorial=false.
     */
    public static void doTutorialAlert(final Context ctx, String title, final boolean askToShowAgain) {
        int blu_dark_blue = Color.parseColor("#33b5e5");


        /*SET PARAMS*/
        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        paramsLine.setMargins(7, 3, 7, 3);

        LinearLayout.LayoutParams paramsImageLarge = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsImageLarge.setMargins(15, 15, 15, 15);

        // Both figure params are full width with 15 px margins. They differ only in height:
        // WRAP_CONTENT for fig3, and MATCH_PARENT for fig1 and fig2.
        LinearLayout.LayoutParams paramsImageSmall = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        paramsImageSmall.setMargins(15, 15, 15, 15);


        /*TEXT SIZE*/
        int text_size = 17;
        // text_size (sp) and text_padding (px) are shared by all four description blocks so they
        // look alike.
        int text_padding = 10;


        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);


//      SPANNABLE
        String desc1_0 = ctx.getString(R.string.alert_tutorial_desc_01) + " <b><font color='#33b5e5'>" + ctx.getString(R.string.app_name) + "</font></b>.<br/><br/>" +
                ctx.getString(R.string.alert_tutorial_desc_02) + "<br/><br/>" + "<font color='#33b5e5'>" + ctx.getString(R.string.app_name) + "</font> " + ctx.getString(R.string.alert_tutorial_desc_03) + "<br/><br/>" +
                "<font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_04) + ":</font>";
        // All four Spanned blocks are built up front so they can be placed between the figures in
        // the order set under ADAPT THE VIEW.
        Spanned text1 = Html.fromHtml(desc1_0);

//      SPANNABLE
        String desc2_1 = ctx.getString(R.string.alert_tutorial_desc_05) + " <font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_051) + " </font>" + ctx.getString(R.string.alert_tutorial_desc_052) + ".<br/>" +
                ctx.getString(R.string.alert_tutorial_desc_06) + "<br/><br/><b> <font color='#33b5e5'>" + ctx.getString(R.string.alert_tutorial_desc_07) + ":</font></b>";
        Spanned text1_1 = Html.fromHtml(desc2_1);

//      SPANNABLE
        String desc2 =
                ctx.getString(R.string.alert_tutorial_desc_08) + " <font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_081) + "</font> " + ctx.getString(R.string.alert_tutorial_desc_082) + " <font color='#92c22e'>" +
                        ctx.getString(R.string.alert_tutorial_desc_083) + "</font> " + ctx.getString(R.string.alert_tutorial_desc_084) + ".<br/>" + ctx.getString(R.string.alert_tutorial_desc_09) + " <font color='#92c22e'>" +
                        ctx.getString(R.string.alert_tutorial_desc_091) + " </font>" + ctx.getString(R.string.alert_tutorial_desc_092) + ".<br/><br/>" + ctx.getString(R.string.alert_tutorial_desc_10);
        Spanned text2 = Html.fromHtml(desc2);

//      SPANNABLE
        String desc3_1 =
                ctx.getString(R.string.alert_tutorial_desc_11) + " <b> <font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_12) + "</font></b> " + ctx.getString(R.string.alert_tutorial_desc_13) + " <b> <font color='#92c22e'>" +
                        ctx.getString(R.string.alert_tutorial_desc_14) + "</font></b>.<br/>" + ctx.getString(R.string.alert_tutorial_desc_15) + ".<br/>" +
                        ctx.getString(R.string.alert_tutorial_desc_16) + "<b>  <font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_17) + "</font></b> " + ctx.getString(R.string.alert_tutorial_desc_18) +
                        "<b>  <font color='#92c22e'>" + ctx.getString(R.string.alert_tutorial_desc_19) + "</font></b> " + ctx.getString(R.string.alert_tutorial_desc_20) + ".<br/>" + ctx.getString(R.string.alert_tutorial_desc_21) + ".<br/><br/>" +
                        ctx.getString(R.string.alert_tutorial_desc_22) + ".<br/>" + ctx.getString(R.string.alert_tutorial_desc_23) + ".<br/><br/>" + ctx.getString(R.string.alert_tutorial_desc_24) + ".<br/><br/>" +
                        ctx.getString(R.string.alert_tutorial_desc_25) + ".<br/><br/>" + ctx.getString(R.string.alert_tutorial_desc_26) + ".<br/><br/><font color='#33b5e5'>" + ctx.getString(R.string.alert_tutorial_desc_27) + " </font><br/>";
        Spanned text3 = Html.fromHtml(desc3_1);


        /**SET THE LINEAR LAYOUT AS CONTAINER*/
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);


        //TYPEFACE
        Typeface type = Typeface.create("sans-serif-condensed", Typeface.BOLD);


        /*TITLE*/
        TextView txtTitleView = new TextView(ctx);
        txtTitleView.setText(title);
        txtTitleView.setTypeface(type);
        txtTitleView.setTextSize(25);
        txtTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitleView.setPadding(15, 15, 15, 15);
        txtTitleView.setTextColor(blu_dark_blue);



        /*LINE*/
        TextView line = new TextView(ctx);
        line.setBackgroundColor(blu_dark_blue);


        /**IMAGES AND DESCRIPTIONS*/
        TextView txtDescView1 = new TextView(ctx);
        txtDescView1.setText(text1);
        txtDescView1.setTextSize(text_size);
        txtDescView1.setPadding(text_padding, text_padding, text_padding, text_padding);

        ImageView img1 = new ImageView(ctx);
        img1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.fig1));


        TextView txtDescView1_1 = new TextView(ctx);
        txtDescView1_1.setText(text1_1);
        txtDescView1_1.setTextSize(text_size);
        // The middle blocks get no top or bottom padding so they sit close to the adjacent
        // figures. The first and last blocks are padded on every side.
        txtDescView1_1.setPadding(text_padding, 0, text_padding, 0);

        ImageView img2 = new ImageView(ctx);
        img2.setImageDrawable(ctx.getResources().getDrawable(R.drawable.fig2));


        TextView txtDescView2 = new TextView(ctx);
        txtDescView2.setText(text2);
        txtDescView2.setTextSize(text_size);
        txtDescView2.setPadding(text_padding, 0, text_padding, 0);

        ImageView img3 = new ImageView(ctx);
        img3.setImageDrawable(ctx.getResources().getDrawable(R.drawable.fig3));


        TextView txtDescView3 = new TextView(ctx);
        txtDescView3.setText(text3);
        txtDescView3.setTextSize(text_size);
        txtDescView3.setPadding(text_padding, text_padding, text_padding, text_padding);


        /******************************************************************/
        /*BUTTONS OF ALERT*/

        alert.setPositiveButton(ctx.getString(android.R.string.ok), null);

        // OK has a null listener and only dismisses. The second button exists only when
        // askToShowAgain is true; otherwise the dialog offers just OK.
        if(askToShowAgain) {
            alert.setNegativeButton(ctx.getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Dont Show Again.
                    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
                    // commit writes to disk synchronously and returns a success flag that is
                    // ignored here. This is the only state the tutorial dialog changes.
                    settings.edit().putBoolean("showTutorial", false).commit();
                }
            });
        }
        /******************************************************************/



         /*ADAPT THE VIEW*/

        //HEADER
        linearLayout.addView(txtTitleView);
        linearLayout.addView(line, paramsLine);

        // A title of 5 characters or fewer, such as "Hello", leaves out the first block, so the
        // text starts with the second block. A 6-character title includes it. title must not be
        // null, because length() is called on it.
        if(title.length() > 5) {
            //CIRCLE
            linearLayout.addView(txtDescView1);
        }

        //THERMOMETER
        linearLayout.addView(txtDescView1_1);
        // The resulting order is title, divider, optional block 1, block 2, fig1, fig2, block 3,
        // fig3, block 4.
        linearLayout.addView(img1, paramsImageSmall);

        //DISPLAYED WEATHER
        linearLayout.addView(img2, paramsImageSmall);
        linearLayout.addView(txtDescView2);

        //LAYOUT
        linearLayout.addView(img3, paramsImageLarge);
        linearLayout.addView(txtDescView3);




        // The ScrollView lets the long tutorial scroll inside the dialog. A ScrollView takes a
        // single direct child, which is why everything goes into one LinearLayout.
        ScrollView scrollPanel = new ScrollView(ctx);
        scrollPanel.addView(linearLayout);

        alert.setView(scrollPanel);


        alert.show();
    }


    /**
     * Asks the user to review the app. Review and the second button both store noReview=true,
     * while the neutral button changes nothing, so noReview keeps its previous value.
     */
    public static void doReviewAlert(final Context ctx) {

        /*TEXT SIZE*/
        int text_size = 17;
        int text_padding = 10;

        int blu_dark_blue = Color.parseColor("#33b5e5");



        /*SET PARAMS*/
        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        paramsLine.setMargins(7, 3, 7, 3);


        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);


        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);


        /*TITLE*/
        TextView txtTitleView = new TextView(ctx);
        txtTitleView.setText(ctx.getString(R.string.alert_review_title)+"!");
        txtTitleView.setTextSize(25);
        txtTitleView.setPadding(15, 15, 15, 15);
        txtTitleView.setTextColor(blu_dark_blue);


        /*LINE*/
        TextView line = new TextView(ctx);
        line.setBackgroundColor(blu_dark_blue);


        //DESCRIPTION
        String desc1 =
                "<b><font color='#33b5e5'>"+ctx.getString(R.string.alert_review_desc_01)+"?</font></b><br/> "+ctx.getString(R.string.alert_review_desc_02)+"!<br/><br/>" +
                        "<font color='#92c22e'>"+ctx.getString(R.string.alert_review_desc_03)+"?</font>";
        // The ? and ! marks are appended in code after the resource strings, so every translation
        // gets this punctuation as well.
        Spanned text1 = Html.fromHtml(desc1);
        TextView txtDescView1 = new TextView(ctx);
        txtDescView1.setText(text1);
        txtDescView1.setTextSize(text_size);
        txtDescView1.setPadding(text_padding, text_padding, text_padding, text_padding);



        /*BUTTONS OF ALERT*/
        alert.setPositiveButton(ctx.getString(R.string.alert_review_btn_1), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Review.
                SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
                // noReview is saved before the store is opened, so it is set even when no app can
                // open the link.
                settings.edit().putBoolean("noReview", true).commit();

                Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    ctx.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app store on this device
                }
            }
        });

        alert.setNegativeButton(ctx.getString(R.string.alert_review_btn_2), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Do not.
                SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
                settings.edit().putBoolean("noReview", true).commit();
            }
        });

        alert.setNeutralButton(ctx.getString(R.string.alert_review_btn_3), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // MAYBE.
            }
        });




                /*ADAPT THE VIEW*/

        //HEADER
        linearLayout.addView(txtTitleView);
        linearLayout.addView(line, paramsLine);

        //DESCRIPTION
        linearLayout.addView(txtDescView1);




        ScrollView scrollPanel = new ScrollView(ctx);
        scrollPanel.addView(linearLayout);

        alert.setView(scrollPanel);
        alert.show();
    }


    /**
     * Shows help as a plain message: five resource strings separated by blank lines, and an Exit
     * button that only dismisses.
     */
    public static void showHelpDialog(final Context ctx){
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(ctx.getString(R.string.help));
        String message =
                ctx.getString(R.string.helpDesc0) + "\n\n" +
                        ctx.getString(R.string.helpDesc1) + "\n\n" +
                        ctx.getString(R.string.helpDesc2) + "\n\n" +
                        ctx.getString(R.string.helpDesc3) + "\n\n" +
                        ctx.getString(R.string.helpDesc4) + "\n";
        // setMessage uses the builder's own message view, so the \n breaks are kept and no HTML is
        // parsed, unlike the other dialogs.
        alert.setMessage(message);


        /*BUTTONS OF ALERT*/
        alert.setPositiveButton(ctx.getString(R.string.exit), null);



        alert.show();
    }

    /**
     * Shows the app name as the title, with credits and a contact line rendered from HTML in a
     * single TextView below it.
     */
    public static void showAboutDialog(final Context ctx){
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(ctx.getString(R.string.app_name));

        TextView messageView = new TextView(ctx);
        messageView.setTextSize(18);
        messageView.setPadding(10,0,0,0);


        String message =
                "<br/><b>By Example Studio</b><br/><br/>" +
                "Alex Sample<br/>" +
                "Jordan Demo<br/><br/>" +
                ctx.getString(R.string.contact_us) + ":<br/><a href=\"mailto:team@studio.example\">team@studio.example</a><br/>";
        // The auto-link mask must be set before setText, because TextView applies it when text is
        // assigned. With EMAIL_ADDRESSES, addresses in the text become tappable.
        messageView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        messageView.setText(Html.fromHtml(message));

        alert.setView(messageView);


        /*BUTTONS OF ALERT*/
        alert.setPositiveButton(ctx.getString(android.R.string.ok), null);



        alert.show();
    }
}
