package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.activity.PermissionActivity;
import com.veltazo.wheellauncher.wrapper.WheelItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsPageTest {

    /** The contacts provider of the run: Bob with one number, Anna with two. */
    public static class Contacts extends com.veltazo.wheellauncher.ReadOnlyProvider {
        static final String[][] PHONES = {{"2", "Bob", "+1 555 0102"}, {"1", "Anna", "+1 555 0101"}, {"1", "Anna", "+1 555 0111"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            String last = null;
            for (String[] row : PHONES) {
                if (contacts && row[0].equals(last)) continue;
                last = row[0];
                if (!contacts && !(phones && row[0].equals(args[0]))) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    if (column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) values[i] = row[0];
                    else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME)) values[i] = row[1];
                    else if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) values[i] = row[2];
                    else if (column.equals(ContactsContract.CommonDataKinds.Phone.TYPE)) values[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

    }

    Application app;
    OnWheel user;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        user = new OnWheel(app);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void contactsPageListsBothContactsAndATapCallsTheFirstNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        OnWheel.addItem(app, 15, null, "ic_all_contacts", "");
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tapFirst();
        assertEquals("contacts", wheel.currentPage);
        List<String> shown = user.shown();
        assertEquals(3, shown.size());
        assertEquals("Search", shown.get(0));
        assertTrue(shown.toString(), shown.get(1).endsWith("Anna") && shown.get(2).endsWith("Bob"));

        user.tap("Search");
        OnWheel.find(user.controller.get().getWindow(9999), android.widget.EditText.class).setText("bo");
        List<String> filtered = user.shown();
        assertTrue(filtered.toString(), filtered.get(filtered.size() - 1).endsWith("Bob"));
        assertFalse(filtered.toString(), filtered.toString().contains("Anna"));
        OnWheel.find(user.controller.get().getWindow(9999), android.widget.EditText.class).setText("");

        user.tap(user.shown().get(1));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Uri.encode("+1 555 0101"), call.getData().toString());
    }

    @Test
    public void withoutTheContactsPermissionTheWheelAsksForIt() {
        OnWheel.addItem(app, 15, null, "ic_all_contacts", "");
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tapFirst();
        Intent asked = nextStarted();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("CONTACT_PERMISSION_ONLY", asked.getStringExtra("action"));
        assertNotEquals("contacts", wheel.currentPage);
    }

    /** A phone's dialer (if any) and messages app, which the action wheel resolves. */
    private void installPhoneApps(boolean dialer) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        OnWheel.installApp(app, "org.example.sms", "Messages", 1);
        if (dialer) {
            OnWheel.installApp(app, "org.example.dialer", "Phone", 1);
            IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
            dial.addCategory(Intent.CATEGORY_DEFAULT);
            dial.addDataScheme("tel");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.dialer", "org.example.dialer.Main"), dial);
        }
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("sms");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.sms", "org.example.sms.Main"), sms);
    }

    /** The contact item as the contact picker stores it (ContactListActivity.addShortcut). */
    private void addContactItem() {
        Intent contact = new Intent().putExtra("name", "Anna").putExtra("id", "1").putExtra("number", "+1 555 0111")
                .putExtra("directDial", false).putExtra("email", (String) null);
        OnWheel.addItem(app, 9, contact.toUri(0), null, "Anna");
    }

    @Test
    public void contactItemOffersCallAndSmsAndCallsOnceAllowed() {
        installPhoneApps(true);
        addContactItem();
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tap("Anna");
        assertEquals("contact", wheel.currentPage);
        assertEquals(Arrays.asList("Phone", "Messages"), user.shown());

        user.tap("Phone");
        Intent asked = nextStarted();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, asked.getStringExtra("action"));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        user.openWheel();
        if (!"contact".equals(wheel.currentPage)) user.tap("Anna");
        user.tap("Phone");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+1 555 0111", call.getData().getSchemeSpecificPart());

        user.tap("Messages");
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+1 555 0111", sms.getData().toString());
        assertEquals("org.example.sms", sms.getComponent().getPackageName());
    }

    @Test
    public void viberCallsANumberWithoutCountryCodeAsWritten() {
        // With no SIM or network country the number cannot be put in international form.
        OnWheel.installApp(app, "com.viber.voip", "Viber", 1);
        Intent contact = new Intent().putExtra("name", "Anna").putExtra("id", "1").putExtra("number", "555 0111")
                .putExtra("directDial", false).putExtra("email", (String) null);
        OnWheel.addItem(app, 9, contact.toUri(0), null, "Anna");
        user.start();
        user.openWheel();
        user.tap("Anna");
        user.tap("Viber");
        assertEquals("tel:" + Uri.encode("555 0111"), nextStarted().getData().toString());
    }

    @Test
    public void withoutADialerTheMessagesActionShowsItsOwnIcon() {
        installPhoneApps(false);
        addContactItem();
        user.start();
        user.openWheel();
        user.tap("Anna");
        List<Object> actions = user.adapterItems();
        WheelItemView phone = (WheelItemView) user.itemFor(actions.get(0)), messages = (WheelItemView) user.itemFor(actions.get(1));
        for (int i = 0; i < 50 && messages.iconView.getDrawable() == null; i++) OnWheel.settle();
        assertNotNull(messages.iconView.getDrawable());
        assertNull(phone.iconView.getDrawable());
    }
}
