package com.opera;

/**
 * Interface for listener implementations that wish to be notified about events for the OWM.
 */
public interface OWMListener {

  /**
   * Called with the manager that raised the event; operaId, event and args are passed through as
   * given.
   */
  public void widgetManagerEvent(OperaWidgetManager owm, int operaId, int event, Object args);

}
