package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: the favourites tab (0) and the contacts tab (2) with their details pages. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesContactsTest {

    @Test
    public void favouritesListOnlyStarredContactsAndEmptyState() {
        Host.addContact("Bob de Vries", "0612345678", false);
        SoftPhoneActivity a = Host.start();
        View page = page(a, FavouriteListFragment.class);
        ListView lv = page.findViewById(android.R.id.list);
        assertEquals(View.GONE, lv.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavs).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavsText1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nofavsText2).getVisibility());

        // the user stars two contacts on the phone: the list follows the contacts provider
        Host.addContact("Carla Smit", "0307654321", true);
        Host.addContact("Alice Jansen", "0201234567", true);
        assertTrue(Host.settleUntil(() -> lv.getCount() == 2, 5000));
        assertEquals(Arrays.asList("Alice Jansen", "Carla Smit"), names(lv));
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.nofavs).getVisibility());
    }

    @Test
    public void favouriteDetailsShowNumbersAndDial() {
        Host.addContact("Alice Jansen", "0201234567", true);
        Host.addContact("Alice Jansen", "0612345678", true);
        SoftPhoneActivity a = Host.start();
        ListView lv = page(a, FavouriteListFragment.class).findViewById(android.R.id.list);
        assertTrue(Host.settleUntil(() -> lv.getCount() == 1, 5000));
        tap(lv, 0);

        View details = page(a, FavouriteDetailsFragment.class);
        ListView numbers = details.findViewById(R.id.sampleListView);
        assertTrue(Host.settleUntil(() -> numbers.getCount() == 2, 5000));
        assertEquals("Alice Jansen", ((TextView) details.findViewById(R.id.linetext)).getText().toString());
        assertEquals(Arrays.asList("0201234567 (mobile)", "0612345678 (mobile)"), rows(numbers));
        dials(a, numbers, 1, "0612345678");
    }

    @Test
    public void contactsSearchNarrowsList() {
        SoftPhoneActivity a = contacts();
        ListView lv = page(a, ContactListFragment.class).findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Alice Jansen", "Bob de Vries", "Carla Smit"), names(lv));

        a.findViewById(R.id.etSearch0).performClick();
        EditText search = a.findViewById(R.id.etSearch);
        search.getText().append("ar");
        assertTrue(Host.settleUntil(() -> names(list(a)).equals(Arrays.asList("Carla Smit")), 5000));

        a.findViewById(R.id.btn_back).performClick();
        assertTrue(Host.settleUntil(() -> list(a).getCount() == 3, 5000));
        assertTrue(a.findViewById(R.id.etSearch0) != null);
    }

    @Test
    public void contactDetailNumberDials() {
        SoftPhoneActivity a = contacts();
        tap(page(a, ContactListFragment.class).findViewById(android.R.id.list), 1);
        ListView numbers = page(a, ContactDetailsFragment.class).findViewById(R.id.sampleListView);
        assertTrue(Host.settleUntil(() -> numbers.getCount() == 1, 5000));
        dials(a, numbers, 0, "0612345678");
    }

    /** Three contacts, the main screen, and the contacts tab tapped in the tab strip. */
    private static SoftPhoneActivity contacts() {
        Host.addContact("Carla Smit", "0307654321", true);
        Host.addContact("Alice Jansen", "0201234567", false);
        Host.addContact("Bob de Vries", "0612345678", false);
        SoftPhoneActivity a = Host.start();
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        assertTrue(Host.settleUntil(() -> list(a) != null && list(a).getCount() == 3, 5000));
        return a;
    }

    private static ListView list(SoftPhoneActivity a) {
        View v = page(a, ContactListFragment.class);
        return v == null ? null : (ListView) v.findViewById(android.R.id.list);
    }

    /** The view of the pager's page showing a fragment of this class, or null. */
    static View page(SoftPhoneActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f) && f.getView() != null) return f.getView();
        }
        return null;
    }

    static void tap(ListView lv, int position) {
        Host.settle(100);
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
        Host.settle(300);
    }

    static List<String> names(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) l.add(((TextView) lv.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        return l;
    }

    static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) l.add(String.valueOf(lv.getItemAtPosition(i)));
        return l;
    }

    /** Tapping the details row dials: the engine gets the number's digit keys and 16, and connects. */
    static void dials(SoftPhoneActivity a, ListView numbers, int row, String number) {
        List<Integer> sent = Host.recordCommands();
        tap(numbers, row);
        List<Integer> expected = new ArrayList<>();
        for (char c : number.toCharArray()) expected.add(c == '0' ? 10 : c - '0');
        expected.add(16);
        assertTrue(Host.settleUntil(() -> SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 5, 5000));
        assertEquals(expected, sent);
    }
}
