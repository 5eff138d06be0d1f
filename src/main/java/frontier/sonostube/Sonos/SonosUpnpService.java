/*
 * Runs the Cling UPnP service on Android with the default Android configuration, changing only the
 * maximum age applied to remote devices.
 */
package frontier.sonostube.Sonos;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class SonosUpnpService extends AndroidUpnpServiceImpl {
	
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public Integer getRemoteDeviceMaxAgeSeconds() {
                // Returning 0 instead of null overrides the max age that devices advertise; Cling
                // treats 0 as unlimited, so devices do not expire by age.
                return 0;
            }
        };
    }
}
