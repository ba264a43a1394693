package com.talrifen.clipboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window that shows a list of action items at a given location.
 * 
 * Lets the user add a list of {@link ActionItem} and show the popup using
 * its {@link QuickAction#show(View, int, int)} method. Non-sticky item's clicks will
 * result the popup's dismissal.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private static final String ANIM_DEFTYPE = "anim";
	
	private static final String ID_DEFTYPE = "id";
	
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;	
	
	private ViewGroup mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater inflater;
	private Animation mTrackAnim;

	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
	private boolean mDidAction;

	private int mChildPos; 
	private int mAnimStyle;
	private boolean mAnimateTrack;

	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/**
	 * Constructor.
	 * 
	 * @param context context used to inflate the popup layouts
	 */
	public QuickAction(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Layouts and ids are resolved by name from the application package at run time.
		// getIdentifier yields 0 when a name is absent.
		int rootViewId = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
		setRootViewId(rootViewId);
		
		int trackAnimRes = mContext.getResources().getIdentifier("clipboard_track", ANIM_DEFTYPE, mContext.getPackageName());
		mTrackAnim = AnimationUtils.loadAnimation(mContext, trackAnimRes);
		
		// Defaults: automatic animation style, no track animation, and no items yet.
		mAnimStyle = ANIM_AUTO;
		mAnimateTrack = false;
		mChildPos = 0;
	}

	public ActionItem getActionItem(int index) {
		return mActionItemList.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id) {
		// Inflated without a parent, so layout params are set explicitly below.
		mRootView = (ViewGroup) inflater.inflate(id, null);
		
		final int tracksRes = mContext.getResources().getIdentifier("tracks", ID_DEFTYPE, mContext.getPackageName());
		mTrack = mRootView.findViewById(tracksRes);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		setContentView(mRootView);
	}

	/**
	 * Animate track.
	 * 
	 * @param animateTrack flag to animate track
	 */
	public void mAnimateTrack(boolean animateTrack) {
		mAnimateTrack = animateTrack;
	}

	/**
	 * Set animation style.
	 * 
	 * @param animStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Add action item
	 *
	 * @param languageKeyId action id of the item
	 * @param iconId        drawable resource id of the icon, or 0 for none
	 */
	public void addActionItem(int languageKeyId, int iconId) {
		Drawable icon = null;
		if (iconId != 0) {
			icon = mContext.getResources().getDrawable(iconId);
		}
		ActionItem actionItem = new ActionItem(languageKeyId, icon);
		addActionItem(actionItem);
	}
	
	public void addActionItem(int languageKeyId, int stringId, int iconId) {
		String title = null;
		if (stringId != 0) {
			title = mContext.getString(stringId);
		}
		
		Drawable icon = null;
		if (iconId != 0) {
			icon = mContext.getResources().getDrawable(iconId);
		}
		ActionItem actionItem = new ActionItem(languageKeyId, title, icon);
		addActionItem(actionItem);
	}

	/**
	 * Add action item
	 *
	 * @param action {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		mActionItemList.add(action);
		
		String title = action.getTitle();
		int clipboardItemRes = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		View container = inflater.inflate(clipboardItemRes, null);
		final int tvTitleRes = mContext.getResources().getIdentifier("tv_title", ID_DEFTYPE, mContext.getPackageName());
		TextView tv = container.findViewById(tvTitleRes);
		
		if (title != null) {
			tv.setText(title);
			tv.setSelected(true);
		} else {
			tv.setVisibility(View.GONE);
		}

		// pos is fixed at the time the item is added. It matches the item's index in
		// mActionItemList because the list and mChildPos grow together.
		final int pos = mChildPos; 
		final int actionId = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}

				// Setting mDidAction keeps onDismiss from notifying the dismiss listener. The
				// dismissal is posted so it runs after this click has been handled.
				if (!getActionItem(pos).isSticky()) {					
					mDidAction = true;
					
					v.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);
		
		// Item i goes to child index i + 1, ahead of which the track's first child stays. The
		// track therefore needs at least one child from the layout, or addView throws.
		mTrack.addView(container, mChildPos + 1);
		
		mChildPos++;
	}

	/**
	 * Set listener on action item clicked.
	 * 
	 * @param listener {@link OnActionItemClickListener}
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Show popup mWindow at the given location
	 */
	public void show (View anchor, int x, int y) {
		mDidAction = false;
		preShow();
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		
		if (mAnimateTrack) {
			mTrack.startAnimation(mTrackAnim);
		}
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener {@link OnDismissListener}
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// Registers this object for the window's dismissal, so every dismissal passes through
		// onDismiss before reaching the given listener.
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// The listener hears only dismissals not caused by a click on a non-sticky item.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Measures a freshly inflated, detached item title with unbounded height. The result does not
	 * depend on the items already added.
	 */
	public int getHeight() {
		int clipboardItemRes = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		View itemView = inflater.inflate(clipboardItemRes, null);
		final int tvTitleRes = mContext.getResources().getIdentifier("tv_title", ID_DEFTYPE, mContext.getPackageName());
		TextView tv = itemView.findViewById(tvTitleRes);
		
		View parent = (View)tv.getParent();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), 
				View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tv.measure(widthSpec, heightSpec);
		return tv.getMeasuredHeight();
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}
}
