package com.dorreza.escoba.Online;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the country list (raw resource, one "CODE Name" line per country, in display order).
 */
public class CountryLoader {

	public static class Country {
		public String code;
		public String name;
	}

	public List<Country> load(Context context, int rawResId) {
		List<Country> countries = new ArrayList<Country>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(rawResId),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int space = line.indexOf(' ');
				if (space > 0) {
					Country country = new Country();
					country.code = line.substring(0, space);
					country.name = line.substring(space + 1).trim();
					countries.add(country);
				}
			}
		} catch (IOException e) {
		}
		return countries;
	}

	public List<Country> loadCountries(Context context, int rawResId) {
		return load(context, rawResId);
	}

	// The name of the country with this code, or the code itself if it is not listed.
	public static String findCountryName(List<Country> countries, String code) {
		for (Country country : countries) {
			if (country.code.equalsIgnoreCase(code)) {
				return country.name;
			}
		}
		return code;
	}

	public static String getCountryName(List<Country> countries, String code) {
		return findCountryName(countries, code);
	}
}
