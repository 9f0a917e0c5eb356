package net.http

class Api {
    companion object {
        /**
         * Where the analytics events go. The system property "analytics.url", where given, takes
         * the place of the address that the app sets.
         */
        var baseUrl: String = ""
            get() = System.getProperty("analytics.url") ?: field

        fun newParams() = RequestParams()
    }

    interface Callback {
        fun onDone(response: String)
    }
}
