/*
 * Entry point run as a JUnit test: it reads the service name and a list of intents from system
 * properties and delivers each intent in turn through Host. Host prints every broadcast and
 * notification. Each intent line is printed before its intent is started. The run then waits until
 * the app goes quiet, so each intent's output appears under its own line. The services are
 * destroyed once all intents have run.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Intent;

import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistExpander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: does Android's part for one of the app's services and prints what the
 * app broadcasts and the notifications it posts. Run as the README shows:
 * mvn -q test -Dtest=AppHost -Dapp.service=NAME -Dapp.intents="ACTION EXTRA=value ... ; ACTION ..."
 * A value true or false is a boolean, 123L a long, @android:array/name a resource id, any other
 * a string. -Dapp.playlist=ID first gives the playlist manager a current playlist, as its caller
 * in the app would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        String playlist = System.getProperty("app.playlist");
        if (playlist != null) {
            // The current playlist uses the same value for id and title and has no tracks; it is
            // set before any service is started, so the first intent already sees it.
            Audioplayer_1595111113_f0d736cc9f_PlaylistManager.setCurrentPlaylist(
                    new PlaylistExpander(playlist, playlist).build());
        }
        Class<?> service = Class.forName(AppHost.class.getPackage().getName() + "." + System.getProperty("app.service"));
        // Intents are separated by semicolons with optional spaces around them; in each one, the
        // first word is the action and the rest are NAME=value extras.
        for (String line : System.getProperty("app.intents", "").trim().split("\\s*;\\s*")) {
            String[] words = line.split("\\s+");
            Intent intent = new Intent(words[0], null, host.app, service);
            for (int i = 1; i < words.length; i++) {
                // The name ends at the first '=', so the value may contain further '=' signs; a
                // word without '=' makes indexOf return -1 and substring throw.
                String name = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(name.length() + 1);
                // Booleans are tested first, so "true" becomes a boolean and never a string.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                }
                else if (value.startsWith("@")) {
                    // "@android:array/name" is looked up by its full name, "android:array/name";
                    // getIdentifier returns 0 when no such resource exists.
                    intent.putExtra(name, host.app.getResources().getIdentifier(value.substring(1), null, null));
                }
                else if (value.matches("-?\\d+L")) {
                    // Only digits followed by L count as a long: "123L" puts 123L, while "123"
                    // stays the string "123".
                    intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
                }
                else {
                    intent.putExtra(name, value);
                }
            }
            System.out.println("intent " + intent.getAction() + " " + Host.extras(intent.getExtras()));
            host.start(intent);
            host.runUntilQuiet();
        }
        // Unregisters the receiver and destroys every service Host created.
        host.close();
    }
}
