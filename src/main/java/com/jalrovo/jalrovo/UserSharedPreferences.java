package com.jalrovo.jalrovo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for the shared preferences file
 */
public class UserSharedPreferences {

    private final SharedPreferences appSharedPrefs;
    private final SharedPreferences.Editor prefsEditor;

    //Creates an instance of the SharedPreferences configured as a private settings entry
    public UserSharedPreferences(Context context) {
        this.appSharedPrefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // One editor serves every setter; each setter commits immediately, so no edit waits for a
        // later call.
        this.prefsEditor = appSharedPrefs.edit();
    }

    //gets the int value from the key specified
    public int getInt(String intname){
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return appSharedPrefs.getInt(intname,0);
    }

    //gets the string value from the key specified
    public String getStr(String strname,String def){
        return appSharedPrefs.getString(strname,def);
    }

    //gets the boolean value from the key specified
    public Boolean getBool(String boolname){
        // A missing key reads as false.
        return appSharedPrefs.getBoolean(boolname,false);
    }

    //sets the int value from the key value
    public void setInt(String intname, int value){
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        prefsEditor.putInt(intname,value).commit();
    }

     //sets the String value from the key value
    public void setStr(String strname, String value){
        prefsEditor.putString(strname,value).commit();
    }

     //sets the boolean value from the key value
    public void setBool(String boolname, Boolean value){
        prefsEditor.putBoolean(boolname,value).commit();
    }

    //clears all the values from the shared preferences file
    public void clearData(){
        prefsEditor.clear().commit();
    }
}
