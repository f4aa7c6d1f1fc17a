/*
 * Launches MainActivity under Robolectric and drives its Settings tab, checking both the visible
 * screen and the "cfg" preferences that each choice writes. A fresh activity and preferences
 * handle are made before every test, so each test starts on the first tab and most tests tap
 * "Settings" first. Several tests seed preferences or files, open a setting, then confirm a dialog
 * and settle before asserting, because stored values and screen updates follow the dialog's click.
 */
package io.github.jalvelio.prismlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 4, 5, 6, 8, 9, 13 and 14: the settings app as the host launches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {
    /**
     * The same preferences file the app writes; tests read it to see what a choice stored and
     * write it to seed state before a dialog opens.
     */
    private SharedPreferences settings;
    private ActivityController<MainActivity> controller;

    @Before
    public void open() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", Context.MODE_PRIVATE);
        // setup() runs the activity through create, start and resume, so the screen is laid out
        // and shown before any tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private View screen() {
        return controller.get().getWindow().getDecorView();
    }

    /** The colour of the backdrop behind the screen. */
    private int wallpaper() {
        // Takes the first ImageView in the hierarchy as the backdrop, so it must come before any
        // other image in traversal order.
        ImageView backdrop = Host.all(screen(), ImageView.class).get(0);
        Bitmap image = ((BitmapDrawable) backdrop.getDrawable()).getBitmap();
        // One pixel is enough when the backdrop is a single solid colour, as the light and dark
        // values asserted below expect.
        return image.getPixel(0, 0);
    }

    @Test
    public void opensOnTheWallpaperWithTabsAndKeepsTheTab() {
        // The default theme gives the light backdrop 0xffdde6f2; the theme test checks the dark
        // value after switching.
        assertEquals(0xffdde6f2, wallpaper());
        assertTrue(Host.find(screen(), "Fingerprint collection").isShown());
        for (String tab : new String[]{"Fingerprints", "Animations", "Settings", "Import fingerprint", "Reload collection"}) {
            assertTrue(Host.find(screen(), tab).isShown());
        }
        Host.tap(screen(), "Settings");
        assertTrue(Host.find(screen(), "Appearance").isShown());
        // Recreating must keep the selected tab: index 2 is "Settings", the third entry in the tab
        // list above (0 Fingerprints, 1 Animations, 2 Settings).
        controller.recreate();
        assertEquals(2, controller.get().catalogScreen.currentTab());
        assertTrue(Host.find(screen(), "Appearance").isShown());
    }

    @Test
    public void themeIsStoredAndAppliedOnRecreate() {
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Theme");
        AlertDialog choice = Host.dialog();
        // Item index 2 of the theme list is the one that stores "dark".
        shadowOf(choice.getListView()).performItemClick(2);
        Host.settle();
        assertEquals("dark", settings.getString("theme", ""));
        TypedValue light = new TypedValue();
        controller.get().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 means the activity now runs a dark theme, and the backdrop
        // switches to 0xff141a24 to match.
        assertEquals(0, light.data);
        assertEquals(0xff141a24, wallpaper());
    }

    @Test
    public void customizationSwitchStoresEnabled() {
        Host.tap(screen(), "Settings");
        // The "ver" counter is read first so the assertion can check that the toggle raised it,
        // not merely that it is non-zero.
        long version = settings.getLong("ver", 0);
        ArrayList<View> described = new ArrayList<>();
        // The switch is looked up by its content description "Customization", and the first match
        // is clicked.
        screen().findViewsWithText(described, "Customization", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        described.get(0).performClick();
        // The default of true means this passes only if the click actually wrote false.
        assertFalse(settings.getBoolean("enabled", true));
        assertTrue(settings.getLong("ver", 0) > version);
    }

    @Test
    public void sizeDialogStoresOnDone() {
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Fingerprint size");
        AlertDialog dialog = Host.dialog();
        SeekBar seek = Host.all(dialog.getWindow().getDecorView(), SeekBar.class).get(0);
        // At progress 50 the dialog's label, the first child of the seek bar's parent, reads
        // "160%" before anything is stored.
        seek.setProgress(50);
        assertEquals("160%", ((TextView) ((ViewGroup) seek.getParent()).getChildAt(0)).getText().toString());
        // Only the positive button commits: progress 50 is stored as size 80, and the settings row
        // then shows the same "160%".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(80, settings.getInt("size", 0));
        assertTrue(Host.find(screen(), "160%").isShown());
    }

    /**
     * Fakes an imported icon for a slot: an empty custom_<slot>.png in the files dir plus
     * "<slot>_kind" set to "png"; createNewFile returning true confirms the file did not already
     * exist.
     */
    private File imported(String slot) throws Exception {
        File file = new File(controller.get().getFilesDir(), "custom_" + slot + ".png");
        assertTrue(file.createNewFile());
        settings.edit().putString(slot + "_kind", "png").commit();
        return file;
    }

    @Test
    public void removeImportedIcons() throws Exception {
        File dark = imported("dark");
        File light = imported("light");
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Custom icons");
        // Item index 2 of the "Custom icons" list removes both slots at once, with no settle
        // before the checks.
        shadowOf(Host.dialog().getListView()).performItemClick(2);
        assertFalse(dark.exists() || light.exists());
        // A null default tells an absent key apart from one cleared to "": removal leaves the kind
        // keys present but empty.
        assertEquals("", settings.getString("dark_kind", null));
        assertEquals("", settings.getString("light_kind", null));
    }

    @Test
    public void resetKeepsThemeAndSwitch() throws Exception {
        // Every customization key gets a non-default value so the reset can be seen to clear them,
        // while theme and enabled must survive it.
        settings.edit().putInt("size", 70).putString("icon", "aosp").putString("animation", "ripple")
                .putString("theme", "light").putBoolean("enabled", false).commit();
        File dark = imported("dark");
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Reset customization");
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Reset puts size back to 50, clears icon and animation to "" and deletes imported icon
        // files, but leaves theme "light" and the switch off.
        assertEquals(50, settings.getInt("size", 0));
        assertEquals("", settings.getString("icon", null));
        assertEquals("", settings.getString("animation", null));
        assertFalse(dark.exists());
        assertEquals("light", settings.getString("theme", ""));
        assertFalse(settings.getBoolean("enabled", true));
    }

    @Test
    public void aboutDialogOpensItsLinks() {
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "About this app");
        View about = Host.dialog().getWindow().getDecorView();
        Host.tap(about, "Developer");
        // Each link tap starts an ACTION_VIEW intent; getNextStartedActivity consumes it, so the
        // second call sees the repository link.
        Intent developer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals("https://code.example/example-dev", developer.getDataString());
        Host.tap(about, "Repository");
        assertEquals("https://code.example/example-dev/prismlock",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void reloadRecreatesTheScreen() {
        // Keeps the current CatalogScreen so that identity, not content, shows the reload built a
        // new one.
        CatalogScreen before = controller.get().catalogScreen;
        Host.tap(screen(), "Reload collection");
        Host.settle();
        assertNotSame(before, controller.get().catalogScreen);
    }
}
