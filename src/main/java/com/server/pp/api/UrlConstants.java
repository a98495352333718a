/*
 * Holds the server endpoint URLs, each built by concatenating BASE_URL, VERSION and a path,
 * grouped into nested interfaces by feature area. BASE_URL is read from a system property when the
 * class initializes, so the property must be set before first use; later changes have no effect on
 * any constant. Because BASE_URL is not a compile-time constant, every endpoint string is computed
 * at initialization rather than inlined. DabaHttpClient's named methods take these full URLs as
 * they are.
 */
package com.server.pp.api;

public class UrlConstants {
    /** The system property pp.base_url points the app at another server, such as a local stand-in. */
    public static final String BASE_URL = System.getProperty("pp.base_url", "https://www.bus-tickets.example/");
    /**
     * A fixed value that the system property does not change, unlike BASE_URL.
     */
    public static final String BASE_URL_FOR_WX = "https://bus-tickets.example/";
    public static final String VERSION = "v1/";
    /**
     * The same prefix that every endpoint below spells out as BASE_URL + VERSION, so a changed
     * VERSION moves HOST and all endpoints together.
     */
    public static final String HOST =  BASE_URL + VERSION;

    /**
     * Fields in an interface are implicitly public static final, so each URL is computed once when
     * this interface is first initialized.
     */
    public interface DabaAccount {
		public static final String DABA_REGISTER = BASE_URL + VERSION + "account/signup";
		public static final String DABA_LOGIN = BASE_URL + VERSION + "account/signin";
		public static final String DABA_LOGOUT = BASE_URL + VERSION + "account/signout";
		public static final String DABA_CORPORATION_REGIST = BASE_URL + VERSION + "account/corpuser/regist";
		public static final String DABA_CORPORATION_LIST = BASE_URL + VERSION + "account/corp/list";
		public static final String DABA_GET_INFO = BASE_URL + VERSION + "ucenter/userinfo";
		public static final String DABA_CHANGE_PWD = BASE_URL + VERSION + "account/changepwd";
		public static final String DABA_RESET_PWD = BASE_URL + VERSION + "account/resetpwd";
        public static final String DABA_OBTAIN_CODE = BASE_URL + VERSION + "account/getVcode";
    }

    public interface DabaPosition {
    }

    public interface DabaPersonal {
        public static final String DABA_MY_ORDERS = BASE_URL + VERSION + "ucenter/myorder";
        public static final String DABA_MY_COUPON = BASE_URL + VERSION + "ucenter/mycoupon";
        public static final String DABA_MY_AVACOUPON = BASE_URL + VERSION + "ucenter/myavacoupon";
        public static final String DABA_UPDATE = BASE_URL + VERSION + "setting/upgrade";
        public static final String DABA_SUGGEST = BASE_URL + VERSION + "setting/feedback";
        public static final String DABA_UPLOAD_PHOTO = BASE_URL + VERSION + "ucenter/uploadAvatar";
    }

    public interface DabaEvent {
    }

    public interface DabaLine {
        public static final String URL_LINE_ALLLIST = BASE_URL + VERSION + "route/alllist";
        public static final String URL_LINE_RECOMMEND = BASE_URL + VERSION + "route/recommend";
        public static final String URL_LINE_AREA = BASE_URL + VERSION + "route/area";
        public static final String URL_LINE_LIST = BASE_URL + VERSION + "route/list";
        public static final String URL_SCHE_LIST = BASE_URL + VERSION + "schedule/list";
        public static final String URL_BUY_TICKET_DETAIL = BASE_URL + VERSION + "schedule/detail";
    }

    /**
     * DABA_ORDER_PAYING and DABA_ORDER_CANCEL are the endpoints WXPayEntryActivity posts to after
     * a WeChat payment result, e.g. BASE_URL + "v1/" + "order/cancel".
     */
    public interface DabaPay {
        public static final String DABA_CREATE_ORDER = BASE_URL + VERSION + "order/create";
        public static final String DABA_CONFIRM_ORDER = BASE_URL + VERSION + "order/confirm";
        public static final String DABA_ORDER_DETAIL = BASE_URL + VERSION + "order/detail";
        public static final String DABA_ORDER_PAYING = BASE_URL + VERSION + "order/paying";
        public static final String DABA_ORDER_CANCEL = BASE_URL + VERSION + "order/cancel";
    }

    /**
     * Ticket URLs follow the same pattern, e.g. BASE_URL + "v1/" + "ticket/recent" for the latest
     * ticket.
     */
    public interface DabaTicket {
        public static final String DABA_TICKET_LIST = BASE_URL + VERSION + "ticket/list";
        public static final String DABA_TICKET_DETAIL = BASE_URL + VERSION + "ticket/detail";
        public static final String DABA_TICKET_RECENT = BASE_URL + VERSION + "ticket/recent";
    }
}
