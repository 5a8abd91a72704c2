/*
 * Static helpers that apply each setter to an android.view.accessibility.AccessibilityRecord
 * received as Object, so callers never refer to that type themselves.
 */
package android.support.v4.b.a;

import android.view.accessibility.AccessibilityRecord;

/**
 * Each method casts record to AccessibilityRecord: another type throws ClassCastException, null
 * throws NullPointerException.
 */
class AccessibilityRecordCompatIcs
{
  /**
   * Holds no state and returns nothing; each call acts only on the record it is given.
   */
  public static void setFromIndex(Object record, int fromIndex)
  {
    ((AccessibilityRecord)record).setFromIndex(fromIndex);
  }

  public static void setScrollable(Object record, boolean scrollable)
  {
    ((AccessibilityRecord)record).setScrollable(scrollable);
  }

  public static void setItemCount(Object record, int count)
  {
    ((AccessibilityRecord)record).setItemCount(count);
  }

  public static void setToIndex(Object record, int toIndex)
  {
    ((AccessibilityRecord)record).setToIndex(toIndex);
  }
}
