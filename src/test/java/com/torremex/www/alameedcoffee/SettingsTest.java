/*
 * Checks the screens reached from the drawer: profile editing, area picking, language, contact,
 * social links and invitations. Each test starts with a new session from TestBackend.newSession.
 * Profiles are seeded through the app's API and then checked on screen. Results that go to the
 * server are read back from the backend's log, its stored messages, or the API. Screen-to-screen
 * steps are driven by hand, taking each started intent and building the next activity from it, or
 * passing results back with receiveResult and newIntent.
 */
package com.torremex.www.alameedcoffee;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static com.torremex.www.alameedcoffee.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, language, contact, connect and invite, from the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The shared backend, used to read its request log and the contact messages it received.
     */
    private Backend backend;
    /**
     * The new user's number, which a sent contact message must carry.
     */
    private String mobile;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        mobile = TestBackend.newSession();
    }

    /**
     * Trims because the profile and invite texts may be padded.
     */
    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /** Saves a profile through the app's own API call. */
    private static void saveProfile(JSONObject profile) throws Exception {
        TestBackend.api().updateProfile(RequestBody.create(MediaType.parse("application/json"), profile.toString()),
                GlobalConstants.AccessToken, "2").execute();
    }

    @Test
    public void theProfileIsEditedWithItsChecksAndShowsTheChangeKeepingTheArea() throws Exception {
        // This profile has no BirthDate, so saving with a valid last name still fails until a date
        // is set. AreaId "12" is shown as Sweifieh.
        JSONObject saved = new JSONObject().put("FirstName", "Alia").put("LastName", "Haddad").put("MaritalStatusId", "1")
                .put("Gender", "2").put("CountryId", "113").put("CityId", "1").put("AreaId", "12");
        saveProfile(saved);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        Host.run(1000);
        assertEquals("Sweifieh", shown(profile.get(), R.id.AreaTextView));
        profile.get().findViewById(R.id.editProfile).performClick();
        Intent open = shadowOf(profile.get()).getNextStartedActivity();
        EditProfile edit = Robolectric.buildActivity(EditProfile.class, open).setup().get();
        Host.run(1500);

        ((EditText) edit.findViewById(R.id.LastName)).setText(" ");
        // A last name of one space is refused, so the screen stays open.
        edit.findViewById(R.id.buttonSave).performClick();
        Host.run(500);
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.LastName)).setText("Khoury");
        edit.findViewById(R.id.buttonSave).performClick();
        Host.run(500);
        assertFalse(edit.isFinishing());
        // Supplies the missing birth date through the date picker callback, which makes the third
        // save succeed.
        edit.onDateSet(null, 1991, 0, 2);
        edit.findViewById(R.id.buttonSave).performClick();
        Host.run(1000);
        assertTrue(edit.isFinishing());
        // Passes the editor's result code back, so the profile screen loads again with the change.
        shadowOf(profile.get()).receiveResult(open, shadowOf(edit).getResultCode(), null);
        Host.run(1000);

        assertTrue(shown(profile.get(), R.id.FullNameTextView).contains("Khoury"));
        // The area is not on the edit form's save path, yet it must survive the save.
        assertEquals("Sweifieh", shown(profile.get(), R.id.AreaTextView));
        assertTrue(shown(profile.get(), R.id.birthdayTextView).contains("1991"));
    }

    @Test
    public void theProfileAndTheAreasStopTheSpinnerAndSaySoWhenTheyFailToLoad() throws Exception {
        // Nothing listens at this URL, so the profile request fails to connect. The next test's
        // setUp points the client back at the backend.
        TestBackend.pointAt(TestBackend.nowhere());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.run(1000);
        assertEquals(android.view.View.GONE, profile.findViewById(R.id.progressBar).getVisibility());
        assertEquals(text(R.string.SomeWrong_st), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Clears the first toast so the next assertion can only pass on the area screen's own
        // toast.
        org.robolectric.shadows.ShadowToast.reset();
        // This time the server answers 404 with no body instead of failing to connect. The area
        // list must handle it the same way.
        TestBackend.pointAt(TestBackend.nothingThere());
        AreaActivity areas = Robolectric.buildActivity(AreaActivity.class,
                new Intent().putExtra("CityId", "1").putExtra("From", "EditProfile")).setup().get();
        Host.run(1000);
        assertEquals(android.view.View.GONE, areas.findViewById(R.id.progressBar).getVisibility());
        assertEquals(text(R.string.SomeWrong_st), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAreaPickedWhileEditingIsSaved() throws Exception {
        JSONObject saved = new JSONObject().put("FirstName", "Omar").put("LastName", "Saleh").put("BirthDate", "1988-7-9")
                .put("MaritalStatusId", "2").put("Gender", "1").put("CountryId", "113").put("CityId", "1").put("AreaId", "12");
        saveProfile(saved);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.run(1000);
        profile.findViewById(R.id.editProfile).performClick();
        // The controller is kept so the area pick can be delivered to this same editor with
        // newIntent.
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class, shadowOf(profile).getNextStartedActivity()).setup();
        Host.run(1500);

        edit.get().findViewById(R.id.AreaEditText).performClick();
        AreaActivity areas = Robolectric.buildActivity(AreaActivity.class, shadowOf(edit.get()).getNextStartedActivity()).setup().get();
        Host.run(1000);
        ((ListView) areas.findViewById(R.id.searchList)).performItemClick(null, 2, 2);
        // The intent AreaActivity starts after the third row is clicked goes back to the editor,
        // which then saves Khalda.
        edit.newIntent(shadowOf(areas).getNextStartedActivity());
        edit.get().findViewById(R.id.buttonSave).performClick();
        Host.run(1000);

        assertEquals("Khalda", TestBackend.api().getProfileData(GlobalConstants.AccessToken, "2").execute().body().getAreaName());
    }

    @Test
    public void choosingArabicTellsTheServerAndMasterComesBackInArabic() throws Exception {
        ChangeLanguageSettings settings = Robolectric.buildActivity(ChangeLanguageSettings.class).setup().get();
        // The Arabic choice saves the "ar" preference, sends a PUT to UpdateLanguage, and starts
        // Master.
        settings.findViewById(R.id.ArabicButton).performClick();
        Host.run(1000);
        Intent master = shadowOf(settings).getNextStartedActivity();

        assertEquals(Master.class.getName(), master.getComponent().getClassName());
        assertEquals("ar", UtilityHelper.getPref("UserLanguage", settings));
        assertTrue(backend.log.contains("PUT Profile/UpdateLanguage"));
        Master home = Robolectric.buildActivity(Master.class, master).setup().get();
        Host.run(1500);
        // The session set "2" with English, and choosing Arabic makes it "1". Master then loads
        // the categories with the Arabic name first.
        assertEquals("1", GlobalConstants.UserLanguageValue);
        ListView categories = home.findViewById(R.id.listViewBrands);
        assertEquals("مشروبات ساخنة", ((CategoriesItems.CategoryModel) categories.getAdapter().getItem(0)).getName());
    }

    @Test
    public void contactUsChecksTheMessageSendsItAndCallsTheGivenNumber() throws Exception {
        ContactUs contact = Robolectric.buildActivity(ContactUs.class).setup().get();
        Host.run(1000);
        ((EditText) contact.findViewById(R.id.emailEdit)).setText("alia@example.com");
        contact.findViewById(R.id.sendButton).performClick();
        // An email alone is refused with an error on the message field; nothing is sent.
        assertEquals(text(R.string.pleaseAddaMessage_st), ((TextInputLayout) contact.findViewById(R.id.messageInput)).getError().toString());

        ((EditText) contact.findViewById(R.id.messageEdit)).setText("Please open earlier on Fridays.");
        contact.findViewById(R.id.sendButton).performClick();
        Host.run(1000);
        // The newest stored message must carry the text and this user's number, and the field is
        // cleared after sending.
        JsonObject sent = backend.messages.get(backend.messages.size() - 1);
        assertEquals("Please open earlier on Fridays.", sent.get("Message").getAsString());
        assertEquals(mobile, sent.get("Mobile").getAsString());
        assertEquals("", ((EditText) contact.findViewById(R.id.messageEdit)).getText().toString());

        contact.findViewById(R.id.CallImage).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The call icon opens the dialer with the number filled in, and does not place the call.
        assertEquals("tel:+96265920000", call.getDataString());
    }

    @Test
    public void connectWithUsOpensItsThreeLinks() throws Exception {
        ConnectWithUs connect = Robolectric.buildActivity(ConnectWithUs.class).setup().get();
        // Each of the three links must open a VIEW intent with an http or https address.
        for (int link : new int[]{R.id.facebook, R.id.instagram, R.id.website}) {
            connect.findViewById(link).performClick();
            Intent open = shadowOf(connect).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertTrue(open.getDataString().startsWith("http"));
        }
    }

    @Test
    public void inviteFriendsSharesTheInvitationWithTheUsersCode() throws Exception {
        // The code is read through the API first, so the screen and the saved "UserCode"
        // preference can be compared with it.
        String code = TestBackend.api().getUserCode(GlobalConstants.AccessToken, "2").execute().body().getData();
        InviteFriends invite = Robolectric.buildActivity(InviteFriends.class).setup().get();
        Host.run(1500);
        assertEquals(code, shown(invite, R.id.UserCode));
        assertEquals(code, UtilityHelper.getPref("UserCode", RuntimeEnvironment.getApplication()));

        invite.findViewById(R.id.sendButton).performClick();
        // The share button starts a chooser, and the share intent with the text is inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals("Join me at our coffee shop: sign up with my code and we both get points ( " + code + " )",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
