/*
 * Declares a provider that supplies a settings URL as a string.
 */
package com.velderex.ConferenceApp.Providers;

public interface SettingsProvider extends Provider {

    String settingsURL();
}
