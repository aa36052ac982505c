/*
 * Sets up ACRA crash reporting for the application. A core configuration lists the report fields:
 * app start and crash dates, version name, package, device model and brand, Android version,
 * build, report id and stack trace, all in JSON format. The HTTP sender plugin is configured on
 * that builder to POST compressed reports to a fixed URI, and then ACRA.init receives the finished
 * builder.
 */
package com.dorribex.lib.service.crash;

import android.app.Application;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class CrashReporter {

    /**
     * Configures ACRA to post compressed JSON crash reports to the reporting endpoint.
     */
    public static void initCrashReporting(Application application) {
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(application)
                .setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.JSON)
                .setReportContent(new ReportField[]{
                        ReportField.USER_APP_START_DATE,
                        ReportField.USER_CRASH_DATE,
                        ReportField.APP_VERSION_NAME,
                        ReportField.PACKAGE_NAME,
                        ReportField.PHONE_MODEL,
                        ReportField.BRAND,
                        ReportField.ANDROID_VERSION,
                        ReportField.BUILD,
                        ReportField.REPORT_ID,
                        ReportField.STACK_TRACE});

        // The sender plugin must be configured on the same builder before ACRA.init reads it;
        // setEnabled(true) turns on HTTP delivery.
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri("https://reports.example/PROD/webhooks")
                .setHttpMethod(HttpSender.Method.POST)
                .setCompress(true)
                .setEnabled(true);

        // Called last, so ACRA starts with both the core and sender settings in place.
        ACRA.init(application, builder);
    }

}
