/*
 * Shows CountryPicker as a dialog fragment in a bare FragmentActivity. Its list must hold one row
 * per country code found among the JVM's available locales, sorted by name. Tapping a row must
 * hand that row's display name and code to the registered listener.
 */
package com.talnelix.countrypicker;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {

    @Test
    public void listsTheLocalesCountriesByNameAndHandsOnTheOneTapped() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CountryPicker picker = CountryPicker.newInstance("Select country");
        // A two-slot array lets the anonymous listener write back the name and the code it
        // received.
        final String[] picked = new String[2];
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                picked[0] = name;
                picked[1] = code;
            }
        });
        picker.show(activity.getSupportFragmentManager(), "picker");
        // show() commits the fragment asynchronously, so the main looper is idled before the list
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The TreeSet drops country codes shared by several locales, so its size is the expected
        // number of rows.
        TreeSet<String> codes = new TreeSet<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getCountry().isEmpty()) codes.add(locale.getCountry());
        }
        ListView list = picker.getCountryListView();
        assertEquals(codes.size(), list.getCount());
        // Each adjacent pair is compared, so names must never decrease down the list.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(((Country) list.getItemAtPosition(i - 1)).getName().compareTo(((Country) list.getItemAtPosition(i)).getName()) <= 0);
        }

        // JP's row index comes from the picker's own lists, because its position depends on how
        // names sort in the current locale.
        int japan = CountryPicker.getAllCountries().indexOf(CountryPicker.getCountriesByCode().get("JP"));
        TextView row = (TextView) list.getAdapter().getView(japan, null, list);
        assertEquals(new Locale("", "JP").getDisplayCountry(), row.getText().toString());
        list.performItemClick(row, japan, japan);
        assertEquals(new Locale("", "JP").getDisplayCountry(), picked[0]);
        assertEquals("JP", picked[1]);
    }
}
