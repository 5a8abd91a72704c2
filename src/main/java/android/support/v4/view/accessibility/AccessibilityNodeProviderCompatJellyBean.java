/*
 * Adapts an AccessibilityNodeInfoBridge, whose methods use Object, into a platform
 * AccessibilityNodeProvider. Each provider method passes its arguments straight to the bridge and
 * casts the result back to the platform type. The caller receives the finished provider typed as
 * Object.
 */
package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Exposes bridge as a platform node provider; nothing here converts or checks what bridge returns.
 */
class AccessibilityNodeProviderCompatJellyBean
{
  /**
   * Returns the provider as Object. AccessibilityNodeProvider exists only from API 16.
   */
  public static Object newAccessibilityNodeProviderBridge(final AccessibilityNodeInfoBridge bridge)
  {
    // Each call creates a new anonymous provider that keeps a reference to the bridge and sends
    // every query to it.
    return new AccessibilityNodeProvider()
    {
      @Override
      public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId)
      {
        // Bridge results must be AccessibilityNodeInfo or null; any other type throws
        // ClassCastException here.
        return (AccessibilityNodeInfo)bridge.createAccessibilityNodeInfo(virtualViewId);
      }

      @Override
      public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId)
      {
        // Unchecked raw cast: elements of another type fail only where they are read.
        return (List)bridge.findAccessibilityNodeInfosByText(text, virtualViewId);
      }

      @Override
      public AccessibilityNodeInfo findFocus(int focus)
      {
        // Uses the same cast as createAccessibilityNodeInfo: a null from the bridge passes
        // through, and any object that is not a node throws.
        return (AccessibilityNodeInfo)bridge.findFocus(focus);
      }

      @Override
      public boolean performAction(int virtualViewId, int action, Bundle arguments)
      {
        return bridge.performAction(virtualViewId, action, arguments);
      }
    };
  }

  /**
   * Implemented by callers to answer provider queries. Every node value it returns must be an
   * AccessibilityNodeInfo or null, because the provider casts it.
   */
  static abstract interface AccessibilityNodeInfoBridge
  {
    public abstract Object createAccessibilityNodeInfo(int virtualViewId);

    /**
     * A null list from the bridge is handed back to the platform as null.
     */
    public abstract List<Object> findAccessibilityNodeInfosByText(String text, int virtualViewId);

    public abstract boolean performAction(int virtualViewId, int action, Bundle arguments);

    public abstract Object findFocus(int focus);
  }
}
