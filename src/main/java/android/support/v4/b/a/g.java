package android.support.v4.b.a;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Exposes bridge as a platform node provider; nothing here converts or checks what bridge returns.
 */
class g
{
  /**
   * Returns the provider as Object. AccessibilityNodeProvider exists only from API 16.
   */
  public static Object a(final a bridge)
  {
    return new AccessibilityNodeProvider()
    {
      @Override
      public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId)
      {
        // Bridge results must be AccessibilityNodeInfo or null; any other type throws
        // ClassCastException here.
        return (AccessibilityNodeInfo)bridge.a(virtualViewId);
      }

      @Override
      public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId)
      {
        // Unchecked raw cast: elements of another type fail only where they are read.
        return (List)bridge.a(text, virtualViewId);
      }

      @Override
      public AccessibilityNodeInfo findFocus(int focus)
      {
        return (AccessibilityNodeInfo)bridge.b(focus);
      }

      @Override
      public boolean performAction(int virtualViewId, int action, Bundle arguments)
      {
        return bridge.a(virtualViewId, action, arguments);
      }
    };
  }

  static abstract interface a
  {
    public abstract Object a(int virtualViewId);

    public abstract List<Object> a(String text, int virtualViewId);

    public abstract boolean a(int virtualViewId, int action, Bundle arguments);

    public abstract Object b(int focus);
  }
}
