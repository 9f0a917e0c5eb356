/*
 * Builds and sends analytics events over HTTP: a launch event and an exception event. Each event
 * starts from the common parameter set made by createBaseEvent, which holds the device identifier,
 * model, OS release, a fixed app version, a language tag and a timestamp. Requests go to the API
 * base URL under an event name, and the response is only written to the debug log. The reporter is
 * reached through the static companion field because its constructor is private.
 */
package ai.magnifier.analytics;

import ai.magnifier.Globals;
import ai.magnifier.ui.MagnifierUtils;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import net.http.Api;
import net.http.HttpClient;
import net.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {
    /**
     * Shared reporter instance.
     */
    public static final Reporter companion = new Reporter();

    public static final class Reporter {
        private Reporter() {
        }

        /**
         * The extra object is serialized to a string before it is added, so the server receives it
         * as one text parameter; put can throw JSONException, which is passed on to the caller.
         */
        public final void sendLaunch() throws JSONException {
            JSONObject extra = new JSONObject();
            extra.put("channel", "AnZhuoYuan");
            RequestParams params = createBaseEvent().put("extra", extra.toString());
            HttpClient.Companion.newRequest().baseUrl(Api.Companion.getBaseUrl()).event("launch").params(params).send(new Api.Callback() {
                @Override
                public void onDone(String response) {
                    MagnifierUtils.instance.logMessage("debug", "response = " + response);
                }
            });
        }

        /**
         * The text is sent under "info" on top of the base parameters. The request is
         * asynchronous, and the callback only logs the reply.
         */
        public final void sendException(Context context, String text) {
            RequestParams params = createBaseEvent().put("info", text);
            HttpClient.Companion.newRequest().baseUrl(Api.Companion.getBaseUrl()).event("exception").params(params).send(new Api.Callback() {
                @Override
                public void onDone(String response) {
                    MagnifierUtils.instance.logMessage("debug", "response = " + response);
                }
            });
        }

        public final RequestParams createBaseEvent() {
            // The device identifier is read through the shared global context, so that context
            // must be set before any event is built.
            RequestParams params = Api.Companion.newParams().put("identifier", MagnifierUtils.instance.getDeviceId(Globals.INSTANCE.getContext()));
            return params.put("model", Build.MODEL).put("system_version", Build.VERSION.RELEASE).put("app_version", "1.1.0").put("language", getLanguage()).put("timestamp", MagnifierUtils.instance.getTimestamp());
        }

        /**
         * On API 24 and later the first entry of the default LocaleList is used; earlier versions
         * use Locale.getDefault. For example, English in the United States gives "en-US", and a
         * locale with no country gives "en-". Any exception gives an empty string.
         */
        public final String getLanguage() {
            try {
                Locale locale;
                if (Build.VERSION.SDK_INT >= 24) {
                    locale = LocaleList.getDefault().get(0);
                } else {
                    locale = Locale.getDefault();
                }
                return new StringBuilder().append(locale.getLanguage()).append("-").append(locale.getCountry()).toString();
            } catch (Exception e) {
                return "";
            }
        }
    }
}
