/*
 * Shows a video ad inside a PopupWindow placed over an activity's root view. The constructor
 * queues UI-thread work that builds the ad, a FrameLayout container, two layout listeners and the
 * popup. Each public method except isReadyToShow queues its work on the UI thread in the same way,
 * so it runs after that setup. The popup is positioned either by explicit offsets or through
 * PopupHelper from an anchor. The position is recomputed whenever the root view or the container
 * lays out again.
 */
package com.daldato.dl.ad.video;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.Ad;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.PopupHelper;

public class DLVideoAdWrapper implements Ad {

    private static final String logTag = "DLVideoAdWrapper";
    private DLVideoAd videoAd;
    private FrameLayout container;
    private PopupWindow popup;
    private Activity activity;

    /**
     * The value -1 selects offset mode in computePosition; setPosition sets it back to -1.
     */
    private int anchor = -1;

    private int offsetX;
    private int offsetY;

    private View.OnLayoutChangeListener rootLayoutListener;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public DLVideoAdWrapper(Activity context, int offsetX, int offsetY) {
        this.activity = context;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        initViews();
    }

    /**
     * In offset mode y is offsetY minus the root height, because showAsDropDown measures from the
     * root's bottom edge. For example, with a root 1920 high and offsetY 100, y is -1820, which
     * puts the popup 100 px below the root's top.
     */
    private Point computePosition(View rootView) {
        if (anchor == -1) {
            return new Point(offsetX, offsetY - rootView.getHeight());
        }

        // In anchor mode PopupHelper works out each coordinate from the anchor, the popup size
        // taken from resources, and the root view's size.
        return new Point(PopupHelper.computeX(anchor, getParentWidth(), rootView.getWidth()), PopupHelper
                .computeY(anchor, getParentHeight(), rootView.getHeight()));
    }

    private void initViews() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoAd = new DLVideoAd(activity);

                container = new FrameLayout(activity.getApplicationContext());

                // Must run before createPopup only because both rely on container, which was just
                // created.
                registerLayoutListeners();
                createPopup();
            }
        });
    }

    private void registerLayoutListeners() {

        rootLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                // Changes to the root layout are ignored while the popup is hidden.
                if (popup.isShowing()) {
                    updatePopupPosition();
                }
            }
        };
        activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(rootLayoutListener);

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePopupPosition();
            }
        };
        // Also repositions the popup when the ad content inside the container changes its layout.
        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }

    private void createPopup() {
        // Dismisses any earlier popup so that a rebuilt one does not leave the old window on
        // screen.
        if (popup != null) {
            popup.dismiss();
        }

        // The popup size comes from dimension resources; casting to int drops any fractional
        // pixel.
        popup = new PopupWindow(container, getParentWidth(), getParentHeight());
        popup.getContentView().setSystemUiVisibility(activity.getWindow().getAttributes().flags);

        // A sub-panel window type attaches the popup to the activity's own window.
        PopupHelper.setWindowLayoutType(popup, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    }

    private void updatePopupPosition() {
        if (popup == null || !popup.isShowing()) {
            return;
        }
        View rootView = activity.getWindow().getDecorView().getRootView();
        Point pos = computePosition(rootView);
        LogHelper.d(logTag, "x : " + pos.x + ", y : " + pos.y + ", width : " + popup.getWidth() + ", height : "
                + popup.getHeight());
        // Passing the current width and height keeps the size the same and only moves the popup.
        popup.update(rootView, pos.x, pos.y, popup.getWidth(), popup.getHeight());
    }

    private int getParentWidth() {
        return (int) activity.getResources()
                .getDimension(R.dimen.dl_vd_parent_width);
    }

    private int getParentHeight() {
        return (int) activity.getResources()
                .getDimension(R.dimen.dl_vd_parent_height);
    }

    private void showPopup() {

        View rootView = activity.getWindow().getDecorView().getRootView();
        Point pos = computePosition(rootView);
        popup.showAsDropDown(rootView, pos.x, pos.y);
    }

    /**
     * The UI work is queued, but the listener removal below runs right away on the calling thread.
     */
    @Override
    public void destroy() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoAd.destroy();
                if (popup != null) {
                    popup.dismiss();
                }

                if (container != null) {
                    ViewParent parent = container.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(container);
                    }
                }
            }
        });

        activity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(rootLayoutListener);

        if (null != container) {
            // removeOnGlobalLayoutListener exists only from API 16; older devices need the earlier
            // method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Only dismisses the popup; the ad, the container and the listeners stay, so show can display
     * them again.
     */
    public void hide() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (popup != null) {
                    popup.dismiss();
                }
            }
        });

    }

    @Override
    public boolean isReadyToShow() {
        // videoAd stays null until the constructor's UI-thread task has run, so this returns false
        // before then.
        if (videoAd != null) {
            return videoAd.isReadyToShow();
        } else {
            return false;
        }
    }

    @Override
    public void loadAd() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoAd.loadAd();
            }
        });

    }

    public void setAdListener(final VideoAdListener listener) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                videoAd.setAdListener(listener);
            }
        });
    }

    public void setPosition(final int x, final int y) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Explicit coordinates switch to offset mode; the popup moves only if it is
                // showing.
                anchor = -1;
                offsetX = x;
                offsetY = y;
                updatePopupPosition();
            }
        });

    }

    public void show() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The popup is made touchable and shown only once the ad reports it is ready.
                if (videoAd.isReadyToShow()) {
                    if (popup != null) {
                        popup.setTouchable(true);
                        popup.update();
                        if (!popup.isShowing()) {
                            showPopup();
                        }
                    }
                }
                // Called even when the ad is not ready, leaving that case to DLVideoAd.show.
                videoAd.show(container);
            }
        });

    }

}
