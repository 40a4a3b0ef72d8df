/*
 * Starts the app through Host.start and checks that it lands on the main keypad screen with a
 * three-page pager, three tabs and the contacts title on the third page.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import androidx.viewpager.widget.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its launcher intent onto the main screen with its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsMainScreenWithThreeTabs() {
        SoftPhoneActivity a = Host.start();
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
        ViewPager pager = a.findViewById(R.id.pager);
        // Pages and tabs are counted separately, so a tab missing from the strip fails too.
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals(a.getString(R.string.contacts), pager.getAdapter().getPageTitle(2));
    }
}
