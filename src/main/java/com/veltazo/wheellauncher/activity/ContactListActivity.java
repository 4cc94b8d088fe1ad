/*
 * Lists the device contacts under letter headers, lets the user search them, and saves the chosen
 * contact as a launcher shortcut. onCreate reads the slot position, resume id and direct-dial flag
 * from the launching intent; init then runs once READ_CONTACTS is granted. init loads the
 * contacts, builds one ContactSection per first letter, with digits sharing "#", and wires the
 * search view to applyFilter, which rebuilds the sections for each query. A chosen contact reaches
 * addShortcut, directly or through showContactDialog; it stores the item with WrapperStore,
 * broadcasts the update and finishes. Pause and resume are announced by broadcasts tagged with
 * this package name.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.contacts.model.ContactList;
import com.veltazo.wheellauncher.contacts.model.ContactsReader;
import com.veltazo.wheellauncher.contacts.model.EmailAddress;
import com.veltazo.wheellauncher.contacts.model.PhoneNumber;
import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.helpers.BitmapDecoder;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends AppCompatActivity {


    /**
     * Copied from the directDialNew extra and put into every shortcut intent this activity builds.
     */
    private boolean directDial;
    private SectionedRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    ContactsReader contactLoader;
    /**
     * Read from the resumeID extra and passed with each inserted item; stays 0 when the extra is
     * absent.
     */
    private long resumeId;
    /**
     * Loaded contacts; null until init or applyFilter reads them.
     */
    private ContactList contactData;
    /**
     * Slot index from the pos extra, used both for the stored item and in the update broadcast.
     */
    private int position = 0;
    /**
     * Last text given to applyFilter; null before any search.
     */
    String query;

    /**
     * When true, onPause sends no broadcasts. Set before the permission prompt and before
     * finishing after a shortcut is added; nothing in this class clears it.
     */
    private boolean permissionRequested = false;

    /**
     * Filter contacts by starting letter or search query
     *
     * @param section starting letter of name of contact
     * @param query   search query
     * @return filtered list of contacts
     */
    private List<Contact> filterContacts(String section, String query) {
        // Both branches apply the same case-insensitive substring test when query is non-null.
        // section always comes from sectionOf, so a name starting with a digit never equals it and
        // is matched only by the "#" branch. Every name needs at least one character, since
        // charAt(0) throws on an empty name.
        List<Contact> filteredList = new ArrayList<>();

        for (Contact contact : contactData.contacts) {
            if (String.valueOf(contact.name.charAt(0)).toUpperCase().equals(section)) {
                // Example: section "A" with query "AN" keeps Ann ("ann" contains "an") and drops
                // Amy.
                if (query == null || contact.name.toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(contact);
                }
            } else if (section.equals("#")) {
                switch (String.valueOf(contact.name.charAt(0)).toUpperCase()) {
                    case "0":
                    case "1":
                    case "2":
                    case "3":
                    case "4":
                    case "5":
                    case "6":
                    case "7":
                    case "8":
                    case "9":
                        if (query == null || contact.name.toLowerCase().contains(query.toLowerCase())) {
                            filteredList.add(contact);
                        }
                        break;

                }
            }
        }
        return filteredList;
    }

    /**
     * Apply search query to contact list and update the adapter
     *
     * @param query search query
     */
    private void applyFilter(String query) {
        // Builds the adapter and loads the contacts here when init has not yet set them.
        if (adapter == null) {
            adapter = new SectionedRecyclerViewAdapter();
        }
        if (contactData == null) {
            contactLoader = new ContactsReader(this);
            contactData = contactLoader.readContacts();
        }
        // Sections are rebuilt from scratch for every query, so the old ones are dropped first to
        // avoid showing any twice.
        adapter.removeAllSections();
        // Stored before the sections are built, because ContactSection.onBindItemViewHolder reads
        // activity.query to highlight matches.
        this.query = query;
        // A section is added only at the first contact whose name contains the query, so a header
        // appears only when at least one of its contacts matches. A null query matches nothing and
        // leaves the list empty. An empty string matches every name, so clearing the search box
        // brings back all sections.
        int currentSize = 0;
        while (currentSize < contactData.contacts.size()) {
            Contact contact = contactData.contacts.get(currentSize);
            currentSize++;
            // Example: contacts Ann, Amy, Bob, Dan with query "an": Ann opens section A holding
            // [Ann], and Amy is skipped with the rest of A. Bob fails the test, and Dan opens
            // section D holding [Dan].
            if (query != null
                    && contact.name.toLowerCase().contains(query.toLowerCase())) {
                String section = sectionOf(String.valueOf(contact.name.charAt(0)).toUpperCase());
                List<Contact> filteredList = filterContacts(section, query);
                adapter.addSection(new ContactSection(
                        ContactListActivity.this,
                        section,
                        filteredList));
                // skip the remaining contacts of the section just added
                if (currentSize < contactData.contacts.size()) {
                    // Skipping assumes every contact of a section sits next to the others in
                    // contactData.contacts; a section whose contacts were split up would be added
                    // again.
                    String newSection = sectionOf(String.valueOf(contactData.contacts.get(currentSize).name.charAt(0)).toUpperCase());
                    while (newSection.equals(section)) {
                        currentSize++;
                        if (currentSize >= contactData.contacts.size())
                            break;
                        newSection = sectionOf(String.valueOf(contactData.contacts.get(currentSize).name.charAt(0)).toUpperCase());
                    }
                }
            }
        }
        // Sets the adapter when the list is not showing it yet. Otherwise the adapter already
        // attached is told that its data changed.
        if (adapter != null && recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Show dialog to select contact phone and email
     *
     * @param contact contact to make shortcut
     */
    final void showContactDialog(Contact contact) {

        // Builds the dialog from dialog_contact with one spinner of phone numbers and one of email
        // addresses.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactListActivity.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_contact, null);

        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        TextView textView = dialogView.findViewById(R.id.textView);

        final Spinner phoneSpinner = dialogView.findViewById(R.id.spinner_phone);
        final Spinner emailSpinner = dialogView.findViewById(R.id.spinner_email);

        final RelativeLayout emailLayout = dialogView.findViewById(R.id.rl_email);
        final RelativeLayout phoneLayout = dialogView.findViewById(R.id.rl_phone);


        textView.setText(contact.name);
        List<String> phoneList = new ArrayList<>();
        List<String> emailList = new ArrayList<>();
        for (PhoneNumber phone :
                contact.phones) {
            phoneList.add(phone.number);
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ContactListActivity.this, R.layout.spinner_text_item, phoneList);

        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_item);
        phoneSpinner.setAdapter(arrayAdapter);

        // A single number is shown but cannot be changed; with none, the whole phone row is
        // hidden.
        if (phoneList.size() == 1)
            phoneSpinner.setEnabled(false);
        else if (phoneList.size() == 0)
            phoneLayout.setVisibility(View.GONE);

        for (EmailAddress email :
                contact.emails) {
            emailList.add(email.address);
        }

        arrayAdapter = new ArrayAdapter(ContactListActivity.this, R.layout.spinner_text_item, emailList);


        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_item);
        emailSpinner.setAdapter(arrayAdapter);

        // Same rule for emails: one address disables the spinner, none hides its row.
        if (emailList.size() == 1)
            emailSpinner.setEnabled(false);
        else if (emailList.size() == 0)
            emailLayout.setVisibility(View.GONE);

        Button ok = dialogView
                .findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A spinner with an empty list has no selected item, so getSelectedItem gives null
                // and addShortcut receives a null number or email for that field.
                addShortcut(contact, (String) phoneSpinner.getSelectedItem(), (String) emailSpinner.getSelectedItem());
                dialog.dismiss();

            }

        });

        Button cancel = dialogView
                .findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }

        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Helper method to map digits to #.
     *
     * @param section First letter of contact name
     * @return section header - First letter of contact name or # for names starting with digits
     */
    private String sectionOf(String section) {
        // Example: "7" gives "#", and "B" gives "B". Any other string, punctuation included, is
        // returned unchanged as its own section.
        switch (section) {
            case "0":
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
                return "#";
            default:
                return section;
        }
    }

    /**
     * Initialize contact adapter, search manager and recycler view
     */
    private void init() {
        // Loads the contacts and builds the full, unfiltered section list before connecting the
        // search view.
        contactLoader = new ContactsReader(this);
        contactData = contactLoader.readContacts();

        adapter = new SectionedRecyclerViewAdapter();
        // Example: contacts 2Pac, 5th, Ann, Amy, Bob give sections # [2Pac, 5th], A [Ann, Amy] and
        // B [Bob]. After each section is added, i moves past the other contacts of that section,
        // so each header is added once; this relies on the same adjacency as applyFilter.
        int i = 0;
        while (i < contactData.contacts.size()) {

            String section = sectionOf(String.valueOf(contactData.contacts.get(i).name.charAt(0)).toUpperCase());
            List<Contact> lst = filterContacts(section, null);
            adapter.addSection(new ContactSection(
                    ContactListActivity.this,
                    section,
                    lst));
            i++;
            // skip the remaining contacts of the section just added
            if (i < contactData.contacts.size()) {
                String newSection = sectionOf(String.valueOf(contactData.contacts.get(i).name.charAt(0)).toUpperCase());
                while (newSection.equals(section)) {
                    i++;
                    if (i >= contactData.contacts.size())
                        break;
                    newSection = sectionOf(String.valueOf(contactData.contacts.get(i).name.charAt(0)).toUpperCase());
                }
            }
        }
        recyclerView.setAdapter(adapter);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // Submitting and every text change both rebuild the list. Exceptions are printed and not
        // rethrown, and returning false leaves the default handling to the search view.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    applyFilter(s);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public boolean onQueryTextChange(String s) {
                try {
                    applyFilter(s);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Transform contact data to shortcut and store it for the current list
     *
     * @param contact contact to transform
     * @param number  selected phone number for call
     * @param email   selected email for messages
     */
    final void addShortcut(Contact contact, String number, String email) {
        Bitmap icon = null;
        // The photo URI may be absent, in which case the decoder gets a null Uri. A null icon from
        // the decoder falls through to the lettered placeholder below.
        Uri contactUri = contact.photoUri != null ? Uri.parse(contact.photoUri) : null;
        icon = BitmapDecoder.loadThumbnail(ContactListActivity.this, contactUri, true);
        // The shortcut intent carries the name, id, chosen number and email and the direct-dial
        // flag, and it is stored as a URI string through toUri(0).
        Intent contactIntent = new Intent();

        contactIntent.putExtra("name", contact.name);
        contactIntent.putExtra("id", contact.id);
        contactIntent.putExtra("number", number);
        contactIntent.putExtra("directDial", directDial);
        contactIntent.putExtra("email", email);


        String packageResource = null;
        // Without a photo, a placeholder is drawn from the name's first character on
        // ic_contact_bg, tinted by a stored hue. The hue read now is used and the next one is
        // saved, stepping by 30 degrees modulo 360: 0, 30, … 330, then 0 again. Twelve placeholder
        // shortcuts in a row therefore get different hues.
        if (icon == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int hue = preferences.getInt("hue", 0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("hue", (hue + 30) % 360);
            editor.apply();

            String letter = String.valueOf(contact.name.charAt(0));
            Drawable bg = getResources().getDrawable(R.drawable.ic_contact_bg);
            icon = IconRenderer.composeLabeledIcon(ContactListActivity.this, letter, bg, hue);
        }

        WrapperStore db = new WrapperStore(this);
        db.openWritableDatabase();

        long rowId = db.insertItem(9, position, contactIntent.toUri(0), icon == null ? "ic_contact_bg" : packageResource, resumeId, icon, contact.name);
        db.close();

        // Tells UPDATE_CURRENT_LIST listeners the row id returned by the insert (rowID) and the
        // slot (pos), tagged with this package name.
        Intent intent = new Intent("settings.action.UPDATE_CURRENT_LIST");
        intent.putExtra("rowID", rowId);
        intent.putExtra("pos", position);

        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
        // Set before finish so the pause that follows sends no ZERO_DELAY or PAUSED broadcast.
        permissionRequested = true;
        finish();
    }


    public void finish() {
        super.finish();
    }

    /**
     * Initialize activity, request CONTACTS permission if needed
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pos, resumeID and directDialNew come from the launching intent; missing keys fall back
        // to 0 or false. Without extras, finish is called, but the setup below still runs in this
        // call.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("pos");
            resumeId = extras.getLong("resumeID");
            directDial = extras.getBoolean("directDialNew");
        } else {
            finish();
        }

        setContentView(R.layout.activity_contact_list);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle(getResources().getString(R.string.contacts_title));

        recyclerView = findViewById(R.id.lvContacts);

        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(llm);

        // Before Android 6.0 the permission is granted at install time, so init runs at once.
        // Later versions ask at runtime, and init then runs from onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            int hasReadContactsPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // Set before the request because the permission dialog pauses this activity, and
                // onPause then skips its broadcasts.
                permissionRequested = true;
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
                        100);
            }
        }else{
            init();
        }
    }

    /**
     * Broadcast that the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // ZERO_DELAY is sent before PAUSED, both tagged with this package name.
        if (!permissionRequested) {
            Intent intent = new Intent();
            intent.setAction("settings.action.ZERO_DELAY");
            intent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent);
            Intent intent2 = new Intent();
            intent2.setAction("settings.action.PAUSED");
            intent2.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent2);
        }
    }

    /**
     * Initialize activity on permission request result
     * @param requestCode - 100 for getting CONTACTS permission
     * @param grantResults Whether the permission was successful
     */
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 100 matches the request made in onCreate. If the permission is denied or the result
        // is empty, init never runs and the list gets no adapter.
        switch (requestCode) {
            case 100://Contacts Permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Broadcast that the activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including after the permission dialog closes, while the pause
        // broadcasts can be suppressed.
        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
}
