/*
 * Robolectric tests of the favourites and contacts pager pages. Contacts go into the content
 * provider through Host.addContact, the activity is started, and the tests poll the pages'
 * ListViews through Host.page, Host.list and Host.names, since the loads finish in the background.
 * A row tap goes through Host.tap and opens a details page. dials then records the engine commands
 * from that moment, taps a number row and compares the commands with Host.dialKeys. finishLoads
 * after each test drains the loader pool.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: the favourites tab (0) and the contacts tab (2) with their details pages. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesContactsTest {

    @After
    public void finishLoads() {
        Host.finishLoads();
    }

    @Test
    public void favouritesListOnlyStarredContactsAndEmptyState() {
        // Not starred, so the favourites page must still show its empty state.
        Host.addContact("Bob de Vries", "0612345678", false);
        SoftPhoneActivity a = Host.start();
        View page = Host.page(a, FavouriteListFragment.class);
        ListView lv = page.findViewById(android.R.id.list);
        // Polled rather than checked at once, because the favourites load completes in the
        // background.
        Host.until(() -> lv.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavs).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavsText1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavsText2).getVisibility());

        // the user stars two contacts on the phone: the list follows the contacts provider
        Host.addContact("Carla Smit", "0307654321", true);
        Host.addContact("Alice Jansen", "0201234567", true);
        // The expected order differs from the insertion order, so the list is expected to be
        // sorted by name.
        Host.until(() -> lv.getCount() == 2);
        assertEquals(Arrays.asList("Alice Jansen", "Carla Smit"), Host.names(lv));
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.nofavs).getVisibility());
    }

    @Test
    public void favouriteDetailsShowNumbersAndDial() {
        // Two entries under the same display name. The count of 1 below expects them shown as one
        // favourite with two numbers.
        Host.addContact("Alice Jansen", "0201234567", true);
        Host.addContact("Alice Jansen", "0612345678", true);
        SoftPhoneActivity a = Host.startConnected();
        ListView lv = Host.page(a, FavouriteListFragment.class).findViewById(android.R.id.list);
        Host.until(() -> lv.getCount() == 1);
        Host.tap(lv, 0);

        Host.until(() -> Host.page(a, FavouriteDetailsFragment.class) != null);
        View details = Host.page(a, FavouriteDetailsFragment.class);
        ListView numbers = details.findViewById(R.id.sampleListView);
        Host.until(() -> numbers.getCount() == 2);
        assertEquals("Alice Jansen", ((TextView) details.findViewById(R.id.linetext)).getText().toString());
        // Each row's toString: the number followed by its type label in parentheses.
        assertEquals(Arrays.asList("0201234567 (mobile)", "0612345678 (mobile)"), rows(numbers));
        // Row 1 is the second number of the contact.
        dials(numbers, 1, "0612345678");
    }

    @Test
    public void contactsSearchNarrowsList() {
        SoftPhoneActivity a = contacts();
        ListView lv = Host.page(a, ContactListFragment.class).findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Alice Jansen", "Bob de Vries", "Carla Smit"), Host.names(lv));

        // Clicking etSearch0 is expected to reveal the etSearch field, so etSearch is looked up
        // only after that click.
        Host.until(() -> a.findViewById(R.id.etSearch0) != null);
        a.findViewById(R.id.etSearch0).performClick();
        EditText search = a.findViewById(R.id.etSearch);
        // Appending fires the text watchers as typing would. Only one of the three seeded names
        // contains "ar".
        search.getText().append("ar");
        Host.until(() -> Host.names(Host.list(a, ContactListFragment.class)).equals(Arrays.asList("Carla Smit")));

        // Back is expected to clear the filter and bring back all three rows and the etSearch0
        // entry.
        a.findViewById(R.id.btn_back).performClick();
        Host.until(() -> Host.list(a, ContactListFragment.class).getCount() == 3);
        assertNotNull(a.findViewById(R.id.etSearch0));

        // a contact added on the phone while the list shows: the names kept per row follow the list
        Host.addContact("Dirk Bos", "0401234567", false);
        // getChildCount counts the rows laid out, which are the rows that names() reads.
        Host.until(() -> Host.list(a, ContactListFragment.class).getChildCount() == 4);
        // The static contactNames must match the shown names row for row, even after the list has
        // grown.
        assertEquals(Host.names(Host.list(a, ContactListFragment.class)), ContactListFragment.contactNames);
    }

    @Test
    public void contactDetailNumberDials() {
        SoftPhoneActivity a = contacts();
        // Row 1 of the name-sorted list is the contact whose number is 0612345678.
        Host.tap(Host.page(a, ContactListFragment.class).findViewById(android.R.id.list), 1);
        Host.until(() -> Host.page(a, ContactDetailsFragment.class) != null);
        ListView numbers = Host.page(a, ContactDetailsFragment.class).findViewById(R.id.sampleListView);
        Host.until(() -> numbers.getCount() == 1);
        dials(numbers, 0, "0612345678");
    }

    /** Three contacts, the main screen, and the contacts tab tapped in the tab strip. */
    private static SoftPhoneActivity contacts() {
        Host.addContact("Carla Smit", "0307654321", false);
        Host.addContact("Alice Jansen", "0201234567", false);
        Host.addContact("Bob de Vries", "0612345678", false);
        SoftPhoneActivity a = Host.startConnected();
        // The tab strip is the SlidingTabLayout's only child, so child 2 is the tab of page 2.
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        // list() is checked for null first, because the page may not be built when polling starts.
        Host.until(() -> Host.list(a, ContactListFragment.class) != null && Host.list(a, ContactListFragment.class).getCount() == 3);
        return a;
    }

    private static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        // Reads the adapter's items, not the laid-out rows, so rows scrolled out of view are
        // included too.
        for (int i = 0; i < lv.getCount(); i++) l.add(String.valueOf(lv.getItemAtPosition(i)));
        return l;
    }

    /** Tapping the details row dials: the engine gets the number's digit keys and 16, and connects. */
    private static void dials(ListView numbers, int row, String number) {
        // Recording starts before the tap, so only this dial's commands are captured.
        List<Integer> sent = Host.recordCommands();
        Host.tap(numbers, row);
        // Waits for GetState to read 5 on the current appearance, up to Host.until's 30 s.
        Host.until(() -> SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 5);
        assertEquals(Host.dialKeys(number), sent);
    }
}
