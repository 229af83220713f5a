/*
 * Tests ProfileActivity and ProfileEditActivity, opened from the sidebar of a logged-in driver.
 * Covered are the shown fields, edit validation and save, the password dialog, a camera photo and
 * its rotation, and a profile that cannot be edited. Results are checked against the profile
 * object the server holds for the driver. width tells images apart by bitmap width: the server's
 * photo is 8 px wide, and a 600 px camera shot is shown 300 px wide.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileEditActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile screen, its edits, password change and photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends DriverTest {

    @Test
    public void profileShowsDataAndEditsAreSaved() {
        ProfileActivity p = open(main("driver1@fleet.example", "secret1"), Sidebar.Item.PROFILE, ProfileActivity.class);
        assertEquals("Ana Lopez", text(p, R.id.name));
        assertEquals("Ana Lopez", text(p, R.id.name2));
        assertEquals("+549115550001", text(p, R.id.phone));
        assertEquals("AB001CD", text(p, R.id.plate));
        assertEquals("Corolla", text(p, R.id.model));
        // Waits until the server's photo has replaced the placeholder in the profile image.
        waitFor(() -> width(p.photo) == 8); // the stand-in's photo in place of the placeholder
        assertEquals(View.VISIBLE, p.editCar.getVisibility());

        p.editCar.performClick();
        ProfileEditActivity e = next(ProfileEditActivity.class);
        // A name without a last part is rejected with name_error and the screen stays open.
        e.name.setText("Beatriz");
        shadowOf(e).clickMenuItem(R.id.actionbar_submit);
        assertEquals(app.getString(R.string.name_error), e.name.getError().toString());
        e.name.setText("Beatriz Gomez");
        e.plate.setText("ZZ999AA");
        shadowOf(e).clickMenuItem(R.id.actionbar_submit);
        // A valid save returns to a new ProfileActivity showing the edited values.
        ProfileActivity p2 = next(ProfileActivity.class);
        assertEquals("Beatriz Gomez", text(p2, R.id.name));
        assertEquals("ZZ999AA", text(p2, R.id.plate));
        JsonObject held = server.driver("driver1@fleet.example").getAsJsonObject("profile");
        // The server holds the second word of the edited name as the last name.
        assertEquals("Gomez", held.get("lastName").getAsString());
        assertEquals("ZZ999AA", held.get("plate").getAsString());
    }

    @Test
    public void changePasswordChecksAndALaterLoginUsesTheNewOne() {
        ProfileActivity p = open(main("driver1@fleet.example", "secret1"), Sidebar.Item.PROFILE, ProfileActivity.class);
        p.changePassword.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Saving the untouched dialog just closes it.
        p.dialogSave.performClick();
        assertFalse(d.isShowing());
        p.changePassword.performClick();
        // A four-character password is rejected with password_error.
        p.password.setText("abcd");
        p.dialogSave.performClick();
        assertEquals(app.getString(R.string.password_error), p.password.getError().toString());
        p.password.setText("newpass1");
        p.passwordConfirmation.setText("newpass2");
        p.dialogSave.performClick();
        // A confirmation that differs is rejected on the confirmation field.
        assertEquals(app.getString(R.string.password_confirmation_error), p.passwordConfirmation.getError().toString());
        p.passwordConfirmation.setText("newpass1");
        p.dialogSave.performClick();
        // Fetched again because the second click on changePassword opened a new dialog.
        Dialog d2 = ShadowDialog.getLatestDialog();
        waitFor(() -> !d2.isShowing());
        assertEquals("newpass1", server.driver("driver1@fleet.example").getAsJsonObject("profile").get("password").getAsString());
        // The next start's automatic login sends the stored password.
        assertEquals("newpass1", app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void photoFromCameraAndRotateAreUploaded() throws Exception {
        ProfileActivity p = open(main("driver1@fleet.example", "secret1"), Sidebar.Item.PROFILE, ProfileActivity.class);
        waitFor(() -> width(p.photo) == 8);
        String before = server.driver("driver1@fleet.example").getAsJsonObject("profile").get("photo").getAsString();
        p.setImage.performClick();
        // The first chooser item starts the camera for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // The app reads the shot from temp.jpg in external storage, so the file is written before
        // the result arrives with null data.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> !before.equals(photo()));
        // The 600 px shot is shown 300 px wide, in the profile and in the sidebar picture alike.
        waitFor(() -> width(p.photo) == 300);
        assertEquals(300, width(p.getSidebar().picture));
        String uploaded = photo();
        // Rotating uploads again, so the server's photo value must change once more.
        p.rotate.performClick();
        waitFor(() -> !uploaded.equals(photo()));
    }

    private static int width(ImageView v) {
        // Gives -1 when the image is not a BitmapDrawable, a value no real bitmap width can match.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
    }

    private String photo() {
        return server.driver("driver1@fleet.example").getAsJsonObject("profile").get("photo").getAsString();
    }

    @Test
    public void notEditableProfileHidesEditControls() {
        ProfileActivity p = open(main("driver2@fleet.example", "secret2"), Sidebar.Item.PROFILE, ProfileActivity.class);
        // driver2's profile is not editable: photo, password and car controls are hidden, while
        // basic information stays editable.
        for (View v : new View[]{p.rotate, p.setImage, p.viewChangePassword, p.editCar})
            assertEquals(View.GONE, v.getVisibility());
        assertEquals(View.VISIBLE, p.editBasicInformation.getVisibility());
    }
}
