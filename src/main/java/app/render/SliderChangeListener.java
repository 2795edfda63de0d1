/*
 * Acts only while the slider's text field reports its value as adjusting. It then copies the
 * field's text, read through getTextAsFloatOrSet(0), into the slider value.
 */
package app.render;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.Slider2;

public final class SliderChangeListener implements ChangeListener {
  private Slider2 slider;

  public SliderChangeListener(Slider2 slider) {
    this.slider = slider;
  }

  @Override
  public final void stateChanged(ChangeEvent e) {
    if(Slider2.getTextField(slider).isValueAdjusting())
      slider.setValue(Slider2.getTextField(slider).getTextAsFloatOrSet(0));
  }
}
