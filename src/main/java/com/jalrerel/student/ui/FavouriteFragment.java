/*
 * Shows the current profile's favourite topics in a list and opens a topic's details when one is
 * tapped. Each onStart builds a fresh TopicsAdapter and reloads the list. The adapter's Handler
 * receives the chosen Topic and passes it to openTopicDetails. loadItems keeps only those topics
 * of the stored product whose id is among the favourite ids held by DBHelper. openTopicDetails
 * walks the same subject, chapter and topic tree to record the containing subject and chapter
 * before starting TopicDetailsActivity.
 */
package com.jalrerel.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.TopicsAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.Constants;
import com.jalrerel.student.common.DBHelper;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.Chapter;
import com.jalrerel.student.dto.Product;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.Subject;
import com.jalrerel.student.dto.Topic;

import java.util.ArrayList;
import java.util.List;

public class FavouriteFragment extends Fragment {

    private TopicsAdapter _adapter;
    /**
     * Set in onCreateView; init dereferences it, so it relies on onCreateView having run before
     * onStart.
     */
    private ViewHolder _viewHolder;
    /**
     * Created once on the first init and reused on later starts; loadItems needs it non-null,
     * which holds because init creates it before calling loadItems.
     */
    private DBHelper _dbHelper;

    public static FavouriteFragment newInstance() {
        return new FavouriteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        _viewHolder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start means favourites changed elsewhere appear when the user returns
        // to this screen.
        init();
    }

    private void init() {
        AppUtils.loggingContext(getActivity(), () -> {
            // Database helper
            if (_dbHelper == null) _dbHelper = new DBHelper(getActivity());

            // Adapter
            _viewHolder.lvw_items.setAdapter(_adapter = new TopicsAdapter(getActivity(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The cast assumes the adapter puts the tapped Topic in msg.obj; returning
                    // true marks the message as handled.
                    openTopicDetails((Topic) msg.obj);
                    return true;
                }
            })));

            loadItems();
        });
    }

    private void loadItems() {
        AppUtils.loggingContext(getActivity(), () -> {
            AppUtils.runWithWaitDialog(getActivity(), dialog -> {
                try {
                    dialog.show();

                    Profile profile = DataManager.getProfile(getContext());
                    // Favourites are keyed by profile id, product id and academic year, so
                    // switching any of these gives a different set.
                    List<Integer> ids = _dbHelper.getFavourites(profile.id, profile.productId, AppUtils.getAcademicYear());
                    List<Topic> topics = new ArrayList<>();

                    // A null product or subject list leaves topics empty; null chapter lists,
                    // chapters and topic lists are skipped; matches keep tree order, and a topic
                    // id present in two chapters is added twice.
                    Product product = DataManager.getProduct(getContext(), profile.productId);
                    if (product != null && product.subjects != null) {
                        for (Subject s : product.subjects) {
                            if (s.chapters != null) {
                                for (Chapter c : s.chapters) {
                                    if (c != null && c.topics != null) {
                                        for (Topic t : c.topics) {
                                            // Casting to int makes the argument box as Integer,
                                            // the list's element type; contains uses equals, which
                                            // is false across different wrapper types.
                                            if (ids.contains((int) t.id)) {
                                                topics.add(t);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An empty list is still passed, so a profile with no favourites clears the
                    // list.
                    _adapter.fill(topics);
                } finally {
                    // In finally so the wait dialog is hidden even if the profile or product
                    // lookup throws.
                    dialog.hide();
                }
            });
        });
    }

    private void openTopicDetails(Topic topic) {
        AppUtils.loggingContext(getActivity(), () -> {
            // Stored first because the search below compares each topic against getSelectedTopic.
            DataManager.setSelectedTopic(getContext(), topic);

            // Resolve the subject and chapter that contain the selected topic
            {
                Profile profile = DataManager.getProfile(getContext());
                Product product = DataManager.getProduct(getContext(), profile.productId);
                if (product != null && product.subjects != null) {
                    for (Subject s : product.subjects) {
                        // The flag breaks out of all three loops at the first match in tree order;
                        // if no topic matches, the previously selected subject and chapter are
                        // left unchanged.
                        boolean flag = false;
                        if (s.chapters != null) {
                            for (Chapter c : s.chapters) {
                                if (c != null && c.topics != null) {
                                    for (Topic t : c.topics) {
                                        if (t.id == DataManager.getSelectedTopic(getContext()).id) {
                                            DataManager.setSelectedSubject(getContext(), s);
                                            DataManager.setSelectedChapter(getContext(), c);
                                            flag = true;
                                            break;
                                        }
                                    }
                                }

                                if (flag) {
                                    break;
                                }
                            }
                        }

                        if (flag) {
                            break;
                        }
                    }
                }
            }

            // Launch topic details activity
            Intent intent = new Intent(getActivity(), TopicDetailsActivity.class);
            // The topic id and name from DataManager are passed as extras for
            // TopicDetailsActivity.
            intent.putExtra(new Constants().CONST_EXTRA_ID, DataManager.getSelectedTopic(getContext()).id);
            intent.putExtra(new Constants().CONST_EXTRA_TEXT, DataManager.getSelectedTopic(getContext()).name);
            startActivity(intent);
        });
    }

    /**
     * Holds the list view found in the inflated layout.
     */
    private class ViewHolder {
        public ListView lvw_items;

        public ViewHolder(View view) {
            AppUtils.loggingContext(getActivity(), () -> {
                lvw_items = view.findViewById(R.id.lvw_items);
            });
        }
    }
}
