package calvilia;

import com.raltara.ui.view.AdapterFactory;

/**
 * Keeps the adapter factory of the open Wi-Fi screen.
 */
public class AdapterFactoryHolder {
  private static AdapterFactory factory;

  /**
   * Replaces any earlier factory; a null argument is stored as given.
   */
  public static void setFactory(AdapterFactory adapterFactory) {
    factory = adapterFactory;
  }
}
