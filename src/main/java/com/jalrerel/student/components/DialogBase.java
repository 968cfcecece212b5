/*
 * Implements an in-layout dialog: the layout is inflated into this RelativeLayout, and show
 * attaches it to the activity's content view, or to a given fragment's view, with a fade-in, while
 * close detaches it. Subclasses can veto either step by overriding onShowing or onClosing, which
 * receive the attached listener and argument. The listener, argument and cancellable flag are set
 * through chainable setters.
 */
package com.jalrerel.student.components;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;

public class DialogBase<TArgument> extends RelativeLayout {
    private Activity _activity;
    /**
     * Parent the dialog is added to; it is fixed at construction, so a fragment's view must
     * already exist by then.
     */
    private ViewGroup _root;
    /**
     * Inflated with attachToRoot true, so inflate returns this view itself; show and close add and
     * remove the whole dialog.
     */
    private View _view;
    /**
     * Tracks only the show and close calls made here.
     */
    private boolean _isShown;
    private IDialogEventListener _listener;
    /**
     * Defaults to true; stored here and read through getCancellable.
     */
    private boolean _cancellable = true;
    private TArgument _argument;

    /**
     * Runs first in show; returning false aborts showing.
     */
    protected boolean onShowing(IDialogEventListener listener, TArgument argument){
        return true;
    }
    /**
     * Runs in close, including the close inside every show; returning false leaves the view
     * attached.
     */
    protected boolean onClosing(IDialogEventListener listener, TArgument argument){
        return true;
    }

    public DialogBase(Context context, int layoutResId){
        this(context, null, layoutResId);
    }
    public DialogBase(Context context, Fragment parentFragment, int layoutResId) {
        super(context);
        init(parentFragment, layoutResId);
    }

    /**
     * Both casts require an Activity context; the fragment's view, when given, is used as the
     * parent instead of the activity content.
     */
    private void init(Fragment parentFragment, int layoutResId) {
        this._activity = (Activity) getContext();
        //noinspection ConstantConditions
        this._root = parentFragment == null ? AppUtils.getContentView((Activity) getContext()) : (ViewGroup) parentFragment.getView();
        this._view = ((Activity) getContext()).getLayoutInflater().inflate(layoutResId, this, true);
    }

    public void show(){
        if (!onShowing(_listener, _argument)) return;
        // Detaching first avoids adding a view that already has a parent, which ViewGroup.addView
        // rejects; a second show re-adds the view and replays the fade.
        close();
        this._isShown = true;
        //------------------------------------------------------
        getRootView().addView(getContentView());
        //------------------------------------------------------
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_anim);
        getContentView().startAnimation(fadeInAnimation);
    }

    /**
     * Removing a view that is not a child has no effect, so close may run before the first show.
     */
    public void close(){
        if (!onClosing(_listener, _argument)) return;
        this._isShown = false;
        //------------------------------------------------------
        getRootView().removeView(getContentView());
    }

    public DialogBase setCancellable(boolean cancellable){
        this._cancellable = cancellable;
        return this;
    }

    public boolean getCancellable(){
        return this._cancellable;
    }

    /**
     * Overrides View.isShown to report the flag set by show and close instead of the view's
     * visibility.
     */
    @Override
    public boolean isShown() {
        return this._isShown;
    }

    public Activity getActivity(){
        return this._activity;
    }

    @Override
    public ViewGroup getRootView(){
        return this._root;
    }

    public View getContentView(){
        return this._view;
    }

    public IDialogEventListener getListener(){
        return this._listener;
    }

    /**
     * Chainable; the listener is passed to the onShowing and onClosing hooks.
     */
    public DialogBase<TArgument> attachEventListener(IDialogEventListener listener){
        this._listener = listener;
        return this;
    }

    /**
     * Chainable; the argument is passed to the onShowing and onClosing hooks.
     */
    public DialogBase<TArgument> setArguments(TArgument argument) {
        this._argument = argument;
        return this;
    }

    public TArgument getArgument(){
        return this._argument;
    }

    /**
     * Action callback stored by attachEventListener; it receives the dialog, an int code and an
     * untyped data object.
     */
    public interface IDialogEventListener{
        void onAction(DialogBase diagElem, int code, Object data);
    }
}
