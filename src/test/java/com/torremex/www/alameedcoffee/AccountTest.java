/*
 * Robolectric tests that walk the sign-up path against the test backend: SignUp sends a number and
 * opens VerifyActivity, the right code leads to CompleteProfile, saving that opens ReferralCode,
 * and a referral code leads to Master. Each test clicks real views, then lets Host run the main
 * looper so that network answers arrive. It then checks toasts, field errors, started intents,
 * stored preferences and the backend's request log. Several tests begin from a session that
 * TestBackend creates instead of signing up through the screens.
 */
package com.torremex.www.alameedcoffee;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torremex.www.alameedcoffee.items.ProfileItems;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A new user signs up, verifies the code, completes the profile and enters a referral code. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The shared backend, whose lastCode and request log the assertions read.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend's log keeps requests from earlier tests, so any test that counts requests
        // first notes the log's size.
        backend = TestBackend.get();
        // Expected texts come from the English resources through text(), so the screens must run
        // in English, with "2" as the value that pairs with "en".
        GlobalConstants.UserLanguage = "en";
        GlobalConstants.UserLanguageValue = "2";
    }

    /** Types a number into SignUp, with the terms box checked, and sends it. */
    private static SignUp signUp(String number) {
        // Returns without waiting; callers run Host so that the code request can finish.
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        ((android.widget.CheckBox) signUp.findViewById(R.id.termsCheck)).setChecked(true);
        ((EditText) signUp.findViewById(R.id.PhoneEdit)).setText(number);
        signUp.findViewById(R.id.button).performClick();
        return signUp;
    }

    @Test
    public void signUpChecksTheTermsAndTheNumberThenSendsForACode() throws Exception {
        // The terms box starts unchecked, so this first click must stop at the terms toast before
        // the number is looked at.
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        EditText phone = signUp.findViewById(R.id.PhoneEdit);
        phone.setText("0791234501");
        signUp.findViewById(R.id.button).performClick();
        assertEquals(text(R.string.AcceptTermsSignUp_st), ShadowToast.getTextOfLatestToast());

        ((android.widget.CheckBox) signUp.findViewById(R.id.termsCheck)).setChecked(true);
        // Four digits are refused on the device, with an error set on the field.
        phone.setText("7912");
        signUp.findViewById(R.id.button).performClick();
        assertEquals(text(R.string.WrongNumberTooShort_st), phone.getError().toString());

        // A local number with its leading zero is accepted; nextStarted waits up to 5000 ms of app
        // time for the verify screen.
        phone.setText("0791234501");
        signUp.findViewById(R.id.button).performClick();
        Intent verify = Host.nextStarted(5000);

        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The extra is the full international number without a plus: the leading 0 of 0791234501
        // is dropped and 962 is put in front, while the backend keys its codes by the same number
        // with a plus.
        assertEquals("962791234501", verify.getStringExtra("userPhone"));
        assertNotNull(backend.lastCode("+962791234501"));
        // The temporary token from sign-up is kept both in memory and in preferences.
        assertEquals(GlobalConstants.TempSessionToken, UtilityHelper.getPref("TempSessionToken", signUp));
    }

    @Test
    public void aSecondCodeTooSoonIsRefusedWithTheWaitMessage() throws Exception {
        // The first request for this number must succeed and open the verify screen before the
        // second request is made.
        signUp("791234502");
        assertNotNull(Host.nextStarted(5000));

        SignUp again = signUp("791234502");
        // Lets the refusal arrive; no new screen is expected.
        Host.run(2000);

        assertEquals(text(R.string.NeedToWait_st), ((EditText) again.findViewById(R.id.PhoneEdit)).getError().toString());
    }

    @Test
    public void theCountryFieldOpensThePickerWhichHandsTheCountryBack() throws Exception {
        ActivityController<SignUp> controller = Robolectric.buildActivity(SignUp.class).setup();
        controller.get().findViewById(R.id.CountryEdit).performClick();
        Intent pick = Host.nextStarted(1000);
        assertEquals(CountriesActivity.class.getName(), pick.getComponent().getClassName());

        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, pick).setup().get();
        Host.run(1000);
        ListView list = countries.findViewById(R.id.searchList);
        ((EditText) countries.findViewById(R.id.searchEdit)).setText("Saudi");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The picker returns its choice by starting SignUp again rather than through an activity
        // result, so the started intent is handed to the same controller as a new intent.
        controller.newIntent(Host.nextStarted(1000));

        assertEquals("Saudi Arabia", ((EditText) controller.get().findViewById(R.id.CountryEdit)).getText().toString());
        // Both the name field and the dialling-code field are filled from the chosen country.
        assertEquals("+966", ((EditText) controller.get().findViewById(R.id.CodeEdit)).getText().toString());
    }

    @Test
    public void theTermsAndPrivacyLinksOpenTheirPages() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.termsText).performClick();
        Intent terms = Host.nextStarted(1000);
        signUp.findViewById(R.id.PrivacyPolicy).performClick();
        Intent privacy = Host.nextStarted(1000);

        assertEquals(SignUpRecourse.class.getName(), terms.getComponent().getClassName());
        // The privacy intent must carry IsTerms as false; a default of true makes the check fail
        // if the extra is missing.
        assertFalse(privacy.getBooleanExtra("IsTerms", true));
        // A page built from the terms intent must be titled with the terms string.
        SignUpRecourse page = Robolectric.buildActivity(SignUpRecourse.class, terms).setup().get();
        assertEquals(text(R.string.Terms_st), ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theVerifyScreenRefusesAWrongCodeResendsAndLetsTheRightOneIn() throws Exception {
        signUp("791234503");
        Intent next = Host.nextStarted(5000);
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, next).setup().get();
        EditText code = verify.findViewById(R.id.codeEdit);

        // "0000" must be refused by the backend, with an error on the code field.
        code.setText("0000");
        verify.findViewById(R.id.button).performClick();
        Host.run(1000);
        assertEquals(text(R.string.WrongCode_st), code.getError().toString());

        verify.findViewById(R.id.resendText).performClick();
        Host.run(1000);
        assertEquals(text(R.string.CodeSent_st), ShadowToast.getTextOfLatestToast());

        // The backend's latest code, issued after the resend, is the one that must be accepted.
        code.setText(backend.lastCode("+962791234503"));
        verify.findViewById(R.id.button).performClick();
        Intent complete = Host.nextStarted(3000);

        assertEquals(CompleteProfile.class.getName(), complete.getComponent().getClassName());
        // On success, the mobile number is stored without the plus and a session token is saved.
        assertEquals("962791234503", UtilityHelper.getPref("customerMobile", verify));
        assertNotNull(UtilityHelper.getPref("SessionToken", verify));
    }

    @Test
    public void completingTheProfileChecksTheFieldsSavesItAndTheNextLaunchGoesToMaster() throws Exception {
        // TestBackend.session signs this number in, so the profile screen opens with a session
        // instead of going through the verify screen.
        TestBackend.session("+962791234504");
        ActivityController<CompleteProfile> controller = Robolectric.buildActivity(CompleteProfile.class).setup();
        CompleteProfile screen = controller.get();
        Host.run(1000);
        ((EditText) screen.findViewById(R.id.FirstName)).setText("Al");
        // Two letters fall short of the minimum and are refused with a toast.
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals(text(R.string.minumumChar_st), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.FirstName)).setText("Alia");
        ((EditText) screen.findViewById(R.id.LastName)).setText("Haddad");
        ((Spinner) screen.findViewById(R.id.GenderSpinner)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.StatusSpinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.CitySpinner)).setSelection(1);
        // The month is zero-based, as in Android's date picker, so 1990, 4, 14 is saved as
        // 1990-05-14T00:00:00.
        screen.onDateSet(null, 1990, 4, 14);
        Host.run(500);
        screen.findViewById(R.id.AreaEditText).performClick();
        Intent pickArea = Host.nextStarted(1000);
        // City position 1 is passed to the area picker as CityId "1".
        assertEquals("1", pickArea.getStringExtra("CityId"));
        AreaActivity areas = Robolectric.buildActivity(AreaActivity.class, pickArea).setup().get();
        Host.run(1000);
        ((ListView) areas.findViewById(R.id.searchList)).performItemClick(null, 1, 1);
        controller.newIntent(Host.nextStarted(1000));
        screen.findViewById(R.id.buttonSave).performClick();
        Intent referral = Host.nextStarted(3000);

        assertEquals(ReferralCode.class.getName(), referral.getComponent().getClassName());
        // Reads the profile straight from the backend with the session's token, to check what was
        // saved.
        ProfileItems profile = TestBackend.api().getProfileData(GlobalConstants.AccessToken, "2").execute().body();
        assertEquals("Alia", profile.getFirstName());
        assertEquals(2, profile.getGenderType());
        assertEquals("Sweifieh", profile.getAreaName());
        assertEquals("1990-05-14T00:00:00", profile.getBirthDate());

        // After a completed profile, a fresh launch must route to Master instead of sign-up.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(Master.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
    }

    @Test
    public void aReferralCodeIsRefusedWithItsReasonAndAGoodOneGoesToMaster() throws Exception {
        TestBackend.session("+962791234505");
        // A first user is created only to obtain a code that belongs to someone else.
        String friendsCode = TestBackend.api().getUserCode(GlobalConstants.AccessToken, "2").execute().body().getData();
        // The second session replaces the first, so the current AccessToken and ownCode belong to
        // this user.
        TestBackend.session("+962791234506");
        String ownCode = TestBackend.api().getUserCode(GlobalConstants.AccessToken, "2").execute().body().getData();
        ReferralCode screen = Robolectric.buildActivity(ReferralCode.class).setup().get();
        EditText code = screen.findViewById(R.id.ReferralEdit);

        // An unknown code is refused with an error on the field.
        code.setText("ZZ9999");
        screen.findViewById(R.id.ReferralButton).performClick();
        Host.run(1000);
        assertEquals(text(R.string.Wrongreferralcode_st), code.getError().toString());

        code.setText(ownCode);
        screen.findViewById(R.id.ReferralButton).performClick();
        Host.run(1000);
        assertEquals(text(R.string.Youcantapplyyourownreferralcode_st), code.getError().toString());

        code.setText(friendsCode);
        // Notes the log length so that only the requests made by the Enter key are counted.
        int requests = backend.log.size();
        // Enter is sent as a down event and an up event; the pair must submit only once, so
        // exactly one AddReferralCode request is expected.
        code.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        Intent master = Host.nextStarted(3000);

        assertEquals(Master.class.getName(), master.getComponent().getClassName());
        assertTrue(master.hasExtra("openAppCount"));
        assertEquals(1, java.util.Collections.frequency(backend.log.subList(requests, backend.log.size()), "PUT Profile/AddReferralCode"));
    }

    @Test
    public void citiesThatFailToLoadAreAskedForAgainOnSave() throws Exception {
        // A fresh user is signed in, then pointAt(nowhere) makes every request fail, so the cities
        // never load.
        TestBackend.newSession();
        TestBackend.pointAt(TestBackend.nowhere());
        CompleteProfile screen = Robolectric.buildActivity(CompleteProfile.class).setup().get();
        Host.run(1000);
        // This failure message is matched as literal English text, not as a string resource.
        assertEquals("Something went wrong please try again later", ShadowToast.getTextOfLatestToast());

        // Points the app back at the backend so that the save can reach it.
        TestBackend.get();
        int requests = backend.log.size();
        ((EditText) screen.findViewById(R.id.FirstName)).setText("Alia");
        ((EditText) screen.findViewById(R.id.LastName)).setText("Haddad");
        ((Spinner) screen.findViewById(R.id.GenderSpinner)).setSelection(2);
        screen.onDateSet(null, 1990, 4, 14);
        Host.run(500);
        // No city is chosen; saving must fetch the cities again, which shows as a new GET in the
        // log.
        screen.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);
        assertTrue(backend.log.subList(requests, backend.log.size()).contains("GET Common/GetCitiesByCountryId"));
    }
}
