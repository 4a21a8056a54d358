/*
 * Checks, under Robolectric, the store reached through GlobalConstants.db and DataBaseAdapter,
 * which holds app values by key and a cache by request URL. Each call passes a key or URL, a
 * request code, a listener, and the App and Cache of an ApiHelper. Answers come back through the
 * DataBaseAble listener, which records them as text in the order they arrive. The tests read that
 * list only after idle() has run the main looper's queued work. The expected texts carry no thread
 * suffix, so every answer must also arrive on the main thread.
 */
package com.torremex.www.alameedcoffee.database;

import android.os.Looper;

import com.torremex.www.alameedcoffee.utils.GlobalConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The local store's rules that the basket, the open counter and the list caches rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Holds the answers in the order the listener got them; idle() returns this same live list
     * rather than a copy.
     */
    private final List<String> answers = new ArrayList<>();
    private final DataBaseAble recorder = new DataBaseAble() {
        @Override
        public void GetApp_db(String key, String value, int requestCode) {
            record("GetApp " + key + "=" + value + " #" + requestCode);
        }

        @Override
        public void SetApp_db(String key, int requestCode) {
            record("SetApp " + key + " #" + requestCode);
        }

        @Override
        public void GetCache_db(String requestURL, String value, int requestCode) {
            record("GetCache " + requestURL + "=" + value + " #" + requestCode);
        }

        @Override
        public void SetCache_db(String requestURL, int requestCode) {
            record("SetCache " + requestURL + " #" + requestCode);
        }
    };
    private ApiHelper apiHelper;

    private void record(String answer) {
        // Any answer delivered off the main looper gets a suffix, so it can never equal an
        // expected entry.
        answers.add(answer + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
    }

    private List<String> idle() {
        // Runs the tasks queued on the main looper, so answers posted there are in the list before
        // it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Before
    public void setUp() {
        apiHelper = new ApiHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aKeyNeverWrittenReadsAsNullAndAWriteReplacesTheWholeValue() {
        // This read comes before any write, so the value is expected as null, which the
        // concatenation turns into the text null.
        GlobalConstants.db.GetApp("Basket", 0, recorder, apiHelper.App, apiHelper.Cache);
        GlobalConstants.db.SetApp("Basket", "{\"BasketItems\":[1,2]}", 0, recorder, apiHelper.App, apiHelper.Cache);
        // The second write must replace the first outright: the later read sees only the empty
        // BasketItems list, with nothing merged from the first write.
        GlobalConstants.db.SetApp("Basket", "{\"BasketItems\":[]}", 0, recorder, apiHelper.App, apiHelper.Cache);
        GlobalConstants.db.GetApp("Basket", 0, recorder, apiHelper.App, apiHelper.Cache);

        assertEquals(List.of("GetApp Basket=null #0", "SetApp Basket #0", "SetApp Basket #0",
                "GetApp Basket={\"BasketItems\":[]} #0"), idle());
    }

    @Test
    public void eachAnswerCarriesTheRequestCodeAndEveryAdapterSeesTheSameStore() {
        // A separate DataBaseAdapter writes with code 10, then GlobalConstants.db reads with code
        // 100 through the App of a second ApiHelper. The read finding the value shows that both
        // share one store, and each answer echoes its own request code.
        new DataBaseAdapter().SetApp("Basket", "{\"BasketItems\":[]}", 10, recorder, apiHelper.App, apiHelper.Cache);
        GlobalConstants.db.GetApp("Basket", 100, recorder, new ApiHelper(RuntimeEnvironment.getApplication()).App, apiHelper.Cache);

        assertEquals(List.of("SetApp Basket #10", "GetApp Basket={\"BasketItems\":[]} #100"), idle());
    }

    @Test
    public void theCacheIsKeyedByUrlApartFromTheAppValuesAndTakesANullListener() {
        String url = "http://127.0.0.1/WebAPI/API/Order/GetUserOrders?pageNumber=1";
        // A null listener is accepted on a cache write, and the expected list has no SetCache
        // entry for it.
        GlobalConstants.db.SetCache(url, "{\"UserOrderModel\":[]}", 0, null, apiHelper.App, apiHelper.Cache);
        GlobalConstants.db.GetCache(url, 0, recorder, apiHelper.App, apiHelper.Cache);
        // Only pageNumber differs (1 becomes 2), yet this is another cache key, so the read gives
        // null.
        GlobalConstants.db.GetCache(url.replace("=1", "=2"), 0, recorder, apiHelper.App, apiHelper.Cache);
        // The cached URL used as an app key finds nothing, which shows that app values and cache
        // entries are kept apart.
        GlobalConstants.db.GetApp(url, 0, recorder, apiHelper.App, apiHelper.Cache);

        assertEquals(List.of("GetCache " + url + "={\"UserOrderModel\":[]} #0",
                "GetCache " + url.replace("=1", "=2") + "=null #0", "GetApp " + url + "=null #0"), idle());
    }
}
