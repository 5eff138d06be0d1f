/*
 * Rates the connection as low, mid or high by timing a short download of a real video stream.
 * testSpeed resolves a fixed video id to its format list, first through the Python module
 * urlparser and, failing that, through Program.parseURL. It then picks a stream URL and starts the
 * download on the shared socket. The socket reports to this singleton's onCompletion, which turns
 * the measured rate into Utils.networkSpeed.
 */
package frontier.sonostube.Model;

import android.content.Context;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import frontier.sonostube.Program;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTubeExtractor;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InternetSpeed implements ISpeedTestListener {

    private static InternetSpeed sharedInstance = null;

    /**
     * One socket is kept for the singleton's life and reused by every test.
     */
    private final SpeedTestSocket speedTestSocket;

    // Method to get the Singleton instance
    public static InternetSpeed getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new InternetSpeed();
        }
        return sharedInstance;
    }

    // Constructor
    private InternetSpeed() {
        //init speed test socket
        speedTestSocket = new SpeedTestSocket();
    }


    public void testSpeed(Context context) {
        Thread thread = new Thread(() -> {
            try {
                //Start python service to get video URL
                if(!Python.isStarted()) {
                    // The Python runtime is started once per process; later calls reuse it.
                    Python.start(new AndroidPlatform(context));
                }
                Python py = Python.getInstance();

                //specify python file and the function inside of python file to run
                final PyObject pyobj = py.getModule("urlparser");
                final PyObject obj = pyobj.get("parse_url");

                //get json array from python
                JSONArray formats = null;
                //executes python and gets url
                if (obj != null) {
                    // The module returns the formats as JSON text; if that text cannot be parsed,
                    // formats stays null and the Java parser is used.
                    PyObject object = obj.call("https://www.youtube.com/watch?v=" + "zJ7hUvU-d2Q");

                    try {
                        formats = new JSONArray(object.toString());
                    } catch (JSONException ignored) {
                    }
                }
                //if python fails then use java to get url
                if (formats == null) {
                    formats = Program.parseURL("zJ7hUvU-d2Q");
                }

                String videoUrl = null;
                if (formats != null) {
                    //Get video URL
                    Map<String, String> videoMap = YouTubeExtractor.extract(formats);
                    if (videoMap != null) {
                        videoUrl = videoMap.get("p1080");
                        if (videoUrl == null) {
                            videoUrl = videoMap.get("p720");
                        }
                        if (videoUrl == null) {
                            videoUrl = videoMap.get("p480");
                        }
                        if (videoUrl == null) {
                            videoUrl = videoMap.get("b360");
                        }
                    }
                }

                // With no stream URL the test is skipped and Utils.networkSpeed keeps its earlier
                // value, as it also does when a RuntimeException is swallowed below.
                if (videoUrl != null) {
                    //add listener to get speed test report
                    speedTestSocket.addSpeedTestListener(InternetSpeed.this);

                    //Start download
                    speedTestSocket.startFixedDownload(videoUrl, 1000);
                }
            } catch (RuntimeException ignored) {
            }
        });
        thread.start();
    }

    @Override
    public void onCompletion(SpeedTestReport report) {
        //completed
        double value = report.getTransferRateBit().doubleValue() / 8000000;
        if (value < 2.0) {
            Utils.networkSpeed = Utils.NetworkSpeed.Low;
        } else if (value < 5.0) {
            Utils.networkSpeed = Utils.NetworkSpeed.Mid;
        } else {
            Utils.networkSpeed = Utils.NetworkSpeed.High;
        }
    }

    @Override
    public void onError(SpeedTestError speedTestError, String errorMessage) {
        //something went wrong
    }

    @Override
    public void onProgress(float percent, SpeedTestReport report) {
        //called to notify download progress
    }
}
