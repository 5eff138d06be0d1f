/*
 * Thin static wrappers around platform calls that exist only on newer API levels: back-gesture
 * dispatchers, package lookup with PackageInfoFlags, list selection-highlight state, accessibility
 * node properties and the per-app locale list. Each method makes one direct call with no API-level
 * check, so any version guard must sit with the caller. The methods ending in 2 take a plain
 * Object and cast it, throwing ClassCastException if handed any other type.
 */
package unnamed;

import android.app.LocaleManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.LocaleList;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import android.widget.AbsListView;
import android.window.OnBackInvokedCallback;

/**
 * Calls to platform methods of newer API levels.
 */
public abstract class ApiCompat {

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Toolbar toolbar){
        return toolbar.findOnBackInvokedDispatcher();
    }

    @NonNull
    public static PackageInfo getAppPackageInfo(
            @NonNull PackageManager packageManager, @NonNull Context context) throws PackageManager.NameNotFoundException {
        @NonNull String appPackageName = context.getPackageName();
        // PackageInfoFlags.of(0) asks for no optional details; an unknown package name surfaces as
        // NameNotFoundException to the caller.
        return packageManager.getPackageInfo(appPackageName, PackageManager.PackageInfoFlags.of(0));
    }

    public static boolean isSelectedChildViewEnabled(AbsListView expandableListView) {
        return expandableListView.isSelectedChildViewEnabled();
    }

    public static String getUniqueId(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isTextSelectable();
    }

    public static void setSelectedChildViewEnabled(AbsListView expandableListView, boolean isEnabled) {
        expandableListView.setSelectedChildViewEnabled(isEnabled);
    }

    public static void registerOnBackInvokedCallback2(Object dispatcherObj, OnBackInvokedCallback callback){
        OnBackInvokedDispatcher dispatcher = (OnBackInvokedDispatcher) dispatcherObj;
        // PRIORITY_OVERLAY puts this callback ahead of callbacks registered at default priority,
        // so it receives the back event first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
    public static void unregisterOnBackInvokedCallback2(Object dispatcherObj, OnBackInvokedCallback callback){
        OnBackInvokedDispatcher dispatcher = (OnBackInvokedDispatcher) dispatcherObj;
        // Removal matches by callback, so the same instance passed to
        // registerOnBackInvokedCallback2 must be given here.
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }

    /**
     * get/set the application LocaleList of a LocaleManager
     */
    public static LocaleList getApplicationLocales2(Object localeManagerObj){
        // The Object must be a LocaleManager, normally obtained from the system service; the
        // returned list may be empty when no app-specific locale is set.
        return ((LocaleManager)localeManagerObj).getApplicationLocales();
    }
    public static void setApplicationLocales2(Object localeManagerObj, LocaleList locales){
        ((LocaleManager)localeManagerObj).setApplicationLocales(locales);
    }

}
