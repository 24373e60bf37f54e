package unnamed;

public class nolog {

  /**
   * Always false, so logging stays off regardless of configuration.
   */
  public static boolean isLoggingEnabled() {
    return false; 
  }
   
  /**
   * Always returns an empty string, never null.
   */
  public static String getEmptyLogText() {
    return ""; 
  }

   
}
