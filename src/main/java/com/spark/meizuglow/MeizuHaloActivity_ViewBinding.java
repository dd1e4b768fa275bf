/*
 * Copies views from MeizuHaloActivity's layout into its fields, attaches four click handlers that
 * call the activity, and undoes all of this in unbind. Each lookup throws if the id is missing or
 * the view has the wrong type. The views that get listeners are also kept in this object's own
 * fields, so unbind can detach them. unbind works only once: the target field is its marker, and a
 * second call throws.
 */
package com.spark.meizuglow;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MeizuHaloActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private MeizuHaloActivity target;

  /**
   * The tv_cmd view, kept so unbind can remove its click listener.
   */
  private View view2131230897;

  /**
   * The connect button view, kept for listener removal in unbind.
   */
  private View view2131230766;

  /**
   * The bt_pairing button view, kept for listener removal in unbind.
   */
  private View view2131230755;

  /**
   * The tv_learn_more view, which has no activity field, so this is its only reference.
   */
  private View view2131230898;

  @UiThread
  public MeizuHaloActivity_ViewBinding(MeizuHaloActivity target) {
    // The window's decor view is the lookup root, so any id in the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeizuHaloActivity_ViewBinding(final MeizuHaloActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description only appears in the exception message when the view is missing or has
    // the wrong type.
    target.iv_adjust = Utils.findRequiredViewAsType(source, R.id.iv_adjust, "field 'iv_adjust'", RegionCoordView.class);
    target.tv_rssi = Utils.findRequiredViewAsType(source, R.id.tv_rssi, "field 'tv_rssi'", TextView.class);
    // tv_cmd is both a field and a click target, so it is found once and then cast for the field.
    view = Utils.findRequiredView(source, R.id.tv_cmd, "field 'tv_cmd' and method 'onRssiClick'");
    target.tv_cmd = Utils.castView(view, R.id.tv_cmd, "field 'tv_cmd'", TextView.class);
    view2131230897 = view;
    // ButterKnife's debouncing listener suppresses rapid repeated clicks, so onRssiClick is not
    // run twice for one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRssiClick();
      }
    });
    target.rg_mode = Utils.findRequiredViewAsType(source, R.id.rg_mode, "field 'rg_mode'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.connect, "field 'connectButton' and method 'onConnectToggleClick'");
    target.connectButton = Utils.castView(view, R.id.connect, "field 'connectButton'", Button.class);
    view2131230766 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConnectToggleClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_pairing, "field 'bt_pairing' and method 'onPairingClick'");
    target.bt_pairing = Utils.castView(view, R.id.bt_pairing, "field 'bt_pairing'", Button.class);
    view2131230755 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPairingClick();
      }
    });
    target.lay_view = Utils.findRequiredViewAsType(source, R.id.lay_view, "field 'lay_view'", FrameLayout.class);
    target.lay_second = Utils.findRequiredViewAsType(source, R.id.lay_second, "field 'lay_second'", LinearLayout.class);
    target.lay_first = Utils.findRequiredViewAsType(source, R.id.lay_first, "field 'lay_first'", RelativeLayout.class);
    // Only a handler is bound here; the activity gets no field for this view.
    view = Utils.findRequiredView(source, R.id.tv_learn_more, "method 'onMoreClick'");
    view2131230898 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MeizuHaloActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be freed while the activity object still exists.
    target.iv_adjust = null;
    target.tv_rssi = null;
    target.tv_cmd = null;
    target.rg_mode = null;
    target.connectButton = null;
    target.bt_pairing = null;
    target.lay_view = null;
    target.lay_second = null;
    target.lay_first = null;

    // Removing the listeners stops the views holding the activity through the anonymous handlers.
    view2131230897.setOnClickListener(null);
    view2131230897 = null;
    view2131230766.setOnClickListener(null);
    view2131230766 = null;
    view2131230755.setOnClickListener(null);
    view2131230755 = null;
    view2131230898.setOnClickListener(null);
    view2131230898 = null;
  }
}
