package uk.co.braratra.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obmelio.host.HostDevice;
import com.obmelio.host.MusicStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import uk.co.braratra.android.sdk.api.request.login.SDILoginUserRequest;
import uk.co.braratra.android.sdk.util.external.MD1HashCalculator;

/** OAuth 1.0 HMAC-SHA1 signing of the music-store requests, and the store's check of it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OauthSigningTest {

    /** The example of the OAuth 1.0 specification (photos.example.net). */
    @Test
    public void theSignatureIsTheHmacOfTheBaseStringWithBothSecrets() throws Exception {
        String params = "file=vacation.jpg&oauth_consumer_key=dpf43f3p2l4k3l03&oauth_nonce=kllo9940pd9333jh"
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1191242096&oauth_token=nnch734d00sl2jdk"
                + "&oauth_version=1.0&size=original";
        String base = SDIOauthHelper.getGetSignatureBaseString("http://photos.example.net/photos", params);
        assertEquals("GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26oauth_consumer_key%3Ddpf43f3p2l4k3l03"
                + "%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1191242096"
                + "%26oauth_token%3Dnnch734d00sl2jdk%26oauth_version%3D1.0%26size%3Doriginal", base);
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", MD1HashCalculator.calculateRFC2104HMAC(base, "kd94hf93k423kf44&pfkkdhi9sl3r4s00"));
        assertEquals("HEAD&" + base.substring("GET&".length()),
                SDIOauthHelper.getHeadSignatureBaseString("http://photos.example.net/photos", params));
    }

    @Test
    public void theStoreRefusesASignatureMadeWithAnotherSecret() throws Exception {
        MusicStoreService.register().reset();
        Application app = RuntimeEnvironment.getApplication();
        RequestQueue queue = Volley.newRequestQueue(app);
        assertEquals(SDILoginUserRequest.ResultCode.FAILURE_CONSUMER_UNAUTHORISED,
                login(queue, new Pair<>("YOUR_CONSUMER_KEY", "another secret")).getResultCode());
        SDILoginUserRequest.Result signedIn = login(queue, new Pair<>("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"));
        assertEquals(SDILoginUserRequest.ResultCode.SUCCESS, signedIn.getResultCode());
        assertNotNull(signedIn.getAuthorisedAccessToken().getSecret());
    }

    /** Volley answers on the main looper, which runs while the request waits on its own thread. */
    private static SDILoginUserRequest.Result login(RequestQueue queue, Pair<String, String> consumer) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(SDILoginUserRequest.execute(queue, "alex@example.com", "locker-5678", consumer, "1753"));
            } catch (Exception e) {
                result.set(e);
            }
        }).start();
        HostDevice.runUntil(() -> result.get() != null, 10000);
        return (SDILoginUserRequest.Result) result.get();
    }
}
