/*
 * Binds one keyed group of contacts for a sectioned RecyclerView. The header row shows the section
 * key. Each contact row gets its name with the current query highlighted, a round photo or a
 * placeholder, phone and email markers, and a click handler. The owning activity supplies the live
 * query, the resources and the application context, so rows bound after the query changes pick up
 * the new highlight.
 */
package com.veltazo.wheellauncher.activity;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import com.veltazo.wheellauncher.GlideUtils;
import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncherfull.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

/**
 * One section of the contact list: a header showing the section key and one row per contact. The
 * match highlight reads the query from the owning activity.
 */
class ContactSection extends Section {

    /**
     * The key shown in the header and the rows in display order. getContentItemsTotal and
     * onBindItemViewHolder both read contacts, so a bind position indexes directly into this list.
     */
    String header;
    List<Contact> contacts;
    final ContactListActivity activity;

    ContactSection(ContactListActivity ctx, String header, List<Contact> listItems) {
        // The parameters fix the row and header layouts. The library inflates these and passes the
        // views to getHeaderViewHolder and getItemViewHolder.
        super(createBuilder().build());
        this.activity = ctx;
        this.header = header;
        this.contacts = listItems;
    }

    private static SectionParameters.Builder createBuilder() {
        SectionParameters.Builder builder = SectionParameters.builder();
        builder.itemResourceId(R.layout.contact_list_item);
        builder.headerResourceId(R.layout.contact_list_header);
        return builder;
    }

    @Override
    public int getContentItemsTotal() {
        // The library uses this count to turn adapter positions into the section-relative position
        // given to onBindItemViewHolder.
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View headerView) {
        return new TitleViewHolder(activity, headerView);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View itemView) {
        return new ContactViewHolder(activity, itemView);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((TitleViewHolder) holder).titleView.setText(header);
    }


    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        ((ContactViewHolder) holder).nameView.setText(contact.name);
        // Highlights the first case-insensitive match of the query. Example: "an" in "Dana" is
        // found at index 1, so the span covers 1 to 3.
        Spannable spannable = new SpannableString(contact.name);
        // A null or empty query leaves the name without any span.
        if(activity.query != null && activity.query.length() > 0) {
            int index = contact.name
                    .toLowerCase().indexOf(activity.query.toLowerCase());
            if(index >= 0){
                // Lowercasing can change a string's length, so the index found in the lowercased
                // name is checked against the original name before setSpan.
                if (activity.query.length() + index <= contact.name.length())
                    spannable.setSpan(
                        new ForegroundColorSpan(
                                activity.getResources().
                                        getColor(R.color.colorAccent)),
                        index,
                        index + activity.query.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        ((ContactViewHolder) holder).nameView.setText(spannable, TextView.BufferType.SPANNABLE);
        // A non-null photoUri is loaded with a circle crop. For a null one, any pending Glide load
        // on the view is cleared first, so a late result for a previous contact cannot replace the
        // placeholder.
        String icon = contact.photoUri;
        // Every branch here and in the visibility checks below sets its view, so a recycled row
        // keeps nothing from its previous contact.
        if (icon != null) {
            RequestOptions options = RequestOptions.circleCropTransform();
            GlideUtils.getRequestManager(activity.getApplicationContext())
                    .load(icon)
                    .apply(options)
                    .into(((ContactViewHolder) holder).iconView);
        } else {
            GlideUtils.getRequestManager(activity.getApplicationContext()).clear(((ContactViewHolder) holder).iconView);
            ((ContactViewHolder) holder).iconView.setImageResource(R.drawable.ic_popup_contact);
        }
        if (contact.phones.size() > 0) {
            ((ContactViewHolder) holder).phoneIcon.setVisibility(View.VISIBLE);
        } else {
            ((ContactViewHolder) holder).phoneIcon.setVisibility(View.GONE);
        }
        if (contact.emails.size() > 0) {
            ((ContactViewHolder) holder).emailIcon.setVisibility(View.VISIBLE);
        } else {
            ((ContactViewHolder) holder).emailIcon.setVisibility(View.GONE);
        }
        ((ContactViewHolder) holder).rowView.setOnClickListener(new ContactClickListener(this, contact));
    }


}
