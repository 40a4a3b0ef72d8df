/*
 * Keeps a table of call appearances with, for each one, a numeric call state from 0 to 13, caller
 * name and number, photo URIs and display, queued, alerted, conference and transfer flags. One
 * AppStates object serves as the table: appIdx maps an appearance number to a slot number, and
 * appMap maps that slot to another AppStates object used only as a record. SetState is the only
 * method that creates slots, so the other setters ignore unknown appearances and the getters
 * return defaults for them. Scans walk slots from 1 to appMap.size() in creation order and return
 * the first match. Routine logging is gated by SoftPhoneApplication.bLog3.
 */
package com.elronix.softphonelib;

import android.util.Log;

import java.util.HashMap;

public class AppStates {

    /**
     * Appearance number this record belongs to; scans return this value, not the slot number.
     */
    private int appearance;
    /**
     * Index into stateString, which SetState keeps within 0..13; 0 is the idle state that triggers
     * the reset of caller details.
     */
    private int state;
    private boolean bAlerted;
    private boolean bDisplay;
    private boolean bQueued;
    private boolean bConfer;
    private String sNumber;
    private String sName;
    private String sPhotoURI;
    private String sPhotoThumbURI;
    private boolean bTransferred;
    /**
     * Slot number to record. SetState adds one slot per new appearance and no method here removes
     * one, so the keys stay 1..n and the loops from 1 to appMap.size() reach every record.
     */
    private HashMap<Integer, AppStates> appMap = new HashMap<Integer, AppStates>();
    /**
     * Appearance number to slot number. Looking up an absent appearance yields null, and unboxing
     * it into an int throws NullPointerException, which each method catches so that idx stays -1.
     */
    private HashMap<Integer, Integer> appIdx = new HashMap<Integer, Integer>();
    /**
     * Log names for the 14 state values, indexed by state.
     */
    private String[] stateString = new String[] { "ST_NULL_IDLE",
                                                  "ST_NULL_BOOKED",
                                                  "ST_INITIATED_DIALTONE",
                                                  "ST_INITIATED_DIALLING",
                                                  "ST_QUEUED",
                                                  "ST_CONNECTED",
                                                  "ST_ALERTING_OFFERED",
                                                  "ST_ALERTING_RINGING",
                                                  "ST_ALERTING_ENTERING_DISTRIBUTION",
                                                  "ST_FAIL_BUSY",
                                                  "ST_FAIL_SPECIAL_INFO",
                                                  "ST_HOLD",
                                                  "ST_MENU",
                                                  "ST_ONHOOK_DIALLING"
                                                };

    /**
     * Records a new state for an appearance and creates its slot on first sight. Returns true when
     * a slot is created or the state changes, and false for an out-of-range value or a repeat of
     * the current state.
     */
    public boolean SetState(int app, int newState) {
        if (newState < 0 || newState > 13) {
            Log.e("SM", "Bad state value " + newState);
            return false;
        }

        int idx = -1;

        // On an empty table the lookup is skipped and control goes straight to slot creation.
        if (appIdx.size() != 0) {
            try {
                idx = appIdx.get(app);
            } catch (NullPointerException e) {}
            if (idx != -1) {
                AppStates a = appMap.get(idx);
                if (a != null) {
                    // If the stored state already equals newState, nothing changes and control
                    // reaches the RESEND log. Because idx is no longer -1, the method then returns
                    // false.
                    if (a.state != newState) {
                        int oldState = a.state;
                        a.state = newState;
                        // Moving to idle clears name, number, both photo URIs and the display,
                        // queued, conference and transfer flags; bAlerted keeps its value.
                        if (a.state == 0) {
                            // Reset variables when call goes to IDLE state
                            a.sNumber = "";
                            a.sName = "";
                            a.sPhotoURI = "";
                            a.sPhotoThumbURI = "";
                            a.bDisplay = false;
                            a.bQueued = false;
                            a.bConfer = false;
                            a.bTransferred = false;
                        }
                        // a is the object already held in appMap, so this put stores the same
                        // reference again.
                        appMap.put(idx, a);
                        if (SoftPhoneApplication.bLog3) Log.e("SM", "State Change app " + app + " from " + stateString[oldState] + " to " + stateString[newState]);
                        return true;
                    }
                }
                if (SoftPhoneApplication.bLog3) Log.e("SM", "RESEND of State "  + app + " " + stateString[newState]);
            }
        }

        if (idx == -1) {    // If not yet in table, create new entry
            // Slot numbers follow the number of appearances seen so far: with two stored, a new
            // appearance 7 gets slot 3.
            idx = appIdx.size() + 1;
            appIdx.put(app, idx);
            AppStates a = new AppStates();
            a.appearance = app;
            a.state = newState;
            a.sNumber = "";
            a.sName = "";
            a.sPhotoURI = "";
            a.sPhotoThumbURI = "";
            a.bDisplay = false;
            a.bQueued = false;
            a.bAlerted = false;
            a.bConfer = false;
            a.bTransferred = false;
            appMap.put(idx, a);
            if (SoftPhoneApplication.bLog3) Log.e("SM", "New App " + app + " at idx " + idx);
            return true;
        }
        return false;
    }

