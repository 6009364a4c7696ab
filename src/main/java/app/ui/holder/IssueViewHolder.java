/*
 * List row for an issue, showing its cover, title, author, description and a price label. bind
 * stores the issue, tags the row with its position, loads the cover at twice the view size and
 * calls updatePrice, which picks the free label, the purchased label or a normalized price and
 * caches the bound flag. A click opens IssueFragment for the current issue in the fragment
 * container, passing its id and that cached bound flag, and adds it to the back stack. While
 * registered on the default EventBus, bound-state events for this issue, or events with an empty
 * id, rerun the price choice on the main thread.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.model.OwnedIssue;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.SingletonEBClient;
import com.pelnenex.gongchengshibaodian.ui.IssueFragment;
import com.pelnenex.gongchengshibaodian.ui.IssueFragment_;
import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.ui.model.MemoryCache;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.ResourceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.IssueBoundStateEvent;

public class IssueViewHolder extends ItemViewHolder<Issue> {
    /**
     * Set by bind and read by the click handler, updatePrice and the event handler.
     */
    private Issue issue;

    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;
    private TextView descriptionView;
    private TextView priceView;

    /**
     * Whether the memory cache marks this issue as bound; refreshed by each updatePrice and sent
     * to the issue fragment under the "bound" argument.
     */
    private boolean bound;

    public IssueViewHolder(View itemView) {
        super(itemView);

        coverView = itemView.findViewById(R.id.cover);
        titleView = itemView.findViewById(R.id.name);
        authorView = itemView.findViewById(R.id.author);
        descriptionView = itemView.findViewById(R.id.description);
        priceView = itemView.findViewById(R.id.price);

        // Set once per holder; the listener reads the issue field at click time, so a recycled row
        // opens whichever issue it was bound to last.
        itemView.setOnClickListener(v -> openIssue(itemView, v));
    }

    public static IssueViewHolder create(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_issue_list, parent, false);
        return new IssueViewHolder(itemView);
    }

    private void openIssue(final View itemView, View v) {
        IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
        builder.arg("issue_id", issue.getId());
        builder.arg("bound", bound);
        // The item view's context must be a FragmentActivity for the cast below; replace swaps out
        // whatever fragment fills the container, and the "issue" back stack entry lets Back return
        // to the list.
        IssueFragment fragment = builder.build();
        ((FragmentActivity) itemView.getContext()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("issue")
                .commit();
    }

    private void updatePrice() {
        Context context = itemView.getContext();
        Helper helper = ResourceHelper.getInstance(context);
        EBClient client = SingletonEBClient.getInstance(context);
        MemoryCache memory = AppMemoryCache.getInstance(context);
        boolean free = helper.isFree(issue);
        boolean own = OwnedIssue.isIssueOwned(issue.getId());
        boolean login = client.isLoggedIn();
        bound = memory.isBoundIssue(issue.getId());
        // Order matters: free wins over everything; ownership only counts when logged in, while a
        // bound issue counts even when logged out. Example: a logged-out user who owns an unbound
        // paid issue sees its price.
        if (free) {
            priceView.setText(context.getString(R.string.free));
        } else if ((login && own) || bound) {
            // label for issues the user owns or has bound
            priceView.setText(context.getString(R.string.purchased));
        } else {
            priceView.setText(helper.normalizedPriceString(issue));
        }
    }

    public void bind(Issue issue, int position) {
        this.issue = issue;
        // Stores the adapter position as the row's tag.
        itemView.setTag(position);
        ViewGroup.LayoutParams lp =  coverView.getLayoutParams();
        // Requests the cover at twice the view's layout size, e.g. 120x160 params ask for a
        // 240x320 image.
        Point p = new Point(lp.width * 2, lp.height * 2);
        String url = KioskKitController.getInstance(itemView.getContext()).getImageUrl(this.issue.getCoverId(), p);
        ImageLoader2.loadImageWithPlaceholder(itemView.getContext(), url, coverView, R.drawable.ic_mag_cover_new);
        titleView.setText(this.issue.getName());
        descriptionView.setText(this.issue.getDescription());
        updatePrice();

        Helper helper = ResourceHelper.getInstance(itemView.getContext());
        authorView.setText(helper.getAuthor(this.issue));
    }

    public void registerBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueBoundStateUpdated(IssueBoundStateEvent event) {
        if (issue == null) {
            return;
        }
        // An empty or null id applies to every row; a non-empty id only updates the row showing
        // that issue.
        if (!TextUtils.isEmpty(event.issueId) && !event.issueId.equals(issue.getId())) {
            return;
        }
        bound = AppMemoryCache.getInstance(itemView.getContext()).isBoundIssue(issue.getId());
        updatePrice();
    }
}
