/*
 * Holds one recent-call entry and builds its display time once, in the constructor, from a time
 * given in seconds. An empty number or name is replaced with a default. The type code picks the
 * row icon in RecentArrayAdapter, which handles values 0 to 3. Photo URI, thumbnail, name and a
 * delete mark can be set after construction, and getName falls back to the number whenever the
 * name is null or empty.
 */
package com.elronix.softphonelib;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import com.makeramen.roundedimageview.RoundedImageView;

public class RecentCall {

    private String sName;
    private String sNumber;
    private String sTime;
    private long lTime;
    private String sGName;
    private int iType;
    private RoundedImageView riv;
    private String pUri;
    private boolean bDelete;
    private String sIdx;

    /**
     * The default time zone is read at the first construction and reused by every later instance,
     * so a later change to the default zone is not picked up.
     */
    private static TimeZone tz = null;

    public RecentCall(String _number, String _name, long time, int _type, String gname, String _idx)
    {
        // An empty number becomes ten zeros, and an empty name becomes the number. A null argument
        // throws NullPointerException at length().
        if(_number.length() == 0)
        sNumber = "0000000000";
        else
            sNumber = _number;

        if(_name.length() == 0)
            sName = sNumber;
        else
            sName = _name;

        lTime = time;

        if(gname.length() == 0)
            sGName = "";
        else
            sGName = gname;

        if(tz == null)
            tz = TimeZone.getDefault();

        Date d1 = new Date();
        // The zone offset at the current moment, converted to seconds, is subtracted from the
        // time. For example, an offset of 3600000 ms gives 3600 s, turning 1000000 into 996400;
        // lTime keeps the unshifted value.
        long offset = tz.getOffset(d1.getTime());
        offset = offset/1000;
        time = time - offset;

        Calendar cal = Calendar.getInstance();
        // Seconds are converted to milliseconds for the Calendar.
        cal.setTimeInMillis(time*1000);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Same day, month and year gives the today form. The day before today, also across a
        // month or year end, gives the yesterday form. Otherwise the same year gives the weekday
        // form, and older calls include the year.
        if(today.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            sTime = SoftPhoneApplication.getAppContext().getResources().getString(R.string.today_msg) +  ", " + DateFormat.format("MMM d, HH:mm", cal);
        else if(yesterday.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && yesterday.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            sTime = SoftPhoneApplication.getAppContext().getResources().getString(R.string.yesterday_msg) + ", " + DateFormat.format("MMM d, HH:mm", cal);
        else if(today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            sTime = DateFormat.format("EEEE, MMM d, HH:mm", cal).toString();
        else
            sTime = DateFormat.format("dd MMM yyyy, HH:mm", cal).toString();

        iType = _type;
        riv = null;
        pUri = null;
        bDelete = false;
        sIdx = _idx;
    }

    public String getNumber(){
        return sNumber;
    }

    /**
     * Because setName can store null or an empty string after construction, the number fallback is
     * applied again here.
     */
    public String getName() {
        if(sName == null || sName.length() == 0)
            return sNumber;
        else
            return sName;
    }

    public int getType() {
        return iType;
    }
    public String getTime() {
        return sTime;
    }
    public long getlTime() {
        return lTime;
    }
    public String getPhoto() {
        return pUri;
    }
    public RoundedImageView getPhotoThumb() {
        return riv;
    }
    public String getGName() {
        return sGName;
    }

    public void setPhoto(String uri)
    {
        pUri = uri;
    }

    public void setPhotoThumb(RoundedImageView _riv)
    {
        riv = _riv;
    }

    public void setName(String _name)
    {
        sName = _name;
    }

    public void setDelete(boolean _del)
    {
        bDelete = _del;
    }

    public boolean getDelete()
    {
        return bDelete;
    }

    public String getIdx() {return sIdx;}
}
