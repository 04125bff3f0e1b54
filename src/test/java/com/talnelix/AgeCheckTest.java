/*
 * Robolectric tests of the age gate. One test drives the share screen with age-gated sharing; the
 * other fills in the age dialog directly and checks what AgeCheck then reports. The answer helper
 * fills in the dialog shown last, picks a country through the picker fragment and drains the main
 * looper, so the dialog's handlers run before the assertions. Within a test, a later answer
 * replaces an earlier one.
 */
package com.talnelix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.talnelix.countrypicker.CountryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;

import static com.talnelix.Sharing.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgeCheckTest {
    /**
     * GB requires age 16 here; the second test checks answers of 12 and 16 against it.
     */
    private final HashMap<String, Integer> ages = new HashMap<>(Collections.singletonMap("GB", 16));

    /** Answers the age dialog on screen: types the age, picks the country (if any) in the picker, taps OK. */
    private static void answer(FragmentActivity activity, String age, String code) {
        // The dialog answered is whichever was shown last, so the caller must show it first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String pkg = activity.getPackageName();
        ((EditText) dialog.findViewById(activity.getResources().getIdentifier("erAgeCheckAge", "id", pkg))).setText(age);
        if (code != null) {
            dialog.findViewById(activity.getResources().getIdentifier("erAgeCheckCountry", "id", pkg)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("ercountrypicker");
            // The picker's list position is the index of that country in the full country list, so
            // the click selects it.
            int position = CountryPicker.getAllCountries().indexOf(CountryPicker.getCountriesByCode().get(code));
            picker.getCountryListView().performItemClick(null, position, position);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A share screen behind the age gate whose minimum age in GB is minAge; its Share tapped. */
    private static SnapshotShareActivity share(int minAge) throws Exception {
        Intent intent = new Intent().putExtra("snapshotfilename", Sharing.capture("gate.jpg").getPath())
                .putExtra("agegate", true).putExtra("minageforcountry", new HashMap<>(Collections.singletonMap("GB", minAge)));
        SnapshotShareActivity activity = Robolectric.buildActivity(SnapshotShareActivity.class, intent).setup().get();
        view(activity, "erShareButton").performClick();
        return activity;
    }

    @Test
    public void aShareAsksOnceForAgeAndCountryThenSharesOrShowsTheFailedDialog() throws Exception {
        SnapshotShareActivity activity = share(16);
        // Nothing is started yet, because the Share tap first waits for the age answer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        answer(activity, "17", "GB");
        Sharing.chosen(activity);

        // This screen requires 18 in GB, so the kept answer of 17 leads to the failure dialog
        // instead of a share.
        activity = share(18);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Sharing not available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void theRulesReadTheKeptAgeAndCountry() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AgeCheck.CheckCompleteListener listener = new AgeCheck.CheckCompleteListener() {
            @Override
            public void onAgeCheckComplete() {
            }
        };
        AgeCheck.getAgeCheckDialog(activity, listener).show();
        answer(activity, "30", null);
        assertTrue(AgeCheck.needsAgeCheck(activity)); // no country: nothing kept

        AgeCheck.getAgeCheckDialog(activity, listener).show();
        answer(activity, "12", "GB");
        assertFalse(AgeCheck.needsAgeCheck(activity));
        assertTrue(AgeCheck.isUnder13(activity));
        // Age 12 is below GB's 16, so the request is refused; FR is not the chosen country, so its
        // limit of 18 does not apply.
        assertFalse(AgeCheck.isPermittedForAgeSet(activity, ages));
        assertTrue(AgeCheck.isPermittedForAgeSet(activity, new HashMap<>(Collections.singletonMap("FR", 18))));

        AgeCheck.getAgeCheckDialog(activity, listener).show();
        answer(activity, "16", "GB");
        // Answering 16 for GB replaces the kept age: the user is no longer under 13, and 16 meets
        // GB's minimum of 16.
        assertFalse(AgeCheck.isUnder13(activity));
        assertTrue(AgeCheck.isPermittedForAgeSet(activity, ages));
    }
}
