/*
 * Button subclass that stores a ClickWhenEnabledListener reference and overrides touch handling,
 * checking the enabled state on a press-down before always passing the event to the base button so
 * normal click handling still runs.
 */
package pr.adcda.bilbaora.policy_additions;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ObservableWhenDisableButton extends AppCompatButton {
  private ClickWhenEnabledListener listener;

  public interface ClickWhenEnabledListener {

  }

  public ObservableWhenDisableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnClickWhenEnabledListener(ClickWhenEnabledListener l) {
    listener = l;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      isEnabled();
    }
    return super.onTouchEvent(event);
  }
}
