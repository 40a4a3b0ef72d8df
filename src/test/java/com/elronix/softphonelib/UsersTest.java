/*
 * Brings up the connected activity with three users in the Users table and swaps in a four-page
 * ViewPagerAdapter so that a users tab exists. The tests then check the list, search and detail
 * screens through Host's helpers. Every test starts from users(), which returns only once the list
 * shows all three rows, and Host.finishLoads runs after each test.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import dialog.SoftphoneDialog;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 14: the PBX users tab. The activity's pager has three pages; the users fragments run here
 * as the app's ViewPagerAdapter serves them with four pages, inside SoftPhoneActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @After
    public void finishLoads() {
        Host.finishLoads();
    }

    @Test
    public void usersListedSortedByName() {
        SoftPhoneActivity a = users();
        // Inserted as Bob, Carl, Ann but listed as Ann, Bob, Carl, which shows the list is sorted
        // by name; the nousers view stays hidden while rows exist.
        assertEquals(Arrays.asList("Ann Visser", "Bob Mulder", "Carl Peters"), Host.names(Host.list(a, UsersListFragment.class)));
        assertEquals(View.GONE, Host.page(a, UsersListFragment.class).findViewById(R.id.nousers).getVisibility());

        // a user added to the table while the list shows: the list follows the provider
        addUser("d1", "Dirk Bos", "204");
        // The new row appears later, so the test waits for a fourth child before checking that
        // Dirk Bos sorts last.
        Host.until(() -> Host.list(a, UsersListFragment.class).getChildCount() == 4);
        assertEquals(Arrays.asList("Ann Visser", "Bob Mulder", "Carl Peters", "Dirk Bos"), Host.names(Host.list(a, UsersListFragment.class)));
    }

    @Test
    public void searchNarrowsUsers() {
        SoftPhoneActivity a = users();
        // etSearch0 is looked up only once it exists, and it is clicked before any text goes into
        // the etSearch field.
        Host.until(() -> a.findViewById(R.id.etSearch0) != null);
        a.findViewById(R.id.etSearch0).performClick();
        EditText search = a.findViewById(R.id.etSearch);
        search.getText().append("ar");
        // Of the three names only Carl Peters contains "ar", so the list narrows to that single
        // row once the filter has run.
        Host.until(() -> Host.names(Host.list(a, UsersListFragment.class)).equals(Arrays.asList("Carl Peters")));
    }

    @Test
    public void userDetailNumberDials() {
        SoftPhoneActivity a = users();
        // Row 1 of the name-sorted list is Bob Mulder.
        Host.tap(Host.list(a, UsersListFragment.class), 1);
        Host.until(() -> Host.page(a, UsersDetailsFragment.class) != null);
        View details = Host.page(a, UsersDetailsFragment.class);
        ListView numbers = details.findViewById(R.id.sampleListView);
        // Bob was added with one number, 201, so his number list settles at one row.
        Host.until(() -> numbers.getCount() == 1);
        assertEquals("Bob Mulder", ((TextView) details.findViewById(R.id.linetext)).getText().toString());

        // Recording starts just before the tap, so sent holds only the commands that this dial
        // produces.
        List<Integer> sent = Host.recordCommands();
        Host.tap(numbers, 0);
        // Waits until the engine puts the current appearance in state 5, as its dial does when a
        // call goes through. The recorded commands must then equal the key sequence Host.dialKeys
        // gives for 201.
        Host.until(() -> SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 5);
        assertEquals(Host.dialKeys("201"), sent);
    }

    /**
     * The engine fills the Users table and raises bUsersChange; the pager gets the app's adapter
     * with four pages, and the user taps the fourth tab.
     */
    private static SoftPhoneActivity users() {
        // The three users are inserted out of name order so that the sort is tested, and
        // bUsersChange is raised only after the rows exist.
        SoftPhoneActivity a = Host.startConnected();
        addUser("b1", "Bob Mulder", "201");
        addUser("c1", "Carl Peters", "203");
        addUser("a1", "Ann Visser", "202");
        SoftphoneDialog.bUsersChange = true;

        ViewPager pager = a.findViewById(R.id.pager);
        // The first three titles come from the app's resources; the fourth is a literal.
        CharSequence[] titles = {a.getString(R.string.favs), a.getString(R.string.recents), a.getString(R.string.contacts), "Users"};
        SoftPhoneActivity.adapter = new ViewPagerAdapter(a.getSupportFragmentManager(), titles, 4);
        pager.setAdapter(SoftPhoneActivity.adapter);
        SlidingTabLayout tabs = a.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        ((LinearLayout) tabs.getChildAt(0)).getChildAt(3).performClick();
        // Returns only once the users list exists and shows all three rows.
        Host.until(() -> Host.list(a, UsersListFragment.class) != null && Host.list(a, UsersListFragment.class).getChildCount() == 3);
        return a;
    }

    private static void addUser(String code, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(UsersDb.KEY_CODE, code);
        v.put(UsersDb.KEY_NAME, name);
        v.put(UsersDb.KEY_NUMBER, number);
        Host.app().getContentResolver().insert(UsersProvider.CONTENT_URI, v);
    }
}
