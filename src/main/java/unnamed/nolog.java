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

  /**
   * The calls below stand where a message would be logged. Logging is off, so they do nothing.
   */
  public static void log() {
  }

  public static void a() {
  }

  public static void d() {
  }

  public static void e() {
  }

  public static void i() {
  }

  public static void v() {
  }

  public static void debug() {
  }

  public static void trace() {
  }

  public static void out() {
  }

  public static void noLoggingOut() {
  }
}
