/*
 * Holds one device entry (index, device, number, name, leader flag, new voicemail count) and keeps
 * a static count of leaders across all instances. The constructor raises the count for a leader,
 * and setLeader changes it only when the flag flips.
 */
package com.elronix.softphonelib;

import android.util.Log;

public class spgDevices {

    private String sIdx;
    private String sDevice;
    private String sNumber;
    private String sName;
    private boolean bLeader;
    private int iNewVM;

    /**
     * Shared by every instance; only setLeader ever lowers it.
     */
    private static int iLeaders = 0;

    public static int getNumLeaders()
    {
        return iLeaders;
    }


    public spgDevices(String idx, String dev, String num, String name, String leader)
    {
        sIdx = idx;
        sDevice = dev;
        sNumber = num;
        sName = name;
        // Any leader string containing "0" marks a non-leader, so "0" and "10" give false while
        // "1" gives true. A null leader string throws.
        if(leader.contains("0"))
            bLeader = false;
        else {
            bLeader = true;
            iLeaders+=1;
        }

        iNewVM = 0;
        if(SoftPhoneApplication.bLog4)
            Log.e("SPG","spgDevices Add idx "+sIdx+" Device "
                    +sDevice+" Num "+sNumber+"  Name "+sName+" Leader "+ leader+"("+iLeaders+")");
    }

    public String getIdx()
    {
        return sIdx;
    }
    public String getDevice()
    {
        return sDevice;
    }
    public String getName()
    {
        // Falls back to the number when the name is empty, so a device with name "" and number
        // "200" shows "200".
        if(sName.length() != 0)
            return sName;
        return sNumber;
    }
    public String getNumber()
    {
        return sNumber;
    }
    public int getNewVM()
    {
        return iNewVM;
    }

    public void setName(String name)
    {
        sName = name;
    }
    public void setNumber(String num)
    {
        sNumber = num;
    }
    public void setNewVM(int vm)
    {
        iNewVM = vm;
    }
    public boolean getLeader()
    {
        return bLeader;
    }
    /**
     * Only a change counts. Clearing a leader lowers the count, never below zero. Setting a
     * non-leader raises it.
     */
    public void setLeader(boolean leader)
    {
        boolean bWasLeader = bLeader;
        bLeader = leader;
        if(!leader && bWasLeader)
        {
            if(iLeaders>0)
                iLeaders-=1;
        }
        else if(leader && !bWasLeader)
            iLeaders+=1;
    }
}
