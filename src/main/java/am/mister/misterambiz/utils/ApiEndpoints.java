/*
 * Builds backend request URLs by appending fixed paths to one base host and filling in an id, an
 * access token and, for one endpoint, a courier name.
 */
package am.mister.misterambiz.utils;

public final class ApiEndpoints {

    /**
     * Read once at class load from the misterambiz.host system property; paths are appended
     * directly, so an override must end with a slash.
     */
    private static final String HOST_NAME = System.getProperty("misterambiz.host", "https://backend.example/mobile-api/");
    private static final String SIGN_IN = HOST_NAME + "sign-in";
    /**
     * The first placeholder takes the id and the second the access token, in the same order as the
     * getters' arguments.
     */
    private static final String COMPANY_EVENTS = HOST_NAME + "company-events/%s?accessToken=%s";
    private static final String DELIVERY_EVENTS = HOST_NAME + "delivery-events/%s?accessToken=%s";
    private static final String DELIVERY_FILTERED_EVENTS = HOST_NAME + "delivery-events/%s?accessToken=%s&courier=%s";
    private static final String COURIER_EVENTS = HOST_NAME + "courier-events/%s?accessToken=%s";

    public static String getCompanyEventsUrl(String id, String accessToken) {
        return String.format(COMPANY_EVENTS, id, accessToken);
    }

    public static String getCourierEventsUrl(String id, String accessToken) {
        return String.format(COURIER_EVENTS, id, accessToken);
    }

    public static String getDeliveryEventsUrl(String id, String accessToken) {
        return String.format(DELIVERY_EVENTS, id, accessToken);
    }

    public static String getDeliveryFilteredEventsUrl(String id, String accessToken, String courierName) {
        // The courier name fills the third placeholder; String.format inserts every argument as
        // given and turns a null into the text null.
        return String.format(DELIVERY_FILTERED_EVENTS, id, accessToken, courierName);
    }

    public static String getSignInUrl() {
        return SIGN_IN;
    }
}
