package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import jp.co.welrofen.android.soicha.R;

/**
 * Class to define the behaviour of a checkable LinearLayout.
 * It is useful to define the custom behaviour of a ListView row.
 */
public class PageSetupChoiceItem extends LinearLayout implements Checkable {
	
	/**
	 * The tag used to print logs to logcat.
	 */
	private static final String TAG = "CheckableLinearLayout";
	
	/**
	 * The drawable state indicating that the view is checked.
	 * Used in the onCreateDrawableState method. 
	 */
	private static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};

	/**
	 * The checked state.
	 */
	boolean mChecked;
	
	/**
	 * Reference to the checkable view in the LinearLayout.
	 */
	private CheckedTextView _checkedTextView;

	/**
	 * Constructor to initialize the class elements.
	 * @param context the context.
	 * @param attrs   attributes.
	 */
	public PageSetupChoiceItem(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.page_setup_choice_element, R.id.pgcho_element);
	}

	/**
	 * Builds the row from another layout holding a CheckedTextView with the given id.
	 */
	protected PageSetupChoiceItem(Context context, AttributeSet attrs, int layoutId, int checkedTextViewId) {
		super(context, attrs);
        // Gives the row AbsListView layout params that fill the list in both directions.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
        
		/* 
		 * Get the layout inflater and add as child the 
		 * CheckedTextView defined in R.layout.page_setup_choice_element.
		 */
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        // attachToRoot is false, so the params from the XML root are kept when addView attaches it
        // below.
        View view = li.inflate(layoutId, this, false);
		_checkedTextView = (CheckedTextView)view.findViewById(checkedTextViewId);
		addView(view);
	}		

	/**
	 * Is the view checked ? 
	 * @return true if checked | false otherwise
	 */
	public boolean isChecked() {
		// The value returned is mChecked, which setChecked keeps in step with the CheckedTextView.
		_checkedTextView.isChecked();
		return mChecked;
	}

	/**
	 * Set the view checked status. Update the drawable state to reflect the new status. 
	 * @param b the new check status to be set
	 */
	public void setChecked(boolean b) {
		// The text view is updated on every call. The drawable state is refreshed only when the
		// value changes.
		_checkedTextView.setChecked(b);
		if (mChecked != b) {
			mChecked = b;
			refreshDrawableState();
		}
	}

	/**
	 * Toggle the view checked status.
	 */
	public void toggle() {
		Log.d(TAG, "toggle()" + this);
		// Flips the state through setChecked, so the CheckedTextView and the drawable state follow.
		setChecked(!mChecked);
	}

	/**
	 * Update the current drawable state.
	 * Extra information relative to the check status is considered.
	 */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room to add state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}           
}
