/*
 * Reads a contact's email addresses and phone numbers from the contacts provider into the Contact
 * model, formats numbers to E.164 using a region taken from the SIM or the network, and turns a
 * number into call or chat intents for external apps. The messaging helpers first try the raw
 * number text and fall back to the formatted form. Chat lookups search the contacts provider's
 * data table for a row keyed by the stripped number plus an account suffix, and open that row's
 * URI. Every method is static and the class keeps no state.
 */
package com.veltazo.wheellauncher.helpers;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.veltazo.wheellauncherfull.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class ContactIntents {

    /**
     * Strips whitespace, '+', '-' and parentheses so that numbers compare without formatting
     * characters; for example "+1 (555) 123-4567" becomes "15551234567". Null yields an empty
     * string, never null.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("\\s+", "").replaceAll("\\+", "").replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "").trim();
    }


    /**
     * Appends every email row whose contact_id equals contact.id, each labelled with its type
     * name. loadInBackground runs the query synchronously on the calling thread. A null cursor or
     * an empty result leaves the contact unchanged, and the cursor is closed once it is read.
     */
    public static void addEmails(Context context,
                                 com.veltazo.wheellauncher.contacts.model.Contact contact) {
        String contactId = contact.id;
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
        };
        String SELECTION = "contact_id=?";
        String[] SELECTION_ARGS = {contactId};
        CursorLoader c = new CursorLoader(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION, SELECTION, SELECTION_ARGS, null);
        Cursor cursor = c.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                int typeCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

                // moveToFirst has already placed the cursor on the first row, so the loop reads a
                // row and then advances until it passes the last one.
                while (!cursor.isAfterLast()) {
                    String email = cursor.getString(dataCol);
                    int type = cursor.getInt(typeCol);
                    // The "Custom" text is the label used only for the custom type; every other
                    // type maps to the platform's localized label.
                    CharSequence typeText = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                            context.getResources(), type, "Custom");
                    contact.addEmail(email, typeText.toString());
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Follows the same query-and-iterate pattern as addEmails, but against the phone data table,
     * and adds each number exactly as stored, unformatted.
     */
    public static void addPhones(Context context, com.veltazo.wheellauncher.contacts.model.Contact contact) {
        String contactId = contact.id;
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone.DATA,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };
        String SELECTION = "contact_id=?";
        String[] SELECTION_ARGS = {contactId};
        CursorLoader c = new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, SELECTION, SELECTION_ARGS, null);
        Cursor cursor = c.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                int typeCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                while (!cursor.isAfterLast()) {
                    String number = cursor.getString(dataCol);
                    int type = cursor.getInt(typeCol);
                    CharSequence typeText = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            context.getResources(), type, "Custom");
                    contact.addPhone(number, typeText.toString());
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Parses with the region from getCountryCode so national numbers resolve; for example "020
     * 7946 0000" with region GB yields "+442079460000". When the region is null, only numbers that
     * already start with '+' parse. Any parse failure returns null, which callers treat as a
     * signal to use the raw text.
     */
    public static String formatNumber(String number, Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        try {
            numberProto = phoneUtil.parse(number, getCountryCode(context));
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // Output the number using international format.
        if (numberProto != null)
            return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

        Log.e("", "Formatting Error!");
        return null;
    }

    /**
     * Builds a view intent for a scheme URI pinned to one explicit component, so only that app can
     * handle it; with isVideo the URI gains a query that asks for video. The intent is only built
     * and not started, and starting it when no such component exists throws
     * ActivityNotFoundException.
     */
    public static Intent skypeIntent(String userOrPhone, boolean isVideo) {
        String uri = "skype:" + userOrPhone;
        Intent sky = new Intent(Intent.ACTION_VIEW);
        if (isVideo) {
            uri += "?call&video=true";
        }
        sky.setData(Uri.parse(uri));
        ComponentName cn = new ComponentName("com.skype.raider", "com.skype.raider.Main");
        sky.setComponent(cn);
        return sky;
    }

    /**
     * Returns an upper-case two-letter ISO region, for example "gb" becomes "GB", or null when
     * neither source gives exactly two characters. Any exception from the telephony lookup is
     * swallowed and also yields null, so callers must cope with a missing region.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);

            // first try getting it from the SIM
            String networkCountryIso = tm.getSimCountryIso();

            if (networkCountryIso != null && networkCountryIso.length() == 2) // SIM country code is available
                return networkCountryIso.toUpperCase(Locale.US);
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // fall back to the network country on non-CDMA phones
                networkCountryIso = tm.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) // network country code is available
                    return networkCountryIso.toUpperCase(Locale.US);
            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds an explicit view intent with a tel: URI. Uri.encode escapes characters such as '+'
     * (to %2B) so the E.164 form survives as one URI part. The method returns null only if
     * building the intent throws.
     */
    private static Intent viberCallIntent(Context context, String number) {
        Intent viberIntent = null;
        try {
            Uri phoneUri = Uri.parse("tel:" + Uri.encode(number));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.viber.voip",
                    "com.viber.voip.WelcomeActivity");
            intent.setData(phoneUri);
            viberIntent = intent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viberIntent;
    }

    /**
     * Prefers the E.164 form and falls back to the raw text when formatting fails.
     */
    public static Intent getViberIntent(Context context, String numberText) {
        String number = ContactIntents.formatNumber(numberText, context);
        return viberCallIntent(context, number != null ? number : numberText);
    }

    /**
     * Looks up the raw text first. Only if no data row matched does it retry with the E.164 form,
     * or with the raw text again when formatting failed. Returns null when neither lookup finds a
     * row.
     */
    public static Intent getWhatsAppIntent(Context context, String numberText) {
        String number = ContactIntents.formatNumber(numberText, context);
        Intent intent = whatsAppIntentForNumber(context, numberText, number == null);
        if (intent == null) {
            intent = whatsAppIntentForNumber(context, number != null ? number : numberText, true);
        }
        return intent;
    }

    private static Intent whatsAppIntentForNumber(Context context, String numberText, boolean noTryAddress) {
        String queryKey = normalizeNumber(numberText) + "@s.whatsapp.net";
        Cursor cursor = null;
        Intent whatsAppIntent = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"_id"}, "data1=?", new String[]{queryKey}, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                String id = cursor.getString(0);
                whatsAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return whatsAppIntent;
    }

    /**
     * Asks for the package info with no extra flags; NameNotFoundException is the only outcome
     * treated as not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Uses the E.164 form as the id query parameter when formatting succeeds, and the raw text
     * otherwise.
     */
    public static void startLync(Context context, String number) {
        String formatted = ContactIntents.formatNumber(number, context);
        Uri contactUri = Uri.parse("ms-sfb://call?id=" + (formatted != null ? formatted : number));
        try {
            Intent startUriCall = new Intent(Intent.ACTION_VIEW, contactUri);
            // NEW_TASK is needed to start an activity from a Context that is not an Activity.
            startUriCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startUriCall);
        } catch (ActivityNotFoundException noActivityFoundException) {
            Toast.makeText(context, noActivityFoundException.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same formatted-or-raw fallback as getViberIntent, but launches the call immediately
     * instead of returning an intent.
     */
    public static void callViber(Context context, String numberText) {
        String number = ContactIntents.formatNumber(numberText, context);
        startViberCall(context, number != null ? number : numberText);
    }

    /**
     * Launches through an immutable PendingIntent with request code 0 rather than startActivity.
     * Any exception raised while building or sending it is shown as a short toast with the
     * exception message.
     */
    private static void startViberCall(Context context, String number) {
        try {
            Uri phoneUri = Uri.parse("tel:" + Uri.encode(number));
            Intent cintent = new Intent(Intent.ACTION_VIEW);
            cintent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            cintent.setData(phoneUri);
            cintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, cintent, PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.send();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the raw text first, and retries only when openWhatsAppChat reports that nothing was
     * found. When formatting failed, the flag is true, so the first attempt shows the not-found
     * toast itself.
     */
    public static void callWhatsApp(Context context, String numberText) {
        String number = ContactIntents.formatNumber(numberText, context);
        if (!openWhatsAppChat(context, numberText, number == null)) {
            openWhatsAppChat(context, number != null ? number : numberText, true);
        }
    }

    /**
     * Returns true when the lookup was handled and false only when the cursor was null or no row
     * matched; callWhatsApp uses false as its signal to retry. Handled means a row was found,
     * whether or not an activity could open it, or an error was shown.
     */
    private static boolean openWhatsAppChat(Context context, String numberText, boolean noTryAddress) {
        String queryKey = normalizeNumber(numberText) + "@s.whatsapp.net";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{"_id"}, "data1=?", new String[]{queryKey}, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                String id = cursor.getString(0);
                Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + id));
                PackageManager pm = context.getPackageManager();
                whatsAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Resolving before sending turns a missing handler into an error toast instead of
                // a failed launch.
                ComponentName resInfo = whatsAppIntent.resolveActivity(pm);
                if (resInfo == null) {
                    Toast.makeText(context, context.getString(R.string.intent_activity_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, whatsAppIntent, PendingIntent.FLAG_IMMUTABLE);
                    pendingIntent.send();
                }
                return true;
            }
            // The "not found" toast is suppressed on the first try when a formatted retry will
            // follow.
            if (noTryAddress) {
                Toast.makeText(context, context.getString(R.string.whatsapp_error), Toast.LENGTH_LONG).show();
            }
            return false;
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
