/*
 * Builds every server URL by joining fixed path segments onto one base URL, which comes from the
 * "mellevel.base_url" system property or a default. All constants are joined once, at class
 * initialization. Setting the property after the class has loaded does not change them.
 */
package mellevel.app.app;

public class EndPoints {
	private static final String BASE_URL = System.getProperty("mellevel.base_url", "https://earnbox.example/");
	private static final String BASE_API_URL = BASE_URL + "api/";

	// multiple urls for every API
	private static final String BASE_ACCOUNTS_API_URL = BASE_API_URL + "accounts/";
	private static final String BASE_OFFERS_API_URL = BASE_API_URL + "offers/";
	private static final String BASE_REDEEM_API_URL = BASE_API_URL + "redeem/";


	// APIs
	public static final String UPDATE_APP_API = BASE_API_URL;

	// User APIs
	public static final String REGISTER_API = BASE_ACCOUNTS_API_URL + "register/";
	public static final String REFERRAL_API = BASE_ACCOUNTS_API_URL + "referral/";
	public static final String REGISTER_GCM_TOKEN = BASE_ACCOUNTS_API_URL + "register_gcm/";
	public static final String HISTORY_API = BASE_ACCOUNTS_API_URL + "history/";
	public static final String VERIFY_SMS_API = BASE_ACCOUNTS_API_URL + "verify_sms/";

	// Ads APIs
	public static final String OFFERS_API = BASE_OFFERS_API_URL;
	/**
	 * Each endpoint path ends with "/".
	 */
	public static final String SYNC_INSTALLED_API = BASE_OFFERS_API_URL + "sync_installed/";
	public static final String CHECK_TASK_API = BASE_OFFERS_API_URL + "check_task/";
	public static final String UPDATE_TASK_API = BASE_OFFERS_API_URL + "update_task/";

	// Redeem APIs
	public static final String REDEEM_API = BASE_REDEEM_API_URL;

	// Referral API
	public static final String REFER_URL = BASE_URL + "r/__REFERRAL_CODE__";

	public static String getReferUrl() {
		return REFER_URL.replace("__REFERRAL_CODE__", MyApplication.getInstance().getPrefManager().getReferralCode());
	}
}
