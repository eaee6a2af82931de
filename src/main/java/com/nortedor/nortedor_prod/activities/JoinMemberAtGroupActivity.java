/*
 * Shows one group's header (logo, name and initials) above two tabs, existing members and add
 * members. Each tab is a fragment that receives the group id and name as arguments. onCreate reads
 * these from the "groupId", "groupName" and "groupLogoUrl" extras before setupViews runs, because
 * setupViews loads the logo and builds the tab fragments from those fields. A page listener hides
 * the tab indicator on the second tab.
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.MemberTabsAdapter;
import com.nortedor.nortedor_prod.fragment.AddMembersFragment;
import com.nortedor.nortedor_prod.fragment.JoinMemberListFragment;
import com.nortedor.nortedor_prod.utilities.InitialsHelper;

public class JoinMemberAtGroupActivity extends AppCompatActivity implements View.OnClickListener {
    protected ImageView groupImage;
    protected TextView groupNameText;
    protected TextView shortNameText;
    protected EditText mobileNumberInput;
    public ViewPager viewPager;
    protected TabLayout tabLayout;

    private String groupId;
    private String groupName;
    private String groupLogoUrl;
    /**
     * Created on first use in onCreate and used only to turn the group name into initials.
     */
    private InitialsHelper nameAbbreviator;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_join_member_at_group_layout);

        // The extras must be read before setupViews, which uses groupLogoUrl and passes groupId
        // and groupName to the fragments.
        Intent intent = getIntent();
        if (intent != null) {
            groupId = intent.getStringExtra("groupId");
            groupName = intent.getStringExtra("groupName");
            groupLogoUrl = intent.getStringExtra("groupLogoUrl");
        }

        setupViews();
        // The name and initials are set only for a non-empty name; otherwise the views keep their
        // layout text.
        if (groupName.length() > 0) {
            groupNameText.setText(groupName);
            if (nameAbbreviator == null) {
                nameAbbreviator = new InitialsHelper();
            }
            String shortName = nameAbbreviator.getInitials(groupName);
            shortNameText.setText(shortName);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // the tab indicator is hidden on the second tab
                int indicatorHeight = 5;
                // Example: selecting tab 0 sets a 5 pixel indicator; selecting tab 1 sets it to 0,
                // hiding it.
                if (position == 1) {
                    indicatorHeight = 0;
                }
                tabLayout.setSelectedTabIndicatorHeight(indicatorHeight);
            }
        });
    }

    private void setupViewPager(ViewPager viewPager) {
        MemberTabsAdapter adapter = new MemberTabsAdapter(getSupportFragmentManager());

        // Both fragments share this one Bundle, so each sees the same groupId and groupName.
        Bundle bundle = new Bundle();
        bundle.putString("groupId", groupId);
        bundle.putString("groupName", groupName);

        Fragment joinMemberFragment = new JoinMemberListFragment();
        joinMemberFragment.setArguments(bundle);
        adapter.addFragment(joinMemberFragment, "Existing Members");
        Fragment addMemberFragment = new AddMembersFragment();
        addMemberFragment.setArguments(bundle);
        adapter.addFragment(addMemberFragment, "Add Members");
        // With two pages, an offscreen limit of 1 keeps both fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
    }

    private void setupViews() {
        groupImage = (ImageView) findViewById(R.id.ivGroupImage);
        groupNameText = (TextView) findViewById(R.id.tvGroupName);
        shortNameText = (TextView) findViewById(R.id.tvShortGroupName);
        mobileNumberInput = (EditText) findViewById(R.id.edtMobileNo);
        findViewById(R.id.ivBack).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The logo loads only for a non-empty URL; thumbnail(0.5f) first shows a half-size version
        // while the full image loads.
        if (groupLogoUrl != null && groupLogoUrl.length() > 0) {
            Glide.with(JoinMemberAtGroupActivity.this).load(groupLogoUrl).thumbnail(0.5f).into(groupImage);
        }

        setupViewPager(viewPager);
        // Called after setupViewPager, so the pager already has its adapter and both pages when
        // the tabs are built.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                // Back closes this screen and returns to the previous activity.
                finish();
                break;
            default:
                break;
        }
    }
}
