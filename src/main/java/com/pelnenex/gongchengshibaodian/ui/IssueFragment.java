/*
 * Shows one issue and its comment thread in a RecyclerView. The list slides up on its first draw,
 * and slides down and pops the back stack when the user overscrolls or presses back. Rows come
 * from _viewTypes, a flat list that starts with the issue row and ends with a footer row. Each
 * visible comment adds a COMMENT row, an arrow and one row per reply plus a spacer when it has
 * replies, and then a separator. _commentStartPositions records each comment's row so holders can
 * map a row back to a comment and reply index. Paging, new comments and new replies edit these
 * lists together and then call notifyDataSetChanged.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.model.User;
import com.pelnenex.gongchengshibaodian.net.EBClient;
import com.pelnenex.gongchengshibaodian.net.CallbackObserver;
import com.pelnenex.gongchengshibaodian.net.model.Comment;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickListener;
import com.pelnenex.gongchengshibaodian.ui.shared.BackClickRegistry;
import com.pelnenex.gongchengshibaodian.ui.shared.EndlessScrollListener;
import com.pelnenex.gongchengshibaodian.ui.shared.LinearLayoutManagerWrapper;
import com.pelnenex.gongchengshibaodian.ui.views.IssueView_;
import com.pelnenex.gongchengshibaodian.utils.Helper;
import com.pelnenex.gongchengshibaodian.utils.ImageLoader2;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import app.ui.holder.BindableViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dto.NewCommentResponse;
import dto.PostReplyResponse;
import dto.CommentsResponse;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ocpsoft.prettytime.PrettyTime;

import overscroll.OverScrollListener;
import overscroll.OverScrollDecorator;
import overscroll.OverScrollState;

import events.CommentPostedEvent;
import events.CommentEvent;

@EFragment(R.layout.layout_listview)
public class IssueFragment extends Fragment
		implements ViewTreeObserver.OnScrollChangedListener, OverScrollListener, ViewTreeObserver.OnPreDrawListener, BackClickListener {
	public static final String ARG_ISSUE_ID = "issue_id";
	public static final String ARG_BOUND = "bound";

	/**
	 * Selects what showCommentDialog shows and what postComment sends: a top-level comment, a
	 * reply to a comment, or a reply to a reply that names the earlier sender as its target.
	 */
	private enum CommentMode {
		NEW,
		REPLY,
		REPLY_REPLY
	}

	/**
	 * Ordinals are the adapter's view type ints, and onCreateViewHolder turns them back with
	 * values(), so each constant maps to one layout and one holder.
	 */
	private enum ViewType {
		ISSUE,
		COMMENT_ARROW,
		COMMENT,
		REPLY,
		SPACE,
		SEP,
		COMMENT_END
	}

	@Bean
	EBClient _client;
	@Bean
	Helper _helper;
	@App
	EBApp _app;
	@Pref
	AppPrefs _prefs;
	@ViewById(R.id.list_view)
	RecyclerView _listView;
	private List<Comment> _comments;
	/**
	 * Counts the server comments consumed so far, including those dropped by the visibility
	 * filter, so it is the next page's offset and not the size of _comments.
	 */
	private int _offset;
	/**
	 * Server comment total; -1 means no page has arrived yet, which keeps the footer on its
	 * loading text.
	 */
	private int _totalCount;
	/**
	 * Blocks overlapping page requests and is cleared when the response arrives, whether it
	 * succeeded or failed.
	 */
	private boolean _loading = false;
	private PrettyTime _prettyTime;
	private String _issueId;
	/**
	 * Parallel to _comments: entry i is the row of comment i's COMMENT row, in ascending order,
	 * which getCommentIndex binary-searches.
	 */
	private List<Integer> _commentStartPositions;
	/**
	 * The comment that the open dialog answers, and with _replyIdx the reply for REPLY_REPLY;
	 * postComment reads both again when the post returns.
	 */
	private int _commentIdx;
	private int _replyIdx;
	private String _myId;
	/**
	 * One entry per RecyclerView row; getItemCount and getItemViewType read it directly.
	 */
	private List<ViewType> _viewTypes;
	private CommentMode _commentMode;
	@StringRes(R.string.cancel)
	String _str_cancel;
	@StringRes(R.string.all_comments_shown)
	String _str_all_comments_shown;
	@StringRes(R.string.no_comment)
	String _str_no_comment;
	@StringRes(R.string.loading_more_comments)
	String _str_loading_more_comments;
	@StringRes(R.string.reply)
	String _str_reply;
	@StringRes(R.string.send)
	String _str_send;
	@StringRes(R.string.comment_new)
	String _str_comment_new;
	@ColorRes(R.color.reply_sender_color)
	int _reply_sender_color;
	/**
	 * True while a slide animation runs, so overscroll and back can't start a second dismiss.
	 */
	private boolean _busy;
	/**
	 * Set only after the dismiss animation has popped the back stack.
	 */
	private boolean _dismissed;
	private boolean _bound;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_comments = new ArrayList<>();
		_offset = 0;
		_totalCount = -1;
		// Starts with only the issue row and the footer; every comment row is later inserted
		// before the footer.
		_viewTypes = new ArrayList<>();
		_viewTypes.add(ViewType.ISSUE);
		_viewTypes.add(ViewType.COMMENT_END);
		_prettyTime = new PrettyTime();
		_commentStartPositions = new ArrayList<>();
		// Own user id, used to keep the user's own hidden comments and replies visible and to
		// stamp new replies.
		_myId = _prefs.getUserId().get();
		Bundle args = getArguments();
		_issueId = args.getString(ARG_ISSUE_ID);
		_bound = args.getBoolean(ARG_BOUND, false);
		LinearLayoutManagerWrapper layoutManager = new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.VERTICAL, false);
		_listView.setLayoutManager(layoutManager);
		// Overscroll progress reaches onOverScrollUpdate, which dismisses the page at 20.
		OverScrollDecorator.attach(_listView, 0).setOverScrollListener(this);
		_listView.getViewTreeObserver().addOnScrollChangedListener(this);
		// loadMoreComments is called only from this listener.
		_listView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView rv) {
				loadMoreComments();
			}
		});
		// One-shot listener that runs the slide-in animation before a frame is drawn.
		_listView.getViewTreeObserver().addOnPreDrawListener(this);
		_listView.setAdapter(new CommentAdapter());
		_listView.getAdapter().notifyDataSetChanged();
		// onAttach already registers, so this check avoids a second register call.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Fetches the next page of comments and appends the visible ones, with their rows, before the
	 * footer.
	 */
	private void loadMoreComments() {
		// Only one request may be in flight; extra scroll callbacks are ignored until it returns.
		if (_loading) return;

		// Once everything the server reported has been consumed, only refreshes so the footer
		// shows its final text.
		if (_totalCount >= 0 && _offset >= _totalCount) {
			_listView.getAdapter().notifyDataSetChanged();
			return;
		}

		_loading = true;

		_client.getIssueComments(_issueId, 0, 10, _offset, new CallbackObserver<CommentsResponse>() {
			@Override
			protected void onResult(CommentsResponse resp) {
				_loading = false;

				// An errCode of zero or below counts as success.
				if (resp.errCode <= 0) {
					int serverCount = resp.count;
					// Advances by every comment returned, including those the filter below skips.
					_offset += resp.comments.size();
					int diff = 0;
					// A changed server total is treated as comments added ahead of the current
					// offset, so the offset moves by the difference and that many comments are
					// dropped from the head of this page. Example: total 20, offset 10, server now
					// reports 22 with 10 comments; offset goes to 20, then to 22, and 2 comments
					// are removed. If the total shrank, diff is negative, the offset moves back
					// and nothing is removed.
					if (_totalCount >= 0) {
						if (serverCount != _totalCount) {
							diff = serverCount - _totalCount;
							_offset += diff;
							_totalCount = serverCount;
						}
					} else {
						_totalCount = serverCount;
					}
					while (diff-- > 0 && !resp.comments.isEmpty()) {
						// we need to remove some items from head
						resp.comments.remove(0);
					}

					for (Comment comment : resp.comments) {
						// Shows a comment only if its state is 1 or the user wrote it; any other
						// comment is skipped but stays counted in _offset.
						if (comment.state == 1 || comment.userId.equals(_myId)) {
							// Walks backwards so that removing index j does not shift entries
							// still to be visited; all six reply lists are parallel and lose the
							// same index.
							for (int j = comment.replyState.size() - 1; j >= 0; --j) {
								if (comment.replyState.get(j) != 1 && !comment.replySenderId.get(j).equals(_myId)) {
									comment.replyState.remove(j);
									comment.replySender.remove(j);
									comment.replySenderId.remove(j);
									comment.replyTarget.remove(j);
									comment.replyTargetId.remove(j);
									comment.reply.remove(j);
								}
							}
							_comments.add(comment);
							// The footer's current index is where this comment's first row will
							// land, because each insert goes just before the footer.
							_commentStartPositions.add(_viewTypes.size() - 1);
							_viewTypes.add(_viewTypes.size() - 1, ViewType.COMMENT);

							int replySize = comment.replyState.size();
							if (replySize > 0) {
								// The arrow appears only when at least one visible reply is left
								// after pruning.
								_viewTypes.add(_viewTypes.size() - 1, ViewType.COMMENT_ARROW);
							}
							for (int ider = 0; ider < replySize; ++ider) {
								_viewTypes.add(_viewTypes.size() - 1, ViewType.REPLY);
							}
							// reply lost the same entries as replyState above, so a spacer closes
							// the reply block only when replies remain.
							if (!comment.reply.isEmpty()) {
								_viewTypes.add(_viewTypes.size() - 1, ViewType.SPACE);
							}

							// Every comment ends with a separator. Example: a comment with 2
							// visible replies adds COMMENT, COMMENT_ARROW, REPLY, REPLY, SPACE and
							// SEP, six rows.
							_viewTypes.add(_viewTypes.size() - 1, ViewType.SEP);
						}
					}
				} else {
					// On failure the offset and total stay as they were, and _loading is already
					// cleared, so a later scroll callback can request again.
					Log.e("EngineerBible", "error when get issue comments: " + resp.errMsg);
				}

				// the page may have been left before its comments came (IssueFragment_ clears the view)
				if (_listView != null) {
					_listView.getAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentActivity activity = getActivity();
		if (activity instanceof BackClickRegistry) {
			((BackClickRegistry) activity).addBackClickListener(this);
		}
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		FragmentActivity activity = getActivity();
		if (activity instanceof BackClickRegistry) {
			((BackClickRegistry) activity).removeBackClickListener(this);
		}
	}

	@Override
	public void onOverScrollUpdate(OverScrollState overScroll, int state, float offset) {
		if (!_busy && !_dismissed && offset >= 20.0f) {
			dismiss();
		}
	}

	@Override
	public boolean onBackClick() {
		if (!_busy && !_dismissed) {
			dismiss();
		}
		return true;
	}

	/**
	 * Slides the list down by its own height over 200 ms and pops the fragment only when the slide
	 * ends; _busy blocks a second call meanwhile.
	 */
	private void dismiss() {
		_busy = true;

		int height = _listView.getHeight();

		ObjectAnimator animator = ObjectAnimator.ofFloat(_listView, "translationY", 0, height);
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				getActivity().getSupportFragmentManager().popBackStack();
				_busy = false;
				_dismissed = true;
			}
		});
		animator.start();
	}

	@Override
	public void onScrollChanged() {
		int top = _listView.getScrollY();
	}

	@Override
	public boolean onPreDraw() {
		_listView.getViewTreeObserver().removeOnPreDrawListener(this);

		// Blocks dismissal until the list has fully slid in.
		_busy = true;

		int height = _listView.getHeight();
		ObjectAnimator animator = ObjectAnimator.ofFloat(_listView, "translationY", height, 0);
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				_busy = false;
			}
		});
		animator.start();

		return true;
	}

	@Override
	public void onDestroyView() {
		// EventBus is unregistered when the view goes, not in onDetach, so no event arrives
		// without a list to update.
		_listView.getViewTreeObserver().removeOnScrollChangedListener(this);
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWannaCommentEvent(CommentEvent event) {
		if (checkSignIn()) {
			_commentMode = CommentMode.NEW;
			showCommentDialog();
		}
	}

	private class CommentAdapter extends RecyclerView.Adapter<BindableViewHolder> {

		@Override
		public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			View view = null;
			BindableViewHolder holder = null;

			switch (ViewType.values()[viewType]) {
				case ISSUE:
					view = inflater.inflate(R.layout.item_issue_view, parent, false);
					holder = new IssueHolder(view);
					break;
				case COMMENT_ARROW:
					view = inflater.inflate(R.layout.item_comment_arrow, parent, false);
					holder = new CommentArrowHolder(view);
					break;
				case COMMENT:
					view = inflater.inflate(R.layout.item_comment, parent, false);
					holder = new CommentHolder(view);
					break;
				case REPLY:
					view = inflater.inflate(R.layout.item_reply, parent, false);
					holder = new ReplyHolder(view);
					break;
				case SPACE:
					view = inflater.inflate(R.layout.item_comment_space, parent, false);
					holder = new SpaceHolder(view);
					break;
				case SEP:
					view = inflater.inflate(R.layout.item_comment_sep, parent, false);
					holder = new SepHolder(view);
					break;
				case COMMENT_END:
					view = inflater.inflate(R.layout.item_comment_end, parent, false);
					holder = new CommentEndHolder(view);
					break;
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(BindableViewHolder holder, int position) {
			// Each holder works out its own data from the row position.
			holder.bind(position);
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

	private class IssueHolder extends BindableViewHolder {

		public IssueHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(int position) {
			// The issue row's root view is an IssueView_, which receives the issue id and the
			// bound flag.
			IssueView_ view = (IssueView_) itemView;
			view.setIssueId(_issueId, _bound);
		}
	}

	private class CommentArrowHolder extends BindableViewHolder {

		public CommentArrowHolder(View view) {
			super(view);
		}

		@Override
		public void bind(int position) {
		}
	}

	private class CommentHolder extends BindableViewHolder {

		private CircleImageView avatar;
		private TextView nameText;
		private TextView contentText;
		private TextView timeText;

		public CommentHolder(View view) {
			super(view);

			avatar = (CircleImageView) view.findViewById(R.id.avatar);
			nameText = (TextView) view.findViewById(R.id.name);
			contentText = (TextView) view.findViewById(R.id.content);
			timeText = (TextView) view.findViewById(R.id.time);

			// The tag set in bind carries the comment index to the click handler.
			view.setOnClickListener(
					v -> onCommentClick(v));
		}

		private void onCommentClick(View v) {
			int commentIdx = (int) v.getTag();
			onCommentClicked(commentIdx);
		}

		@Override
		public void bind(int position) {
			int commentIdx = getCommentIndex(position);
			Comment comment = _comments.get(commentIdx);

			itemView.setTag(commentIdx);

			String userAvatar = _client.getAvatarUrl(comment.userId);
			ImageLoader2.loadImageWithPlaceholder(getContext(), userAvatar, avatar, R.drawable.ic_no_avatar);
			nameText.setText(comment.username);
			contentText.setText(comment.text);
			timeText.setText(_prettyTime.format(new Date(comment.createTime)));
		}
	}

	private class ReplyHolder extends BindableViewHolder {

		private LinearLayout replyContainer;
		private TextView replyText;

		public ReplyHolder(View view) {
			super(view);

			replyText = (TextView) view.findViewById(R.id.text);
			replyContainer = (LinearLayout) view.findViewById(R.id.reply_container);

			// The row root holds the comment index and the container holds the reply index, both
			// set in bind, so a click names the exact reply.
			replyContainer.setOnClickListener(
					container -> onReplyClick(view, container));
		}

		private void onReplyClick(View commentView, View replyView) {
			int commentIdx = (int) commentView.getTag();
			int replyIdx = (int) replyView.getTag();
			onReplyClicked(commentIdx, replyIdx);
		}

		@Override
		public void bind(int position) {
			int commentIdx = getCommentIndex(position);
			Comment comment = _comments.get(commentIdx);
			// Reply rows begin two rows after the comment row, past COMMENT and COMMENT_ARROW.
			int replyIdx = getReplyIndex(position, commentIdx);

			itemView.setTag(commentIdx);
			replyContainer.setTag(replyIdx);

			String sender = comment.replySender.get(replyIdx);
			String target = comment.replyTarget.get(replyIdx);
			String reply = comment.reply.get(replyIdx);

			// The prefix is "sender: " for a reply to a comment, or sender, the reply word and
			// target joined by spaces, with no spaces when _helper reports Chinese. Example:
			// sender A and target B in English give "A <reply> B: ".
			String replyPrefix = TextUtils.isEmpty(target) ? String.format("%s: ", sender) : String.format("%s%s%s%s%s: ", sender, _helper.isChinese() ? "" : " ", _str_reply, _helper.isChinese() ? "" : " ", target);
			SpannableString senderText = new SpannableString(replyPrefix + reply);
			// Only the prefix takes the sender colour; the reply text keeps the default colour.
			senderText.setSpan(new ForegroundColorSpan(_reply_sender_color), 0, replyPrefix.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			replyText.setText(senderText);
		}
	}

	private class SpaceHolder extends BindableViewHolder {

		public SpaceHolder(View view) {
			super(view);
		}

		@Override
		public void bind(int position) {
		}
	}

	private class SepHolder extends BindableViewHolder {

		public SepHolder(View view) {
			super(view);
		}

		@Override
		public void bind(int position) {
		}
	}

	private class CommentEndHolder extends BindableViewHolder {

		private TextView footerText;

		public CommentEndHolder(View view) {
			super(view);
		}

		@Override
		public void bind(int position) {
			footerText = (TextView) itemView.findViewById(R.id.footer_text);
			if (_loading || _totalCount < 0 || _offset < _totalCount) {
				footerText.setText(_str_loading_more_comments);
			} else if (_totalCount == 0) {
				footerText.setText(_str_no_comment);
			} else {
				footerText.setText(_str_all_comments_shown);
			}
		}
	}

	/**
	 * Binary search for the last comment whose start row is at or before position, which is the
	 * comment that owns that row. Example: starts [1, 5, 7] and position 6; mid 1 (5) sets start
	 * to 2, mid 2 (7) sets end to 1, and the loop exits with start 2, which steps back to 1
	 * because 6 < 7.
	 */
	private int getCommentIndex(int position) {
		int index = -1;
		int start = 0;
		int end = _commentStartPositions.size() - 1;
		while (start <= end) {
			int mid = (start + end) / 2;
			int startPos = _commentStartPositions.get(mid);
			if (position > startPos) {
				start = mid + 1;
			} else if (position < startPos) {
				end = mid - 1;
			} else {
				index = mid;
				break;
			}
		}
		// With no exact match, start is the first entry past position, so step back one; a
		// position beyond every entry resolves to the last comment.
		if (index < 0) {
			index = start;
			if (index >= _commentStartPositions.size()) {
				index--;
			} else if (position < _commentStartPositions.get(index)) {
				index--;
			}
		}
		return index;
	}

	/**
	 * Inverse of getPosition; both count the arrow row between a comment and its first reply.
	 */
	private int getReplyIndex(int position, int commentIdx) {
		return position - _commentStartPositions.get(commentIdx) - 2;
	}

	/**
	 * Example: a comment at row 4 puts its reply index 2 at row 8 (arrow at 5, replies at 6, 7 and
	 * 8).
	 */
	private int getPosition(int commentIdx, int replyIdx) {
		return _commentStartPositions.get(commentIdx) + replyIdx + 2;
	}

	/**
	 * Tapping a comment opens a reply dialog aimed at that comment.
	 */
	private void onCommentClicked(int commentIdx) {
		if (checkSignIn()) {
			_commentMode = CommentMode.REPLY;
			_commentIdx = commentIdx;

			showCommentDialog();
		}
	}

	/**
	 * Tapping a reply opens a reply dialog that targets that reply's sender.
	 */
	private void onReplyClicked(int commentIdx, int replyIdx) {
		if (checkSignIn()) {
			_commentMode = CommentMode.REPLY_REPLY;
			_commentIdx = commentIdx;
			_replyIdx = replyIdx;

			showCommentDialog();
		}
	}

	/**
	 * When signed out, launches SignInActivity_ with a slide-up transition and returns false so
	 * the caller stops; it casts the fragment's context to Activity.
	 */
	private boolean checkSignIn() {
		if (!_client.isLoggedIn()) {
			Activity activity = (Activity) getContext();
			activity.startActivity(new Intent(activity, SignInActivity_.class));
			activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			return false;
		}

		return true;
	}

	/**
	 * NEW keeps the new-comment title and an empty message; REPLY quotes the comment, and
	 * REPLY_REPLY quotes the chosen reply with its sender.
	 */
	private void showCommentDialog() {
		String dialogTitle = _str_comment_new;
		String dialogMessage = "";
		switch (_commentMode) {
			case REPLY:
				dialogTitle = _str_reply;
				Comment comment = _comments.get(_commentIdx);
				dialogMessage = String.format("%s%s%s: %s", _str_reply, _helper.isChinese() ? "" : " ", comment.username, comment.text);
				break;
			case REPLY_REPLY:
				dialogTitle = _str_reply;
				comment = _comments.get(_commentIdx);
				dialogMessage = String.format("%s%s%s: %s", _str_reply, _helper.isChinese() ? "" : " ", comment.replySender.get(_replyIdx), comment.reply.get(_replyIdx));
				break;
		}

		EditText input = new EditText(getContext());

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(dialogTitle).setMessage(dialogMessage)
				.setIcon(R.drawable.ic_writing)
				.setView(input)
				.setNegativeButton(_str_cancel, null)
				.setPositiveButton(_str_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is sent as it is; postComment reads the mode and indices
						// from the fields when it runs.
						postComment(input.getEditableText().toString());
					}
				});
		builder.show();
	}

	/**
	 * On success each branch updates the local lists in place rather than reloading; progress
	 * shows while the request runs, and failures show errMsg.
	 */
	private void postComment(String reply) {
		switch (_commentMode) {
			case NEW:
				_helper.showProgress(getContext());
				_client.postComment(_issueId, reply, new CallbackObserver<NewCommentResponse>() {
					@Override
					protected void onResult(NewCommentResponse resp) {
						_helper.hideProgress();

						if (resp.errCode > 0) {
							Log.e("EngineerBible", "error when post comment: " + resp.errMsg);
							_helper.showErrorMessage(_listView, resp.errMsg);
						} else {
							// Counts the new comment in both total and offset, so the next page
							// starts one further on and the footer stays accurate.
							_totalCount++;
							_offset++;

							_comments.add(0, resp.comment);
							// Adding SEP and then COMMENT at index 1 leaves COMMENT at 1 and SEP
							// at 2, just below the issue row.
							_viewTypes.add(1, ViewType.SEP);
							_viewTypes.add(1, ViewType.COMMENT);
							// The new comment takes index 0 at row 1, and every other comment
							// moves down two rows. Example: [1, 4] becomes [1, 1, 4] and then [1,
							// 3, 6].
							_commentStartPositions.add(0, 1);
							for (int idx = 1, size = _commentStartPositions.size(); idx < size; ++idx) {
								int startPos = _commentStartPositions.get(idx);
								_commentStartPositions.remove(idx);
								_commentStartPositions.add(idx, startPos + 2);
							}
							_listView.getAdapter().notifyDataSetChanged();
						}
					}
				});
				break;
			case REPLY:
			case REPLY_REPLY:
				Comment comment = _comments.get(_commentIdx);
				// A reply to a comment has no target id; a reply to a reply targets that reply's
				// sender id.
				String targetId = _commentMode == CommentMode.REPLY ? null : comment.replySenderId.get(_replyIdx);
				_helper.showProgress(getContext());
				_client.postReply(comment._id, reply, targetId, new CallbackObserver<PostReplyResponse>() {
					@Override
					protected void onResult(PostReplyResponse resp) {
						_helper.hideProgress();

						if (resp.errCode > 0) {
							Log.e("EngineerBible", "error when post reply: " + resp.errMsg);
							_helper.showErrorMessage(_listView, resp.errMsg);
						} else {
							// Appends the new reply to all six parallel lists; state 0 still
							// passes the page filter because the sender is the user.
							comment.reply.add(reply);

							comment.replyTargetId.add(targetId == null ? "" : targetId);
							comment.replyTarget.add(_commentMode == CommentMode.REPLY ? "" : comment.replySender.get(_replyIdx));
							comment.replySenderId.add(_myId);
							comment.replySender.add(User.me().getName());
							comment.replyState.add(0);

							// Example: for a comment at row 4 with no replies, the arrow goes to
							// 5, the reply to 6 and the spacer to 7, and later comments shift by
							// 3. When replies exist, only the reply row is added, just before the
							// spacer, and the shift is 1.
							boolean firstReply = comment.reply.size() == 1;
							int commentPos = _commentStartPositions.get(_commentIdx);
							int replyPos = getPosition(_commentIdx, comment.reply.size() - 1);
							int posIncr = 0;
							if (firstReply) {
								_viewTypes.add(commentPos + 1, ViewType.COMMENT_ARROW);
								posIncr++;
							}
							_viewTypes.add(replyPos, ViewType.REPLY);
							posIncr++;
							if (firstReply) {
								posIncr++;
								_viewTypes.add(replyPos + 1, ViewType.SPACE);
							}

							// Only comments after this one move down.
							for (int idx = _commentIdx + 1, size = _commentStartPositions.size(); idx < size; ++idx) {
								int startPos = _commentStartPositions.get(idx);
								_commentStartPositions.remove(idx);
								_commentStartPositions.add(idx, startPos + posIncr);
							}
							_listView.getAdapter().notifyDataSetChanged();

							// Posts the server's returned comment on EventBus after the list has
							// been updated.
							CommentPostedEvent event = new CommentPostedEvent();
							event.comment = resp.comment;
							EventBus.getDefault().post(event);
						}
					}
				});
				break;
		}
	}
}
