/*
 * Shows the user's profile as a fixed six-row list: four editable text rows (name, profession,
 * college, organization), a mobile row that opens a change-mobile screen, and a reset-password
 * row. Each view restore draws from the cached `User`, then fetches the profile from the server,
 * saves it into `User` and redraws. Typed text is collected into `_newValues` by field key.
 * `onDetach` sends only the fields that differ from `User` through `updateProfile` and saves the
 * server's reply into `User`.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dto.ProfileResponse;
import dto.UpdateProfileResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;

import app.ui.holder.BindableViewHolder;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends Fragment {

    /**
     * Lets `onActivityResult` recognise the return from the change-mobile screen.
     */
    private static final int REQ_CHANGE_MOBILE = 2000;

    @Bean
    EBClient _client;
    @Bean
    Helper _helper;

    @App
    EBApp _app;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;
    @StringRes(R.string.username)
    String _str_username;
    @StringRes(R.string.profession)
    String _str_profession;
    @StringRes(R.string.college)
    String _str_college;
    @StringRes(R.string.organization)
    String _str_organization;
    @StringRes(R.string.mobile)
    String _str_mobile;
    @StringRes(R.string.reset_pwd)
    String _str_reset_pwd;

    @ViewById(R.id.list_view)
    RecyclerView _listView;

    /**
     * Latest text per field key ("name", "profession", "college", "organization"); each text
     * change overwrites the entry, including `setText` during bind.
     */
    private Map<String, String> _newValues;

    /**
     * Row labels in position order 0 to 5, read by both holders' `bind`.
     */
    private List<String> _labels;

    private enum ViewType {
        INPUT,
        SELECT
    }

    private class ProfileAdapter extends RecyclerView.Adapter<BindableViewHolder> {

        @Override
        public int getItemViewType(int position) {
            ViewType type = ViewType.SELECT;
            // Positions 0 to 3 are text inputs; 4 and 5 are tappable rows.
            if (position == 0 || position == 1
                    || position == 2 || position == 3)
                type = ViewType.INPUT;
            return type.ordinal();
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BindableViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            switch (ViewType.values()[viewType]) {
                case INPUT:
                    holder = new InputViewHolder(inflater.inflate(R.layout.item_profile_input, parent, false));
                    break;
                case SELECT:
                    holder = new SelectViewHolder(inflater.inflate(R.layout.item_profile_select, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Fixed at six rows, matching the six labels.
            return 6;
        }
    }

    private class SelectViewHolder extends BindableViewHolder {
        private TextView valueView;
        private TextView labelView;

        public SelectViewHolder(View itemView) {
            super(itemView);

            valueView = (TextView) itemView.findViewById(R.id.value);
            labelView = (TextView) itemView.findViewById(R.id.label);

            // The click is routed by the position that `bind` stores in the row's tag.
            itemView.setOnClickListener(view -> {
                onItemClick(view);
            });
        }

        private void onItemClick(View view) {
            // The tag is the position boxed as an Integer by `bind`; only positions 4 and 5 use
            // this holder.
            int position = (int) view.getTag();
            if (position == 4)
                changeMobile();
            else if (position == 5)
                resetPwd();
        }

        @Override
        public void bind(int position) {
            itemView.setTag(position);
            labelView.setText(_labels.get(position));
            if (position == 4)
                valueView.setText(User.nationCode() + User.mobile());
            else
                valueView.setText("");
        }
    }

    private class InputViewHolder extends BindableViewHolder {
        private EditText inputView;
        private TextView labelView;

        public InputViewHolder(View itemView) {
            super(itemView);

            inputView = (EditText) itemView.findViewById(R.id.input);
            labelView = (TextView) itemView.findViewById(R.id.label);
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The key is the tag that `bind` set for this row's position.
                    _newValues.put((String) inputView.getTag(), editable.toString());
                }
            });
        }

        @Override
        public void bind(int position) {
            labelView.setText(_labels.get(position));
            String text = "";
            // Enabled is reset on every bind because only the college row can be disabled and a
            // holder may be rebound.
            inputView.setEnabled(true);
            if (position == 0) {
                text = User.username();
                inputView.setTag("name");
            } else if (position == 1) {
                text = User.profession();
                inputView.setTag("profession");
            } else if (position == 2) {
                text = User.college();
                inputView.setTag("college");
                // College can be edited only when the user has no org code; `isEmpty` treats null
                // and "" alike.
                inputView.setEnabled(TextUtils.isEmpty(User.orgCode()));
            } else if (position == 3) {
                text = User.organization();
                inputView.setTag("organization");
            }
            // `setText` fires the watcher, which records the stored value under the tag just set,
            // so the tag must come first; `onDetach` then finds it equal to `User` and skips it.
            inputView.setText(text);
        }
    }

    /**
     * Started for a result so `onActivityResult` can redraw the mobile row.
     */
    private void changeMobile() {
        startActivityForResult(new Intent(getActivity(), ChangeMobileActivity_.class), REQ_CHANGE_MOBILE);
        getActivity().overridePendingTransition(2130772023, 2130772009);
    }

    private void resetPwd() {
        startActivity(new Intent(getActivity(), ResetPasswordActivity_.class));
        getActivity().overridePendingTransition(2130772023, 2130772009);
    }

    /**
     * Sets a vertical layout manager and a divider drawn with `_lineDivider`.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _listView.setLayoutManager(new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(_lineDivider);
        _listView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Labels and `_newValues` are created once per instance, so text typed before a view
        // recreation is kept.
        if (_labels == null) {
            _labels = new ArrayList<>();
            _labels.add(_str_username);
            _labels.add(_str_profession);
            _labels.add(_str_college);
            _labels.add(_str_organization);
            _labels.add(_str_mobile);
            _labels.add(_str_reset_pwd);
            _newValues = new HashMap<>();
        }
        if (_listView.getAdapter() == null) {
            _listView.setAdapter(new ProfileAdapter());
        }
        // Cached `User` values are shown at once, and the server response below then overwrites
        // them.
        _listView.getAdapter().notifyDataSetChanged();
        // The profile is fetched on every restore; on error only a log line is written and the
        // cached values stay.
        _client.getProfile(new CallbackObserver<ProfileResponse>() {
            @Override
            public void onResult(ProfileResponse profileResponse) {
                if (profileResponse.errCode > 0) {
                    Log.e("EngineerBible", "error when get profile: " + profileResponse.errMsg);
                } else {
                    User user = User.me();
                    if (user != null) {
                        user.setName(profileResponse.username);
                        user.setMobile(profileResponse.mobile);
                        user.setNationCode(profileResponse.nationCode);
                        user.setCollege(profileResponse.college);
                        user.setOrganization(profileResponse.organization);
                        user.setProfession(profileResponse.profession);
                        user.save();
                    }
                    // The response can arrive after the view is destroyed, when `_listView` is
                    // null.
                    if (_listView != null)
                        _listView.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CHANGE_MOBILE:
                if (resultCode == Activity.RESULT_OK)
                    _listView.getAdapter().notifyDataSetChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compares each typed value to the stored `User` field, with keys matched case-insensitively.
     * Example: `_newValues` holds name "A" and college "X", and the user's college is already "X",
     * so only name is sent. Nothing is sent when no user is stored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // only fields that differ from the stored user are sent
        Map<String, String> changedValues = new HashMap<>();
        User user = User.me();
        if (user != null) {
            for (Map.Entry<String, String> entry : _newValues.entrySet()) {
                String key = entry.getKey();
                if (key.equalsIgnoreCase("name") && !entry.getValue().equals(user.getName()))
                    changedValues.put(key, entry.getValue());
                else if (key.equalsIgnoreCase("profession") && !entry.getValue().equals(user.getProfession()))
                    changedValues.put(key, entry.getValue());
                else if (key.equalsIgnoreCase("college") && !entry.getValue().equals(user.getCollege()))
                    changedValues.put(key, entry.getValue());
                else if (key.equalsIgnoreCase("organization") && !entry.getValue().equals(user.getOrganization()))
                    changedValues.put(key, entry.getValue());
            }
            if (!changedValues.isEmpty()) {
                _client.updateProfile(changedValues, new CallbackObserver<UpdateProfileResponse>() {
                    @Override
                    public void onResult(UpdateProfileResponse updateProfileResponse) {
                        if (updateProfileResponse.errCode > 0) {
                            Log.e("EngineerBible", "error when update profile: " + updateProfileResponse.errMsg);
                        } else {
                            // `User.me()` is re-read when the response arrives; mobile and nation
                            // code are not touched here.
                            User user = User.me();
                            if (user != null) {
                                user.setName(updateProfileResponse.username);
                                user.setCollege(updateProfileResponse.college);
                                user.setOrganization(updateProfileResponse.organization);
                                user.setProfession(updateProfileResponse.profession);
                                user.save();
                            }
                        }
                    }
                });
            }
        }
    }
}
