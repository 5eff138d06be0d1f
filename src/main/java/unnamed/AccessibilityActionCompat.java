/*
 * Wraps an AccessibilityNodeInfo.AccessibilityAction with its integer id, an optional delegate and
 * an optional Class, and builds a fixed table of actions once in the static initializer. Legacy
 * ids come from bare numbers. Newer entries use platform constants that exist only from some SDK
 * levels, and where one is missing the constructor makes an equivalent action from the id.
 * Equality and hashing depend on the wrapped platform object alone. toString prefers a symbolic
 * name from AccessibilityActionNames and falls back to the action's label.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {
   public static final AccessibilityActionCompat ACTION_CLICK;
   public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
   public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
   public static final AccessibilityActionCompat ACTION_EXPAND;
   public static final AccessibilityActionCompat ACTION_DISMISS;
   public static final AccessibilityActionCompat ACTION_SCROLL_TO_POSITION;
   public static final AccessibilityActionCompat ACTION_SCROLL_UP;
   public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
   public static final AccessibilityActionCompat ACTION_SCROLL_IN_DIRECTION;
   /**
    * The platform AccessibilityAction. The main constructor replaces a null argument with a new
    * one, so every constructor shown leaves this set.
    */
   public final Object platformAction;
   /**
    * The id given at construction. toString looks names up by this value, while getActionId asks
    * the platform object instead.
    */
   public final int actionId;
   /**
    * Optional handler taken by the five-argument constructor; every entry in the static table
    * passes null.
    */
   public final ActionDelegate delegate;
   /**
    * Class recorded with the action. The table supplies one for ids 256, 512, 1024, 2048, 131072
    * and 2097152, and for scroll-to-position, set-progress and move-window; all other entries get
    * null.
    */
   public final Class viewClass;

   static {
      // Legacy ids are single bits, doubling from 1 up to 2097152, built with a null label so the
      // platform action comes from the id alone; only some instances are kept in public fields.
      new AccessibilityActionCompat(1, (String) null);
      new AccessibilityActionCompat(2, (String) null);
      new AccessibilityActionCompat(4, (String) null);
      new AccessibilityActionCompat(8, (String) null);
      ACTION_CLICK = new AccessibilityActionCompat(16, (String) null);
      new AccessibilityActionCompat(32, (String) null);
      new AccessibilityActionCompat(64, (String) null);
      new AccessibilityActionCompat(128, (String) null);
      new AccessibilityActionCompat(256, BaseHolder.class);
      new AccessibilityActionCompat(512, BaseHolder.class);
      new AccessibilityActionCompat(1024, PageScrollCommand.class);
      new AccessibilityActionCompat(2048, PageScrollCommand.class);
      ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(4096, (String) null);
      ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(8192, (String) null);
      new AccessibilityActionCompat(16384, (String) null);
      new AccessibilityActionCompat(32768, (String) null);
      new AccessibilityActionCompat(65536, (String) null);
      new AccessibilityActionCompat(131072, SetSelectionCommand.class);
      ACTION_EXPAND = new AccessibilityActionCompat(262144, (String) null);
      new AccessibilityActionCompat(524288, (String) null);
      ACTION_DISMISS = new AccessibilityActionCompat(1048576, (String) null);
      new AccessibilityActionCompat(2097152, SetTextCommand.class);
      // From here on the platform's own action objects are passed in, each paired with the
      // matching android.R.id value as actionId.
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN,
         android.R.id.accessibilityActionShowOnScreen,
         null,
         null,
         null
      );
      ACTION_SCROLL_TO_POSITION = new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION,
         android.R.id.accessibilityActionScrollToPosition,
         null,
         null,
         ExtendedBase.class
      );
      ACTION_SCROLL_UP = new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP,
         android.R.id.accessibilityActionScrollUp,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT,
         android.R.id.accessibilityActionScrollLeft,
         null,
         null,
         null
      );
      ACTION_SCROLL_DOWN = new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN,
         android.R.id.accessibilityActionScrollDown,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT,
         android.R.id.accessibilityActionScrollRight,
         null,
         null,
         null
      );
      // The page actions exist only from SDK 29. Below that null is passed, and the constructor
      // builds a new action from android.R.id.accessibilityActionPageUp with no label. The same
      // gate covers tooltips (28), press-and-hold and IME enter (30), drag (32), text suggestions
      // (33) and scroll-in-direction (34).
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 29
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP
         : null),
         android.R.id.accessibilityActionPageUp,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 29
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN
         : null),
         android.R.id.accessibilityActionPageDown,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 29
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT
         : null),
         android.R.id.accessibilityActionPageLeft,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 29
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT
         : null),
         android.R.id.accessibilityActionPageRight,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK,
         android.R.id.accessibilityActionContextClick,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS,
         android.R.id.accessibilityActionSetProgress,
         null,
         null,
         SetProgressCommand.class
      );
      new AccessibilityActionCompat(
         AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW,
         android.R.id.accessibilityActionMoveWindow,
         null,
         null,
         MoveWindowCommand.class
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 28
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP
         : null),
         android.R.id.accessibilityActionShowTooltip,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 28
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP
         : null),
         android.R.id.accessibilityActionHideTooltip,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 30
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD
         : null),
         android.R.id.accessibilityActionPressAndHold,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 30
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER
         : null),
         android.R.id.accessibilityActionImeEnter,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 32
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START
         : null),
         android.R.id.accessibilityActionDragStart,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 32
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP
         : null),
         android.R.id.accessibilityActionDragDrop,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 32
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL
         : null),
         android.R.id.accessibilityActionDragCancel,
         null,
         null,
         null
      );
      new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 33
         ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS
         : null),
         android.R.id.accessibilityActionShowTextSuggestions,
         null,
         null,
         null
      );
      // The SDK 34 constant is fetched through AccessibilityActionApi34. On SDK 33 this becomes a
      // new action with id accessibilityActionScrollInDirection and a null label.
      ACTION_SCROLL_IN_DIRECTION = new AccessibilityActionCompat(
         (Build.VERSION.SDK_INT >= 34
         ? AccessibilityActionApi34.actionScrollInDirection()
         : null),
         android.R.id.accessibilityActionScrollInDirection,
         null,
         null,
         null
      );
   }

   /**
    * Reads the id from the wrapped platform object, not from the actionId field. The cast requires
    * platformAction to be an AccessibilityAction, or it throws ClassCastException.
    */
   public final int getActionId() {
      return ((AccessibilityNodeInfo.AccessibilityAction)this.platformAction).getId();
   }

   /**
    * Both other constructors delegate here. A null platformAction becomes new
    * AccessibilityAction(actionId, label); ACTION_SCROLL_FORWARD, for example, gets (4096, null).
    */
   public AccessibilityActionCompat(Object platformAction, int actionId, String label, ActionDelegate delegate, Class viewClass) {
      this.actionId = actionId;
      this.delegate = delegate;
      if (platformAction == null) {
         platformAction = new AccessibilityNodeInfo.AccessibilityAction(actionId, label);
      }

      this.platformAction = platformAction;
      this.viewClass = viewClass;
   }

   public AccessibilityActionCompat(int id, Class viewClass) {
      this(null, id, null, null, viewClass);
   }

   @Override
   public final boolean equals(Object otherObj) {
      // Only another AccessibilityActionCompat can be equal, and the result rests on
      // platformAction.equals alone, ignoring actionId, delegate and viewClass.
      if (otherObj == null) {
         return false;
      } else if (!(otherObj instanceof AccessibilityActionCompat)) {
         return false;
      } else {
         Object other = ((AccessibilityActionCompat)otherObj).platformAction;
         if (this.platformAction == null) {
            if (other != null) {
               return false;
            }
         } else if (!this.platformAction.equals(other)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Hashes the same field that equals compares, keeping the two consistent.
    */
   @Override
   public final int hashCode() {
      Object object = this.platformAction;
      return object != null ? object.hashCode() : 0;
   }

   @Override
   public final String toString() {
      // The name is looked up by the stored actionId. The label replaces it only when the lookup
      // gives ACTION_UNKNOWN and a label exists, so an unknown id built with label "Share" prints
      // "AccessibilityActionCompat: Share".
      String actionSymbolicName = AccessibilityActionNames.actionSymbolicName(this.actionId);
      if (actionSymbolicName.equals("ACTION_UNKNOWN") && ((AccessibilityNodeInfo.AccessibilityAction)this.platformAction).getLabel() != null) {
         actionSymbolicName = ((AccessibilityNodeInfo.AccessibilityAction)this.platformAction).getLabel().toString();
      }

      return "AccessibilityActionCompat: " + actionSymbolicName;
   }

   public AccessibilityActionCompat(int id, String label) {
      this(null, id, label, null, null);
   }
}
