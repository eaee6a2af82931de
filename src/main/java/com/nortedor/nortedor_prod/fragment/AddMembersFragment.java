/*
 * Builds a two-page pager for adding members to a group and runs the contacts page's add request.
 * The outer fragment creates both pages, gives each the same arguments Bundle, and publishes its
 * pager in the static viewPager field. ContactsFragment refreshes its list from
 * ApiConstants.contacts on every resume. A tap posts groupId, role and the trimmed mobile number
 * through ApiClient with the current user's id. The answer arrives on OkHttp's thread, so every
 * dialog, toast and dismissal is posted to the UI thread.
 */
package com.nortedor.nortedor_prod.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.MemberTabsAdapter;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.Contact;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Add Members" tab: an inner pager with the phone's contacts (page 0) and the one-by-one form
 * (page 1). Both pages get this fragment's arguments (groupId, groupName).
 */
public class AddMembersFragment extends Fragment {

    /**
     * The inner pager; the member list switches it to the form when a member is edited.
     */
    public static ViewPager viewPager;

    /**
     * Each call inflates a new layout, makes new page fragments and a new adapter, and overwrites
     * the static viewPager with this layout's pager. Pages are added in order, so the contacts
     * page is position 0 and the form is position 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_members_layout, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.vpAddMembers);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabAddMembers);

        MemberTabsAdapter adapter = new MemberTabsAdapter(getChildFragmentManager());

        Fragment contactsFragment = new ContactsFragment();
        // The same Bundle object goes to both pages. When this fragment has no arguments, both
        // pages get null, which ContactsFragment checks for.
        contactsFragment.setArguments(getArguments());
        adapter.addFragment(contactsFragment, getString(R.string.addFromContacts));

        Fragment addOneByOneFragment = new AddOneByOneFragment();
        addOneByOneFragment.setArguments(getArguments());
        adapter.addFragment(addOneByOneFragment, getString(R.string.addOneByOne));

        // With only two pages, a limit of 1 keeps the page that is not shown alive, so switching
        // tabs does not rebuild either page or lose what is typed in the form.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        // The tab layout builds its tabs from the pager's adapter, so it is linked only after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * Page 0: the contacts MainActivity loaded. Tapping one adds its number to the group as a member.
     */
    public static class ContactsFragment extends Fragment implements ResponseListener {
        private Activity activity;
        private String groupId;
        /**
         * Created on the first add and then reused for every later add from this page.
         */
        private LoadingDialog loadingDialog;
        private ContactAdapter contactAdapter;
        private TextView emptyText;
        /**
         * The number from the last tap; onResponse reads it later to word the success message.
         */
        private String addedMobileNo;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_contacts_page, container, false);
            activity = getActivity();

            // With no arguments, groupId stays null.
            if (getArguments() != null) {
                groupId = getArguments().getString("groupId");
            }

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rvContacts);
            emptyText = (TextView) rootView.findViewById(R.id.tvNoContacts);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            contactAdapter = new ContactAdapter();
            recyclerView.setAdapter(contactAdapter);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // MainActivity loads the contacts on a thread of its own, so they are read again here
            contactAdapter.setContacts(ApiConstants.contacts);
            // The empty text shows only when the list just set has no items, including when
            // ApiConstants.contacts is null.
            emptyText.setVisibility(contactAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Runs on the UI thread from a row tap: checks the network, shows the loader, then posts
         * the form asynchronously. The request's outcome ends in onResponse or onError.
         */
        private void addContact(Contact contact) {
            // The check comes before the loader is shown, so a missing connection leaves no dialog
            // open.
            if (!new NetworkChecker(activity).isNetworkAvailable()) {
                String message = activity.getResources().getString(R.string.noInternetConnectionMessage);
                new MessageDialog(activity, "Alert!", message).show();
                return;
            }

            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(activity);
            }
            // Not cancelable, so only hideProgress or onError can close the loader once the
            // request is under way.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // ContactsLoader writes +91XXXXXXXXXX, but members sign in with the ten digits
            addedMobileNo = contact.getMobileNo().replaceFirst("^\\+91", "");

            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("groupId", groupId);
            formBody.add("role", "member");
            formBody.add("mobile", addedMobileNo);

            // The tag "joinMemberInGroup" comes back as requestType, but this page sends only one
            // kind of request and does not read it.
            new ApiClient().postForm(ApiConstants.addUserIntoGroupUrl, ApiConstants.currentUser.getUserId(),
                    formBody, "joinMemberInGroup", this);
        }

        /**
         * Posts the dismissal to the UI thread because onResponse runs on OkHttp's thread.
         */
        private void hideProgress() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onResponse(String responseBody, String requestType) {
            // The loader is dismissed first, so every path below, including a body that is not
            // JSON, closes it.
            hideProgress();

            // The substring test runs before any parsing, because such an error page is not JSON.
            if (responseBody.contains("404 Not Found")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = activity.getResources().getString(R.string.title404);
                        String message = activity.getResources().getString(R.string.error_message404);
                        new MessageDialog(activity, title, message).show();
                    }
                });
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                // A missing statusCode throws JSONException. The catch below only prints it, so no
                // dialog is shown.
                int statusCode = jsonObject.getInt("statusCode");

                // 0: added; 2: already in the group, nothing to show; else the server's description
                if (statusCode == 0) {
                    // The message is built now into a final local, so the Runnable shows the
                    // number that was current when the response arrived.
                    final String message = addedMobileNo + " mobile number has been added in this group";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(activity, "Successfully", message).show();
                        }
                    });
                } else if (statusCode != 2) {
                    // A missing description also throws here and ends in the catch, with no
                    // dialog.
                    final String description = jsonObject.getString("description");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(activity, "Error!", description).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(final String message, String requestType) {
            // The dismissal and the toast both go to the UI thread, because OkHttp calls this on
            // its own thread. The toast shows the failure text as given, which may be null.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Lists name and number per contact. A tap on a row calls addContact with the contact
         * bound to that row.
         */
        private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
            private ArrayList<Contact> contacts = new ArrayList<>();

            void setContacts(ArrayList<Contact> list) {
                // The adapter holds the given list itself; null becomes an empty list, so
                // getItemCount returns 0.
                contacts = list != null ? list : new ArrayList<Contact>();
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return contacts.size();
            }

            @Override
            public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row, parent, false);
                return new ContactViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ContactViewHolder holder, int position) {
                // The click listener is set again on every bind, so a recycled row always adds the
                // contact it currently shows.
                final Contact contact = contacts.get(position);
                holder.name.setText(contact.getName());
                holder.mobileNo.setText(contact.getMobileNo());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContact(contact);
                    }
                });
            }

            /**
             * Looks up the two text views once per row view, so binding only sets their text.
             */
            class ContactViewHolder extends RecyclerView.ViewHolder {
                TextView name;
                TextView mobileNo;

                ContactViewHolder(View itemView) {
                    super(itemView);
                    name = (TextView) itemView.findViewById(R.id.tvContactName);
                    mobileNo = (TextView) itemView.findViewById(R.id.tvContactMobileNo);
                }
            }
        }
    }
}
