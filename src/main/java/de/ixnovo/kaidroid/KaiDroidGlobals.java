package de.ixnovo.kaidroid;

import android.content.Context;

import de.ixnovo.kaidroid.inventur.Settings;

/**
 * Prozessweite Werte, die KaiDroidApplication.onCreate setzt: der Application-Context (für Teile
 * ohne eigenen Context wie Scanner, Tasks und Settings) und die Einstellungen.
 */
public class KaiDroidGlobals {
    public static Context context;
    public static Settings settings;
}
