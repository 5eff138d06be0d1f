/*
 * Runs one DiscoveryActivity UI step, chosen by the type byte fixed at construction. run()
 * dispatches on it with a switch in which case 0 falls into case 1.
 */
package unnamed;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

public final class UiTask implements Runnable {

    public final byte type;
    public final DiscoveryActivity activity;

    public UiTask(DiscoveryActivity activity, byte type) {

        this.type = type;
        this.activity = activity;

    }

    @Override
    public final void run() {

        byte type = this.type;
        DiscoveryActivity activity = this.activity;

        long[] delays = DiscoveryActivity.retryDelays;

        switch (type) {
            case 2: {
                activity.scheduleRetry();
                return;
            }
            case 8: {
                activity.setUpViews();
                return;
            }
            case 5: {
                activity.showMessage(R.string.sonostube_try_ip);
                return;
            }
            // Skipped while leaving or when noWifi is set. It stops after setUpViews if the views
            // did not inflate; otherwise it marks a search pending, hides loading and switches to
            // the page view.
            case 4:
                if (activity.leaving || activity.noWifi) {
                    return;
                }
                activity.setUpViews();
                if (!activity.inflated) {
                    return;
                }
                activity.pendingSearch = true;
                activity.setLoadingVisible(false);
                // Prefills the first three address fields only when all four are empty; e.g. the
                // prefix 192.168.1 splits into three octets, while 10.0 or a prefix starting with
                // 0. is skipped.
                if (Utils.ipAddressPrefix != null && activity.ip1Input.length() <= 0 && activity.ip2Input.length() <= 0 && activity.ip3Input.length() <= 0 && activity.ip4Input.length() <= 0) {
                    String[] parts = Utils.ipAddressPrefix.split("\\.");
                    if (parts.length == 3 && !Utils.ipAddressPrefix.startsWith("0.")) {
                        // Prefill only when every part is a valid octet
                        boolean valid = true;
                        for (String p : parts) {
                            // The digit pattern runs first, so parseInt never sees non-digits; 300
                            // passes the pattern but fails the 255 check.
                            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                                valid = false;
                                break;
                            }
                        }
                        if (valid) {
                            activity.ip1Input.setText(parts[0]);
                            activity.ip2Input.setText(parts[1]);
                            activity.ip3Input.setText(parts[2]);
                        }
                    }
                }
                // 8, 4 and 0 are View.GONE, INVISIBLE and VISIBLE.
                activity.searchView.setVisibility(8);
                activity.infoText.setVisibility(4);
                activity.pageView.setVisibility(0);
                return;
            case 6: {
                activity.goToMain();
                return;
            }
            case 7:
                activity.retrySearch(false);
                return;
            // There is no return here: after the one-time searchReady step, control falls into
            // case 1, so onSplashGone runs too.
            case 0:
                if (!activity.searchReady) {
                    activity.searchReady = true;
                    if (activity.searchRequested) activity.goToMain();
                }
            case 1:
                activity.onSplashGone();
                return;
            // Retries only while the activity is alive, not leaving and noWifi is clear. The delay
            // index is capped at 3, so retryIndex 0, 1, 2 and 3 pick delays[0] to delays[3], and
            // later retries keep using delays[3] while retryIndex keeps growing.
            case 3:
                activity.searching = false;
                if (!activity.leaving && !activity.isFinishing() && !activity.isDestroyed() && !activity.noWifi) {
                    if (!activity.pendingSearch) activity.refreshIpFields();
                    if (activity.resumed)
                        activity.handler.postDelayed(activity.timeoutTask, delays[Math.min(activity.retryIndex++, 3)]);
                }
                return;
            // The same one-time searchReady step as case 0, without onSplashGone.
            default:
                if (!activity.searchReady) {
                    activity.searchReady = true;
                    if (activity.searchRequested) activity.goToMain();
                }
                return;

        }

    }

}
