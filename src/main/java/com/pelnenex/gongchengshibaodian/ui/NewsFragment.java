/*
 * Shows two lists under a two-segment control: notifications, and interactions, which are comments
 * with their replies. Notifications load in pages of ten as the list scrolls. Interactions first
 * fetch a list of comment ids, then fetch comments ten ids at a time, skipping any not in state 1
 * unless the user wrote them. Each comment becomes a run of rows in the flat _viewTypes list, and
 * _commentStartPositions records where each run starts, so a row position maps back to a comment
 * and reply index. Posting a reply, a CommentPostedEvent and removing an interaction each change
 * _comments, _viewTypes and the start positions together, then refresh the whole adapter.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.baoyz.actionsheet.ActionSheet;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.model.Comment;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;
import com.pelnenex.gongchengshibaodian.ui.shared.EndlessScrollListener;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dto.BaseResponse;
import dto.CommentsResponse;
import dto.InteractionsResponse;
import dto.NotificationItem;
import dto.NotificationsResponse;
import dto.PostReplyResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ocpsoft.prettytime.PrettyTime;

import events.CommentPostedEvent;
import events.OpenIssueEvent;

import app.ui.holder.BindableViewHolder;

/**
 * Implements the segment listener to switch tabs, the action sheet listener for the remove option
 * and the back listener to close an open sheet.
 */
@EFragment(R.layout.fragment_news)
public class NewsFragment extends Fragment implements SegmentedButtonGroup.OnPositionChangedListener, ActionSheet.ActionSheetListener, BackClickListener {

    /**
     * The adapter uses the ordinal as the RecyclerView view type and turns it back with values().
     * Each comment's run of rows is COMMENT, then COMMENT_ARROW only if it has replies, then one
     * REPLY per reply, then SPACE and SEP.
     */
    private enum ViewType {
        COMMENT_ARROW,
        COMMENT,
        REPLY,
        SPACE,
        SEP
    }

    /**
     * Chooses the header text in showCommentDialog and whether postComment sends a reply target.
     * REPLY_REPLY targets the sender of reply _replyIdx.
     */
    private enum CommentMode {
        REPLY,
        REPLY_REPLY,
    }

    @App
    EBApp _app;

    @Bean
    Helper _helper;

    /**
     * Shown when the segment position is 0. The interaction list is shown otherwise.
     */
    @ViewById(R.id.news_notification_list)
    RecyclerView _notiListView;

    @ViewById(R.id.news_interaction_list)
    RecyclerView _interListView;

    @DrawableRes(R.drawable.line_divider)
    Drawable _lineDivider;

    @ColorRes(R.color.reply_sender)
    int _reply_sender_color;

    @StringRes(R.string.cancel)
    String _str_cancel;

    @StringRes(R.string.comment_new)
    String _str_comment_new;

    @StringRes(R.string.reply)
    String _str_reply;

    @StringRes(R.string.send)
    String _str_send;

    @StringRes(R.string.remove_from_interaction)
    String _str_remove_from_interaction;

    @Bean
    EBClient _client;

    @Pref
    AppPrefs _prefs;

    private boolean _notiTab = true; // or interaction tab
    /**
     * Grows by appending each page. Its size is the offset of the next page request.
     */
    private List<NotificationItem> _notifications;
    private PrettyTime _prettyTime;
    /**
     * A value of -1 means no response has arrived yet, so the first load is never skipped. After
     * that it holds the server's total count.
     */
    private int _totalNotiCount = -1;

    /**
     * The full id list from getInteractions. It is empty until that call succeeds, and the scroll
     * listener and the tab switch use that to decide between fetching ids and loading the next
     * batch.
     */
    private List<String> _commentIds;
    // How many ids of _commentIds have been fetched, shown or filtered out.
    private int _loadedIdCount;
    /**
     * Only the comments that are shown, in row order. Index i here matches index i of
     * _commentStartPositions.
     */
    private List<Comment> _comments;
    /**
     * The row of each comment's COMMENT entry, strictly ascending. Every insert or removal in
     * _viewTypes must shift the later entries by the same number of rows, or rows bind to the
     * wrong comment.
     */
    private List<Integer> _commentStartPositions;
    /**
     * One entry per RecyclerView row. Its size is the interaction adapter's item count.
     */
    private List<ViewType> _viewTypes;
    /**
     * The logged-in user's id from the preferences. Comments and replies by this id are kept
     * whatever their state.
     */
    private String _myId;

