package com.dorsavia.android.driver.settings;

/**
 * Fixed application settings. Every value here is a static constant or static field.
 */
public final class AppSettings {

	public static String clientId = "YOUR_CLIENT_ID";
	
	/** Support e-mail address of the application. */
	public static String getSupportEmail() { return "drivers@company.example"; }
	
	public static boolean isDemoMode() { return false; }
	
	public static boolean isDebugEnabled() { return false; }
	
	public static boolean isLoggingEnabled() { return true; }

	public static final Integer defaultErrorCode = null;

	/** Background colour of the splash screen; null keeps the layout's colour. */
	public static Integer splashBackgroundColor = null;

	/** Whether the splash screen hides its label. */
	public static boolean shouldHideLabel() { return false; }

	/** Terms-of-service page of the registration form; null: none is configured. */
	public static String getTermsOfServiceUrl() { return null; }

	/** External registration page; null: drivers register in the app. */
	public static String getRegistrationUrl() { return null; }
}
