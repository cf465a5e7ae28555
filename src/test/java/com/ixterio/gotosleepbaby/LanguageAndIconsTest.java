/*
 * Robolectric tests that launch ImagesActivity under a given locale and check its layout direction
 * and whether the menu offers the remove-ads row. A further test checks that each additional sound
 * finds its four icons by name.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndIconsTest
{
    private static ImagesActivity launchIn(String qualifiers)
    {
        // Qualifiers are set before launch, so the activity is created under that locale.
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return AppTestSupport.launch().get();
    }

    private static boolean menuOffersRemoveAds(ImagesActivity a)
    {
        a.findViewById(R.id.button_menu).performClick();
        // The menu opens as an AlertDialog whose list items are ListMenu.menuItem objects; the
        // remove-ads row is matched by its image.
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        boolean found = false;
        for (int i = 0; i < menu.getCount(); i++)
            found |= ((ListMenu.menuItem) menu.getItem(i)).listItemImage == R.drawable.menu_buttons_removeads;
        return found;
    }

    @Test
    public void arabicInListedCountryIsRtlAndKeepsPurchaseRow()
    {
        // Egypt keeps the remove-ads row, and Arabic lays the window out right to left.
        ImagesActivity a = launchIn("ar-rEG");
        assertEquals("ar", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());
        assertTrue(menuOffersRemoveAds(a));
    }

    @Test
    public void otherCountryIsLtrAndHidesPurchaseRow()
    {
        // Japan drops the row, and the layout stays left to right.
        ImagesActivity a = launchIn("ja-rJP");
        assertEquals("ja", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, a.getWindow().getDecorView().getLayoutDirection());
        assertFalse(menuOffersRemoveAds(a));
    }

    @Test
    public void additionalSoundIconsAreFoundByName()
    {
        ImagesActivity a = AppTestSupport.launch().get();
        // Each row holds, in order, the large icon, its playing form, the small volume icon and
        // its off form. getAdditionalPhotoId(i, false) gives the playing image and
        // getAdditionalPhotoIdForVolume(i, true) the off image. Because the count is checked, each
        // new additional sound needs a row here.
        int[][] expected = {
                {R.drawable.thunder_png, R.drawable.thunder_png_play, R.drawable.thunder_small, R.drawable.thunder_small_off},
                {R.drawable.crickets_png, R.drawable.crickets_png_play, R.drawable.crickets_small, R.drawable.crickets_small_off}};
        assertEquals(expected.length, a.getResources().getStringArray(R.array.additional_sound_files).length);
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], new int[] {a.getAdditionalPhotoId(i, true), a.getAdditionalPhotoId(i, false),
                    a.getAdditionalPhotoIdForVolume(i, false), a.getAdditionalPhotoIdForVolume(i, true)});
    }
}
