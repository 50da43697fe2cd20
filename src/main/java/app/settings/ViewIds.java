/*
 * Collects R.id values under matching names in one holder, grouped below by name prefix; a
 * screen's progress bar comes with a base id and usually a text id.
 */
package app.settings;

import com.renvetro.kdi02.R;

/**
 * View ids read by the screens, each the matching R.id.
 */
public final class ViewIds {
    /**
     * about_application ids: a message, a progress bar with its base and text, and a toolbar.
     */
    public static final int about_application_message = R.id.about_application_message;
    public static final int about_application_progressbar = R.id.about_application_progressbar;
    public static final int about_application_progressbar_base = R.id.about_application_progressbar_base;
    public static final int about_application_progressbar_text = R.id.about_application_progressbar_text;
    public static final int about_application_toolbar = R.id.about_application_toolbar;
    /**
     * openSourceLicense ids: a toolbar and a web view.
     */
    public static final int openSourceLicenseToolbar = R.id.openSourceLicenseToolbar;
    public static final int openSourceLicenseWebView = R.id.openSourceLicenseWebView;
    /**
     * openingRoot is the only id here without a screen prefix.
     */
    public static final int openingRoot = R.id.openingRoot;
    /**
     * purchase_info ids: a progress bar and its base, with no text id, and a toolbar.
     */
    public static final int purchase_info_progressbar = R.id.purchase_info_progressbar;
    public static final int purchase_info_progressbar_base = R.id.purchase_info_progressbar_base;
    public static final int purchase_info_toolbar = R.id.purchase_info_toolbar;
    /**
     * smart_loop_accept ids: accept and not-accept buttons, a progress bar with base and text, a
     * toolbar and a web view.
     */
    public static final int smart_loop_accept_accept_button = R.id.smart_loop_accept_accept_button;
    public static final int smart_loop_accept_not_accept_button = R.id.smart_loop_accept_not_accept_button;
    public static final int smart_loop_accept_progressbar = R.id.smart_loop_accept_progressbar;
    public static final int smart_loop_accept_progressbar_base = R.id.smart_loop_accept_progressbar_base;
    public static final int smart_loop_accept_progressbar_text = R.id.smart_loop_accept_progressbar_text;
    public static final int smart_loop_accept_toolbar = R.id.smart_loop_accept_toolbar;
    public static final int smart_loop_accept_web_view = R.id.smart_loop_accept_web_view;
    /**
     * terms_of_service ids: the same set, with a single button.
     */
    public static final int terms_of_service_button = R.id.terms_of_service_button;
    public static final int terms_of_service_progressbar = R.id.terms_of_service_progressbar;
    public static final int terms_of_service_progressbar_base = R.id.terms_of_service_progressbar_base;
    public static final int terms_of_service_progressbar_text = R.id.terms_of_service_progressbar_text;
    public static final int terms_of_service_toolbar = R.id.terms_of_service_toolbar;
    public static final int terms_of_service_web_view = R.id.terms_of_service_web_view;
}
