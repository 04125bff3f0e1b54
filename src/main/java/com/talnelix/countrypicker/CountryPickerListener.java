package com.talnelix.countrypicker;

/**
 * Told the name and ISO code of the country tapped in a {@link CountryPicker}.
 */
public interface CountryPickerListener {
	public void onSelectCountry(String name, String code);
}
