/*
 * Persists lists of StoredListDetails in preferences as strings produced by ObjectSerializer and
 * stored through NVPreferenceManager. getNotificationList is fixed to the "PushNotificationLists"
 * key, while the other methods take the key from the caller. When a key is missing, a read falls
 * back to the serialized form of an empty list, so callers get an empty list. When deserialization
 * throws, the error is logged and the freshly created empty list is returned.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.inapp.StoredListDetails;

import java.util.ArrayList;

public class ListDataManager
{
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public NVPreferenceManager prefsMgr;
    public final String TAG = "NV-LDM";
    public ListDataManager(Context context)
    {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    public ArrayList<StoredListDetails> getNotificationList()
    {
        ArrayList<StoredListDetails> temp = new ArrayList<>();

        try
        {
            // The default value is the serialized empty list, so a missing key round-trips to an
            // empty list; the cast assumes the stored string was written by addListToPreference.
            temp = (ArrayList<StoredListDetails>)ObjectSerializer.deserialize(prefsMgr.readP().getString("PushNotificationLists",ObjectSerializer.serialize(temp)));
        }
        catch (Exception e)
        {
            NVLogger.nv_log(context,NVLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0);
        }
        return temp;
    }

    /**
     * Overwrites whatever is stored under key with the serialized list; a serialization failure is
     * only logged, which leaves the old value in place.
     */
    public void addListToPreference(ArrayList<StoredListDetails> list , String key)
    {
        try
        {
            prefsMgr.writeP(key,ObjectSerializer.serialize(list));
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error2 = "+e,0);
        }
    }

    public ArrayList<StoredListDetails> getInAppNotificationList(String key)
    {
        ArrayList<StoredListDetails> temp = new ArrayList<>();

        try
        {
            temp = (ArrayList<StoredListDetails>)ObjectSerializer.deserialize(prefsMgr.readP().getString(key,ObjectSerializer.serialize(temp)));
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error3 = "+e,0);
        }
        return temp;
    }

    /**
     * Writes an empty serialized list instead of removing the key, so later reads return an empty
     * list from the stored value rather than from the fallback default.
     */
    public void clearList(String key)
    {
        ArrayList<StoredListDetails> temp = new ArrayList<>();
        try
        {
            prefsMgr.writeP(key,ObjectSerializer.serialize(temp));
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error4 = "+e,0);
        }
    }

}
