/*
 * Supplies the tab pages of the main pager; each tab shows either a list or a details fragment,
 * depending on whether its lookup key in SoftPhoneActivity is set. getItem builds the fragment.
 * getItemPosition is consulted when the pager's data set is refreshed, and returning POSITION_NONE
 * makes the pager discard a page and call getItem again. This is how a tap in a list swaps in its
 * details page, and how a return or refresh flag swaps back. The static flags are set elsewhere
 * and cleared here once consumed.
 */
package com.elronix.softphonelib;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dialog.SoftphoneDialog;

public class ViewPagerAdapter extends FragmentStatePagerAdapter
{

    /**
     * One title per tab, indexed by position; it needs at least NumbOfTabs entries, or
     * getPageTitle throws.
     */
    CharSequence Titles[];
    int NumbOfTabs;

    Fragment favouritesTab;
    Fragment contactsTab;
    Fragment recentsTab;
    Fragment usersTab;

    public static boolean bRefreshContacts = false;
    public static boolean bRefreshUsers = false;
    public static boolean bRefreshFavourites = false;
    public static boolean bRefreshRecents = false;

    public ViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {

        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // Logs only when the primary page actually changes and a debug flag is on.
        if(SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4)
        if(SoftPhoneActivity.iPagerPrimaryPosition!=position)
            Log.e("PAGER", "setPrimaryItem position " + position+" "+SoftPhoneActivity.iPagerPrimaryPosition);

        // setPrimaryItem repeats for the same page, so the flag is raised only on arriving at the
        // recents tab.
        if(position==SoftPhoneActivity.RECENTS_TAB && SoftPhoneActivity.iPagerPrimaryPosition!=position)
            SoftphoneDialog.bCheckMissedCalls = true;
        // Stored after the comparisons above, so those checks see the previous position.
        SoftPhoneActivity.setPagerPrimaryPosition(position);

        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {

        if(SoftPhoneApplication.bLog2)
            Log.d("PAGER", "getItem position " + position );

        // Tab order is 0 favourites, 1 recents, 2 contacts, 3 users.
        switch(position){
            case SoftPhoneActivity.FAVOURITES_TAB:
                // A null key means no entry has been chosen, so the list is shown; a set key shows
                // its details. The same rule applies to each tab below.
                if(SoftPhoneActivity.sFavouriteLookupKey == null) {//list
                    favouritesTab = new FavouriteListFragment();
                }
                else {
                    favouritesTab = new FavouriteDetailsFragment();
                }
                return favouritesTab;
            case SoftPhoneActivity.RECENTS_TAB:
                if(SoftPhoneActivity.sRecentLookupKey == null) {//list
                    recentsTab = new RecentListFragment();
                }
                else {
                    recentsTab = new RecentDetailsFragment();
                }
                return recentsTab;

            case SoftPhoneActivity.CONTACTS_TAB:
                if(SoftPhoneActivity.sContactLookupKey == null) {//list
                    contactsTab = new ContactListFragment();
                }
                else {
                    contactsTab = new ContactDetailsFragment();
                }
                return contactsTab;

            case SoftPhoneActivity.USERS_TAB:
                if(SoftPhoneActivity.sUsersLookupKey == null) {//list
                    usersTab = new UsersListFragment();
                }
                else {
                    usersTab = new UsersDetailsFragment();
                }
                return usersTab;

            default:
                // Any other position returns null.
                Log.e("PAGER","bad position "+position);
                break;

        }
        return null;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // position runs from 0 to getCount()-1.
        return Titles[position];

    }

    @Override
    public int getCount() {

        return NumbOfTabs;

    }

    @Override
    public int getItemPosition(Object object)
    {

        // Matches on the end of the class name, e.g. "class
        // com.elronix.softphonelib.UsersListFragment". A list page is dropped as soon as its
        // lookup key is set, or once when its refresh flag is raised. That flag is cleared here,
        // so the next check keeps the page.
        if(object.getClass().toString().endsWith("FavouriteListFragment"))
        {
            if(SoftPhoneActivity.sFavouriteLookupKey != null)
                return POSITION_NONE;
            else if(ViewPagerAdapter.bRefreshFavourites == true)
            {
                ViewPagerAdapter.bRefreshFavourites = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("FavouriteDetailsFragment"))
        {
            // A details page is kept until its list's bReturn flag asks to go back. The flag is
            // cleared as it is consumed, so the page is replaced only once.
            if(FavouriteListFragment.bReturn == true)
            {
                FavouriteListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }

        else if(object.getClass().toString().endsWith("RecentListFragment"))
        {
            if(SoftPhoneActivity.sRecentLookupKey != null)
                return POSITION_NONE;
            else if(ViewPagerAdapter.bRefreshRecents == true || RecentListFragment.bReturn == true)
            {
                ViewPagerAdapter.bRefreshRecents = false;
                RecentListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("RecentDetailsFragment"))
        {
            // The recents details page is dropped on a refresh as well as on a return.
            if(ViewPagerAdapter.bRefreshRecents== true || RecentListFragment.bReturn == true)
            {
                RecentListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("ContactListFragment"))
        {
            if(SoftPhoneActivity.sContactLookupKey != null)
                return POSITION_NONE;
            else if(ViewPagerAdapter.bRefreshContacts == true)
            {
                ViewPagerAdapter.bRefreshContacts = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("ContactDetailsFragment"))
        {
            if(ContactListFragment.bReturn == true)
            {
                ContactListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("UsersListFragment"))
        {
            if(SoftPhoneActivity.sUsersLookupKey != null)
                return POSITION_NONE;
            else if(ViewPagerAdapter.bRefreshUsers == true)
            {
                ViewPagerAdapter.bRefreshUsers = false;
                return POSITION_NONE;
            }
        }
        else if(object.getClass().toString().endsWith("UsersDetailsFragment"))
        {
            if(UsersListFragment.bReturn == true)
            {
                UsersListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }

        // Anything else keeps its position; the base PagerAdapter returns POSITION_UNCHANGED.
        return super.getItemPosition(object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Delegates unchanged: the base class restores a page's saved state or calls getItem.
        return super.instantiateItem(container, position);

    }
}
