package com.opera;

/**
 * Interface for listener implementations that wish to be notified about events for the OWM.
 */
public interface OWMListener {

  /**
   * Called with the manager that raised the event; event, widgetId and args are passed through as
   * given.
   */
  public void widgetManagerEvent(OperaWidgetManager owm, int event, int widgetId, Object args);

}
