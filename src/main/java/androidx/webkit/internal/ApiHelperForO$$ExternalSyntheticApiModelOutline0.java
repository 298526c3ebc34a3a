/*
 * Static helpers that each call one platform constructor with the given arguments and return the
 * new object, covering notification channels, credential-provider options, entries, actions and
 * builders, and WebView tracing configuration builders; they share no state and can be called in
 * any order.
 */
package androidx.webkit.internal;

import android.app.NotificationChannel;
import android.app.slice.Slice;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CreateEntry;
import android.service.credentials.CredentialEntry;
import android.webkit.TracingConfig;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    /**
     * The channel id, user-visible name and importance level go straight to the constructor, with
     * no checks here.
     */
    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static BeginGetCredentialOption newBeginGetCredentialOption(String str, String str2, Bundle bundle) {
        return new BeginGetCredentialOption(str, str2, bundle);
    }

    /**
     * Every call returns a fresh builder, so callers never share builder state.
     */
    public static BeginGetCredentialRequest.Builder newBeginGetCredentialRequestBuilder() {
        return new BeginGetCredentialRequest.Builder();
    }

    public static BeginGetCredentialResponse.Builder newBeginGetCredentialResponseBuilder() {
        return new BeginGetCredentialResponse.Builder();
    }

    public static CreateEntry newCreateEntry(Slice slice) {
        return new CreateEntry(slice);
    }

    /**
     * The entry pairs the given option with the slice, both handed over as received.
     */
    public static CredentialEntry newCredentialEntry(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * Like newCreateEntry, this wraps one slice without validating it.
     */
    public static Action newAction(Slice slice) {
        return new Action(slice);
    }

    // Empty outline stub.
    public static void emptyStub() {
    }

    // Empty outline stub.
    public static void blankStub() {
    }

    // Empty outline stub.
    public static void placeholderStub() {
    }

    // Empty outline stub.
    public static void reservedStub() {
    }
}