    /**
     * Returns 0, the idle state, both for an empty table and for an appearance never passed to
     * SetState.
     */
    public int GetState(int app) {
        int state = 0;
        if (appIdx.size() ==  0) {
            return state;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                state = a.state;
            } else  {
                Log.e("SM", "Error GetState null appstate " + app);
            }
        }
        return state;
    }


    /**
     * Forces every appearance except app to newState without the idle reset that SetState
     * performs. Callers must pass 0..13, because the bLog3 log line indexes stateString with it.
     */
    public void SetAllStates(int app, int newState) {
        if (appMap.size() ==  0) {
            return;
        }

        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                if (as.appearance != app) {
                    as.state = newState;
                    appMap.put(i, as);
                    if (SoftPhoneApplication.bLog3) {
                        Log.e("SM", "SetAllStates app " + as.appearance + " state " + stateString[as.state]);
                    }
                }
            }
        }
    }

    /**
     * True when every appearance other than exceptApp is in newState. On an empty table only
     * newState 0 gives true, so no appearances count as all idle.
     */
    public boolean GetAllStates(int exceptApp, int newState) {
        if (appMap.size() ==  0) {
            if (newState != 0) {
                return false;
            } else {
                return true;
            }
        }

        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                if (as.appearance != exceptApp) {
                    if (as.state != newState) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when some appearance other than exceptApp is in newState and its queued flag equals
     * bQflag. For example, (3, 5, false) is true if any other appearance is in ST_CONNECTED and
     * not queued. An empty table follows the same rule as GetAllStates.
     */
    public boolean GetAnyStates(int exceptApp, int newState, boolean bQflag) {
        if (appMap.size() ==  0) {
            if (newState != 0) {
                return false;
            } else {
                return true;
            }
        }

        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                if (as.appearance != exceptApp) {
                    if (as.state == newState) {
                        if (as.bQueued == bQflag) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same match as GetAnyStates, but returns the first matching appearance in slot order, or -1
     * when none matches or the table is empty.
     */
    public int GetAppInState(int exceptApp, int newState, boolean bQflag) {
        if (appMap.size() == 0) {
            return -1;
        }

        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                if (as.appearance != exceptApp) {
                    if (as.state == newState) {
                        if (as.bQueued == bQflag) return as.appearance;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Stores name and number for a known appearance. An unknown appearance leaves idx at -1 and is
     * ignored without any log; only a missing record for a known slot is logged.
     */
    public void SetNameAndNumber(int app, String sNum, String sN){
        if (appIdx.size() ==  0) {
            return;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.sName = sN;
                a.sNumber = sNum;
                appMap.put(idx, a);
                if (SoftPhoneApplication.bLog3) {
                    Log.e("SM", "SetNameAndNumber app " + app + " sName " + sN + " sNum " + sNum);
                }
            } else  {
                Log.e("SM", "Error SetNameAndNumber null appstate " + app);
            }
        }
    }

    /**
     * Returns null unless the stored name is longer than two characters, so the empty name set at
     * creation and at idle, and names of one or two characters, all read as absent.
     */
    public String GetName(int app){
        if (appIdx.size() ==  0) {
            return null;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null && a.sName != null && a.sName.length() > 2) {
                return a.sName;
            }
        }
        return null;
    }

    /**
     * Any non-empty number is returned, while the empty string set at creation or by the idle
     * reset reads as null.
     */
    public String GetNumber(int app){
        if (appIdx.size() ==  0) {
            return null;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null && a.sNumber != null && a.sNumber.length() > 0) {
                return a.sNumber;
            }
        }
        return null;
    }

    /**
     * Returns the first appearance in slot order whose state equals the argument, ignoring the
     * queued flag, or -1 if there is none.
     */
    public int GetAppearance(int state) {
        if (appMap.size() == 0) {
            return -1;
        }

        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                if (as.state == state) {
                    return as.appearance;
                }
            }
        }
        return -1;
    }

    /**
     * The flag is logged before the lookup, so the log appears even for an appearance that has no
     * slot.
     */
    public void SetDisplayUpdate(int app, boolean flag){
        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetDisplay app " + app + " flag " + flag);
        }
        if (appIdx.size() ==  0) {
            return;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        } catch (NullPointerException e) {
        }

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.bDisplay = flag;
                appMap.put(idx, a);
            } else {
                Log.e("SM", "Error SetDisplayUpdate null appstate " + app);
            }
        }

    }

    public boolean GetDisplayUpdate(int app){
        if (appIdx.size() ==  0) {
            return false;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                return a.bDisplay;
            }
        }
        return false;
    }

    public void SetQueued(int app, boolean flag){
        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetQueued app " + app + " flag " + flag);
        }
        if (appIdx.size() ==  0) {
            return;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        } catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.bQueued = flag;
                appMap.put(idx, a);
            } else  {
                Log.e("SM", "Error SetQueued null appstate " + app);
            }
        }
    }

    public boolean GetQueued(int app){
        if (appIdx.size() ==  0) {
            return false;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                return a.bQueued;
            }
        }
        return false;
    }

    /**
     * Unlike the other setters, the log line here is written only after the appearance is found in
     * appIdx.
     */
    public void SetAlerted(int app, boolean flag){
        if (appIdx.size() ==  0) {
            return;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        } catch (NullPointerException e) {}

        if (idx != -1) {
            if (SoftPhoneApplication.bLog3) {
                Log.e("SM", "SetAlerted app " + app + " flag " + flag);
            }
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.bAlerted = flag;
                appMap.put(idx, a);
            } else  {
                Log.e("SM", "Error SetAlerted null appstate " + app);
            }
        }
    }

    /**
     * With app equal to -1, it scans slots in order and returns the first appearance flagged
     * alerted. Otherwise it returns app itself if that appearance is alerted. Every other case
     * returns -1.
     */
    public int GetAlerted(int app){
        if (appIdx.size() ==  0) {
            return -1;
        }
        if (app == -1) {
            for (int i=1; i <= appMap.size(); i++) {
                AppStates as = appMap.get(i);
                if (as != null) {
                    if (as.bAlerted) {
                        return as.appearance;
                    }
                }
            }
            return -1;   // No ringing appearance found
        } else {
            int idx = -1;
            try {
                idx = appIdx.get(app);
            } catch (NullPointerException e) {
            }
            if (idx != -1) {
                AppStates a = appMap.get(idx);
                if (a != null) {
                    if (a.bAlerted) return a.appearance;
                }
            }
        }
        return -1;
    }

    // Return the number of appearances that are not idle and not queued
    public int GetCount() {
        if (appMap.size() == 0) return 0;

        int ActiveCount = 0;
        for (int i=1; i <= appMap.size(); i++) {
            AppStates as = appMap.get(i);
            if (as != null) {
                // Queued appearances are left out even when not idle. For example, states 0, 5 and
                // 5 with the third one queued give a count of 1.
                if (as.state != 0 && ! as.bQueued) {
                    ActiveCount++;
                }
            }
        }
        if (SoftPhoneApplication.bLog3) Log.e("SM", "GetCount " + ActiveCount);
        return ActiveCount;
    }

    public void SetConfer(int app, boolean flag){
        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetConfer app " + app + " flag " + flag);
        }
        if (appIdx.size() ==  0) {
            return;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        } catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.bConfer = flag;
                appMap.put(idx, a);
            } else  {
                Log.e("SM", "Error SetConfer null appstate " + app);
            }
        }
    }

    public boolean GetConfer(int app){
        if (appIdx.size() ==  0) {
            return false;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                return a.bConfer;
            }
        }
        return false;
    }

    public void SetPhoto(int app, String URI){
        if (appIdx.size() ==  0) {
            return;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.sPhotoURI = URI;
                appMap.put(idx, a);
                if (SoftPhoneApplication.bLog3) {
                    Log.e("SM", "SetPhoto app " + app + " URI " + URI);
                }
            } else  {
                Log.e("SM", "Error SetPhoto null appstate " + app);
            }
        }
    }

    public String GetPhotoURI(int app){
        if (appIdx.size() ==  0) {
            return null;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            // A photo URI must be at least two characters long to be returned; the empty value set
            // at creation or idle gives null.
            if (a != null && a.sPhotoURI != null && a.sPhotoURI.length() > 1) {
                return a.sPhotoURI;
            }
        }
        return null;
    }

    public void SetPhotoThumb(int app, String URI){
        if (appIdx.size() ==  0) {
            return;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.sPhotoThumbURI = URI;
                appMap.put(idx, a);
                if (SoftPhoneApplication.bLog3) {
                    Log.e("SM", "SetPhotoThumb app " + app + " URI " + URI);
                }
            } else  {
                Log.e("SM", "Error SetPhotoThumb null appstate " + app);
            }
        }
    }

    public String GetPhotoThumbURI(int app){
        if (appIdx.size() ==  0) {
            return null;
        }
        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            // The thumbnail uses the same two-character minimum as the full photo URI.
            if (a != null && a.sPhotoThumbURI != null && a.sPhotoThumbURI.length() > 1) {
                return a.sPhotoThumbURI;
            }
        }
        return null;
    }

    public void SetTransferred(int app, boolean flag){
        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetTransferred app " + app + " flag " + flag);
        }
        if (appIdx.size() ==  0) {
            return;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        } catch (NullPointerException e) {}

        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                a.bTransferred = flag;
                appMap.put(idx, a);
            } else  {
                Log.e("SM", "Error SetTransferred null appstate " + app);
            }
        }
    }

    public boolean GetTransferred(int app){
        if (appIdx.size() ==  0) {
            return false;
        }

        int idx = -1;
        try {
            idx = appIdx.get(app);
        }
        catch (NullPointerException e) {}
        if (idx != -1) {
            AppStates a = appMap.get(idx);
            if (a != null) {
                return a.bTransferred;
            }
        }
        return false;
    }

    public void PrintStates(boolean override) {

        // Nothing is printed unless at least one of the two log flags is set.
        if (! SoftPhoneApplication.bLog && ! SoftPhoneApplication.bLog3) return;
        Log.e("SM", "\nApp - States\n");

        if (appMap.size() != 0) {
            for (int i=1; i <= appMap.size(); i++) {
                AppStates as = appMap.get(i);
                if (as != null) {
                    // Lines are written in slot order, showing each appearance number with its
                    // state name.
                    Log.e("SM", "" + as.appearance + " - " + stateString[as.state]);
                } else {
                    Log.e("SM", "Error - null appstate " + i);
                }
            }
        }
    }
}
