/*
 * Stores the user's age and country in private shared preferences and answers gate questions from
 * them. getAgeCheckDialog collects the age from a text field and the country from a CountryPicker
 * shown on the activity's support fragment manager. It writes both values in one edit, and only
 * when both are valid, then calls the listener. needsAgeCheck stays true until that write has
 * happened. isUnder13 and isPermittedForAgeSet read the saved values afterwards, and
 * getAgeCheckFailedDialog shows the refusal. Every layout, view and string is found by resource
 * name at run time.
 */
package com.talnelix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.talnelix.countrypicker.CountryPicker;
import com.talnelix.countrypicker.CountryPickerListener;

import java.util.Map;

/**
 * Age gate for sharing. The user's age and country are asked once and kept in shared preferences;
 * the rules below read them back.
 */
public class AgeCheck {

    /**
     * Called from the OK handler only after the age and country have both been saved.
     */
    public interface CheckCompleteListener {
        void onAgeCheckComplete();
    }

    /**
     * The dialog writes both keys in the same edit, so it never leaves only one of them set.
     */
    private static final String PREFS = "eragecheck";
    private static final String KEY_AGE = "age";
    private static final String KEY_COUNTRY = "country";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * getIdentifier gives 0 when no string of that name exists in the app package, and getString
     * then throws Resources.NotFoundException.
     */
    private static String string(Context context, String name) {
        Resources res = context.getResources();
        return res.getString(res.getIdentifier(name, "string", context.getPackageName()));
    }

    public static boolean needsAgeCheck(Context context) {
        SharedPreferences prefs = prefs(context);
        // Asks again if either value is missing, for example when an age is stored but no country.
        return !prefs.contains(KEY_AGE) || !prefs.contains(KEY_COUNTRY);
    }

    public static boolean isUnder13(Context context) {
        // A missing age reads as 0 and so counts as under 13; a stored 12 gives true, a stored 13
        // gives false.
        return prefs(context).getInt(KEY_AGE, 0) < 13;
    }

    /**
     * A country without an entry in the map has no minimum age.
     */
    public static boolean isPermittedForAgeSet(Context context, Map<String, Integer> minAgeForCountry) {
        SharedPreferences prefs = prefs(context);
        Integer minAge = minAgeForCountry.get(prefs.getString(KEY_COUNTRY, ""));
        // With the map giving 16 for the stored country, an age of 15 fails and 16 passes.
        return minAge == null || prefs.getInt(KEY_AGE, 0) >= minAge;
    }

    /**
     * Asks for the age and, through the country picker, the country. Both are kept and the listener
     * is told once both are given; otherwise nothing is kept and the next share asks again.
     */
    public static Dialog getAgeCheckDialog(final FragmentActivity activity, final CheckCompleteListener listener) {
        Resources res = activity.getResources();
        String packageName = activity.getPackageName();
        View view = activity.getLayoutInflater().inflate(res.getIdentifier("eragecheck", "layout", packageName), null);
        final EditText age = (EditText) view.findViewById(res.getIdentifier("erAgeCheckAge", "id", packageName));
        final Button country = (Button) view.findViewById(res.getIdentifier("erAgeCheckCountry", "id", packageName));
        // A one-element array lets the anonymous listeners below write the picked code; it stays
        // null until a country is tapped.
        final String[] countryCode = new String[1];

        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CountryPicker picker = CountryPicker.newInstance(string(activity, "erCountryPickerTitle"));
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        // The code is kept for the OK handler, while the button shows the country
                        // name.
                        countryCode[0] = code;
                        country.setText(name);
                        picker.dismiss();
                    }
                });
                picker.show(activity.getSupportFragmentManager(), "ercountrypicker");
            }
        });

        return new AlertDialog.Builder(activity)
                .setTitle(string(activity, "erAgeCheckTitle"))
                .setView(view)
                .setNegativeButton(string(activity, "erAgeCheckCancel"), null)
                .setPositiveButton(string(activity, "erAgeCheckOK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int years;
                        try {
                            // Empty or non-numeric text returns without saving, and the button has
                            // already closed the dialog.
                            years = Integer.parseInt(age.getText().toString().trim());
                        } catch (NumberFormatException ex) {
                            return;
                        }
                        if (countryCode[0] == null) {
                            return;
                        }
                        // apply updates the in-memory preferences at once, so a needsAgeCheck call
                        // made from the listener already sees both values.
                        prefs(activity).edit().putInt(KEY_AGE, years).putString(KEY_COUNTRY, countryCode[0]).apply();
                        listener.onAgeCheckComplete();
                    }
                })
                .create();
    }

    /**
     * Has only an OK button with no action, so the user cannot retry from this dialog.
     */
    public static Dialog getAgeCheckFailedDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(string(context, "erAgeCheckFailedTitle"))
                .setMessage(string(context, "erAgeCheckFailedDetail"))
                .setPositiveButton(string(context, "erAgeCheckOK"), null)
                .create();
    }
}
