/*
 * Static helpers for a driver app: date parsing and display labels, audio file length, the
 * signed-in driver as a Contact, and small UI builders for tabs, scale animations, map marker
 * icons and round letter avatars. The constants name push action keys, user, chat and message type
 * codes, date patterns and intervals used elsewhere. getTimeCustom combines getDifferenceDays,
 * getDifferenceDaysDate and getCurrentDate to choose a label. Several methods read the application
 * context through Global.getContext(), and one public static DecimalFormat is shared by every
 * caller.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.oblania.common.application.CommonSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    public static final String INVALID_ACTION = "invalid_action";
    public static final String IS_NOT_QUEUE = "IS_NOT_QUEUE";

    public static final String PUSH_NEW_MESSAGE = "pushNewMessage";
    public static final String PUSH_NEW_TRIP       = "newTrip";
    public static final String PUSH_NEW_OPERATIONS = "newOperations";
    public static final String PUSH_OPERATION_MESSAGE = "pushOperationMessage";

    public static final String PUSH_DRIVER_ACCEPT_TRIP = "driver/AcceptTrip";
    public static final String PUSH_DRIVER_SET_AMOUNT  = "driver/SetAmount";

    public static final String PUSH_PASSENGER_FINISH_TRIP   = "passenger/FinishTrip";
    public static final String PUSH_PASSENGER_RING_USER    = "passenger/RingUser";
    public static final String PUSH_PASSENGER_CANCEL_TRIP   = "passenger/CancelTrip";
    public static final String PUSH_PASSENGER_IN_TRANSACTION_TRIP = "passenger/InTransactionTrip";

    public static final String PUSH_COMPANY_CANCEL_TRIP = "company/CancelTrip";
    public static final String PUSH_COMPANY_HOLDING_USER = "company/HoldingUser";
    public static final String PUSH_COMPANY_RING_USER = "company/RingUser";
    public static final String PUSH_COMPANY_IN_TRANSACTION_TRIP = "company/InTransactionTrip";
    public static final String PUSH_COMPANY_FINISH_TRIP = "company/FinishTrip";
    public static final String PUSH_COMPANY_SET_AMOUNT  = "company/SetAmount";

    public static final String IN_QUEUE = "IN_QUEUE";
    public static final String IN_PENDING = "PENDING";

    public static final int TYPE_USER_OPERATOR = 0;
    public static final int TYPE_USER_DRIVER   = 1;
    public static final int TYPE_USER_MONITOR  = 2;
    public static final int TYPE_USER_TELEFONISTA  = 3;

    public static final int TYPE_BROADCAST        = 0;
    public static final int TYPE_ONE_TO_ONE        = 1;

    public static final int TYPE_MESSAGE_AUDIO = 0;
    public static final int TYPE_MESSAGE_TEXT = 1;
    public static final int TYPE_MESSAGE_IMAGE = 2;

    /**
     * The two charge patterns differ only in month/day order, and parseDateLanguage picks between
     * them by device language.
     */
    private static final String DATE_FORMAT_CHARGES_ENGLISH = "EE MM/dd/yy HH:mm:ss";
    private static final String DATE_FORMAT_CHARGES_SPANISH = "EE dd/MM/yy HH:mm:ss";
    public static final String DATE_FORMAT_DAY = "EEEE";
    public static final String DATE_FORMAT_CLASSIC = "dd/MM/yyyy";
    public static final String DATE_FORMAT_INPUT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_INPUT2 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_TIME_12 = "hh:mm a";
    public static final String DATE_FORMAT_TIME_24 = "HH:mm";

    private static final String LANGUAGE_ENGLISH = "en";
    private static final String LANGUAGE_SPANISH = "es";

    public static final long TIMER_INTERVAL = 1000;
    public static final int RECORD_MISSING_ENDING_FIX_INTERVAL = 500;
    public static final int RECORD_MAX_LENGTH_INTERVAL = 10000;

    /**
     * Always prints exactly two decimals and at least one integer digit, so 3.5 becomes "3.50" and
     * 0.125 becomes "0.12" under DecimalFormat's default half-even rounding.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.00");



    /**
     * Picks a label from the whole days elapsed since date. Zero means under 24 hours, so a date
     * at 22:00 seen at 09:00 next morning still gives 0 and falls to the day-of-month check, which
     * yields "yesterday". 1 gives "yesterday", 2 to 7 the weekday name, and anything else,
     * including dates over a day in the future (negative difference), gives dd/MM/yyyy.
     */
    public static String getTimeCustom(Date date) {
        String result = "";
        long difference = getDifferenceDays(getCurrentDate(),date);
        if( difference == 0 ) {
            // Same day of month as today, so show only the clock time, in 24-hour form when the
            // device is set that way.
            if (getDifferenceDaysDate(date) == 0) {
                SimpleDateFormat dateHuman = new SimpleDateFormat(DATE_FORMAT_TIME_12, Locale.getDefault());
                if (DateFormat.is24HourFormat(Global.getContext())) {
                    dateHuman = new SimpleDateFormat(DATE_FORMAT_TIME_24, Locale.getDefault());
                }
                result = dateHuman.format(date);

            } else {
                result = Global.getContext().getString(R.string.yesterday);
            }

        } else if( difference == 1) {
            result = Global.getContext().getString(R.string.yesterday);

        } else if( difference <= 7 && difference > 1 ) {
            /**
             * Day of week
             */
            SimpleDateFormat dateHuman = new SimpleDateFormat(DATE_FORMAT_DAY, Locale.getDefault());
            result = dateHuman.format(date);
            // Weekday names are lowercase in some locales, such as Spanish "lunes", so the first
            // letter is raised to read "Lunes".
            char letterUpper = result.charAt(0);
            result = Character.toUpperCase(letterUpper) + result.substring(1, result.length());

        } else {
            SimpleDateFormat dateHuman = new SimpleDateFormat(DATE_FORMAT_CLASSIC, Locale.getDefault());
            result = dateHuman.format(date);
        }
        return result;
    }

    public static Date parseToDate(String dateString)  {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_INPUT2,Locale.getDefault());
        // The input is read as UTC, unlike parseDateLanguage, which uses the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        // Starts as the current time, so an unparsable string returns now instead of null.
        Date date = new Date();

        try {
            date = sdf.parse(dateString);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Keeps characters 0 to 9 and 11 to 18, replacing whatever separator sits at index 10 with a
     * space and dropping anything after the seconds, so "yyyy-MM-ddTHH:mm:ss.SSSZ" comes out as
     * "yyyy-MM-dd HH:mm:ss". Input must be at least 19 characters or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String parseToFormatDate(String dateToParse) {
        String date = "";
        String rest = "";
        date = dateToParse.substring(0,10);
        rest = dateToParse.substring(11,19);
        return date + " " + rest;
    }




    // Compares only the day of month of the given date with today's
    public static int getDifferenceDaysDate(Date dateSend)
    {
        // Both calendars use the default time zone. The result can be negative across a month
        // boundary: today the 1st against a date on the 31st gives -30. getTimeCustom only tests
        // it against 0.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateSend);
        int dayV = cal1.get(Calendar.DAY_OF_MONTH);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(getCurrentDate());
        int currentDay = cal2.get(Calendar.DAY_OF_MONTH);

        return (currentDay - dayV);
    }



    /**
     * Returns d1 minus d2 in whole 24-hour periods, truncated toward zero, so +36 hours gives 1
     * and -36 hours gives -1. Calendar midnights and daylight-saving shifts are ignored.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d1.getTime() - d2.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return diffDays;
    }


    public static Date getCurrentDate() {
        return new Date();
    }


    /**
     * Parses in the device's default zone and falls back to the current time on a parse error. It
     * then prints weekday, date and time, with month first only when the language is English and
     * day first for every other language.
     */
    public static String parseDateLanguage(String dateToParse)  {

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT2, Locale.getDefault());
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter1 = new SimpleDateFormat(DATE_FORMAT_CHARGES_SPANISH,Locale.getDefault());
        if(Locale.getDefault().getLanguage().equals(LANGUAGE_ENGLISH)){
            formatter1 = new SimpleDateFormat(DATE_FORMAT_CHARGES_ENGLISH,Locale.getDefault());
        }
        return formatter1.format(dateToParseDate);
    }

    public static boolean fileExists(String path){
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the length in milliseconds as reported by MediaPlayer after a synchronous prepare.
     */
    public static int getDurationAudioFile(String path) {
        File file = new File(path);
        MediaPlayer mp = new MediaPlayer();
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            FileDescriptor fd = fs.getFD();
            mp.setDataSource(fd);
            mp.prepare();
            return mp.getDuration();
        }catch (Exception e){
            // A file that is missing or can't be read as media has duration 0.
            e.printStackTrace();
            return 0;
        } finally {
            // Runs on both the success and failure paths, so the native player and the file stream
            // are freed even after the return inside try.
            mp.release();
            try {
                if (fs != null) fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds a driver-typed Contact from stored credentials. The credential id must be a decimal
     * integer string or Integer.parseInt throws NumberFormatException. The image URL points at the
     * API host's driver-logo endpoint with the email as a query parameter.
     */
    public static Contact getUserSession(){
        Credentials credentials = Global.getContext().getDS().getCredentials();
        Contact userSend = new Contact().setTypeUser(Utils.TYPE_USER_DRIVER);
        userSend.setId(Integer.parseInt(credentials.getId()))
                .setFirstName(credentials.getFirstName())
                .setLastName(credentials.getLastName())
                .setEmail(credentials.getEmail())
                .setImageURL(CommonSettings.API.HOST + "taxiApi/displayDriverLogoByEmail?email=" + credentials.getEmail());
        return userSend;
    }

    /**
     * Length equal to cut is also shortened, so ("abcd", 4) gives "abcd.." and ("abcdef", 4) gives
     * "abcd..". Only shorter strings come back unchanged.
     */
    public static String cutString(String value, int cut) {
        int start = 0;
        String newValue = value;
        int length = value.length();
        if( length >= cut ) {
            newValue = newValue.substring(start, cut) + "..";
        }
        return newValue;
    }

    public static boolean getRandomBoolean() {
        Random random = new Random();
        return random.nextBoolean();
    }

    public static void setNewTab(Context context, TabHost tabHost,
                                 String tag, int title, int contentID) {
        // The tag identifies the tab within the TabHost, and contentID is the id of a view already
        // inside it that the tab shows.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title));
        tabSpec.setContent(contentID);
        tabHost.addTab(tabSpec);
    }

    public static View getTabIndicator(Context context, int title) {
        // Inflated with no parent; the TabHost attaches the view when the tab is added.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tvNameTab);
        tv.setText(title);
        return view;
    }

    /**
     * Both views change visibility at once while their animations play. setFillAfter(false) keeps
     * them from holding the final animated transform. The hide animation is returned so a caller
     * can listen for its end.
     */
    public static Animation startScaleAnimationView(Context context , View viewVisible , View viewGone){
        Animation animationVisible = AnimationUtils.loadAnimation(context, R.anim.scale_view_visible);
        animationVisible.setFillAfter(false);
        viewVisible.startAnimation(animationVisible);
        viewVisible.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_view_gone);
        animation.setFillAfter(false);
        viewGone.startAnimation(animation);
        viewGone.setVisibility(View.GONE);

        return animation;
    }

    /**
     * Turns a drawable resource into a Mapbox marker Icon through the shared IconFactory for this
     * context.
     */
    public static Icon getCustomIcon(Context context, int icon_drawable) {
        IconFactory iconFactory = IconFactory.getInstance(context);
        Drawable iconDrawable;
        iconDrawable = ContextCompat.getDrawable(context, icon_drawable);
        return iconFactory.fromDrawable(iconDrawable);
    }

    /**
     * The color is derived from name, so the same name always gets the same material color. The
     * letter is the uppercased first character of fullName, and an empty fullName throws
     * StringIndexOutOfBoundsException.
     */
    public static Drawable getDrawable(String name, String fullName) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        int color = generator.getColor(name);
        return TextDrawable.builder().buildRound(fullName.substring(0, 1).toUpperCase(), color);
    }




}
