/*
 * Covers the registration rules that need no network: password generation and strength, code and
 * login formats, country lookups in the RegistrationActivity country list, and how a typed phone
 * number is normalised. The country tests reach straight into the activity's fields, setting
 * mCurrentPosition to choose a country without touching the spinner.
 */
package com.dalromex.calldirek2.registration;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.dialogMessage;
import static com.dalromex.calldirek2.Screens.start;
import static com.dalromex.calldirek2.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.registration.number.RegistrationActivity;
import com.dalromex.calldirek2.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	@Test
	public void generatedPasswordsMixCasesAndDigits() {
		// Passwords are random, so twenty draws give the length and strength checks a fair chance
		// to fail.
		for (int i = 0; i < 20; i++) {
			String pass = RegistrationUtils.generatePass();
			assertEquals(13, pass.length());
			assertTrue(RegistrationUtils.isPassOk(pass));
		}
		// A lowercase password with a digit and a capitalised one without a digit both fail, so
		// both a capital letter and a digit are required.
		assertFalse(RegistrationUtils.isPassOk("abcdefgh1"));
		assertFalse(RegistrationUtils.isPassOk("Abcdefgh"));
	}

	@Test
	public void codesAndIdsFollowTheirFormats() {
		assertTrue(RegistrationUtils.isCodeValid("1000"));
		assertTrue(RegistrationUtils.isCodeValid("9999"));
		// Four-digit codes from 1000 to 9999 pass; three or five digits, or a letter among the
		// digits, fail.
		assertFalse(RegistrationUtils.isCodeValid("999"));
		assertFalse(RegistrationUtils.isCodeValid("10000"));
		assertFalse(RegistrationUtils.isCodeValid("12a4"));
		assertTrue(RegistrationUtils.containsOnlyLetersAndNumbers("abc123"));
		// Letters and digits alone are not enough: a leading digit or an underscore is refused.
		assertFalse(RegistrationUtils.containsOnlyLetersAndNumbers("1abc"));
		assertFalse(RegistrationUtils.containsOnlyLetersAndNumbers("ab_c"));
	}

	@Test
	public void countriesAreFoundByIsoAndCallingCode() {
		RegistrationActivity screen = start(RegistrationActivity.class);
		CountryAdapter countries = screen.mCountriesAdapter;
		assertEquals("Germany (+49) [DE]", countries.getItem(screen.findCountryPosByIso("de")));
		assertEquals("Kazakhstan (+7) [KZ]", countries.getItem(screen.findCountryPosByCc("7")));
		// An unknown ISO code or an empty calling code falls back to position 0, and empty input
		// gives an empty calling code.
		assertEquals(0, screen.findCountryPosByIso("zz"));
		assertEquals(0, screen.findCountryPosByCc(""));
		assertEquals("48", screen.findCountryCcByIso("pl"));
		assertEquals("", screen.findCountryCcByIso(""));
		assertEquals("", screen.extractCountryCode("Nowhere [ZZ]"));
		screen.mCurrentPosition = screen.findCountryPosByIso("us");
		assertEquals("1", screen.getChosenCountryPrefix());
	}

	@Test
	public void storedCountryIsPreselected() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The stored code is committed before the screen starts, so the new screen reads it.
		editor.get("settings_key_country_code").setValue("49");
		editor.commit();
		RegistrationActivity screen = start(RegistrationActivity.class);
		assertEquals("Germany (+49) [DE]", screen.mCountriesSpinner.getSelectedItem());
	}

	@Test
	public void numbersLoseTheirPrefixes() {
		RegistrationActivity screen = start(RegistrationActivity.class);
		screen.mCurrentPosition = screen.findCountryPosByIso("pl");
		// With Poland chosen, a 00 or 011 prefix, a single leading 0 or a plus sign is dropped
		// along with spaces and dashes, and 48 is put in front.
		assertEquals("48600700800", screen.prepareNumberForRegistration("0048 600 700 800"));
		assertEquals("48600700800", screen.prepareNumberForRegistration("011 48600700800"));
		assertEquals("48600700800", screen.prepareNumberForRegistration("0600-700-800"));
		assertEquals("48600700800", screen.prepareNumberForRegistration("+48 600 700 800"));
		// The country code is taken off a number typed with it, except Kazakhstan's 7, which also
		// starts its numbers.
		assertTrue(confirmDialog(screen, "pl", "48600700800").contains(" +48600700800 "));
		// Worked through: 7012345678 keeps its leading 7, then +7 goes in front, giving
		// +77012345678; for Poland, 48600700800 loses its 48 first and gets it back only once.
		assertTrue(confirmDialog(screen, "kz", "7012345678").contains(" +77012345678 "));
	}

	private static String confirmDialog(RegistrationActivity screen, String iso, String number) {
		screen.mCurrentPosition = screen.findCountryPosByIso(iso);
		// Types into the real field and presses register, so the number goes through the screen's
		// own checks before the confirmation dialog shows it.
		type(screen, R.id.registration_phone_number_value, number);
		click(screen, R.id.registration_register_button);
		return dialogMessage();
	}

}