    // for 'interactions'
    private CommentMode _commentMode;
    /**
     * Not null only while the remove sheet is open. onBackClick and onDismiss use it to know
     * whether back should be consumed.
     */
    private ActionSheet _actionSheet;
    /**
     * Set before the action sheet or the reply dialog opens, and read again when their callbacks
     * run.
     */
    private int _commentIdx;
    private int _replyIdx;

    /**
     * Binary search for the comment whose run holds a row: it returns the index of the greatest
     * start position not above position. With starts [0, 5, 9] and position 7, the loop ends with
     * low 2, and since 7 < 9 it returns 1. With position 12, low reaches 3, past the end, so it
     * returns 2.
     */
    private int getCommentIndex(int position) {
        int low = 0;
        int high = _commentStartPositions.size() - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int pos = _commentStartPositions.get(mid);
            if (position > pos) low = mid + 1;
            else if (position < pos) high = mid - 1;
            else return mid; // position == pos
        }
        // No start exceeds position, so the last comment owns it.
        if (low >= _commentStartPositions.size()) return low - 1;
        if (position < _commentStartPositions.get(low)) return low - 1;
        return low;
    }

    /**
     * Fetches the full id list. On success it loads the first batch. On error progress is hidden
     * here, because loadMoreInteractions, which would hide it, is not reached.
     */
    private void getInteractions() {
        _client.getInteractions(new CallbackObserver<InteractionsResponse>() {
            @Override
            protected void onResult(InteractionsResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when get interactions: " + response.errMsg);
                    _helper.showErrorMessage(_interListView, response.errMsg);
                    _helper.hideProgress();
                }
                else {
                    _commentIds = response.commentIds;
                    loadMoreInteractions();
                }
            }
        });
    }

    /**
     * Row of a reply. The comment sits at its start and the arrow right after it, so reply i is at
     * start + 2 + i. With start 5, reply 0 is row 7.
     */
    private int getPosition(int commentIndex, int replyIndex) {
        return _commentStartPositions.get(commentIndex) + replyIndex + 2; // 1 for the comment and 1 for the arrow
    }

    /**
     * The inverse of getPosition: row 7 in a run starting at 5 gives reply 0. It only makes sense
     * for REPLY rows.
     */
    private int getReplyIndex(int position, int commentIndex) {
        return (position - _commentStartPositions.get(commentIndex)) - 2; // 1 for the comment arrow, 1 for the comment
    }

    /**
     * Only replies with state 1 are shown, apart from the user's own, which always show. Walks
     * backwards so that removing index i does not shift the replies still to check. All six reply
     * lists are cut at the same index to stay aligned.
     */
    private void filterReplies(Comment comment) {
        for (int i = comment.replyState.size() - 1; i >= 0; i--) {
            if (comment.replyState.get(i).intValue() != 1 && !comment.replySenderId.get(i).equals(_myId)) {
                comment.replyState.remove(i);
                comment.replySender.remove(i);
                comment.replySenderId.remove(i);
                comment.replyTarget.remove(i);
                comment.replyTargetId.remove(i);
                comment.reply.remove(i);
            }
        }
    }

    /**
     * Loads the next slice of up to ten ids from _loadedIdCount. With 23 ids the requests cover
     * 0–10, 10–20 and 20–23, and a later call just hides progress.
     */
    private void loadMoreInteractions() {
        if (_loadedIdCount >= _commentIds.size()) {
            _helper.hideProgress();
            return;
        }

        int start = _loadedIdCount;
        int end = Math.min(start + 10, _commentIds.size());
        List<String> ids = _commentIds.subList(start, end);
        _client.getCommentByIds(ids, new CallbackObserver<CommentsResponse>() {
            @Override
            protected void onResult(CommentsResponse response) {
                if (response.errCode > 0) {
                    Log.e("EngineerBible", "error when get comments: " + response.errMsg);
                    _helper.showErrorMessage(_interListView, response.errMsg);
                }
                else {
                    // Advances by the number of ids requested, not comments returned, so filtered
                    // or missing comments still count as consumed.
                    _loadedIdCount += end - start;
                    for (Comment comment : response.comments) {
                        // Hidden comments get no rows and no entry in _comments, which keeps the
                        // two index lists aligned.
                        if (comment.state != 1 && !comment.userId.equals(_myId)) {
                            continue;
                        }
                        filterReplies(comment);

                        _comments.add(comment);
                        // The next free row becomes this comment's start, so the start list stays
                        // ascending as batches append.
                        _commentStartPositions.add(_viewTypes.size());
                        _viewTypes.add(ViewType.COMMENT);

                        int replyCount = comment.replyState.size();
                        if (replyCount > 0) {
                            _viewTypes.add(ViewType.COMMENT_ARROW);
                        }
                        for (int i = 0; i < replyCount; i++) {
                            _viewTypes.add(ViewType.REPLY);
                        }
                        _viewTypes.add(ViewType.SPACE); // for the empty space
                        _viewTypes.add(ViewType.SEP); // for the line
                    }

                    _interListView.getAdapter().notifyDataSetChanged();
                }
                _helper.hideProgress();
            }
        });
    }

    /**
     * Pages of ten notifications, with the current list size as the offset. The first argument is
     * passed as it stands.
     */
    private void loadMoreNotifications() {
        if (_totalNotiCount >= 0 && _notifications.size() >= _totalNotiCount) {
            // no more data
            _helper.hideProgress();
            return;
        }
        // Skipped once the total is known and reached. Before the first reply the -1 total lets
        // the request go through.
        _client.getNotifications(0, 10, _notifications.size(), new CallbackObserver<NotificationsResponse>() {
            @Override
            protected void onResult(NotificationsResponse response) {
                if (response.errCode > 0) {
                   Log.e("EngineerBible", "error when get notifications: " + response.errMsg);
                   _helper.showErrorMessage(_notiListView, response.errMsg);
                }
                else {
                   _notifications.addAll(response.notifications);
                   // The total is refreshed with each page, so the check above uses the latest
                   // count.
                   _totalNotiCount = response.count;
                   _notiListView.getAdapter().notifyDataSetChanged();
                }
                _helper.hideProgress();
            }
        });
    }

    /**
     * Keeps the comment index for onOtherButtonClick. The sheet has one extra button, so index 0
     * there means remove.
     */
    private void onCommentClicked(final int commentIdx) {
        _commentIdx = commentIdx;
        _actionSheet =
            ActionSheet.createBuilder(getContext(), getFragmentManager())
            .setCancelButtonTitle(_str_cancel)
            .setOtherButtonTitles(_str_remove_from_interaction)
            .setCancelableOnTouchOutside(true)
            .setListener(this)
            .show();
    }

    /**
     * Asks for the comment's issue to be opened through the event bus. The flag tells the receiver
     * the request came from a comment.
     */
    private void onCoverClicked(final int commentIdx) {
        Comment comment = _comments.get(commentIdx);

        OpenIssueEvent event = new OpenIssueEvent();
        event.issueId = comment.issueId;
        event.fromComment = true;
        EventBus.getDefault().post(event);
    }

    /**
     * Keeps both indexes for the dialog header and for postComment, which targets the sender of
     * that reply.
     */
    private void onReplyClicked(final int commentIdx, final int replyIdx) {
        _commentMode = CommentMode.REPLY_REPLY;
        _commentIdx = commentIdx;
        _replyIdx = replyIdx;
        showCommentDialog();
    }

    /**
     * Sends the dialog text as a reply to the selected comment. On success it appends the reply to
     * all six parallel lists locally instead of reloading.
     */
    private void postComment(String reply) {
        switch (_commentMode) {
        case REPLY:
        case REPLY_REPLY: {
            final Comment comment = _comments.get(_commentIdx);
            // A plain reply has no target. A reply to a reply targets that reply's sender id.
            final String targetSenderId = (_commentMode == CommentMode.REPLY) ? null : comment.replySenderId.get(_replyIdx);

            _helper.showProgress(getContext());
            _client.postReply(comment._id, reply, targetSenderId, new CallbackObserver<PostReplyResponse>() {
                @Override
                protected void onResult(PostReplyResponse response) {
                    _helper.hideProgress();
                    if (response.errCode > 0) {
                        Log.e("EngineerBible", "error when post reply: " + response.errMsg);
                        _helper.showErrorMessage(_interListView, response.errMsg);
                    }
                    else {
                        comment.reply.add(reply);
                        // A missing target is stored as an empty string. ReplyViewHolder then
                        // shows the short "sender: " form.
                        comment.replyTargetId.add(targetSenderId == null ? "" : targetSenderId);
                        comment.replyTarget.add(_commentMode == CommentMode.REPLY ? "" : comment.replySender.get(_replyIdx));
                        comment.replySenderId.add(_myId);
                        comment.replySender.add(User.me().getName());
                        // State 0 would normally hide a reply, but filterReplies keeps the user's
                        // own replies, so it stays visible after later refreshes.
                        comment.replyState.add(0);

                        // The first reply also needs the arrow row. Example: a comment at row 5
                        // with no replies has COMMENT 5, SPACE 6, SEP 7. The arrow goes in at 6,
                        // then the reply at getPosition(idx, 0) = 7, which leaves SPACE at 8 and
                        // SEP at 9, and dirty is 2.
                        boolean needArrow = comment.reply.size() == 1;
                        int insertStatr = _commentStartPositions.get(_commentIdx);
                        int insertEnd = getPosition(_commentIdx, comment.reply.size() - 1);
                        int dirty = 0;
                        if (needArrow) {
                            _viewTypes.add(insertStatr+1, ViewType.COMMENT_ARROW);
                            dirty += 1;
                        }
                        _viewTypes.add(insertEnd, ViewType.REPLY);
                        dirty += 1;

                        // Later comments moved down by dirty rows, so their start positions grow
                        // by the same amount.
                        int count = _commentStartPositions.size();
                        for (int i = _commentIdx + 1; i < count; i++) {
                            int p = _commentStartPositions.get(i);
                            _commentStartPositions.remove(i);
                            _commentStartPositions.add(i, p + dirty);
                        }

                        _interListView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        }
    }

    /**
     * Builds the reply dialog. Its message quotes the text being answered, with a space after the
     * reply label except in Chinese, as in "Reply Alice: hello".
     */
    private void showCommentDialog() {
        String title = _str_comment_new;
        String message = "";

        switch (_commentMode) {
            case REPLY: {
                title = _str_reply;
                Comment comment = _comments.get(_commentIdx);
                message = String.format("%s%s%s: %s", _str_reply, _helper.isChinese() ? "" : " ", comment.username, comment.text);
                break;
            }
            case REPLY_REPLY: {
                title = _str_reply;
                Comment comment = _comments.get(_commentIdx);
                message = String.format("%s%s%s: %s", _str_reply, _helper.isChinese() ? "" : " ", comment.replySender.get(_replyIdx), comment.reply.get(_replyIdx));
                break;
            }
        }

        final EditText editText = new EditText(getContext());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_discussion_orange)
                .setView(editText)
                .setNegativeButton(_str_cancel, null)
                .setPositiveButton(_str_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The send button passes the text as it is, so an empty reply is still
                        // posted.
                        postComment(editText.getEditableText().toString());
                    }
                });
        builder.show();
    }

    /**
     * Creates every list before the adapters are set, since the adapters and callbacks read them
     * with no null checks. It then wires both lists and starts the first notification load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _notifications = new ArrayList<>();
        _prettyTime = new PrettyTime();

        _commentIds = new ArrayList<>();
        _loadedIdCount = 0;
        _comments = new ArrayList<>();
        _viewTypes = new ArrayList<>();
        _commentStartPositions = new ArrayList<>();
        _myId = _prefs.getUserId().get();

        LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
        _notiListView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(_lineDivider);
        _notiListView.addItemDecoration(decoration);
        // When scrolling nears the end, the next page loads behind a progress indicator that the
        // load hides when it finishes.
        _notiListView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                _helper.showProgress(getContext());
                loadMoreNotifications();
            }
        });
        _notiListView.setAdapter(new NotificationAdapter());

        layoutManager = new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
        _interListView.setLayoutManager(layoutManager);
        _interListView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                _helper.showProgress(getContext());
                // If the id list has not arrived yet, it is fetched first. Otherwise the next
                // batch of comments is loaded.
                if (_commentIds.isEmpty()) {
                    getInteractions();
                }
                else {
                    loadMoreInteractions();
                }
            }
        });
        _interListView.setAdapter(new InteractionAdapter());
        // Starts hidden. onPositionChanged shows it when the second segment is chosen.
        _interListView.setVisibility(View.INVISIBLE);

        _helper.showProgress(getContext());
        loadMoreNotifications();
    }

    /**
     * Registers for back presses if the host supports it. onDetach removes the listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity parent = getActivity();
        if (parent instanceof BackClickRegistry) {
            ((BackClickRegistry) parent).addBackClickListener(this);
        }
    }

    /**
     * Consumes back only while the action sheet is open, by closing it. Otherwise it returns false
     * and lets others handle back.
     */
    @Override
    public boolean onBackClick() {
        if (_actionSheet != null) {
            _actionSheet.dismiss();
            _actionSheet = null;
            return true;
        }
        return false;
    }

    /**
     * Replaces a shown comment with the updated copy from the event. Comments not in _comments are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentRepliedEvent(CommentPostedEvent event) {
        Comment comment = event.comment;
        int idx = -1;
        for (int i = 0; i < _comments.size(); i++) {
            if (comment._id.equals(_comments.get(i)._id)) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
          // Replies are filtered as in loadMoreInteractions, so rows match the shown replies.
          filterReplies(comment);
          int oldCount = _comments.get(idx).reply.size();
          _comments.remove(idx);
          _comments.add(idx, comment);

          // Adds one row for each reply beyond those of the comment it replaces. A first reply
          // also brings the arrow row, inserted before the replies.
          boolean needArrow = oldCount == 0 && comment.reply.size() > 0;
          int insertStatr = _commentStartPositions.get(idx);
          // New reply rows go after the old last reply. With a start of 5 and oldCount 2 they are
          // inserted at row 9, each before the previous one's SPACE. All new rows are REPLY, so
          // their order does not matter.
          int insertEnd = getPosition(idx, oldCount);
          int dirty = 0;
          if (needArrow) {
              _viewTypes.add(insertStatr+1, ViewType.COMMENT_ARROW);
              dirty += 1;
          }
          for (int i = oldCount; i < comment.reply.size(); i++) {
              _viewTypes.add(insertEnd, ViewType.REPLY);
              dirty += 1;
          }

          // As in postComment, later comment starts move down by the rows inserted.
          int count = _commentStartPositions.size();
          for (int i = idx + 1; i < count; i++) {
              int p = _commentStartPositions.get(i);
              _commentStartPositions.remove(i);
              _commentStartPositions.add(i, p + dirty);
          }

          _interListView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Pairs with the register call in onViewCreated, so events only arrive while the view exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the activity's segment control and detaches this listener, undoing
     * onViewStateRestored. The host must be a MainActivity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        SegmentedButtonGroup buttonGroup = ((MainActivity)getActivity()).getNewsTitleSegment();
        buttonGroup.setVisibility(View.INVISIBLE);
        buttonGroup.setOnPositionChangedListener(null);

        FragmentActivity parent = getActivity();
        if (parent instanceof BackClickRegistry) {
            ((BackClickRegistry) parent).removeBackClickListener(this);
        }
    }

    /**
     * Clears the reference whichever way the sheet closed, so onBackClick stops consuming back.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        _actionSheet = null;
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (index == 0) {
            _helper.showProgress(getContext());
            final Comment comment = _comments.get(_commentIdx);
            _client.removeInteraction(comment._id, new CallbackObserver<BaseResponse>() {
                @Override
                protected void onResult(final BaseResponse response) {
                    if (response.errCode > 0) {
                        Log.e("EngineerBible", "error when remove interaction: " + response.errMsg);
                        _helper.showErrorMessage(_interListView, response.errMsg);
                    }
                    else {
                        // Removes the id by value. The comment was already loaded, so
                        // _loadedIdCount drops by one to keep matching the ids consumed.
                        _commentIds.remove(comment._id);
                        _loadedIdCount--;
                        _comments.remove(_commentIdx);
                        int start = _commentStartPositions.get(_commentIdx);
                        int end;
                        // _comments has already shrunk, so this is true when another comment
                        // follows. Its start is still at _commentIdx+1 because the start list is
                        // not yet trimmed. Example: starts [0, 5, 9] and removing comment 1 gives
                        // start 5 and end 9.
                        if (_commentIdx < _comments.size()) {
                            end = _commentStartPositions.get(_commentIdx+1);
                        }
                        else {
                            end = _viewTypes.size();
                        }
                        _commentStartPositions.remove(_commentIdx);
                        // Removes from the end down so the earlier indexes stay valid. In the
                        // example rows 8 to 5 go, and the starts become [0, 5].
                        for (int i = end - 1; i >= start; i--) {
                            _viewTypes.remove(i);
                        }
                        // the following comments move up by the removed rows
                        for (int i = _commentIdx; i < _commentStartPositions.size(); i++) {
                            _commentStartPositions.set(i, _commentStartPositions.get(i) - (end - start));
                        }
                        _interListView.getAdapter().notifyDataSetChanged();
                    }
                    _helper.hideProgress();
                }
            });
        }
    }

    /**
     * Position 0 is the notification tab. Interactions are fetched the first time the other tab is
     * shown while no ids are held.
     */
    @Override
    public void onPositionChanged(int position) {
        _notiTab = (position == 0);
        _notiListView.setVisibility(_notiTab ? View.VISIBLE : View.INVISIBLE);
        _interListView.setVisibility(_notiTab ? View.INVISIBLE : View.VISIBLE);

        if (!_notiTab && _commentIds.isEmpty()) {
            _helper.showProgress(getContext());
            getInteractions();
        }
    }

    /**
     * Registers for CommentPostedEvent once the view exists. onDestroyView undoes it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the segment control, listens to it, and applies its current position, so the visible
     * list matches the selected segment after a rebuild.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        SegmentedButtonGroup buttonGroup = ((MainActivity)getActivity()).getNewsTitleSegment();
        buttonGroup.setVisibility(View.VISIBLE);
        buttonGroup.setOnPositionChangedListener(this);
        onPositionChanged(buttonGroup.getPosition());
    }

    private class NotificationViewHolder extends BindableViewHolder {

        private TextView title;
        private TextView text;
        private TextView time;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            time = (TextView) itemView.findViewById(R.id.time);
            text = (TextView) itemView.findViewById(R.id.msg);
        }

        /**
         * validAt is read as epoch milliseconds and shown as relative time.
         */
        @Override
        public void bind(int position) {
            NotificationItem item = _notifications.get(position);
            title.setText(item.title);
            text.setText(item.text);
            time.setText(_prettyTime.format(new Date(item.validAt)));
        }
    }

    private class CommentViewHolder extends BindableViewHolder {
        private ImageView cover;
        private TextView username;
        private TextView text;
        private TextView time;

        public CommentViewHolder(View itemView) {
            super(itemView);

            cover = (ImageView) itemView.findViewById(R.id.interaction_cover);
            username = (TextView) itemView.findViewById(R.id.username);
            text = (TextView) itemView.findViewById(R.id.comment);
            time = (TextView) itemView.findViewById(R.id.time);

            // Both clicks read the comment index from the row's tag, which bind sets, because a
            // recycled holder's position changes.
            itemView.setOnClickListener(view -> onCommentClick(view));
            cover.setOnClickListener(view -> onCoverClick(itemView, view));
        }

        private void onCommentClick(View view) {
            Integer commentIdx = (Integer) view.getTag();
            onCommentClicked(commentIdx);
        }

        private void onCoverClick(View commentView, View coverView) {
            Integer commentIdx = (Integer) commentView.getTag();
            onCoverClicked(commentIdx);
        }

        /**
         * Finds the comment through getCommentIndex, since the adapter position is a row and not a
         * comment index.
         */
        @Override
        public void bind(int position) {
            int commentIdx = getCommentIndex(position);
            Comment comment = _comments.get(commentIdx);
            itemView.setTag(commentIdx);

            Issue issue = _app.getKioskKitController().getIssue(comment.issueId);
            // If the issue is not known, no cover is loaded and the time line has no issue name.
            if (issue != null) {
                ViewGroup.LayoutParams pp = cover.getLayoutParams();
                // The thumbnail is requested at twice the cover view's layout size.
                Point thumbSizeMax = new Point(pp.width * 2, pp.height * 2);
                String url = _app.getKioskKitController().getImageUrl(issue.getCoverId(), thumbSizeMax);
                ImageLoader2.loadImageWithPlaceholder(getContext(), url, cover, R.drawable.placeholder_cover_details);
            }
            username.setText(comment.username);
            text.setText(comment.text);
            String commentTime = _prettyTime.format(new Date(comment.createTime));
            if (issue != null) {
                time.setText(String.format("%s - %s", commentTime, issue.getName()));
            }
            else {
                time.setText(commentTime);
            }
        }
    }

    /**
     * One row per reply. The itemView tag holds the comment index and the container tag holds the
     * reply index, and the click reads both.
     */
    private class ReplyViewHolder extends BindableViewHolder {

        private TextView replyText;
        private LinearLayout replyContainer;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            replyText = (TextView) itemView.findViewById(R.id.reply_text);
            replyContainer = (LinearLayout) itemView.findViewById(R.id.reply_container);
            replyContainer.setOnClickListener(view -> onReplyClick(itemView, view));
        }

        // must go through the comment view. ie. the 'container' of this reply
        private void onReplyClick(View commentView, View replyView) {
            Integer commendIdx = (Integer) commentView.getTag();
            Integer replylIdx = (Integer) replyView.getTag();
            onReplyClicked(commendIdx, replylIdx);
        }

        @Override
        public void bind(int position) {
            int commentIdx = getCommentIndex(position);
            Comment comment = _comments.get(commentIdx);
            int replyIdx = getReplyIndex(position, commentIdx);
            itemView.setTag(commentIdx);
            replyContainer.setTag(replyIdx);

            String sender = comment.replySender.get(replyIdx);
            String target = comment.replyTarget.get(replyIdx);
            String reply = comment.reply.get(replyIdx);
            // Builds "sender: " when there is no target, otherwise "sender reply target: ", with
            // no spaces in Chinese. Only this prefix is coloured.
            String senderText = TextUtils.isEmpty(target) ? String.format("%s: ", sender) : String.format("%s%s%s%s%s: ", sender, _helper.isChinese() ? "" : " ", _str_reply, _helper.isChinese() ? "" : " ", target);

            SpannableString span = new SpannableString(senderText + reply);
            span.setSpan(new ForegroundColorSpan(_reply_sender_color), 0, senderText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            replyText.setText(span);
        }
    }

    private class CommentArrowViewHolder extends BindableViewHolder {
        public CommentArrowViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {

        }
    }

    private class SepViewHolder extends BindableViewHolder {
        public SepViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {

        }
    }

    private class SpaceViewHolder extends BindableViewHolder {
        public SpaceViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {

        }
    }

    /**
     * A single row type, one per loaded notification.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<BindableViewHolder> {
        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.news_notification_item, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return _notifications.size();
        }
    }

    /**
     * Inflates one layout per ViewType. getItemViewType gives the ordinal of the row's entry in
     * _viewTypes.
     */
    private class InteractionAdapter extends RecyclerView.Adapter<BindableViewHolder> {
        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            BindableViewHolder holder = null;
            View v;
            // The ordinal from getItemViewType is turned back into the enum, so both sides stay in
            // step if the enum is reordered.
            switch (ViewType.values()[viewType]) {
                case COMMENT_ARROW:
                    v = inflater.inflate(R.layout.news_comment_arrow_item, parent, false);
                    holder = new CommentArrowViewHolder(v);
                    break;
                case COMMENT:
                    v = inflater.inflate(R.layout.news_comment_item, parent, false);
                    holder = new CommentViewHolder(v);
                    break;
                case REPLY:
                    v = inflater.inflate(R.layout.news_reply_item, parent, false);
                    holder = new ReplyViewHolder(v);
                    break;
                case SPACE:
                    v = inflater.inflate(R.layout.news_space_item, parent, false);
                    holder = new SpaceViewHolder(v);
                    break;
                case SEP:
                    v = inflater.inflate(R.layout.news_sep_item, parent, false);
                    holder = new SepViewHolder(v);
                    break;
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return _viewTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return _viewTypes.get(position).ordinal();
        }
    }

    private BroadcastReceiver _onNewReply = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

}
