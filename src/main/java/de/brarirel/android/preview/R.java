package de.brarirel.android.preview;

public final class R {
  private R() { }

  public static final class string {
    public static int app_name = 0x7F0A0000;

    private string() { }
  }

  public static final class style {
    public static int AppTheme = 0x7F0B0000;

    private style() { }
  }
}
