/*
 * Groups fixed application strings into nested holder classes: version and formatting values,
 * collection names, view names and a session key. Each class has a private constructor, so its
 * values are reached only through static fields.
 */
package drasatro.portal.util;

public final class PortalConstants {

	private PortalConstants() {
		
	}
	
	public static final class GeneralConstants {
		
		/**
		 * Both PortalRequestFilter and PortalRequestInterceptor send this as the X-Webapp-Version
		 * header, with WEBAPP_VERSION_INT sent alongside as the version code.
		 */
		public static final String WEBAPP_VERSION = "1.0 Alpha 1 Build 41";
		
		public static final int WEBAPP_VERSION_INT = 1;
		
		/**
		 * An IANA zone ID, in the form ZoneId.of accepts.
		 */
		public static final String TIMEZONE = "Asia/Kolkata";
		
		/**
		 * Gives day, month and four-digit year, then 12-hour clock time with the AM/PM marker that
		 * the "a" letter adds.
		 */
		public static final String DATE_TIME_FORMAT = "dd/MM/yyyy hh:mm a";
		
		public static final String DATE_FORMAT = "dd/MM/yyyy";
		
		public static final String EMPTY_JSON_ARRAY_RESPONSE = "[]";
		
		public static final String DEFAULT_COMPANY_NAME = "Drasatro";
		
		private GeneralConstants() {
			
		}
		
	}
	
	/**
	 * Collection names, all written as lowercase hyphenated strings. Changing a value changes
	 * which collection the code looks up.
	 */
	public static final class Collections {
		
		public static final String ACCESS_LOGS = "access-logs";
		
		public static final String USERS = "users";
		
		public static final String USER_GROUPS = "user-groups";

		public static final String COMPANIES = "companies";
		
		public static final String BUILDINGS = "buildings";
		
		public static final String FLAT_TYPES = "flat-types";
		
		public static final String FLATS = "flats";
		
		public static final String SALES_AGENTS = "sales-agents";
		
		public static final String SALES_ENTRIES = "sales-entries";
		
		public static final String SMTP_CONFIGURATIONS = "smtp-configurations";
		
		public static final String APP_EVENTS = "app-events";
		
		public static final String PRE_REGISTRATION_ACCOUNTS_ENTRIES = "pre-registration-accounts-entries";
		
		public static final String POST_REGISTRATION_ACCOUNTS_ENTRIES = "post-registration-accounts-entries";
		
		public static final String BUYER_PAYMENTS_RECEIVED_ENTRIES = "buyer-payments-received-entries";
		
		private Collections() {
			
		}
		
	}
	
	/**
	 * View names use camelCase, unlike the hyphenated collection names.
	 */
	public static final class Views {

		public static final String FLATS_VIEW = "flatsView";
		
		public static final String SALES_ENTRIES_VIEW = "salesEntriesView";
		
		private Views() {
			
		}
		
	}
	
	public static final class SessionConstants {
		
		public static final String SESSION_USER = "user";
		
		private SessionConstants() {
			
		}
		
	}
	
}
