/*
 * Exposes contact state as LiveData and refreshes it through ContactsLoader. init must run first,
 * because getState returns state as it stands and refresh reads its current value. refresh starts
 * at most one load at a time. fetchContacts copies the current lists into new ones, lets the
 * loader rewrite them, and on success publishes a new ContactState wrapping them. On failure,
 * which includes an unchanged list, the published state stays as it was.
 */
package com.veltazo.wheellauncher.contacts;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.veltazo.wheellauncher.contacts.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsViewModel extends AndroidViewModel {

    private MutableLiveData<ContactState> state;
    /**
     * Set when a load starts and cleared in either listener callback.
     */
    private boolean loading;

    public ContactsViewModel(Application application) {
        super(application);
    }

    public LiveData<ContactState> getState(){
        return state;
    }

    // Creates the state only once.
    public void init() {
        if (this.state != null) {
            return;
        }
        this.state = createState(new ArrayList<>());
    }

    public MutableLiveData<ContactState> createState(ArrayList<Contact> contactList) {
        MutableLiveData<ContactState> appState = new MutableLiveData<>();
        ContactState state = new ContactState(contactList, new ArrayList<Section>());
        // setValue is a LiveData main-thread call, so createState has to run on the main thread.
        appState.setValue(state);
        return appState;
    }

    public void refresh() {
        // While a load is running, further calls do nothing.
        if (!loading) {
            fetchContacts();
            loading = true;
        }
    }

    private void fetchContacts() {
        // The copies let the loader clear and refill its lists without touching the ones inside
        // the currently published state.
        final List<Contact>[] contacts = new List[]{new ArrayList<Contact>()};
        final List<Section>[] sections = new List[]{new ArrayList<Section>()};

        contacts[0].addAll(state.getValue().contacts);
        sections[0].addAll(state.getValue().sections);

        ContactsLoader task = new ContactsLoader(getApplication(), contacts[0],
                sections[0]);
        task.setListener(new ContactsListener() {
            @Override
            public void onFailure() {
                loading = false;
                contacts[0] = null;
                sections[0] = null;
            }

            @Override
            public void onSuccess(List<Contact> contactList, List<Section> sectionList) {
                // contactList and sectionList are the copies made above, now rewritten by the
                // loader.
                state.setValue(new ContactState(contactList,sectionList));
                loading = false;
                contacts[0] = null;
                sections[0] = null;
            }
        });
        task.execute();
    }

}
