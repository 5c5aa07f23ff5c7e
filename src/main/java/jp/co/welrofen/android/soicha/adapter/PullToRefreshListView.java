package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;

/**
 * List view with pull to refresh. The refresh header is not added with addHeaderView: the
 * adapters show it as their row 0 through visibleRefreshView, and the timelines keep it off
 * screen by selecting row 1. Pulling the header down past its own height and letting go calls
 * onRefresh; the header then shows a spinner until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** Finger travel per pixel of header stretch. */
	private static final float PULL_RATIO = 2f;
	/** Milliseconds between two auto-scroll steps. */
	private static final int SCROLL_INTERVAL = 100;

	private OnRefreshListener onRefreshListener;
	private View refreshView;
	private TextView refreshText;
	private ProgressBar refreshProgress;
	private int headerPaddingTop;
	/** Height of the unstretched header, taken when a pull starts. */
	private int headerHeight;
	private int refreshState = STATE_IDLE;
	/** Finger position where the header was first fully shown in this gesture; -1 if not yet. */
	private float pullStartY = -1;
	private int scrollStep;

	private final Runnable scroller = new Runnable() {
		@Override
		public void run() {
			smoothScrollBy(scrollStep, SCROLL_INTERVAL);
			postDelayed(this, SCROLL_INTERVAL);
		}
	};

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflated against this list, so the header gets the AbsListView layout params a row needs.
		refreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		refreshText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		refreshProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		headerPaddingTop = refreshView.getPaddingTop();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * The header the adapters show as row 0. One view per list.
	 */
	public View visibleRefreshView() {
		refreshView.setVisibility(View.VISIBLE);
		return refreshView;
	}

	/**
	 * Rows in the adapter, header and separators included; 0 before the first load.
	 */
	public int getElementCount() {
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}

	public void onRefreshComplete() {
		setRefreshState(STATE_IDLE);
	}

	/**
	 * Selects the row, never above row 1, so the header stays hidden.
	 */
	public void setSelectionTimeline(int position) {
		setRefreshState(STATE_IDLE);
		setSelection(Math.max(position, 1));
	}

	public void timelineTop() {
		setRefreshState(STATE_IDLE);
		setSelection(1);
	}

	public void startScrollingUp() {
		startScrolling(-1);
	}

	public void startScrollingDown() {
		startScrolling(1);
	}

	/**
	 * Scrolls by the configured speed in pixels every SCROLL_INTERVAL until stopScrolling.
	 */
	private void startScrolling(int direction) {
		removeCallbacks(scroller);
		scrollStep = direction * new SoichaConfig().getAutoScrollSpeed(Soicha.self.account.userid);
		post(scroller);
	}

	public void stopScrolling() {
		removeCallbacks(scroller);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (refreshState != STATE_REFRESHING && isHeaderFullyShown()) {
				if (pullStartY < 0) {
					pullStartY = ev.getY();
					headerHeight = refreshView.getHeight();
				}
				int pull = Math.max(0, (int) ((ev.getY() - pullStartY) / PULL_RATIO));
				refreshView.setPadding(refreshView.getPaddingLeft(), headerPaddingTop + pull,
						refreshView.getPaddingRight(), refreshView.getPaddingBottom());
				setRefreshState(pull > headerHeight ? STATE_RELEASE : STATE_PULL);
			} else {
				pullStartY = -1;
				if (refreshState != STATE_REFRESHING) {
					setRefreshState(STATE_IDLE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			if (refreshState == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setRefreshState(STATE_REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (refreshState != STATE_REFRESHING) {
				setRefreshState(STATE_IDLE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isHeaderFullyShown() {
		return getFirstVisiblePosition() == 0 && getChildCount() > 0
				&& getChildAt(0) == refreshView && refreshView.getTop() >= getListPaddingTop();
	}

	private void setRefreshState(int state) {
		if (refreshState == state) {
			return;
		}
		refreshState = state;
		switch (state) {
		case STATE_IDLE:
		case STATE_REFRESHING:
			refreshView.setPadding(refreshView.getPaddingLeft(), headerPaddingTop,
					refreshView.getPaddingRight(), refreshView.getPaddingBottom());
			refreshProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
			refreshText.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label
					: R.string.pull_to_refresh_pull_label);
			break;
		case STATE_PULL:
			refreshText.setText(R.string.pull_to_refresh_pull_label);
			break;
		case STATE_RELEASE:
			refreshText.setText(R.string.pull_to_refresh_release_label);
			break;
		}
	}
}
