/*
 * Looks up a display name for an 11-character phone number in the device contacts, trying the
 * number as given and in 3-4-4 groups split by spaces or by dashes. One fixed number gets a set
 * label without a query. Numbers of other lengths, and numbers with no match, are returned
 * unchanged.
 */
package com.norlalin.mimobile.noti.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * 联系人名字
 */

public class ContactNameUtils {

    /**
     * These hold the spaced and dashed forms built for the latest lookup and are overwritten on
     * each call.
     */
    private static String spacedNumber;
    private static String dashedNumber;

    public static String getContactName(String phNumber, Context context) {
        String contactName = phNumber;
        if (phNumber.length() == 11) {
            if("17000000000".equals(phNumber)){
                contactName = "来电留言小贴士";
            }else {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            // 通讯录中的号码可能带空格或横线分隔
            spacedNumber =  new StringBuffer(phNumber.subSequence(0, 3)).append(" ").append(phNumber.substring(3, 7)).append(" ").append(phNumber.substring(7, 11)).toString();
            // "13812345678" becomes "138 1234 5678" and "138-1234-5678", so the IN clause matches
            // any of the three stored forms.
            dashedNumber =  new StringBuffer(phNumber.subSequence(0, 3)).append("-").append(phNumber.substring(3, 7)).append("-").append(phNumber.substring(7, 11)).toString();
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " in(?,?,?)",
                    new String[]{phNumber, spacedNumber, dashedNumber}, null);
            // Only the first matching row is read, and the cursor is closed on both branches.
            if (cursor.moveToNext()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                cursor.close();
                // Names longer than 10 characters are cut to 10 and given "...".
                if (contactName.length() > 10) {
                    contactName = new StringBuffer(contactName.substring(0, 10)).append("...").toString();
                }
            } else {
                cursor.close();
            }
        }
    }
    return contactName;
}
}
